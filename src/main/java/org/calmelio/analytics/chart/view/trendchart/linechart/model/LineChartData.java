package org.calmelio.analytics.chart.view.trendchart.linechart.model;

import java.util.ArrayList;
import java.util.List;

import org.calmelio.analytics.curve.Curve;
import org.calmelio.analytics.curve.QuadraticCurve;

public class LineChartData {
	
	public List<Double> xValues = new ArrayList<Double>();
    public List<Double> yValues = new ArrayList<Double>();
    public ArrayList<Double> upperBounds = new ArrayList<Double>();
	public ArrayList<Double> lowerBounds = new ArrayList<Double>();
    public List<String> labels = new ArrayList<String>();
    public ArrayList<Double> markers = new ArrayList<Double>();

    public Boolean smoothed = false;
	public Boolean filled = false;
    public Curve seriesStyle;
    public String lineColor = "#ff4285f4";
    public String fillColor = "#FFD1E1FC";
    public boolean visible;
    public boolean animated = true;

	public LineChartData() {
		seriesStyle = new QuadraticCurve(0d, 0d, 0d);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
