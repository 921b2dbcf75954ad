/*
 * Supplies a trend line chart's per-series style and drawing step. It builds a LineStyle from the
 * view's current size minus dp margins and hands each series to LineRenderer.
 */
package org.calmelio.analytics.chart.view.trendchart.linechart;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import org.calmelio.analytics.chart.view.trendchart.linechart.model.LineChartData;
import org.calmelio.analytics.chart.LineRenderer;
import org.calmelio.analytics.chart.LineStyle;
import org.calmelio.analytics.chart.SeriesData;
import org.calmelio.analytics.h.view.linechart.LineChartView2;
import org.calmelio.analytics.widget.BaseWidget;

public class LineChartView extends LineChartView2<LineStyle> {

	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected LineStyle createSeriesStyle(LineChartData data, String color, boolean smooth) {
        // The drawing area is the view size minus fixed margins, 5 + 5 dp across and 10 + 20 dp
        // down. Because the size is read at call time, a view not yet laid out yields a negative
        // width.
        float horizontalPadding = BaseWidget.dpToPx(getContext(), 5f) + BaseWidget.dpToPx(getContext(), 5f);
        float width = (getWidth() - horizontalPadding);
        float verticalPadding = BaseWidget.dpToPx(getContext(), 10f) + BaseWidget.dpToPx(getContext(), 20f);
        float height = (getHeight() - verticalPadding);
        float padding = BaseWidget.dpToPx(getContext(), 5f);
        float paddingRight = BaseWidget.dpToPx(getContext(), 10f);

		float strokeWidth = BaseWidget.dpToPx(getContext(), 2f);
		float pointsRadius = BaseWidget.dpToPx(getContext(), 2.5f);

		// Fill comes from data.areaVisible; smooth and color come from the caller.
		LineStyle ls = new LineStyle(width, height, padding, paddingRight, data.areaVisible, false, color, strokeWidth, pointsRadius, false, smooth);

		return ls;
	}

	@Override
	protected void drawSeries(Canvas canvas, SeriesData data, LineStyle ls) {
		// Skips drawing when the width is not positive, as when the view is narrower than its 10
		// dp margin or has not been laid out.
		if (ls.getWidth() > 0f) {
			LineRenderer.drawLineSeries(canvas, data, ls);
		}
    }
}
