package org.calmelio.analytics.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class BitmapTinter {

    /**
     * Lays colour over the plate, so a translucent colour lets the plate show through. Where the
     * plate itself is transparent, plateColour (when given) is put beneath it first. Both colours
     * are strings Color.parseColor reads. The plate is drawn on in place when mutable, else a
     * mutable copy is.
     */
    public static Bitmap tint(Bitmap plate, String colour, String plateColour) {
        // A Canvas can only draw on a mutable bitmap; an immutable plate is left untouched and its
        // copy returned.
        Bitmap result = plate.isMutable() ? plate : plate.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);

        if (plateColour != null) {
            Paint beneath = new Paint();
            beneath.setColor(Color.parseColor(plateColour));
            // DST_OVER paints only behind what the plate already holds, so just its transparent
            // and translucent parts take plateColour.
            beneath.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            canvas.drawPaint(beneath);
        }

        Paint over = new Paint();
        over.setColor(Color.parseColor(colour));
        // The default mode blends this colour over every pixel, the part filled from plateColour
        // included.
        canvas.drawPaint(over);
        return result;
    }
}
