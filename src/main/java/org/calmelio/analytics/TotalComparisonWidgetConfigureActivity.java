/*
 * Configures the total comparison widget. It sets widgetType before calling WidgetPrefs.onCreate,
 * so the value is already set during that call, then hides the axis, line color, fill, point and
 * smoothing controls of the shared line-chart layout along with their separators.
 */
package org.calmelio.analytics;

import android.os.Bundle;
import android.view.View;

import org.calmelio.analytics.widget.R;

/**
 * The configuration screen for the total comparison widget.
 */
public class TotalComparisonWidgetConfigureActivity extends WidgetPrefs {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		widgetType = "totalComparisonWidget";

		super.onCreate(savedInstanceState);

		// Only optionsLayout is null-checked; the other rows are assumed to exist in the layout.
		if (optionsLayout != null) optionsLayout.setVisibility(View.GONE);
		axisXLayout.setVisibility(View.GONE);
		lineColorLayout.setVisibility(View.GONE);
		fillUnderlineRow.setVisibility(View.GONE);
		drawLinePointsRow.setVisibility(View.GONE);

		findViewById(R.id.axisXspinnerSeparator).setVisibility(View.GONE);
		findViewById(R.id.lineColorImageViewSeparator).setVisibility(View.GONE);
		findViewById(R.id.fillUnderlineSpaceSwitchSeparator).setVisibility(View.GONE);
		findViewById(R.id.drawLinePointsSwitchSeparator).setVisibility(View.GONE);
		findViewById(R.id.smoothedSwitchSeparator).setVisibility(View.GONE);
	}

	@Override
	protected int getLayoutId() {
		// Reuses the line chart configuration layout; onCreate hides the rows this widget does not
		// use.
		return R.layout.line_chart_widget_configure;
	}
}
