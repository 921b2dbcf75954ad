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
     * Compares exact float values. hashCode is not overridden, so equal points can hash
     * differently in hash-based collections.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Point) {
            Point that = (Point) obj;
            return this.x == that.x && this.y == that.y;
        }

        return false;
    }
}
