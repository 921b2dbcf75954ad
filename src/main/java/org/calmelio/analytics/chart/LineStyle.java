package org.calmelio.analytics.chart;

/**
 * Class to carry all the necessary information to render a chart
 */
public class LineStyle extends SeriesStyle {

    /**
     * When true, a small circle is added at the last drawn point of a straight or sampled line.
     */
    private boolean endMarker;

    // to draw a circle at every point
    private boolean pointsVisible;

    private boolean areaVisible;

    private boolean smooth;


    public boolean isEndMarker() {
        return endMarker;
    }

    public boolean isPointsVisible() {
        return pointsVisible;
    }

    public boolean isAreaVisible() {
        return areaVisible;
    }

    public boolean isSmooth() {
        return smooth;
    }

    // the point radius given to the constructor
    public float getPointSize() {
        return radius;
    }

    /**
     * Defaults: smooth line with end marker, no points and no area. The geometry is left at zero.
     */
    public LineStyle() {
        super();
        endMarker = true;
        pointsVisible = false;
        areaVisible = false;
        smooth = true;

    }

    /**
     * Sets the geometry fields inherited from SeriesStyle along with the line-specific flags. The
     * fifth argument fills the area under the line, the tenth adds the end marker.
     */
    public LineStyle(float width,float top,float left,float bottom, boolean areaVisible, boolean pointsVisible, String color,float strokeWidth,float radius, boolean endMarker, boolean smooth) {
        super();
        this.width = width;
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.endMarker = endMarker;
        this.pointsVisible = pointsVisible;
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.radius = radius;
        this.areaVisible = areaVisible;
        this.smooth = smooth;
    }


}
