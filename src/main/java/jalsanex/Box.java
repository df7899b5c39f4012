// A face box in image pixels (x2, y2 exclusive), its face score and, after O-Net, its landmarks.
package jalsanex;

public class Box {

    private final int x1;
    private final int y1;
    private final int x2;
    private final int y2;
    private final float cls;
    Point point;

    Box(int x1, int y1, int x2, int y2, float cls) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.cls = cls;
    }

    public int getX1() {
        return x1;
    }

    public int getY1() {
        return y1;
    }

    public int getX2() {
        return x2;
    }

    public int getY2() {
        return y2;
    }

    public float getCls() {
        return cls;
    }
}
