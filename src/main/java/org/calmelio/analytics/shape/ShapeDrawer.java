package org.calmelio.analytics.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class ShapeDrawer {


    /**
     * Draws a filled rectangle with an outline on top, both at the style's bounds. Both colors
     * must be strings that Color.parseColor accepts, or it throws.
     */
    public static void draw(Canvas canvas, ShapeStyle shapeStyle)
    {
        Path path = new Path();
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor(shapeStyle.getFillColor()));
        paint.setAntiAlias(true);



        // The path is empty, so this draws nothing; the visible fill comes from the drawRoundRect
        // call below.
        canvas.drawPath(path, paint);

        Paint paint2 = new Paint();
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setColor(Color.parseColor(shapeStyle.getStrokeColor()));
        paint2.setStrokeWidth(shapeStyle.getStrokeWidth());
        paint2.setAntiAlias(true);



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
        float sw2 = (float)(shapeStyle.getStrokeWidth() * 0.5);

        RectF rectF2 = new RectF(
                shapeStyle.getLeft() + marginLeft + sw2,
                shapeStyle.getTop() + marginTop  + sw2,
                shapeStyle.getLeft() + shapeStyle.getWidth() - marginRight - sw2,
                shapeStyle.getTop() + shapeStyle.getHeight() - marginBottom  - sw2
        );




        // Corner radii scale with stroke width. For example, a stroke width of 4 gives a fill
        // radius of 12 and an outline radius of 10, because the outline rectangle sits 2 inside
        // the fill.
        float round1 = shapeStyle.isRounded() ? shapeStyle.getStrokeWidth()*3 : 0;
        float round2 = shapeStyle.isRounded() ? shapeStyle.getStrokeWidth()*2.5f : 0;

        canvas.drawRoundRect(rectF, round1, round1, paint);
        canvas.drawRoundRect(rectF2, round2, round2, paint2);
    }
}
