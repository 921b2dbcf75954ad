package org.calmelio.analytics.chart.path.linear;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.calmelio.analytics.chart.LineStyle;
import org.calmelio.analytics.chart.SeriesData;
import org.calmelio.analytics.chart.SeriesStyle;
import org.calmelio.analytics.curve.Curve;

/**
 * Static class to create straight lines using LineStyle as decoration
 */
public class LinePathBuilder  {

    /**
     * Builds a straight line path, used by both the fill area and the line
     * @param seriesData series data instance used to retrieve the values for the line to be drawn
     * @param style style instance, currently line style is used to fetch the values to render the line
     * @param fill true if area under the line is to be filled with color
     * @param bottomOffset value to offset the line in case drawing the area under line but using position of line must be used
     * @return path object built based on the parameters
     */
    public static Path buildLinePath(SeriesData seriesData, SeriesStyle style, boolean fill, float bottomOffset)
    {
        float curr_x = style.getLeft();

        // distance between each point is the drawing_width / (nr_points-1)
        float d = style.getWidth() / (seriesData.getValues().size() - 1);
        Float firstValue = null;
        Path path = new Path();
        Float y = style.getTop() + style.getBottom();
        Float lastX = null;

        // A filled path starts at the baseline on the left and rises to the first value, a
        // missing one counting as 0 as in the loop below.
        if (fill) {
            path.moveTo(style.getLeft(), y);
            path.lineTo(style.getLeft(), y - (seriesData.getValues().get(0) == null ? 0 : seriesData.getValues().get(0).floatValue()));
        }

        // first point is the starting point and the end-point is not connected
        for(Double val : seriesData.getValues())
        {
            // either set the firstValue or draw the line between curr_x
            if(firstValue == null)
            {
                // a missing first value is drawn as 0
                firstValue = (null == val) ? 0 : val.floatValue();
                // The offset raises the whole line by bottomOffset pixels.
                y =  (float) (style.getTop() - firstValue + style.getBottom()) - bottomOffset;
                if(fill)
                {
                    path.lineTo(curr_x, y);
                } else {
                    path.moveTo(curr_x, y);
                }
            } else {
                // x advances for null values too, so a null is bridged by a straight segment.
                curr_x += d;
                if(val != null)
                {
                    y = (float) (style.getTop() - val + style.getBottom()) - bottomOffset;
                    path.lineTo(curr_x, y);
                    // lastX records only non-null points after the first. It stays null if there
                    // are none.
                    lastX = curr_x;
                }
            }

        }

        boolean endMarker = false;
        if(style instanceof LineStyle)
        {
            LineStyle ds = (LineStyle) style;
            endMarker = ds.isEndMarker();
        }
        if(lastX != null && endMarker) {
            // y still holds the last drawn point, so the marker sits on it.
            path.addCircle(lastX,y, (float) style.getStrokeWidth() * 0.5f, Path.Direction.CW);
        }

        // The fill drops to the baseline below the last point and closes back to the start.
        if(fill && lastX != null) {
            path.lineTo(lastX, (float) (style.getTop() + style.getBottom()));
            path.close();
        }

        return path;
    }

    /**
     * Method to render the path for a sampled line graph
     * @param seriesData series data instance to evaluate the raw values from
     * @param curve curve instance to sample the values from
     * @param style SeriesStyle to retrieve the decor information from
     * @param bottomOffset offset to add to the bottom of the drawing area
     * @return path object built from the sampled curve
     */
    public static Path buildSampledLinePath(SeriesData seriesData,Curve curve,SeriesStyle style,float bottomOffset)
    {
        // An empty series gives an empty path.
        if(seriesData.getValues().isEmpty())
            return new Path();

        // use linear path if 30 or more points are present
        if(seriesData.getValues().size() >=30) {
            // Series of 30 or more points skip sampling and are drawn as straight segments.
            return buildLinePath(seriesData,style,false,bottomOffset);
        }

        float curr_x = style.getLeft();

        // use 30 points always
        double sampleCount = 30d;

        double seriesSize = (double) seriesData.getValues().size();
        // Step in index units. For example, 10 values give a step of 1/3 index per sample.
        double indexStep = seriesSize/sampleCount;

        // distance between each sample on the drawing area
        Double d = indexStep * (style.getWidth() / (seriesData.getValues().size() - 1));
        Float bottom = null;
        Path path = new Path();
        Float y = 0f;
        
        List<Double> normalValues = new ArrayList<>(seriesData.getValues());
        // Nulls are dropped, so the curve is evaluated over the non-null count.
        normalValues.removeAll(Collections.singleton(null));

        Double value;

        double position;
        Float lastX=null;
        // The loop stops short of the last index. The final point is added after it.
        for(position = 0; position < normalValues.size()-1; position += indexStep)
        {
            value = curve.evaluate(position);


            // either set the bottom value or draw the line between curr_x
            if(bottom == null)
            {
                    // a missing first value is drawn as 0
                    bottom = (null == value) ? 0 : value.floatValue();
                    y =  (float) (style.getTop() - bottom + style.getBottom() - bottomOffset);
                    path.moveTo(curr_x, y);
            } else {

                curr_x += d.floatValue();
                if(value != null)
                {
                    y = (float) (style.getTop() - value + style.getBottom()) - bottomOffset;
                    path.lineTo(curr_x, y);
                    bottom = y;
                    lastX=curr_x;
                }


            }

        }
        // to make sure that last point is rendered , curve generated for values in range 0 to 1 , 1 to 2 will not include the last point
       value = curve.evaluate((double) (normalValues.size() - 1));
        // The end x is computed directly instead of summed, so rounding from repeated steps does
        // not shift it. A single value stays at the left edge, and starts the path when the loop
        // did not.
        curr_x = normalValues.size() < 2 ? style.getLeft() : style.getLeft() + style.getWidth() / (seriesData.getValues().size() - 1) * (normalValues.size()-1);
        y = (float) (style.getTop() - value + style.getBottom()) - bottomOffset;
        if (bottom == null) path.moveTo(curr_x, y);
        path.lineTo(curr_x, y);

        boolean endMarker = false;
        if(style instanceof LineStyle)
        {
            LineStyle ds = (LineStyle) style;
            endMarker = ds.isEndMarker();
        }
        if(lastX !=null && endMarker) {
            // bottom holds the y of the last sampled point, not the final point added above.
            path.addCircle(lastX,bottom, (float) style.getStrokeWidth() * 0.5f, Path.Direction.CW);
        }



        return path;
    }




}
