/*
 * Compares the smooth path from CurveBuilder with the straight one from LinePathBuilder for 3, 4
 * and 5 points. Both must put zero on the same baseline and the series maximum at the same height,
 * so the smooth curve neither dips below nor rises above the straight one's range. With the end
 * marker on, the path's bounds must reach the marker drawn around the last point.
 */
package org.calmelio.analytics.h.g.curve;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.graphics.Path;
import android.graphics.RectF;

import org.calmelio.analytics.chart.LineStyle;
import org.calmelio.analytics.chart.SeriesData;
import org.calmelio.analytics.chart.path.linear.LinePathBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CurveBuilderTest {

    /** Lowest and highest y on the path. */
    private static float[] yRange(Path path) {
        // approximate returns triples of fraction, x and y; starting at index 2 in steps of 3
        // reads only the y values.
        float[] points = path.approximate(0.1f);
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = 2; i < points.length; i += 3) {
            min = Math.min(min, points[i]);
            max = Math.max(max, points[i]);
        }
        return new float[]{min, max};
    }

    @Test
    public void smoothAndStraightLinesShareTheBaseline() {
        float height = 100, offset = 24;
        // no end marker and no fill, so the paths hold only the line
        LineStyle style = new LineStyle(300, height, 5, offset, false, true, "#FF0000", 2, 2.5f, false, true);
        for (int n = 3; n <= 5; n++) {
            // Values alternate between 0 and the maximum 60, the pattern where a smooth curve is
            // most likely to overshoot.
            SeriesData data = new SeriesData(asList(0.0, 60.0, 0.0, 60.0, 0.0).subList(0, n), 60.0);
            float[] smooth = yRange(CurveBuilder.buildPath(data, style, false, 0));
            float[] straight = yRange(LinePathBuilder.buildLinePath(data, style, false, 0));
            // y grows downward, so zero maps to offset + height = 124, the largest y on the path.
            assertEquals("zero at " + n + " points", offset + height, straight[1], 0.01);
            assertEquals("zero at " + n + " points", straight[1], smooth[1], 0.01);
            // 60 is the series maximum, so it maps to the smallest y, and the smooth path must not
            // rise above it.
            assertEquals("60 at " + n + " points", straight[0], smooth[0], 0.01);
        }
    }

    @Test
    public void endMarkerSitsOnTheLastPoint() {
        float height = 100, offset = 24, radius = 1.25f;
        // end marker on; point size 2.5 gives it a radius of 1.25
        LineStyle style = new LineStyle(300, height, 5, offset, false, false, "#FF0000", 2, 2.5f, true, true);
        for (int n = 3; n <= 5; n++) {
            // The last value is set to 60, the maximum, so the marker is both the highest and the
            // rightmost part of the path.
            List<Double> values = new ArrayList<>(asList(0.0, 30.0, 0.0, 30.0, 0.0).subList(0, n));
            values.set(n - 1, 60.0);
            RectF bounds = new RectF();
            CurveBuilder.buildPath(new SeriesData(values, 60.0), style, false, 0).computeBounds(bounds, true);
            // The last point sits at x 5 + 300 = 305, and the marker's radius puts the right edge
            // at 306.25.
            assertEquals("x at " + n + " points", 5 + 300 + radius, bounds.right, 0.01);
            // 60 lies 60 above the baseline 124, at y 64, and the marker's radius lifts the top to
            // 62.75.
            assertEquals("y at " + n + " points", offset + height - 60 - radius, bounds.top, 0.01);
        }
    }
}
