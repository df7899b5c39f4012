// Small replacement for Fotoapparat's FaceDetector: a rectangle in view-relative units (0..1).
package io.fotoapparat.facedetector;

public class Rectangle {
    public final float x;
    public final float y;
    public final float width;
    public final float height;

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
