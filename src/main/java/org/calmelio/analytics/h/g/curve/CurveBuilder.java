package org.calmelio.analytics.h.g.curve;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

import org.calmelio.analytics.chart.LineStyle;
import org.calmelio.analytics.chart.SeriesData;
import org.calmelio.analytics.h.g.curve.point.BezierSegment;
import org.calmelio.analytics.h.g.curve.point.Point;
import org.calmelio.analytics.chart.path.linear.LinePathBuilder;

public class CurveBuilder {

    public static Path buildPath(SeriesData dataModel, LineStyle style, boolean filled, float depth) {
        // compute the basic parameters
        float xStep = style.getWidth() / (dataModel.getValues().size() - 1);
        // Only the leading run of values up to the first null is kept; anything after a gap is
        // dropped, not skipped.
        List<Double> data = takeUntilNull(dataModel.getValues());

        // Fewer than three usable values cannot feed the three- or four-point control formula, so
        // a straight polyline is drawn instead.
        if (data.size() < 3) {
            // The polyline builder receives the original series, including any nulls that were cut
            // here.
            return LinePathBuilder.buildLinePath(dataModel, style, filled, 0);
        }

        // Screen y grows downward, so every data value is plotted as bottom minus value; a value
        // of 0 lands on the bottom edge.
        float bottom = style.getTop() + style.getHeight();

        // build the path
        Path path = new Path();

        // when filled, we start from the left bottom
        if (filled) {
            path.moveTo(style.getLeft(), bottom);
            path.lineTo(style.getLeft(), bottom - data.get(0).floatValue());
        } else {
            path.moveTo(style.getLeft(), bottom - data.get(0).floatValue());
        }

        // keep track of the last valid point
        float lastX;
        // The last value, drawn at the curve's end by the end marker.
        float lastY = data.get(data.size() - 1).floatValue();

        // start at the left edge, with the current point one step further
        lastX = style.getLeft();
        float currentX = lastX + xStep;
        // Each cubic below starts where the previous one ended, so the first hop to the second
        // point is a plain line.
        Point ptCurrent = new Point(currentX, data.get(1).floatValue());

        // straight line from the first point to the second one
        path.lineTo(ptCurrent.getX(), bottom - ptCurrent.getY());

        // start painting
        if (data.size() > 3) {
            Point ptPrev;
            Point ptCurr;
            Point ptNext;
            Point ptAfterNext;

            // each step draws the curve from point i+1 to point i+2
            for (int i = 0; i < data.size() - 3; i++) {
                // Cannot trigger after takeUntilNull, since the list holds no nulls.
                if (data.get(i + 3) == null) break;

                // find the 4 relevant points for two-side formula
                ptPrev = new Point(lastX, data.get(i).floatValue());
                // X positions are rebuilt from lastX each pass; with xStep 10 and lastX 0 the four
                // points sit at 0, 10, 20 and 30.
                ptCurr = new Point(lastX + xStep, data.get(i + 1).floatValue());
                ptNext = new Point(lastX + xStep * 2, data.get(i + 2).floatValue());
                ptAfterNext = new Point(lastX + xStep * 3, data.get(i + 3).floatValue());
                // A raw data value, converted to the screen like the curve points when drawn.
                lastY = data.get(i + 3).floatValue();

                // Curve control points sit one step behind the drawing loop: this segment ends at
                // ptNext, i.e. point i+2.
                BezierSegment segment = computeControlPoints(ptPrev, ptCurr, ptNext, ptAfterNext, xStep, depth);
                // control1, control2, end in the order cubicTo expects. depth lifts every
                // coordinate by the same amount.
                path.cubicTo(segment.getControl1().getX(), bottom - segment.getControl1().getY() - depth, segment.getControl2().getX(), bottom - segment.getControl2().getY() - depth,
                        segment.getEnd().getX(), bottom - segment.getEnd().getY() - depth);

                // After the loop lastX is the x of point size-3, which the closing segment below
                // starts from.
                lastX = lastX + xStep;
            }

            // find the 3 relevant points for one-side formula
            ptPrev = new Point(lastX, data.get(data.size() - 3).floatValue());
            // The tail has no point after it, so the one-side branch in computeControlPoints is
            // used.
            ptCurr = new Point(lastX + xStep, data.get(data.size() - 2).floatValue());
            ptNext = new Point(lastX + xStep * 2, data.get(data.size() - 1).floatValue());

            // A null fourth point makes the final control point equal the end point.
            BezierSegment segment = computeControlPoints(ptPrev, ptCurr, ptNext, null, xStep, depth);
            path.cubicTo(segment.getControl1().getX(), bottom - segment.getControl1().getY() - depth, segment.getControl2().getX(), bottom - segment.getControl2().getY() - depth,
                    segment.getEnd().getX(), bottom - segment.getEnd().getY() - depth);

        } else if (data.size() == 3) {
            // With three values lastX is still the left edge, so these are points 0, 1 and 2.
            Point ptPrev = new Point(lastX, data.get(0).floatValue());
            Point ptCurr = new Point(currentX, data.get(1).floatValue());
            Point ptNext = new Point(lastX + xStep * 2, data.get(2).floatValue());
            // Repeats the last value one step further so the two-side formula treats the end as
            // flat.
            Point ptAfterNext = new Point(lastX + 3 * xStep, data.get(2).floatValue());

            BezierSegment segment = computeControlPoints(ptPrev, ptCurr, ptNext, ptAfterNext, xStep, depth);
            path.cubicTo(segment.getControl1().getX(), bottom - segment.getControl1().getY() - depth, segment.getControl2().getX(), bottom - segment.getControl2().getY() - depth,
                    segment.getEnd().getX(), bottom - segment.getEnd().getY() - depth);
        }

        // draw the end marker, if any
        if (style.isEndMarker()) {
            // lastX is the x of point size-3 in both branches, so the last point is two steps on.
            path.addCircle(lastX + xStep * 2, bottom - lastY - depth, style.getPointSize() * 0.5f, Path.Direction.CW);
        }

        // close the area under the curve
        if (filled) {
            // lastX + 2 steps is the last point's x when more than three values exist, so the fill
            // drops straight down from the curve's end.
            path.lineTo(lastX + xStep * 2, bottom);
            path.close();
        }
        return path;
    }

    /**
     * Stops at the first null; later values are discarded even if non-null.
     */
    private static List<Double> takeUntilNull(List<Double> data) {
        List<Double> result = new ArrayList<Double>();
        for (Double each : data) {
            if (each == null) break;
            result.add(each);
        }
        return result;
    }

    /**
     * Returns (first control, second control, end) for the cubic from ptStart to ptEnd. Control y
     * values are clamped between the two end y values so the curve does not overshoot.
     */
    private static BezierSegment computeControlPoints(Point ptPrevious, Point ptStart, Point ptEnd, Point ptNext, float xStep, float depth) {
        // both control points sit halfway between the start and the end point
        float controlX1 = (ptEnd.getX() - ptStart.getX()) * 0.5f + ptStart.getX();
        // Both x values equal the segment midpoint; for x 10 to 20 that is 15.
        float controlX2 = (ptEnd.getX() - ptStart.getX()) * 0.5f + ptStart.getX();

        // one-side formula by default
        Point control1 = ptStart;
        Point control2;

        // modify it if we have enough parameters for the two-side formula
        if (ptStart.getY() > ptEnd.getY()) {
            // falling segment
            if (ptNext == null) {
                control2 = ptEnd;
            } else if (ptEnd.getY() <= ptNext.getY()) {
                control2 = new Point(controlX2, ptEnd.getY());
            } else {
                // A steeper fall continuing afterwards pulls the control point below ptEnd by half
                // the next drop, capped at ptStart's y.
                float minY = ptEnd.getY() + (ptEnd.getY() - ptNext.getY()) / 2;
                if (minY > ptStart.getY()) minY = ptStart.getY();
                control2 = new Point(controlX2, minY);
            }

            // ptPrevious is never null when called from buildPath, so this branch always runs on a
            // fall or rise.
            if (ptPrevious != null) {
                if (ptStart.getY() >= ptPrevious.getY()) {
                    control1 = new Point(controlX1, ptStart.getY());
                } else {
                    // Example: previous 50, start 40, end 10 gives 40 - 5 = 35, clamped not to
                    // pass 10.
                    float maxY = ptStart.getY() - (ptPrevious.getY() - ptStart.getY()) / 2;
                    if (maxY < ptEnd.getY()) maxY = ptEnd.getY();
                    control1 = new Point(controlX1, maxY);
                }
            }
        } else if (ptStart.getY() < ptEnd.getY()) {
            // rising segment
            if (ptNext == null) {
                control2 = ptEnd;
            } else if (ptEnd.getY() >= ptNext.getY()) {
                control2 = new Point(controlX2, ptEnd.getY());
            } else {
                // Mirror of the falling case: continuing rise pushes the control point up by half
                // the next step.
                float maxY = ptEnd.getY() - (ptNext.getY() - ptEnd.getY()) / 2;
                if (maxY < ptStart.getY()) maxY = ptStart.getY();
                control2 = new Point(controlX2, maxY);
            }

            if (ptPrevious != null) {
                if (ptStart.getY() <= ptPrevious.getY()) {
                    control1 = new Point(controlX1, ptStart.getY());
                } else {
                    // Mirror of the falling case, clamped not to pass ptEnd's y.
                    float minY = ptStart.getY() + (ptStart.getY() - ptPrevious.getY()) / 2;
                    if (minY > ptEnd.getY()) minY = ptEnd.getY();
                    control1 = new Point(controlX1, minY);
                }
            }
        } else {
            // horizontal curve
            control2 = ptEnd;
        }

        // return the two control points
        return new BezierSegment(control1, control2, ptEnd);
    }

}
