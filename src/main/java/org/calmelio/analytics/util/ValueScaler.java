package org.calmelio.analytics.util;

import java.util.List;

public class ValueScaler {

    /**
     * Maps each value linearly from oldMin..oldMax to newMin..newMax, in place; nulls stay null.
     * With an empty old range (oldMin == oldMax) every value maps to newMin.
     */
    public static void rescaleSeries(List<Double> values, Double oldMin, Double oldMax, Double newMin, Double newMax) {
        double oldRange = oldMax - oldMin;
        double newRange = newMax - newMin;
        for (int i = 0; i < values.size(); i++) {
            Double value = values.get(i);
            if (value == null) continue;
            // A NaN range, from a NaN bound or from subtracting two equal infinities, also maps
            // every value to newMin instead of writing NaN.
            if (oldRange == 0 || Double.isNaN(oldRange)) {
                values.set(i, newMin);
            } else {
                // Example: 5 in 0..10 onto 100..200 gives 100 + 5 / 10 * 100 = 150.
                values.set(i, newMin + (value - oldMin) / oldRange * newRange);
            }
        }
    }
}
