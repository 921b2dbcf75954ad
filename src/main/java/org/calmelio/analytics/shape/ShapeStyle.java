/*
 * Holds the position, size, colours, stroke width and corner flag that ShapeDrawer reads. Every
 * field is set once by the only constructor and exposed through getters.
 */
package org.calmelio.analytics.shape;

public class ShapeStyle {

    private boolean rounded = true;
    private float width;
    private float height;
    private float left;
    private float top;
    /**
     * The constructor assigns every field, so these initial values never survive construction.
     */
    private String fillColor = "#90FFFFFF";
    private String strokeColor = "#FFFFFF";
    private float strokeWidth;

    public String getFillColor() {
        return fillColor;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public float getHeight() {
        return height;
    }


    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getWidth() {
        return width;
    }

    public ShapeStyle(float width, float height, float left, float top, boolean bordered, String fillColor, String strokeColor, float strokeWidth, boolean rounded) {
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
        // Colours are kept as strings and must be in a form Color.parseColor accepts, because
        // ShapeDrawer parses them when drawing.
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;

        // The rounded flag comes only from rounded; the bordered parameter has no effect.
        this.rounded = rounded;
    }

    public boolean isRounded() {
        return rounded;
    }
}
