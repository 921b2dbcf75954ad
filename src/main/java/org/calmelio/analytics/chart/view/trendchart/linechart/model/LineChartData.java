/*
 * Holds one line chart's series values, axis labels, colors and display flags as public fields set
 * directly by callers. Value lists are named for the current, comparison, moving-average,
 * linear-fit and quadratic-fit series.
 */
package org.calmelio.analytics.chart.view.trendchart.linechart.model;

import java.util.ArrayList;
import java.util.List;

import org.calmelio.analytics.curve.Curve;
import org.calmelio.analytics.curve.QuadraticCurve;

public class LineChartData {
	
	public List<Double> currentValues = new ArrayList<Double>();
    public List<Double> comparisonValues = new ArrayList<Double>();
    public ArrayList<Double> movingAverageValues = new ArrayList<Double>();
	public ArrayList<Double> linearFitValues = new ArrayList<Double>();
    public List<String> labels = new ArrayList<String>();
    public ArrayList<Double> quadraticFitValues = new ArrayList<Double>();

    public Boolean areaVisible = false;
	public Boolean pointsVisible = false;
    public Curve quadraticCurve;
    /**
     * Colors are ARGB hex strings with a fully opaque alpha byte.
     */
    public String lineColor = "#ff4285f4";
    public String fillColor = "#FFD1E1FC";
    public boolean smooth;
    /**
     * Starts true, so charts are in comparison mode unless a caller clears it.
     */
    public boolean comparisonMode = true;

	public LineChartData() {
		// The quadratic curve starts with all three coefficients zero, so it is non-null until a
		// caller replaces it.
		quadraticCurve = new QuadraticCurve(0d, 0d, 0d);
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }
}
