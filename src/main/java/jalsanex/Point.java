/*
 * Holds five numbered pairs of float x and y values, each read and written through its own getter
 * and setter, with no checks or derived state.
 */
package jalsanex;

public class Point {

    /**
     * Each field starts at 0.0f until its setter runs, so an unset pair reads as 0, 0.
     */
    private float px1;
    private float py1;

    private float px2;
    private float py2;

    private float px3;
    private float py3;

    private float px4;
    private float py4;

    private float px5;
    private float py5;

    /**
     * Getters return the stored value as is, and setters overwrite it with any float, including
     * NaN or infinity.
     */
    public float getPx1() {
        return px1;
    }

    public void setPx1(float px1) {
        this.px1 = px1;
    }

    public float getPy1() {
        return py1;
    }

    public void setPy1(float py1) {
        this.py1 = py1;
    }

    public float getPx2() {
        return px2;
    }

    public void setPx2(float px2) {
        this.px2 = px2;
    }

    public float getPy2() {
        return py2;
    }

    public void setPy2(float py2) {
        this.py2 = py2;
    }

    public float getPx3() {
        return px3;
    }

    public void setPx3(float px3) {
        this.px3 = px3;
    }

    public float getPy3() {
        return py3;
    }

    public void setPy3(float py3) {
        this.py3 = py3;
    }

    public float getPx4() {
        return px4;
    }

    public void setPx4(float px4) {
        this.px4 = px4;
    }

    public float getPy4() {
        return py4;
    }

    public void setPy4(float py4) {
        this.py4 = py4;
    }

    /**
     * The fifth pair is the last one, and there is no indexed access, so code that walks all pairs
     * must call each method by name.
     */
    public float getPx5() {
        return px5;
    }

    public void setPx5(float px5) {
        this.px5 = px5;
    }

    public float getPy5() {
        return py5;
    }

    public void setPy5(float py5) {
        this.py5 = py5;
    }
}
