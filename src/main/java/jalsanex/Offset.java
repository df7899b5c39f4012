// The four box offsets a network predicts, as fractions of the box's width and height.
package jalsanex;

public class Offset {

    final float dx1;
    final float dy1;
    final float dx2;
    final float dy2;

    Offset(float dx1, float dy1, float dx2, float dy2) {
        this.dx1 = dx1;
        this.dy1 = dy1;
        this.dx2 = dx2;
        this.dy2 = dy2;
    }
}
