package org.calmelio.analytics;

import android.os.Bundle;

import org.calmelio.analytics.widget.R;

/**
 * The configuration screen for the {@link LineChartWidget LineChartWidget} AppWidget.
 */
public class LineChartWidgetConfigureActivity extends WidgetPrefs {

   @Override
   public void onCreate(Bundle state) {
      /* This is UGLY hack ... */
      widgetType = "lineChart";
      super.onCreate(state);

   }

   @Override
   protected int getLayoutId() {
      return R.layout.line_chart_widget_configure;
   }
}
