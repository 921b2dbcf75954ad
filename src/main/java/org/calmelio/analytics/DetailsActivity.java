/*
 * Shows a popup detail view for one widget, whose id comes from the launch intent into sourceId.
 * Every drawing pass rereads the widget's stored series and settings from WidgetPrefs. It derives
 * a 7-point moving average, a linear fit and a quadratic fit from the current series and builds a
 * LineChartData from them. Each of the five series has a legend. A "details.X" pref decides
 * whether that legend is shown, and its "_enabled" pref decides whether it is checked; a series is
 * drawn only when its legend is checked. Toggling a legend, or selecting in the shutter, reruns
 * updateChart and redraws the chart. Touching the chart writes the values at that index into the
 * legends. The order is onCreate, then locale, then layout, then setupBilling. setupBilling binds
 * the views, so no view field may be used before it runs.
 */
package org.calmelio.analytics;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.calmelio.analytics.chart.view.trendchart.linechart.LineChartView;
import org.calmelio.analytics.chart.view.trendchart.linechart.model.LineChartData;
import org.calmelio.analytics.fields.LegendField;
import org.calmelio.analytics.fields.NewLegendField;
import org.calmelio.analytics.h.view.linechart.LineChartView2;
import org.calmelio.analytics.util.DateUtils2;
import org.calmelio.analytics.util.RegressionUtils;
import org.calmelio.analytics.view.shutter.ShutterView;
import org.calmelio.analytics.widget.BaseWidget;
import org.calmelio.analytics.widget.R;

public class DetailsActivity extends SubscriptionActivity {

   private RelativeLayout infoLayout;
   private RelativeLayout beforeLayout;
   private RelativeLayout afterLayout;
   private RelativeLayout container;
   private ImageView configImageView;
   private ShutterView shutterView;

   /**
    * deltaUpTextView and deltaDownTextView are the up and down triangles, and updateChart makes at
    * most one of them visible.
    */
   private TextView totalTextView, comparisonTotalTextView, deltaTextView, deltaUpTextView, deltaDownTextView;
   private TextView titleTextView;
   private TextView updatedDateTextView;

   private LineChartView chartView;

   /**
    * These legends are both display and input: each shows a value from the selected point and,
    * when toggled, adds or removes its series from the chart.
    */
   private NewLegendField currentLegend;
   private NewLegendField comparisonLegend;

   private NewLegendField movingAverageLegend;
   private NewLegendField linearLegend;
   private NewLegendField polynomialLegend;

   /**
    * Given to the ShutterView, which reports selections as LegendField. It rebuilds the model and
    * then redraws.
    */
   private LegendField.OnSelectListener legendListener = new LegendField.OnSelectListener() {
      @Override
      public void onSelect(LegendField legend) {
         updateChart();
         chartView.redraw();
      }
   };

   /**
    * Shared by all five NewLegendFields. updateChart rereads the "_enabled" prefs, so the redraw
    * reflects the new state.
    */
   private NewLegendField.NewOnSelectListener newLegendListener = new NewLegendField.NewOnSelectListener() {
      @Override
      public void onSelect(NewLegendField legend) {
         updateChart();
         chartView.redraw();
      }
   };

   @Override
   protected void onCreate(Bundle state) {

      Trace onCreateTrace = FirebasePerformance.startTrace("DetailsActivityOnCreateTrace");

      super.onCreate(state);


      // The saved language is applied to the resources before setContentView, so the layout is
      // inflated with localized strings. Only the language is copied; the saved country is
      // dropped.
      Resources resources = getResources();
      DisplayMetrics dm = resources.getDisplayMetrics();
      Configuration config = resources.getConfiguration();
      Locale locale = BaseWidget.getSavedLocale(getBaseContext());
      if (locale != null && locale.getLanguage() != null) {
         config.locale = new Locale(locale.getLanguage());
         resources.updateConfiguration(config, dm);
      }


      setContentView(R.layout.activity_details);

      // Most of the screen setup is done here, in the setupBilling override, after the content
      // view exists.
      setupBilling();

      onCreateTrace.stop();

   }

   @Override
   protected void setupBilling() {
      Trace initTrace = FirebasePerformance.startTrace("DetailsActivityInitTrace");

      super.setupBilling();

      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);

      int width = metrics.widthPixels;
      int height = metrics.heightPixels;

      // The window height is 70% of the screen width. A screen 1080 px wide gives a 1080 × 756
      // window.
      getWindow().setLayout(width, (int) (width * 0.7));

      // Must run before any code below, because every view field stays null until it is bound.
      bindViews();

      Intent intent = getIntent();
      Bundle extras = intent.getExtras();
      if (extras != null) {
         // If the id extra is missing, sourceId becomes INVALID_APPWIDGET_ID. If there are no
         // extras at all, the inherited sourceId is left unchanged.
         sourceId = extras.getInt(
                 AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

      }

      AnalyticsApp.trackWidgetEvent("OpenDetails", DetailsActivity.class.getSimpleName(), getApplicationContext(), sourceId);

      // The icon colour string is ARGB, so 0x99 alpha gives a semi-transparent black gear.
      Bitmap configBitmap = BaseWidget.buildGearIcon(this, "#99000000");
      configImageView.setImageBitmap(configBitmap);

      configImageView.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            shutterView.open();
            AnalyticsApp.trackWidgetEvent("OpenShutter", DetailsActivity.class.getSimpleName(), getApplicationContext(), sourceId);
         }
      });

      shutterView.setWidgetId(sourceId);
      shutterView.setOnSelectListener(legendListener);

      // Touches on the before layout drive the shutter toward CLOSE, and touches on the after
      // layout drive it toward OPEN.
      shutterView.attachTouchListener(beforeLayout, ShutterView.ShutterState.CLOSE);
      shutterView.attachTouchListener(afterLayout, ShutterView.ShutterState.OPEN);

      shutterView.setContainer(container);

      // These keys are the same "_enabled" prefs that updateChart reads to decide each legend's
      // checked state. Each defaults to "true".
      currentLegend.restoreState("details.currentData_enabled", sourceId, "true");

      comparisonLegend.restoreState("details.comparisonData_enabled", sourceId, "true");

      movingAverageLegend.restoreState("details.movingAverageData_enabled", sourceId, "true");
      linearLegend.restoreState("details.linearApproximationData_enabled", sourceId, "true");
      polynomialLegend.restoreState("details.polynomialApproximationData_enabled", sourceId, "true");

      currentLegend.setOnSelectListener(newLegendListener);
      comparisonLegend.setOnSelectListener(newLegendListener);
      movingAverageLegend.setOnSelectListener(newLegendListener);
      linearLegend.setOnSelectListener(newLegendListener);
      polynomialLegend.setOnSelectListener(newLegendListener);

      // Tapping the info banner, which onTrialActive makes visible, leaves for the store.
      infoLayout.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            exitToStore();
         }
      });


      // Draws the chart once before the touch handler is installed.
      updateChart();

      // These lists are read once here and captured by the touch handler, so the values shown on
      // touch come from this snapshot and not from later updateChart reads.
      final List<Double> data = WidgetPrefs.getList("data", this, sourceId);
      final List<Double> comparisonData = WidgetPrefs.getList("comparisonData", this, sourceId);

      // The window of 7 that updateChart draws with, so the legend shows the drawn line's values.
      final List<Double> movingAverage = RegressionUtils.movingAverage(new ArrayList<>(data), 7);

      // Each fit is computed on its own copy, so RegressionUtils cannot change data, which the
      // handler later reads by index.
      final List<Double> linearFit = RegressionUtils.linearFit(new ArrayList<>(data));
      final List<Double> quadraticFit = RegressionUtils.quadraticFit(new ArrayList<>(data));

      Double total = Double.parseDouble(WidgetPrefs.getString("total", "0", this, sourceId));
      final String valueType = WidgetPrefs.getString("valueType", "", this, sourceId);
      final String timezone = WidgetPrefs.getString("timezone", null, this, sourceId);

      // Receives the touched index i and fills each legend with that series' value, or null when
      // the index is out of range for that series.
      chartView.setSelectListener(new LineChartView2.SelectListener() {

         @Override
         public void onSelect(int i) {
            Double currentValue;
            Double comparisonValue;

            Double movingAverageValue;
            Double linearValue;
            Double polynomialValue;

            // The bound is the longer of the two raw series. With 7 data points, 5 comparison
            // points and i = 6, current shows data.get(6) and comparison shows null.
            int size = Math.max(data.size(), comparisonData.size());

            if (i < 0 || i >= size || data.size() <= i) {
               currentValue = null;
            } else {
               currentValue = data.get(i);
            }
            if (i < 0 || i >= size || comparisonData.size() <= i) {
               comparisonValue = null;
            } else {
               comparisonValue = comparisonData.get(i);
            }

            if (i < 0 || i >= size || movingAverage.size() <= i) {
               movingAverageValue = null;
            } else {
               movingAverageValue = movingAverage.get(i);
            }
            if (i < 0 || i >= size || linearFit.size() <= i) {
               linearValue = null;
            } else {
               linearValue = linearFit.get(i);
            }
            if (i < 0 || i >= size || quadraticFit.size() <= i) {
               polynomialValue = null;
            } else {
               polynomialValue = quadraticFit.get(i);
            }

            // The three derived series are formatted as INT_DETAILS when valueType is INTEGER,
            // compared case-insensitively. Current and comparison values keep the raw valueType.
            String derivedValueType = valueType;

            if (valueType.equalsIgnoreCase("INTEGER")) derivedValueType = "INT_DETAILS";

            currentLegend.setTitleText(BaseWidget.formatValue(currentValue, valueType, getBaseContext()));

            comparisonLegend.setTitleText(BaseWidget.formatValue(comparisonValue, valueType, getBaseContext()));

            movingAverageLegend.setTitleText(BaseWidget.formatValue(movingAverageValue, derivedValueType, getBaseContext()));
            linearLegend.setTitleText(BaseWidget.formatValue(linearValue, derivedValueType, getBaseContext()));
            polynomialLegend.setTitleText(BaseWidget.formatValue(polynomialValue, derivedValueType, getBaseContext()));

            // Every touch on the chart is logged as an analytics event.
            AnalyticsApp.trackWidgetEvent("TouchChart", DetailsActivity.class.getSimpleName(), getApplicationContext(), sourceId);
         }
      });

      initTrace.stop();

   }

   /**
    * Rebuilds every label, total and chart series from the stored prefs. It is called on first
    * setup, on each legend or shutter change, and from onTrialActive.
    */
   private void updateChart() {

      Trace trace = FirebasePerformance.startTrace("DetailsActivityDrawTrace");

      final List<Double> data = WidgetPrefs.getList("data", this, sourceId);
      final List<Double> comparisonData = WidgetPrefs.getList("comparisonData", this, sourceId);

      // The window must stay 7 to match the moving average computed in setupBilling for the touch
      // legends.
      List<Double> movingAverage = RegressionUtils.movingAverage(new ArrayList<>(data), 7);

      List<Double> linearFit = RegressionUtils.linearFit(new ArrayList<>(data));
      List<Double> quadraticFit = RegressionUtils.quadraticFit(new ArrayList<>(data));

      // Smoothing is on only when the stored value is exactly "true".
      boolean smoothed = WidgetPrefs.getString("smoothed", "false", this, sourceId).equals("true");

      // Totals default to "0" when unset; a stored value must parse as a double.
      Double total = Double.parseDouble(WidgetPrefs.getString("total", "0", this, sourceId));
      Double comparisonTotal = Double.parseDouble(WidgetPrefs.getString("comparisonTotal", "0", this, sourceId));
      String valueType = WidgetPrefs.getString("valueType", "", this, sourceId);
      String timezone = WidgetPrefs.getString("timezone", null, this, sourceId);


      // The defaults give a daily axis from seven days ago to today when the widget has no saved
      // range.
      String axisX = WidgetPrefs.getString("axisX", "ga:day", this, sourceId);
      String startDate = WidgetPrefs.getString("startDate", "07DaysAgo", this, sourceId);
      String endDate = WidgetPrefs.getString("endDate", "today", this, sourceId);


      Date startDateTime = DateUtils2.parseRelativeDate(startDate, timezone, false);
      Date endDateTime = DateUtils2.parseRelativeDate(endDate, timezone, true);

      // This series of dates supplies the chart's x labels at the end of this method.
      List<Date> dateSeries = DateUtils2.buildDateSeries(startDateTime, endDateTime, axisX);

      System.out.println("-=-=-=-=-=--=-=-=-=-=-=-=-=--=-=-=--=-=-=-=-=-=-=-=-=-=-=-=-=-");
      System.out.println("=================startDate= " + startDateTime);
      System.out.println("=================endDate= " + endDateTime);
      System.out.println("================= " + dateSeries.toString());

      // The result may be null. In that case the delta text stays empty and the direction falls
      // back to the sign of total.
      Double percentChange = BaseWidget.percentChange(data, comparisonData);

      BaseWidget.difference(data, comparisonData);

      // This flag gates both the comparison series and the whole delta display. It defaults to
      // "true".
      boolean comparisonMode = WidgetPrefs.getString("comparisonMode", "true", this, sourceId).equals("true");


      String title = WidgetPrefs.getString("title", "", this, sourceId);

      // A non-empty title gets one trailing space; an empty title is set as is.
      if (!title.isEmpty()) {

         titleTextView.setText(title + " ");
      } else {
         titleTextView.setText(title);
      }

      String totalText = BaseWidget.formatValue(total, valueType, this);
      totalTextView.setText(totalText);


      String comparisonTotalText = BaseWidget.formatValue(comparisonTotal, valueType, this);


      comparisonTotalTextView.setText(comparisonTotalText);


      // The timestamp is stored as a string of epoch milliseconds. If it is missing or cannot be
      // parsed, the Long constructor throws, updatedDate stays null and the label is blanked.
      String updatedDateString = WidgetPrefs.getString("updatedDate", null, this, sourceId);
      Date updatedDate = null;

      try {
         updatedDate = new Date(new Long(updatedDateString));
      } catch (Exception ignore) {

      }


      java.text.DateFormat updatedTimeDateFormat = android.text.format.DateFormat.getTimeFormat(this);
      if (updatedDate == null) {
         updatedDateTextView.setText("");
      } else {

         // An update made today shows only the time; older updates show the date followed by the
         // time. Both use the device's format.
         if (DateUtils.isToday(updatedDate.getTime())) {
            String time = updatedTimeDateFormat.format(updatedDate);
            updatedDateTextView.setText(time);
         } else {

            java.text.DateFormat updatedDateDateFormat = android.text.format.DateFormat.getDateFormat(this);

            updatedDateTextView.setText(updatedDateDateFormat.format(updatedDate) + " " + updatedTimeDateFormat.format(updatedDate));
         }


      }
      LineChartData model = new LineChartData();

      model.setSmooth(smoothed);


      // Each series follows the same pattern: "details.X" decides visibility, "details.X_enabled"
      // decides the check, and the data is copied into the model only when checked. A hidden
      // legend is also forced unchecked.
      String detailsCurrentData = WidgetPrefs.getString("details.currentData", "true", this, sourceId);
      if (detailsCurrentData.equals("true")) {

         String detailsCurrentDataIsEnabled = WidgetPrefs.getString("details.currentData_enabled", "true", this, sourceId);
         currentLegend.setChecked(detailsCurrentDataIsEnabled.equals("true"));
         if (currentLegend.isChecked()) {
            model.currentValues = new ArrayList<>(data);
         }
         currentLegend.setVisibility(View.VISIBLE);
      } else {
         currentLegend.setChecked(false);
         currentLegend.setVisibility(View.GONE);
      }

      // The comparison series needs comparisonMode as well as its own pref, so turning comparison
      // mode off hides it whatever the pref says.
      if (comparisonMode) {

         String detailsComparisonData = WidgetPrefs.getString("details.comparisonData", "true", this, sourceId);
         if (detailsComparisonData.equals("true")) {

            String detailsComparisonDataIsEnabled = WidgetPrefs.getString("details.comparisonData_enabled", "true", this, sourceId);

            comparisonLegend.setChecked(detailsComparisonDataIsEnabled.equals("true"));
            if (comparisonLegend.isChecked()) {
               model.comparisonValues = new ArrayList<>(comparisonData);
            }
            comparisonLegend.setVisibility(View.VISIBLE);
         } else {
            comparisonLegend.setChecked(false);
            comparisonLegend.setVisibility(View.GONE);
         }
      } else {
         comparisonLegend.setChecked(false);
         comparisonLegend.setVisibility(View.GONE);
      }

      String detailsMovingAverageData = WidgetPrefs.getString("details.movingAverageData", "true", this, sourceId);
      if (detailsMovingAverageData.equals("true")) {
         String detailsMovingAverageDataIsEnabled = WidgetPrefs.getString("details.movingAverageData_enabled", "true", this, sourceId);

         movingAverageLegend.setChecked(detailsMovingAverageDataIsEnabled.equals("true"));
         if (movingAverageLegend.isChecked()) {
            model.movingAverageValues = new ArrayList<>(movingAverage);
         }
         movingAverageLegend.setVisibility(View.VISIBLE);
      } else {
         movingAverageLegend.setChecked(false);
         movingAverageLegend.setVisibility(View.GONE);
      }


      // The linear and polynomial series default to hidden ("false"); the other three default to
      // shown.
      String detailsLinearApproximationData = WidgetPrefs.getString("details.linearApproximationData", "false", this, sourceId);
      if (detailsLinearApproximationData.equals("true")) {
         String detailsLinearApproximationDataIsEnabled = WidgetPrefs.getString("details.linearApproximationData_enabled", "true", this, sourceId);

         linearLegend.setChecked(detailsLinearApproximationDataIsEnabled.equals("true"));
         if (linearLegend.isChecked()) {
            model.linearFitValues = new ArrayList<>(linearFit);
         }
         linearLegend.setVisibility(View.VISIBLE);
      } else {
         linearLegend.setChecked(false);
         linearLegend.setVisibility(View.GONE);
      }


      String detailsPolynomialApproximationData = WidgetPrefs.getString("details.polynomialApproximationData", "false", this, sourceId);
      if (detailsPolynomialApproximationData.equals("true")) {
         String detailsPolynomialApproximationDataIsEnabled = WidgetPrefs.getString("details.polynomialApproximationData_enabled", "true", this, sourceId);

         polynomialLegend.setChecked(detailsPolynomialApproximationDataIsEnabled.equals("true"));
         if (polynomialLegend.isChecked()) {
            model.quadraticFitValues = new ArrayList<>(quadraticFit);
         }
         polynomialLegend.setVisibility(View.VISIBLE);
      } else {
         polynomialLegend.setChecked(false);
         polynomialLegend.setVisibility(View.GONE);
      }


      model.labels = DateUtils2.formatDates(dateSeries, axisX);

      // The model replaces whatever the chart held before. Series left null stay undrawn.
      chartView.setModel(model);

      // Percentages are rounded to whole numbers. A percentChange of -12.6 shows "13%" with the
      // down triangle visible.
      DecimalFormat df = new DecimalFormat("##0");

      boolean deltaUp = total >= 0;
      String deltaString = "";
      if (percentChange != null) {

         deltaString = df.format(Math.abs(percentChange)) + "%";

         deltaUp = percentChange >= 0;

      }
      // Outside comparison mode, the delta text and both triangles are hidden. INVISIBLE is used
      // rather than GONE, so they keep their space in the layout.
      if (comparisonMode) {
         deltaTextView.setText(deltaString);
         deltaTextView.setVisibility(View.VISIBLE);
         if (deltaUp) {
            deltaUpTextView.setVisibility(View.VISIBLE);
            deltaDownTextView.setVisibility(View.INVISIBLE);
         } else {
            deltaUpTextView.setVisibility(View.INVISIBLE);
            deltaDownTextView.setVisibility(View.VISIBLE);
         }

      } else {
         deltaTextView.setVisibility(View.INVISIBLE);
         deltaUpTextView.setVisibility(View.INVISIBLE);
         deltaDownTextView.setVisibility(View.INVISIBLE);
      }

      trace.stop();

   }

   @Override
   protected void onPause() {
      Trace trace = FirebasePerformance.startTrace("DetailsActivityOnPauseTrace");

      // The activity finishes whenever it leaves the foreground, so each launch starts from a
      // fresh onCreate.
      finish();
      super.onPause();

      trace.stop();

   }

   @Override
   protected void onResume() {

      super.onResume();

   }

   @Override
   void onSubscribed() {

   }

   /**
    * When a trial is active, the info banner is shown and the window becomes a square 90% of the
    * screen width: 1080 px gives 972 × 972. Otherwise the user is sent to the store after 3 s,
    * unless the activity is already finishing.
    */
   @Override
   void onTrialActive() {
      Trace trace = FirebasePerformance.startTrace("DetailsActivityOnSubscribeTrace");

      if (isTrialActive()) {
         infoLayout.setVisibility(View.VISIBLE);
         DisplayMetrics metrics = new DisplayMetrics();
         getWindowManager().getDefaultDisplay().getMetrics(metrics);

         int width = metrics.widthPixels;

         getWindow().setLayout((int) (width * 0.9), (int) (width * 0.9));
      } else {
         // The task runs on the Timer's own thread, 3000 ms after scheduling. The isFinishing
         // check skips the exit if the activity closed first.
         new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
               if (!isFinishing()) {
                  exitToStore();
               }
            }
         }, 3000);
      }
      // Redraws in both cases, so the chart matches the window size just set.
      updateChart();

      trace.stop();

   }

   /**
    * Binds every view field used by setupBilling and updateChart. l1 to l5 map to current,
    * comparison, moving average, linear and polynomial, and totalTextView1 holds the comparison
    * total.
    */
   protected void bindViews() {

      container = (RelativeLayout) findViewById(R.id.container);

      totalTextView = (TextView) findViewById(R.id.totalTextView);
      comparisonTotalTextView = (TextView) findViewById(R.id.totalTextView1);
      deltaTextView = (TextView) findViewById(R.id.deltaTextView);
      deltaUpTextView = (TextView) findViewById(R.id.deltaTriangleHigh);
      deltaDownTextView = (TextView) findViewById(R.id.deltaTriangleLess);
      titleTextView = (TextView) findViewById(R.id.appwidget_text);

      updatedDateTextView = (TextView) findViewById(R.id.updated_date);
      chartView = (LineChartView) findViewById(R.id.lineChartView);
      shutterView = (ShutterView) findViewById(R.id.config);
      infoLayout = (RelativeLayout) findViewById(R.id.info);
      TextView infoText = (TextView) findViewById(R.id.infoText);


      beforeLayout = (RelativeLayout) findViewById(R.id.before);
      afterLayout = (RelativeLayout) findViewById(R.id.after);

      configImageView = (ImageView) findViewById(R.id.configImageView1);


      currentLegend = (NewLegendField) findViewById(R.id.l1);
      comparisonLegend = (NewLegendField) findViewById(R.id.l2);

      movingAverageLegend = (NewLegendField) findViewById(R.id.l3);
      linearLegend = (NewLegendField) findViewById(R.id.l4);
      polynomialLegend = (NewLegendField) findViewById(R.id.l5);


   }
}
