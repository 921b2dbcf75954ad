/*
 * Static least-squares and smoothing helpers over lists of Double in which null marks a missing
 * point. Every fit first drops the nulls with getNonNullValues and uses each remaining value's
 * position in that compacted list as its x, so gaps in the input are closed up rather than kept as
 * distance. The linear routines solve the two-parameter normal equations directly. The quadratic
 * routines build three equation rows as Sample objects and pass them to a CoefficientSolver. When
 * there are too few points, the quadratic routines fall back to the linear ones.
 */
package org.calmelio.analytics.util;

import java.util.ArrayList;
import java.util.List;

import org.calmelio.analytics.curve.Curve;
import org.calmelio.analytics.curve.LinearCurve;
import org.calmelio.analytics.curve.QuadraticCurve;
import org.calmelio.analytics.solver.CoefficientSolver;
import org.calmelio.analytics.solver.Sample;

import static java.lang.Math.pow;

public class RegressionUtils {

    /**
     * Averages each slot with up to range neighbours on each side, skipping nulls. For example,
     * [1, null, 3] with range 1 gives [1, 2, 3]: the middle slot averages its neighbours 1 and 3.
     */
    public static List<Double> movingAverage(List<Double> data, int range) {
        // A window wider than the whole list yields an empty result rather than a list of the
        // input's length.
        if (range > data.size()) return new ArrayList<Double>();
        List<Double> movingAverage = new ArrayList<Double>();

        for (int i = 0; i < data.size(); i++) {
            Double current = data.get(i);
            // Both windows are clamped to the list bounds, so slots near either end average over
            // fewer neighbours.
            List<Double> future = getNonNullValues(data.subList(Math.min(i + 1, data.size()), Math.min(i + 1 + range, data.size())));

            List<Double> past = getNonNullValues(data.subList(Math.max(i - range, 0), i));

            // The slot stays null only when it and every neighbour in its window are null; this
            // also avoids dividing by zero below.
            if (current == null && future.isEmpty() && past.isEmpty()) {
                movingAverage.add(i, null);
                continue;
            }

            Double Sf = 0.0;
            for (int j = 0; j < future.size(); j++) {
                Sf += future.get(j);
            }

            Double Sp = 0.0;
            for (int j = 0; j < past.size(); j++) {
                Sp += past.get(j);
            }

            Double result = Sp + Sf;
            // A present current value counts as one more term in the divisor; otherwise only the
            // non-null neighbours are counted.
            if (current != null) {
                result += current;
                result /= (future.size() + past.size() + 1);
                movingAverage.add(i, result);
                continue;
            }
            result /= (future.size() + past.size());
            movingAverage.add(i, result);
        }
        return movingAverage;
    }

    /**
     * Straight line y = a*x + b through the non-null values. For example, [2, 4, 6] gives Sx=3,
     * Sxx=5, Sy=12 and Sxy=16, so a=(48-36)/(15-9)=2 and b=(12-6)/3=2.
     */
    public static Curve linearCoefficients(List<Double> data) {

        List<Double> values = getNonNullValues(data);

        int S = values.size();
        // With fewer than two points the slope is undefined, so a flat zero line is returned.
        if (S < 2) return new LinearCurve(0.0, 0.0);


        Double Sxy = 0.0;
        Double Sx = 0.0;
        Double Sy = 0.0;
        Double Sxx = 0.0;

        for (int i = 0; i < S; i++) {
            Sxy += (i * values.get(i));
            Sx += i;
            Sy += values.get(i);
            Sxx += i * i;
        }

        Double a = (S * Sxy - Sx * Sy) / (S * Sxx - pow(Sx, 2));
        Double b = (Sy - a * Sx) / S;
        return new LinearCurve(a, b);
    }

    /**
     * Evaluates the fitted parabola at x = 0..S-1. The S fitted values fill the first S slots and
     * nulls pad the rest, so the result has the input's length.
     */
    public static List<Double> quadraticFit(List<Double> data) {
        List<Double> fitted = new ArrayList<Double>();
        List<Double> values = getNonNullValues(data);
        int S = values.size();

        if (S < 3) {
            // Fewer than three points cannot fix a parabola, so the linear fit is used.
            return linearFit(data);
        }

        Double Sx4 = 0.0;
        Double Sx3 = 0.0;
        Double Sx2 = 0.0;
        Double Sx2y = 0.0;
        Double Sx1 = 0.0;
        Double Sx1y = 0.0;
        Double Sy = 0.0;

        for (int i = 0; i < values.size(); i++) {
            Sx4 += pow(i, 4);
            Sx3 += pow(i, 3);
            Sx2 += pow(i, 2);
            Sx2y += pow(i, 2) * values.get(i);
            Sx1 += i;
            Sx1y += i * values.get(i);
            Sy += values.get(i);
        }

        // normal equations of the least-squares parabola
        Sample s1 = new Sample(Sx4, Sx3, Sx2, Sx2y);
        Sample s2 = new Sample(Sx3, Sx2, Sx1, Sx1y);
        // The constant term's coefficient is the sum of x^0 over all points, which is the count S.
        Sample s3 = new Sample(Sx2, Sx1, S + 0.0, Sy);

        CoefficientSolver solver = new CoefficientSolver(s1, s2, s3);

        // The coefficients are read only after solve() has run on the three rows.
        solver.solve();

        Double a = solver.getCoefficientA();
        Double b = solver.getCoefficientB();
        Double c = solver.getCoefficientC();


        for (int i = 0; i < S; i++) {
            fitted.add(a * pow(i, 2) + b * i + c);
        }

        for (int i = fitted.size(); i < data.size(); i++) {
            fitted.add(null);
        }
        return fitted;
    }

    /**
     * Same sums and solver as quadraticFit, but returns the curve itself instead of values sampled
     * from it.
     */
    public static Curve quadraticCoefficients(List<Double> data) {
        List<Double> values = getNonNullValues(data);
        int S = values.size();

        if (S < 3) {
            return linearCoefficients(data);
        }

        Double Sx4 = 0.0;
        Double Sx3 = 0.0;
        Double Sx2 = 0.0;
        Double Sx2y = 0.0;
        Double Sx1 = 0.0;
        Double Sx1y = 0.0;
        Double Sy = 0.0;

        for (int i = 0; i < values.size(); i++) {
            Sx4 += pow(i, 4);
            Sx3 += pow(i, 3);
            Sx2 += pow(i, 2);
            Sx2y += pow(i, 2) * values.get(i);
            Sx1 += i;
            Sx1y += i * values.get(i);
            Sy += values.get(i);
        }

        // normal equations of the least-squares parabola
        Sample s1 = new Sample(Sx4, Sx3, Sx2, Sx2y);
        Sample s2 = new Sample(Sx3, Sx2, Sx1, Sx1y);
        Sample s3 = new Sample(Sx2, Sx1, S + 0.0, Sy);

        CoefficientSolver solver = new CoefficientSolver(s1, s2, s3);

        solver.solve();

        Double a = solver.getCoefficientA();
        Double b = solver.getCoefficientB();
        Double c = solver.getCoefficientC();

        return new QuadraticCurve(a, b, c);
    }

    /**
     * Always returns a new list, so callers may change the result without touching the input.
     */
    private static ArrayList<Double> getNonNullValues(List<Double> data) {
        ArrayList<Double> values = new ArrayList<Double>();
        for (Double d : data) {
            if (d != null) values.add(d);
        }
        return values;
    }

    /**
     * Samples the least-squares line at x = 0..S-1 and then pads with nulls up to the input's
     * length.
     */
    public static List<Double> linearFit(List<Double> data) {
        List<Double> fitted = new ArrayList<Double>();
        List<Double> values = getNonNullValues(data);
        int S = values.size();

        // With fewer than two points, a copy of the input is returned unchanged, nulls included.
        if (S < 2) return new ArrayList<Double>(data);

        Double Sxy = 0.0;
        Double Sx = 0.0;
        Double Sy = 0.0;
        Double Sxx = 0.0;

        for (int i = 0; i < S; i++) {
            Sxy += (i * values.get(i));
            Sx += i;
            Sy += values.get(i);
            Sxx += i * i;
        }

        Double a = (S * Sxy - Sx * Sy) / (S * Sxx - pow(Sx, 2));
        Double b = (Sy - a * Sx) / S;
        for (int i = 0; i < S; i++) {
            fitted.add(a * i + b);
        }

        for (int i = fitted.size(); i < data.size(); i++) {
            fitted.add(null);
        }
        return fitted;
    }
}
