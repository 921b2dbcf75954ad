package org.calmelio.analytics.h.g.curve.point;

public class Point {
    private final float x;
    private final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * Compares exact float values; hashCode agrees with it.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Point) {
            Point that = (Point) obj;
            return this.x == that.x && this.y == that.y;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // + 0f turns -0 into 0, which equals counts as the same value
        return 31 * Float.hashCode(x + 0f) + Float.hashCode(y + 0f);
    }
}
