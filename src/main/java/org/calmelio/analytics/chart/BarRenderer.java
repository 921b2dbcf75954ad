package org.calmelio.analytics.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.common.collect.Ordering;

import java.util.Collections;

import org.calmelio.analytics.util.ValueScaler;

/**
 * Draws one bar per value: a translucent vertical bar and a solid horizontal cap on top of it.
 */
public class BarRenderer {

    public BarRenderer() {}

    public static void drawBars(Canvas canvas,SeriesData seriesData, BarStyle style)
    {
        // Values are rescaled in place from 0..max to 0..top before either draw step reads them. A
        // null max falls back to the largest value, missing values aside, and Collections.max
        // throws on an empty list.
        ValueScaler.rescaleSeries(seriesData.getValues(),Double.valueOf(0),(null == seriesData.getMax()) ? Collections.max(seriesData.getValues(), Ordering.natural().nullsFirst()): seriesData.getMax(),Double.valueOf(0),Double.valueOf(style.getTop()));

        // Vertical bars are drawn before the caps, so the caps paint over the bar tops.
        drawVerticalBars(canvas,seriesData, style);

        drawHorizontalBars(canvas, seriesData, style);
    }

    private static void drawHorizontalBars(Canvas canvas,SeriesData seriesData, BarStyle style) {
        // Slot width per value. For example, width 300 with 10 values gives 30, and padding is
        // then 6.
        float slotWidth = style.getWidth() / seriesData.getValues().size();

        float padding = (float) (slotWidth * 0.2);
        // no padding if bars are too narrow
        if(padding < 0.5)
        {
            padding = 0;
        }
        float barWidth = style.getStrokeWidth();

        if(style.isSecondary())
        {
            barWidth = (float) (barWidth * 0.5);
        }

        // distance between the left side of each bar
        float d = slotWidth + padding/seriesData.getValues().size();
        // Centre of the first bar: left + 0.5 * (30.6 - 6), that is left + 12.3.
        float left = (float) (style.getLeft() + 0.5 * (d - padding));
        Double first=null;

        Path barPath = new Path();
        float bottom = 0;
        for(Double val : seriesData.getValues())
        {
            // either set the first value or draw the line between curr_x
            if(first == null)
            {
                //if val is null value dont draw it
                first = (null == val) ? 0 : val;
                // Canvas y grows downward, so the scaled value 0 lands at top + bottom and the
                // value top lands at bottom.
                bottom = (float) (style.getTop() - first + style.getBottom());
            if(val != null && val>0)
                {
                    // The cap spans the full bar width, d - padding, centred on the bar.
                    barPath.moveTo(left - (float) (0.5 * (d - padding)), bottom);
                    barPath.lineTo(left + (float) (0.5 * (d - padding)), bottom);
                }
            } else {

                // The slot advances even for null values, so later bars keep their positions.
                left = left + d;
                if(val != null)
                {
                   bottom = (float) (style.getTop() - val + style.getBottom());

                // Zero and negative values get no cap.
                if(val>0)
                  {
                      barPath.moveTo(left - (float) (0.5 * (d - padding)), bottom);
                      barPath.lineTo(left + (float) (0.5 * (d - padding)), bottom);
                  }
                }
            }

        }
        Paint paint = new Paint();
        paint.setStrokeWidth(barWidth);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // the color is used as is, without changing its alpha
        style.getColor().substring(1,3);

        paint.setColor(Color.parseColor(style.getColor()));
        paint.setAntiAlias(true);
        canvas.drawPath(barPath,paint);
    }

    // renders the bars on the vertical side
    private static void drawVerticalBars(Canvas canvas,SeriesData seriesData,BarStyle style)
    {
        float slotWidth = style.getWidth() / seriesData.getValues().size();

        float padding = (float) (slotWidth * 0.2);
        // no padding if bars are too narrow
        if(padding < 0.5)
        {
            padding = 0;
        }

        // distance between the left side of each bar
        float d = slotWidth + padding/seriesData.getValues().size();
        float left = (float) (style.getLeft() + 0.5 * (d-padding));
        // Half the stroke width, used to start the bar slightly above the value so it meets the
        // cap.
        float halfStrokeWidth = (float) (0.5 * style.getStrokeWidth());
        Double first=null;

        Path barPath = new Path();
        float bottom = 0;
        for(Double val : seriesData.getValues())
        {
            // either set the first value or draw the line between curr_x
            if(first == null)
            {
                //if val is null value dont draw it
                first = (null == val) ? 0 : val;
                bottom = (float) (style.getTop() - first + style.getBottom());
                if(val != null && val>0)
                {
                    barPath.moveTo(left,bottom - halfStrokeWidth);
                    // Each bar runs from just above its value down to the baseline at top +
                    // bottom.
                    barPath.lineTo(left, style.getBottom() + style.getTop());

                }
            } else {

                // Null values leave their slot empty but still consume it.
                left = left + d;
               if(val != null)
               {
                   bottom = (float) (style.getTop() - val + style.getBottom());
                if(val>0)
                {
                    barPath.moveTo(left,bottom - halfStrokeWidth);
                    barPath.lineTo(left, style.getBottom() + style.getTop());
                }
               }
            }

        }
        Paint paint = new Paint();
        // The stroke is as wide as the bar, so a single line segment renders as a filled bar.
        paint.setStrokeWidth(d-padding);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // This treats the colour as #AARRGGBB and takes the two alpha digits after '#'.
        String alpha = style.getColor().substring(1,3);
        String newcolor = style.getColor();


        // A highlighted bar keeps its own alpha, a primary bar gets alpha 0x80 and a secondary bar
        // gets 0x40.
        if(style.isHighlighted())
        {
            // keep the original color
        }
        else if(!style.isSecondary())
        {
            newcolor = style.getColor().replace("#"+alpha,"#80");
        }
        else {
            newcolor = style.getColor().replace("#"+alpha,"#40");
        }

        paint.setColor(Color.parseColor(newcolor));
        paint.setAntiAlias(true);
        canvas.drawPath(barPath,paint);
    }


}
