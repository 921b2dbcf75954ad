package org.calmelio.analytics.chart;

import java.util.List;

/**
 * Class to carry all the necessary information to render a chart
 */
public class SeriesData {

    /**
     * Renderers rescale this list in place, so drawing the same instance twice rescales the
     * already scaled values.
     */
    private List<Double> values;
    /**
     * A null max makes the renderers scale against the largest value.
     */
    private Double max;

    public SeriesData(List<Double> values, Double max) {
        this.values = values;
        this.max = max;
    }

    public List<Double> getValues() {
        return values;
    }

    public Double getMax() {
        return max;
    }

    // min is accepted but not stored
    public SeriesData(List<Double> values, Double max, Double min) {
        this.values = values;
        this.max = max;
    }
}
