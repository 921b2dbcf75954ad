/*
 * Configuration screen for the bar chart widget. It reuses the line-chart configuration layout and
 * hides the controls that only apply to lines.
 */
package org.calmelio.analytics;

import android.os.Bundle;
import android.view.View;

import org.calmelio.analytics.widget.R;

/**
 * The configuration screen for the {@link BarChartWidget BarChartWidget} AppWidget.
 */
public class BarChartWidgetConfigureActivity extends WidgetPrefs {

   @Override
   public void onCreate(Bundle state) {
      /* This is UGLY hack ... */
      widgetType = "barChart";
      // widgetType is assigned before super.onCreate, so it is already set while the parent's
      // onCreate runs.
      super.onCreate(state);

      // colorField may be null after the parent's setup, so its title is relabelled only when it
      // exists.
      if (colorField != null) {
         colorField.setTitleText(getResourceString(R.string.barColor));
      }

      // The fill, point and smoothing rows are hidden together with their separators, so the
      // layout leaves no empty divider lines.
      fillUnderlineRow.setVisibility(View.GONE);
      drawLinePointsRow.setVisibility(View.GONE);
      smoothedRow.setVisibility(View.GONE);

      findViewById(R.id.fillUnderlineSpaceSwitchSeparator).setVisibility(View.GONE);
      findViewById(R.id.drawLinePointsSwitchSeparator).setVisibility(View.GONE);
      findViewById(R.id.smoothedSwitchSeparator).setVisibility(View.GONE);

   }

   @Override
   protected int getLayoutId() {
      // The layout is shared with the line chart screen, which is why onCreate hides rows instead
      // of inflating a separate layout.
      return R.layout.line_chart_widget_configure;
   }
}
