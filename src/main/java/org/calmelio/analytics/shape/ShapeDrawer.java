/*
 * Paints one rectangle described by a ShapeStyle: a filled, optionally rounded body and then a
 * stroked outline on top of it, both drawn with antialiased paints whose colours are parsed from
 * the style's strings.
 */
package org.calmelio.analytics.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class ShapeDrawer {


    public static void draw(Canvas canvas, ShapeStyle shapeStyle)
    {
        Path path = new Path();
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // Color.parseColor throws IllegalArgumentException on a string it cannot read, before
        // anything is drawn.
        paint.setColor(Color.parseColor(shapeStyle.getFillColor()));
        paint.setAntiAlias(true);



        canvas.drawPath(path, paint);

        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.parseColor(shapeStyle.getStrokeColor()));
        strokePaint.setStrokeWidth(shapeStyle.getStrokeWidth());
        strokePaint.setAntiAlias(true);



        // All margins are zero, so the fill rectangle equals the style's bounds.
        float marginLeft = 0.0f;
        float marginTop = 0.0f;
        float marginRight = 0.0f;
        float marginBottom = 0.0f;


        RectF rectF = new RectF(
                shapeStyle.getLeft() + marginLeft,
                shapeStyle.getTop() + marginTop,
                shapeStyle.getLeft() + shapeStyle.getWidth() - marginRight,
                shapeStyle.getTop() + shapeStyle.getHeight() - marginBottom
        );

        // inset the stroke rectangle by half the stroke width so the stroke stays inside
        float halfStrokeWidth = (float)(shapeStyle.getStrokeWidth() * 0.5);

        RectF strokeRect = new RectF(
                shapeStyle.getLeft() + marginLeft + halfStrokeWidth,
                shapeStyle.getTop() + marginTop  + halfStrokeWidth,
                shapeStyle.getLeft() + shapeStyle.getWidth() - marginRight - halfStrokeWidth,
                shapeStyle.getTop() + shapeStyle.getHeight() - marginBottom  - halfStrokeWidth
        );




        // The stroke's centre line is inset by half a stroke width, so a radius smaller by that
        // half (3w - 0.5w = 2.5w) keeps its corners concentric with the fill's; for a stroke width
        // of 4 the radii are 12 and 10.
        float fillCornerRadius = shapeStyle.isRounded() ? shapeStyle.getStrokeWidth()*3 : 0;
        float strokeCornerRadius = shapeStyle.isRounded() ? shapeStyle.getStrokeWidth()*2.5f : 0;

        canvas.drawRoundRect(rectF, fillCornerRadius, fillCornerRadius, paint);
        canvas.drawRoundRect(strokeRect, strokeCornerRadius, strokeCornerRadius, strokePaint);
    }
}
