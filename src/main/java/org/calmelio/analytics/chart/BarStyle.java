package org.calmelio.analytics.chart;

/**
 * Style of one bar series: the SeriesStyle geometry, plus whether the series is the secondary
 * (comparison) one, drawn thinner and lighter, and whether its bars keep their colour unchanged.
 */
public class BarStyle extends SeriesStyle {

    private boolean secondary;

    private boolean highlighted;

    /**
     * Every SeriesStyle field and both flags are stored exactly as given; nothing is derived here.
     */
    public BarStyle(float width, float top, float left, float bottom, String color, float strokeWidth, float radius, boolean secondary, boolean highlighted) {
        super();
        this.width = width;
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.radius = radius;
        this.secondary = secondary;
        this.highlighted = highlighted;
    }

    public boolean isSecondary() {
        return secondary;
    }

    public boolean isHighlighted() {
        return highlighted;
    }
}
