package org.calmelio.analytics.chart;

/**
 * Class to carry all the necessary information to render a chart
 */
public abstract class SeriesStyle {

    /**
     * Fields stay zero unless a subclass sets them.
     */
    protected float width;

    /**
     * top is both the scale target for values and part of the baseline at top + bottom.
     */
    protected float top;

    protected float left;

    protected float bottom;

    protected String color;

    protected float strokeWidth;

    protected float radius;

    /**
     * Defaults are opaque red, stroke 5 and radius 10.
     */
    SeriesStyle() {
        color = "#FF0000";
        strokeWidth = 5;
        radius = 10;
    }

    public float getTop() {
        return top;
    }

    public float getLeft() {
        return left;
    }

    public String getColor() {
        return color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public float getRadius() {
        return radius;
    }

    public float getBottom() {
        return bottom;
    }

    public float getWidth() {
        return width;
    }

    /**
     * The offset kept in bottom, so that getTop() + getHeight() is the same baseline as
     * LinePathBuilder's getTop() + getBottom().
     */
    public float getHeight() {
        return bottom;
    }
}
