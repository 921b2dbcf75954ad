package org.calmelio.analytics.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.common.collect.Ordering;

import java.util.Collections;

import org.calmelio.analytics.h.g.curve.CurveBuilder;
import org.calmelio.analytics.chart.path.linear.LinePathBuilder;
import org.calmelio.analytics.curve.Curve;
import org.calmelio.analytics.util.ValueScaler;

/**
 * Class to draw the points in a sample series
 */
public class LineRenderer {
    
    /**
     * Draw a series graph for the sampled series
     * @param canvas initialized canvas to draw the canvas on
     * @param seriesData data to be displayed on the canvas
     * @param curve curve instance to be used to draw the smooth line
     * @param style style instance corresponding to the series
     */
    public static void drawSampledSeries(Canvas canvas,SeriesData seriesData,Curve curve, SeriesStyle style) {
        // A null max falls back to the largest value, missing values aside. An empty list throws
        // here.
        Double max = (null == seriesData.getMax()) ? Collections.max(seriesData.getValues(), Ordering.natural().nullsFirst()) : seriesData.getMax();

        // 0 scaling to duplicate logic of Line Series, to scale values to the range
        ValueScaler.rescaleSeries(seriesData.getValues(),Double.valueOf(0),max,Double.valueOf(0),Double.valueOf(style.getTop()));
        // Draws from the values after they have been scaled.
        drawSampledLine(canvas,seriesData,curve,style);
    }

    /**
     * Draws the line graph, as a smooth curve or as straight lines connecting each point
     * @param canvas initialized canvas to draw on
     * @param seriesData data instance representing the series
     * @param style style instance of LineStyle to define parameters of graph
     */
    private static void drawLine(Canvas canvas,SeriesData seriesData, LineStyle style)
    {
        if(style.isSmooth())
        {
            drawSmoothLine(canvas,seriesData,style);
        } else{
            drawStraightLine(canvas,seriesData,style);
        }
    }

    /**
     * Renders a line graph using multiple straight lines
     * @param canvas initialized canvas
     * @param seriesData data instance representing the series to be plotted
     * @param style instance of LineStyle to style the graph
     */
    private static void drawStraightLine(Canvas canvas,SeriesData seriesData, LineStyle style)
    {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(style.getStrokeWidth());
        paint.setColor(Color.parseColor(style.getColor()));
        paint.setAntiAlias(true);
        canvas.drawPath(LinePathBuilder.buildLinePath(seriesData,style,false,0),paint);
    }

    /**
     * Renders the points in the graph corresponding to the data
     * @param canvas initialized canvas
     * @param seriesData data instance representing the series to be plotted
     * @param style style instance to modify the decor of the points
     */
    private static void drawPoints(Canvas canvas,SeriesData seriesData, LineStyle style)
    {
        if(!style.isPointsVisible())
            return;

        float curr_x = style.getLeft();

        // distance between each point is the drawing_width / (nr_points-1)
        float d = style.getWidth() / (seriesData.getValues().size() - 1);

        Double first=null;

        Path path = new Path();

        for(Double val : seriesData.getValues())
        {
            // either set the first value or draw the point at curr_x
            if(first == null)
            {
                // a missing first value is drawn as 0
                first = (null == val) ? 0 : val;
                // A missing first point is drawn at the baseline. Later nulls are skipped, but x
                // still advances.
                float y = (float) (style.getTop() - first + style.getBottom());
                path.moveTo(curr_x,y);
                path.addCircle(curr_x,y, style.getRadius(), Path.Direction.CW);
            } else {
                curr_x += d;
                if(val != null)
                {
                    float y = (float) (style.getTop() - val + style.getBottom());
                    path.addCircle(curr_x,y, style.getRadius(), Path.Direction.CW);
                }
            }

        }
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.parseColor(style.getColor()));
        paint.setAntiAlias(true);
        canvas.drawPath(path,paint);
    }

    /**
     *  Builds a graph using multiple curves to connect and render the graph
     * @param canvas initialized canvas
     * @param seriesData data instance representing the series to be plotted
     * @param style style instance of LineStyle to modify the decor of the graph
     */
    private static void drawSmoothLine(Canvas canvas,SeriesData seriesData, LineStyle style)
    {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(style.getStrokeWidth());
        paint.setColor(Color.parseColor(style.getColor()));
        paint.setAntiAlias(true);
        canvas.drawPath(CurveBuilder.buildPath(seriesData,style,false,0),paint);
    }

    /**
     * Renders the line chart with a fill region with color under the line
     * @param canvas initialized instance to render the area
     * @param seriesData data instance representing the series
     * @param style style instance of LineStyle to modify the decor of the area
     */
    private static void drawStraightArea(Canvas canvas,SeriesData seriesData,LineStyle style)
    {
        Paint paint_seriesArea = new Paint();
        paint_seriesArea.setStyle(Paint.Style.FILL_AND_STROKE);

        // This treats the colour as #AARRGGBB and replaces its alpha with 0x40 for a lighter fill.
        String alpha = style.getColor().substring(1,3);

        //lighten the color by changing the alpha
        paint_seriesArea.setColor(Color.parseColor(style.getColor().replace("#"+alpha,"#40")));
        paint_seriesArea.setAntiAlias(true);
        // The fill edge is raised by half the stroke width.
        canvas.drawPath(LinePathBuilder.buildLinePath(seriesData,style,true, 0.5f * style.getStrokeWidth()),paint_seriesArea);
    }

    // fills the area under the smooth curve
    private static void drawSmoothArea(Canvas canvas,SeriesData seriesData,LineStyle style)
    {
        Paint paint_seriesArea = new Paint();
        paint_seriesArea.setStyle(Paint.Style.FILL);
        paint_seriesArea.setStrokeWidth(style.getStrokeWidth());
        String alpha = style.getColor().substring(1,3);
        //lighten the color by changing the alpha
        paint_seriesArea.setColor(Color.parseColor(style.getColor().replace("#"+alpha,"#40")));
        paint_seriesArea.setAntiAlias(true);
        canvas.drawPath(CurveBuilder.buildPath(seriesData,style,true, style.getStrokeWidth() * 0.5f),paint_seriesArea);
    }

    // fills the area under the line when at least two points are present
    private static void drawArea(Canvas canvas,SeriesData seriesData, LineStyle style)
    {
        // Fewer than two points gives no area. This also keeps the spacing from dividing by zero.
        if(!style.isAreaVisible() || seriesData.getValues().size() < 2)
        return;

        if(style.isSmooth())
        {
            drawSmoothArea(canvas,seriesData,style);
        }
        else {
            drawStraightArea(canvas,seriesData,style);
        }
    }


    /**
     * Renders a line series: the area under the line, the line itself and the points
     * @param canvas initialized canvas to draw on
     * @param seriesData data instance representing the series
     * @param style style instance of LineStyle to define the decor of the graph
     */
    public static void drawLineSeries(Canvas canvas,SeriesData seriesData, LineStyle style)
    {
        // The area is drawn first, so the line and then the points paint over it.
        ValueScaler.rescaleSeries(seriesData.getValues(),Double.valueOf(0),(null == seriesData.getMax()) ? Collections.max(seriesData.getValues(), Ordering.natural().nullsFirst()): seriesData.getMax(),Double.valueOf(0),Double.valueOf(style.getTop()));

        drawArea(canvas, seriesData, style);

        drawLine(canvas,seriesData, style);

        drawPoints(canvas,seriesData, style);
    }

    /**
     * Draws a solid line graph between a smooth curve, designed to render sample graphs
     * @param canvas canvas that is already created and available to draw the graph
     * @param seriesData data instance representing the data to be plotted on the graph
     * @param curve curve instance used to evaluate the points on the curve
     * @param style style instance carrying decor information for the rendering
     */
    private static void drawSampledLine(Canvas canvas,SeriesData seriesData,Curve curve,SeriesStyle style)
    {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(style.getStrokeWidth());
        paint.setColor(Color.parseColor(style.getColor()));
        paint.setAntiAlias(true);
        canvas.drawPath(LinePathBuilder.buildSampledLinePath(seriesData,curve,style,0),paint);
    }

}
