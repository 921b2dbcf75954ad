/*
 * Checks RegressionUtils against series whose answer is known in advance: exact lines and
 * parabolas, a noisy series tested through the least-squares normal equations, and lists with null
 * gaps. sampled builds the inputs by taking each list index as x. assertValues compares results
 * point by point, and a null is expected back wherever the expected list has one.
 */
package org.calmelio.analytics.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RegressionUtilsTest {

    /**
     * Sizes must match. An expected null demands a null result, and any other value must lie
     * within 1e-6, with the failing index named in the message.
     */
    private static void assertValues(List<Double> expected, List<Double> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            if (expected.get(i) == null) assertNull(actual.get(i));
            else assertEquals("at " + i, expected.get(i), actual.get(i), 1e-6);
        }
    }

    private static List<Double> sampled(int n, double a, double b, double c) {
        List<Double> values = new ArrayList<>();
        // x is the list index, so sampled(6, 0, -2.5, 7) gives 7, 4.5, 2, -0.5, -3, -5.5.
        for (int x = 0; x < n; x++) values.add(a * x * x + b * x + c);
        return values;
    }

    @Test
    public void lineIsRecoveredExactly() {
        List<Double> line = sampled(6, 0, -2.5, 7);
        assertValues(line, RegressionUtils.linearFit(line));
        // Extrapolates past the six samples: -2.5 * 9 + 7 = -15.5.
        assertEquals(-2.5 * 9 + 7, RegressionUtils.linearCoefficients(line).evaluate(9.0), 1e-9);
        assertValues(line, RegressionUtils.quadraticFit(line));

        List<Double> padded = new ArrayList<>(line.subList(0, 3));
        padded.addAll(asList(null, null));
        // Trailing nulls stay null in the fit, and the three known points 7, 4.5, 2 already lie on
        // one line, so they come back unchanged.
        assertValues(asList(7.0, 4.5, 2.0, null, null), RegressionUtils.linearFit(padded));

        List<Double> single = asList(4.0, null);
        // With one known value the fitted list echoes 4.0 and null, while the coefficients are
        // expected to give exactly 0.0 at x = 5.
        assertValues(single, RegressionUtils.linearFit(single));
        assertEquals(0.0, RegressionUtils.linearCoefficients(single).evaluate(5.0), 0);
    }

    @Test
    public void parabolaIsRecoveredExactly() {
        List<Double> parabola = sampled(7, 1.5, -4, 3);
        assertValues(parabola, RegressionUtils.quadraticFit(parabola));
        // 1.5 * 10² - 4 * 10 + 3 = 113.
        assertEquals(1.5 * 100 - 40 + 3, RegressionUtils.quadraticCoefficients(parabola).evaluate(10.0), 1e-6);

        List<Double> noisy = asList(1.0, 0.0, 5.0, 8.0, 17.0, 24.0);
        List<Double> fit = RegressionUtils.quadraticFit(noisy);
        for (int power = 0; power <= 2; power++) {
            double residualMoment = 0;
            // For a least-squares fit on the basis 1, x, x², the sum of x^power times the residual
            // is zero for each power 0 to 2.
            for (int x = 0; x < noisy.size(); x++) residualMoment += Math.pow(x, power) * (noisy.get(x) - fit.get(x));
            assertEquals("least-squares residuals are orthogonal to x^" + power, 0, residualMoment, 1e-6);
        }

        List<Double> two = asList(1.0, 3.0);
        assertValues(two, RegressionUtils.quadraticFit(two));
        assertEquals(7.0, RegressionUtils.quadraticCoefficients(two).evaluate(3.0), 1e-9);
    }

    @Test
    public void movingAverageKeepsOneValuePerPoint() {
        List<Double> flat = asList(4.0, 4.0, null, 4.0, 4.0, 4.0, 4.0, 4.0);
        // With window 3, the null slot at index 2 still receives 4.0, so nulls are skipped in each
        // average and every input point keeps one output.
        assertValues(asList(4.0, 4.0, 4.0, 4.0, 4.0, 4.0, 4.0, 4.0), RegressionUtils.movingAverage(flat, 3));
        assertValues(asList(null, null, null), RegressionUtils.movingAverage(asList(null, null, null), 1));
        // Two points with a window of 3 give an empty list rather than one value per point.
        assertTrue(RegressionUtils.movingAverage(asList(1.0, 2.0), 3).isEmpty());
    }

    @Test
    public void movingAverageWindowIsCentredOnEachPoint() {
        List<Double> line = sampled(9, 0, 2, 1);
        List<Double> average = RegressionUtils.movingAverage(line, 2);
        for (int i = 2; i < 7; i++) assertEquals("centred window at " + i, line.get(i), average.get(i), 1e-9);
        // Window 1 around the null at index 1 averages its neighbours: (2 + 6) / 2 = 4.
        assertValues(asList(2.0, 4.0, 6.0), RegressionUtils.movingAverage(asList(2.0, null, 6.0), 1));
    }
}
