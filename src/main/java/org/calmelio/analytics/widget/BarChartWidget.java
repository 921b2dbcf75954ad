/*
 * Draws a home-screen bar chart widget from values stored per widget in WidgetPrefs, and refreshes
 * those values through GoogleAnalyticsClient. Broadcasts such as onUpdate, onReceive and options
 * changes lead either to updateWidget, which rebuilds the whole RemoteViews and chart bitmap from
 * the stored prefs, or to requestData, which fetches a report, writes values, totals and a
 * timestamp back to prefs and redraws. The per-widget "requestUpdate" string is the state they
 * share: requestData writes "true" before a request, the result callback writes "false", and
 * updateWidget, showProgress and scheduleReloadTicks read it to choose between the loading state
 * and the normal state. Delayed work runs on one-shot java.util.Timer instances, and each task
 * cancels its own timer.
 */
package org.calmelio.analytics.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.calmelio.analytics.AnalyticsApp;
import org.calmelio.analytics.BarChartWidgetConfigureActivity;
import org.calmelio.analytics.DetailsActivity;
import org.calmelio.analytics.GoogleAnalyticsClient;
import org.calmelio.analytics.WidgetPrefs;
import org.calmelio.analytics.chart.BarRenderer;
import org.calmelio.analytics.chart.BarStyle;
import org.calmelio.analytics.chart.SeriesData;
import org.calmelio.analytics.shape.ShapeDrawer;
import org.calmelio.analytics.shape.ShapeStyle;

/**
 * Helpers called without qualification, such as isDataStale, isSameMinute, dpToPx, padList and
 * buildRequest, are neither declared nor imported here, so they come from BaseWidget or its
 * ancestors.
 */
public class BarChartWidget extends BaseWidget {

    /**
     * Polls about every 20 ms while "requestUpdate" is "true", redrawing the progress state each
     * tick. It stops and does a full redraw once the flag is cleared or ticksLeft reaches 0. Each
     * tick runs on a Timer of its own, cancelled once it runs. With ticksLeft = 10 the wait is
     * roughly 200 ms, and with 1000 it is roughly 20 s. The trace only measures scheduling, not the
     * ticks.
     */
    private static void scheduleReloadTicks(
            final Context appContext, final int appWidgetId, final int ticksLeft) {
        Trace myTrace = FirebasePerformance.startTrace("BarChartWidgetLoadTick");
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Calling cancel inside the task lets this run finish and then ends the timer's
                // thread, so each tick's Timer lives for one run only.
                timer.cancel();
                // Once some other path has written "false", for example the result callback or the
                // empty-view branch of requestData, the chain stops and draws the final state.
                if (WidgetPrefs.getString("requestUpdate", "false", appContext, appWidgetId).equals("false")) {
                    updateWidget(appContext, AppWidgetManager.getInstance(appContext), appWidgetId);
                    return;
                }
                // When the counter runs out, the flag is forced to "false" so the widget leaves
                // the loading state even if no result arrived. Full redraws from then on show the
                // normal header.
                if (ticksLeft <=0 ) {
                    WidgetPrefs.setString("requestUpdate", "false", appContext, appWidgetId);
                    updateWidget(appContext, AppWidgetManager.getInstance(appContext), appWidgetId);
                    return;
                }

                if (WidgetPrefs.getString("requestUpdate", "false", appContext, appWidgetId).equals("false")) {
                    updateWidget(appContext, AppWidgetManager.getInstance(appContext), appWidgetId);
                    return;
                }

                // Each tick draws progress and schedules the next with one tick fewer. With
                // ticksLeft = 2 the timers run with 2, 1 and then 0, and the run with 0 ends the
                // chain, so ticksLeft + 1 timers are created at most.
                showProgress(appContext, AppWidgetManager.getInstance(appContext), appWidgetId);
                scheduleReloadTicks(appContext, appWidgetId, ticksLeft-1);
            }

        }, 20);
        myTrace.stop();
    }

    @Override
    public void onAppWidgetOptionsChanged (Context context,
                                           AppWidgetManager appWidgetManager,
                                           int appWidgetId,
                                           Bundle newOptions) {
        Trace myTrace = FirebasePerformance.startTrace("BarChartWidgetOnAppWidgetOptionsChanged");
        // A resize changes the OPTION_APPWIDGET size values that updateWidget reads, so a full
        // redraw resizes the chart bitmap; no fetch is started here.
        updateWidget(context, appWidgetManager, appWidgetId);
        myTrace.stop();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Trace myTrace = FirebasePerformance.startTrace("BarChartWidgetOnReceive");
        // The base receiver runs first, so its handling of the standard widget actions happens
        // before the custom branches below.
        super.onReceive(context, intent);
        // On the system update broadcast, data is fetched only when isDataStale says so, and with
        // nonForced = true, so no click event is tracked and no progress ticks start.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(intent.getAction())) {
            Bundle extras = intent.getExtras();
            // With no extras the id stays INVALID_APPWIDGET_ID, and requestData returns at once
            // for that id.
            int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
            if (extras != null) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            if (isDataStale(context, appWidgetId)) requestData(context, appWidgetId, true);

        } else if ("android.appwidget.action.APPWIDGET_UPDATE_FORCE".equalsIgnoreCase(intent.getAction())) {
            // This action comes from the PendingIntent that updateWidget attaches to the chart
            // image (imageView1), which carries the widget id as an extra.
            Bundle extras = intent.getExtras();
            int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
            if (extras != null) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            // A forced refresh starts a new request only if the last one was not in the same
            // minute and none is in flight. Otherwise the widget shows the progress state for
            // about 10 ticks, to debounce repeated taps, or while the request in flight runs.
            boolean isLoading = WidgetPrefs.getString("requestUpdate", "false", context, appWidgetId).equals("true");
            if (!isSameMinute(context, appWidgetId) && !isLoading) {
                // Passing nonForced = false marks the fetch as user-triggered: requestData records
                // a "Click" event and starts about 1000 progress ticks.
                requestData(context, appWidgetId, false);
            } else {
                WidgetPrefs.setString("requestUpdate", "true", context, appWidgetId);
                scheduleReloadTicks(context, appWidgetId, isLoading ? 1000 : 10);
            }

        } else if(Intent.ACTION_USER_PRESENT.equalsIgnoreCase(intent.getAction()) || (isScreenOn(context) && ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(intent.getAction())) ){
            // On unlock, or on a connectivity change while the screen is on, every BarChartWidget
            // instance is checked, not just one id.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName widget = new ComponentName(context, BarChartWidget.class);
            final int[] widgetIds = appWidgetManager.getAppWidgetIds(widget);
            for (int i = 0; i < widgetIds.length; i++) {
                final Timer timer = new Timer();

                // The loop index is copied into a final local because the anonymous TimerTask can
                // only capture final or effectively final variables.
                final int index = i;
                // Widget i is checked after 1000 * (i + 1) ms, so three widgets are checked at 1
                // s, 2 s and 3 s, which spreads their requests over time.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        int appWidgetId = widgetIds[index];

                        // Staleness, the loading flag and the network are checked when the timer
                        // fires, not when the broadcast arrived. A widget is skipped if its data
                        // is fresh, a load is already in flight, or there is no connection.
                        boolean isLoading = WidgetPrefs.getString("requestUpdate", "false", context, appWidgetId).equals("true");
                        if (isDataStale(context, appWidgetId) && !isLoading) {
                            if (isNetworkConnected(context)) {
                                requestData(context, appWidgetId, true);
                            }
                        }
                    }
                }, 1000 * (i+1));

            }
        }
        // The trace stops once the timers are scheduled, so it does not cover the delayed checks.
        myTrace.stop();
    }



    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager,
                         final int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // With the screen on, only stale widgets get a delayed fetch. The delay counter grows only
        // for those, so the nth stale widget waits 600 * n ms. For example, with ids A stale, B
        // fresh and C stale, A fetches at 600 ms, B redraws at once and C fetches at 1200 ms.
        if (isScreenOn(context)) {
            int delay = 1;
            for (final int appWidgetId : appWidgetIds) {
                if (isDataStale(context, appWidgetId)) {
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            requestData(context, appWidgetId, true);
                        }
                    }, 600 * delay);
                    delay++;
                } else {
                    updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                }
            }
        } else {
            // With the screen off, nothing is fetched; each widget is only redrawn from its stored
            // prefs, and a "NoInteractive" event is recorded for it.
            for (int appWidgetId : appWidgetIds) {
                System.out.println("System/noInteractive");
                updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                // Tracking failures are caught and printed, so one failing event does not stop the
                // loop over the remaining widgets.
                try {
                    AnalyticsApp.trackWidgetEvent("NoInteractive", "BarChartWidget", context, appWidgetId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }



    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Trace myTrace = FirebasePerformance.startTrace("BarChartWidgetUpdateAppWidget");
        // The trace is stopped on this early return as well as at the end, so every path closes
        // it.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            System.out.println("skip invalid appWidgetId = " + appWidgetId);
            myTrace.stop();
            return;
        }

        List<Double> data =  WidgetPrefs.getList("data", context, appWidgetId);
        List<Double> comparisonData =  WidgetPrefs.getList("comparisonData", context, appWidgetId);
        // "total" is stored as the string of a double (""+result.getTotal()) and parsed back here.
        // A stored value that is not a number makes parseDouble throw NumberFormatException.
        Double total = Double.parseDouble(WidgetPrefs.getString("total", "0", context, appWidgetId));
        String valueType = WidgetPrefs.getString("valueType", "", context, appWidgetId);

        // The values of 1 are used only below Jelly Bean, where no size options are read. They
        // fall through to the dp-to-px conversion and the positive-size fallback.
        int minWidth = 1, maxWidth = 1, minHeight = 1, maxHeight = 1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // The launcher reports a size range in dp. In landscape the chart uses max width with
            // min height; in portrait it uses min width with max height. For example, a range of
            // 250–320 dp wide by 110–180 dp high gives 320 x 110 in landscape and 250 x 180 in
            // portrait.
            int currentOrientation = context.getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                maxHeight = minHeight;
            } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                maxWidth = minWidth;
            }
        }

        maxWidth = (int) dpToPx(context, maxWidth);
        maxHeight = (int) dpToPx(context, maxHeight);

        // Bitmap.createBitmap throws IllegalArgumentException for a width or height of 0 or less,
        // so missing size options (0 dp, which is 0 px) fall back to 20 px.
        maxWidth = maxWidth > 0 ? maxWidth: 20;
        maxHeight = maxHeight > 0 ? maxHeight: 20;

        String mainTextColor = WidgetPrefs.getString("mainTextColor", "#AA000000", context, appWidgetId);
        String secondTextColor = WidgetPrefs.getString("secondTextColor", "#AA000000", context, appWidgetId);
        String title = WidgetPrefs.getString("title", "", context, appWidgetId);
        boolean showConfigButton = WidgetPrefs.getString("showConfigButton", "true", context, appWidgetId).equals("true");

        boolean requestUpdate;
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.line_chart_widget);
        views.setTextViewText(R.id.appwidget_text, title.isEmpty() ? title : title + " " );
        views.setTextColor(R.id.appwidget_text, Color.parseColor(mainTextColor));
        views.setInt(R.id.widgetWrapper, "setBackgroundResource", R.color.colorTransparent);
        // hide loader
        views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);



        Intent settingIntent = new Intent(context, BarChartWidgetConfigureActivity.class);
        settingIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        settingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id is used as the request code. PendingIntents that differ only in extras
        // would otherwise be the same, and every widget would open the configure screen for one
        // id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, settingIntent, 0);

        // The configure screen opens from the gear icon when it is shown, and from the whole
        // header when it is hidden.
        if (showConfigButton) {
            views.setOnClickPendingIntent(R.id.configImageView, pendingIntent);
        } else {
            views.setOnClickPendingIntent(R.id.widgetHeader, pendingIntent);
        }


        if (WidgetPrefs.getString("showTime", "true", context, appWidgetId).equals("true")) {
            views.setViewVisibility(R.id.updated_date, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.updated_date, View.GONE);
        }

        // forceReloadData
        Intent intentRefresh = new Intent(context, BarChartWidget.class);
        intentRefresh.setAction("android.appwidget.action.APPWIDGET_UPDATE_FORCE");
        intentRefresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The refresh broadcast goes to this class's onReceive forced branch. The per-widget
        // request code keeps each widget's EXTRA_APPWIDGET_ID apart.
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intentRefresh, 0);
        views.setOnClickPendingIntent(R.id.imageView1, refreshPendingIntent);

        // details
        Intent detailsIntent = new Intent(context, DetailsActivity.class);
        detailsIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        detailsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // This shares the request code with the configure PendingIntent but targets a different
        // component, so the two stay separate intents.
        views.setOnClickPendingIntent(R.id.bottom_panel, PendingIntent.getActivity(context, appWidgetId, detailsIntent, 0));


        boolean comparisonMode = WidgetPrefs.getString("comparisonMode", "true", context, appWidgetId).equals("true");
        boolean radialCorners = WidgetPrefs.getString("radialCorners", "true", context, appWidgetId).equals("true");
        // drawing chart
        Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // A border is requested only when the borderColor pref is not an empty string. The same
        // pref is read a second time as the border colour.
        ShapeStyle shapeStyle = new ShapeStyle(maxWidth, maxHeight, 0, 0, !WidgetPrefs.getString("borderColor", "#FFFFFFFF", context, appWidgetId).isEmpty(), WidgetPrefs.getString("bgColour", "#90FFFFFF", context, appWidgetId), WidgetPrefs.getString("borderColor", "#FFFFFFFF", context, appWidgetId), dpToPx(context, 1), radialCorners);
        ShapeDrawer.draw(canvas, shapeStyle);


        // largest value used to scale the bars
        Double maxComp = 0.0;
        // In comparison mode both series are scaled to one shared maximum, so their bars can be
        // compared. For example, a data max of 40 and a comparison max of 60 scale both series
        // against 60. Outside comparison mode, only the data maximum is used.
        if (comparisonData != null && !comparisonData.isEmpty()) {
            maxComp = (Collections.max(comparisonData));
        }
        Double maxVal = 0.0;
        if (data != null && !data.isEmpty()) {
            maxVal = (Collections.max(data));
        }
        if (comparisonMode) {
            maxVal  = Math.max(maxComp, maxVal);
        }

        //  update status
        requestUpdate = WidgetPrefs.getString("requestUpdate", "false", context, appWidgetId).equals("true");
        float topMargin  =  dpToPx(context, 24);
        float leftMargin =  dpToPx(context, 5);
        float bottomMargin = dpToPx(context, 26);

        // The percentage is computed before padList runs, so the padding below does not change it.
        Double percent = percentChange(data, comparisonData);


        // Both calls receive the larger of the two sizes. For example, 7 data points and 5
        // comparison points pass 7 to both; a null list counts as 0.
        padList(comparisonData, Math.max(comparisonData == null ? 0 : comparisonData.size(), data == null ? 0 : data.size()), comparisonMode);
        padList(data, Math.max(comparisonData == null ? 0 : comparisonData.size(), data == null ? 0 : data.size()), comparisonMode);


        if (comparisonMode && comparisonData != null && !comparisonData.isEmpty()) {
            String lineColor = WidgetPrefs.getString("lineColor", "#08FF0000", context, appWidgetId);
            // The "#" and the first two hex digits are swapped for "#80", so the default
            // "#08FF0000" becomes "#80FF0000", the same colour with alpha 0x80.
            String comparisonBarColor = lineColor.replace("#" + lineColor.substring(1,3), "#80");
            // The comparison series is drawn before the current series, so the current bars are
            // painted over it. Plot size is the bitmap minus the margins: at 2 px per dp, a 300 x
            // 200 px bitmap gives 300 - (10 + 10) = 280 wide and 200 - (48 + 52) = 100 high.
            BarStyle barStyle = new BarStyle(maxWidth - (leftMargin + dpToPx(context, 5)), maxHeight - (topMargin + bottomMargin),  leftMargin, topMargin, comparisonBarColor, dpToPx(context, 2), dpToPx(context, 2.5F), true, !comparisonMode);
            BarRenderer.drawBars(canvas, new SeriesData(comparisonData, maxVal), barStyle);
        }

        if (data != null && !data.isEmpty()) {
            // This style matches the comparison style except for its colour and the flag passed as
            // true there and false here.
            BarStyle barStyle = new BarStyle(maxWidth - (leftMargin + dpToPx(context, 5)), maxHeight - (topMargin + bottomMargin), leftMargin, topMargin, WidgetPrefs.getString("lineColor", "#FF0000", context, appWidgetId), dpToPx(context, 2), dpToPx(context, 2.5F), false, !comparisonMode);
            BarRenderer.drawBars(canvas, new SeriesData(data, maxVal), barStyle);
        }

        // updatedDate holds epoch milliseconds as a decimal string, written by the result
        // callback. When it is absent, the text view keeps whatever the layout supplies.
        String updatedDate  = WidgetPrefs.getString("updatedDate", null, context, appWidgetId);
        views.setTextColor(R.id.updated_date, Color.parseColor(secondTextColor));
        if (updatedDate != null) {
            Long timestamp = new Long(updatedDate);
            final Date updatedAt = new Date(timestamp);
            DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
            // If update date is today - show time or show date and time
            if (DateUtils.isToday(updatedAt.getTime())) {
                views.setTextViewText(R.id.updated_date, format.format(updatedAt));
            } else {
                DateFormat dateformat = android.text.format.DateFormat.getDateFormat(context);
                views.setTextViewText(R.id.updated_date, dateformat.format(updatedAt) + " " + format.format(updatedAt));
            }
        }

        String totalText = formatValue(total, valueType, context);
        DecimalFormat percentFormat = new DecimalFormat("##0");

        // The arrow direction starts from the sign of the total, and the sign of the percentage
        // replaces it when a percentage exists.
        boolean deltaUp = total >= 0;

        String deltaText = "";
        if (percent != null) {
            // Only the rounded magnitude is shown, with the direction carried by the triangles.
            // DecimalFormat rounds half-even by default, so -12.6 shows as "13%" with the down
            // triangle.
            deltaText = percentFormat.format(Math.abs(percent))+"%";
            deltaUp = percent >= 0;
        }
        views.setTextViewText(R.id.totalTextView, totalText);
        views.setTextColor(R.id.totalTextView, Color.parseColor(mainTextColor));

        // The delta text and triangles appear only in comparison mode; otherwise all three are
        // hidden.
        if (comparisonMode) {
            views.setTextColor(R.id.deltaTextView, Color.parseColor(secondTextColor));
            views.setTextViewText(R.id.deltaTextView, deltaText);
            views.setViewVisibility(R.id.deltaTextView, View.VISIBLE);
            if (deltaUp) {
                views.setViewVisibility(R.id.deltaTriangleHigh, View.VISIBLE);
                views.setViewVisibility(R.id.deltaTriangleLess, View.INVISIBLE);
            } else {
                views.setViewVisibility(R.id.deltaTriangleHigh, View.INVISIBLE);
                views.setViewVisibility(R.id.deltaTriangleLess, View.VISIBLE);
            }
        } else {
            views.setViewVisibility(R.id.deltaTriangleHigh, View.INVISIBLE);
            views.setViewVisibility(R.id.deltaTriangleLess, View.INVISIBLE);
            views.setViewVisibility(R.id.deltaTextView, View.INVISIBLE);
        }

        // While loading, no gear bitmap is set in this full update, and the spinner image comes
        // from showProgress.
        if (requestUpdate) {
            views.setViewVisibility(R.id.configImageView3, View.VISIBLE);
        } else {
            if (showConfigButton) {
                views.setImageViewBitmap(R.id.configImageView1, buildGearIcon(context, secondTextColor));
                views.setViewVisibility(R.id.configImageView1, View.VISIBLE);
                views.setViewVisibility(R.id.configImageView3, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.configImageView1, View.GONE);
                views.setViewVisibility(R.id.configImageView3, View.VISIBLE);
            }

        }


        // configImageView3 ends up visible only while loading with the gear hidden, where the
        // totals give way to it. That is the slot where showProgress puts the spinner in that
        // case; every other combination hides it and shows the totals.
        if (requestUpdate && !showConfigButton) {
            views.setViewVisibility(R.id.totalContainer, View.GONE);
        } else {
            views.setViewVisibility(R.id.totalContainer, View.VISIBLE);
            views.setViewVisibility(R.id.configImageView3, View.GONE);
        }

        // The chart bitmap goes into imageView1, the same view that carries the refresh click.
        views.setImageViewBitmap(R.id.imageView1, bitmap);
        views.setImageViewBitmap(R.id.detailsImageView, buildDetailIcon(context, secondTextColor));
        views.setViewVisibility(R.id.detailsImageView, View.VISIBLE);

        // A full update replaces the widget's entire view tree, unlike the partial update in
        // showProgress.
        appWidgetManager.updateAppWidget(appWidgetId, views);
        myTrace.stop();
    }


    public static void requestData (final Context appContext, final int appWidgetId,  final boolean nonForced) {
        Trace myTrace = FirebasePerformance.startTrace("BarChartWidgetRequestDate");
        // Both guards return before any redraw, event or network request happens.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            System.out.println("invalid widget id = " + appWidgetId);
            myTrace.stop();
            return;
        }

        // badConfig is written as "true" by the 400 branch of the callback below, and while it
        // stays "true" no fetch is attempted for this widget.
        if (WidgetPrefs.getString("badConfig", "false", appContext, appWidgetId).equalsIgnoreCase("true")) {
            myTrace.stop();
            return;
        }

        System.out.println("requestDate for widget id = " + appWidgetId);
        // The widget is redrawn from stored data first, so it shows its current state before any
        // network work starts.
        updateWidget(appContext, AppWidgetManager.getInstance(appContext), appWidgetId);
        System.out.println(":::" + appContext.getApplicationContext().getClass().getName());
        System.out.println("+1");
        GoogleAnalyticsClient client = GoogleAnalyticsClient.getInstance(appContext);
        System.out.println("+2");

        // nonForced = false means the user tapped refresh. Only then is a "Click" event tracked
        // and the long progress chain started.
        if (!nonForced) {
            try {
                AnalyticsApp.trackWidgetEvent("Click", "BarChartWidget", appContext, appWidgetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With a null client nothing is fetched, and the loading flag is left as it was.
        if (client != null) {
            if (!nonForced) {
                WidgetPrefs.setString("requestUpdate", "true", appContext, appWidgetId);
                updateWidget(appContext, AppWidgetManager.getInstance(appContext), appWidgetId);
                // 1000 ticks of about 20 ms each keep the spinner going for roughly 20 s, unless
                // the callback clears the flag first.
                scheduleReloadTicks(appContext, appWidgetId, 1000);
            }

            final GoogleAnalyticsClient.ReportRequest request = buildRequest(appContext, appWidgetId, false);

            // With an empty view id no request is sent. Zero values and totals are stored instead,
            // so later redraws show one-element zero lists rather than the old numbers, and the
            // flag is cleared so any running ticks stop.
            if (request.getViewId().isEmpty()) {
                System.out.println("View id mast not be empty. For widget: "+appWidgetId);
                WidgetPrefs.setList("data", Arrays.asList(0.0), appContext, appWidgetId);
                WidgetPrefs.setString("total", "0.0", appContext, appWidgetId);
                WidgetPrefs.setString("requestUpdate", "false", appContext, appWidgetId);
                WidgetPrefs.setList("comparisonData", Arrays.asList(0.0), appContext, appWidgetId);
                WidgetPrefs.setString("comparisonTotal", "0.0", appContext, appWidgetId);
                updateWidget(appContext, AppWidgetManager.getInstance(appContext), appWidgetId);
                try {
                    AnalyticsApp.trackWidgetEvent("EmptyView", "BarChartWidget", appContext, appWidgetId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                myTrace.stop();
                return;
            }
            List<GoogleAnalyticsClient.ReportRequest> requests=new ArrayList<>();
            requests.add(request);
            // The flag is set for non-forced fetches too, so full redraws show the loading layout
            // until the callback clears it.
            WidgetPrefs.setString("requestUpdate", "true", appContext, appWidgetId);
            client.requestReports(requests, new GoogleAnalyticsClient.ResultCallback<List<GoogleAnalyticsClient.ReportResult>>() {
                @Override
                public void onResult(List<GoogleAnalyticsClient.ReportResult> reportResults) {
                    // Only the first result is read, because exactly one request was sent.
                    GoogleAnalyticsClient.ReportResult result = reportResults.get(0);
                    boolean requestUpdate;
                    if (result != null && result.getStatusCode() == 200) {
                        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                            WidgetPrefs.setList("data", result.getValues(), appContext, appWidgetId);
                            WidgetPrefs.setString("total", ""+result.getTotal(), appContext, appWidgetId);
                            WidgetPrefs.setString("valueType", result.getType(), appContext, appWidgetId);
                            System.out.println("updateAppWidget: " + appWidgetId + "; data = " + result.getValues());

                            // In comparison mode the comparison values and total are also stored.
                            // Every pref is written before updateWidget, so the redraw sees the
                            // new data, timestamp and cleared flag.
                            if (WidgetPrefs.getString("comparisonMode", "true", appContext, appWidgetId).equals("true")) {
                                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                    requestUpdate = false;
                                    WidgetPrefs.setString("requestUpdate", requestUpdate ? "true" : "false", appContext, appWidgetId);
                                    WidgetPrefs.setString("updatedDate", "" + new Date().getTime(), appContext, appWidgetId);
                                    WidgetPrefs.setList("comparisonData", result.getCompareValues(), appContext, appWidgetId);
                                    WidgetPrefs.setString("comparisonTotal", ""+result.getCompareTotal(), appContext, appWidgetId);
                                    System.out.println("updateAppWidget: " + appWidgetId + "; comparisonData = " + result.getCompareValues());
                                    updateWidget(appContext, AppWidgetManager.getInstance(appContext), appWidgetId);
                                    try {
                                        AnalyticsApp.trackWidgetEvent("Update", "BarChartWidget", appContext, appWidgetId);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                    try {
                                        // Without comparison mode, the event is tracked before the
                                        // timestamp and flag are written; the redraw still comes
                                        // last.
                                        AnalyticsApp.trackWidgetEvent("Update", "BarChartWidget", appContext, appWidgetId);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    WidgetPrefs.setString("updatedDate", "" + new Date().getTime(), appContext, appWidgetId);
                                    WidgetPrefs.setString("requestUpdate", "false", appContext, appWidgetId);
                                    updateWidget(appContext, AppWidgetManager.getInstance(appContext), appWidgetId);
                                }
                            }
                        } else {
                            WidgetPrefs.setString("requestUpdate", "false", appContext, appWidgetId);
                            updateWidget(appContext, AppWidgetManager.getInstance(appContext), appWidgetId);
                        }
                    } else if (result != null && (result.getStatusCode() == 401 || result.getStatusCode() == -5)) {
                        System.out.println("----401");
                        WidgetPrefs.setString("requestUpdate", "false", appContext, appWidgetId);
                        updateWidget(appContext, AppWidgetManager.getInstance(appContext), appWidgetId);
                        if (!nonForced && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                            Intent configureIntent = new Intent(appContext, BarChartWidgetConfigureActivity.class);
                            configureIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                            configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            configureIntent.putExtra("close", 1);
                            configureIntent.putExtra("message", appContext.getResources().getString(R.string.autorizationFailure));
                            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started
                            // from a non-Activity context.
                            configureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            WidgetPrefs.setString("requestUpdate", "false", appContext, appWidgetId);
                            updateWidget(appContext, AppWidgetManager.getInstance(appContext), appWidgetId);
                            appContext.startActivity(configureIntent);
                        }
                    } else if (result != null && result.getStatusCode() == 400) {
                        // Setting badConfig makes every later requestData call for this widget
                        // return early, whether or not the configure screen is opened.
                        WidgetPrefs.setString("badConfig", "true", appContext, appWidgetId);
                        if (!nonForced && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                            Intent configureIntent = new Intent(appContext, BarChartWidgetConfigureActivity.class);
                            configureIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                            configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            configureIntent.putExtra("message", appContext.getResources().getString(R.string.badRequest));
                            configureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            WidgetPrefs.setString("requestUpdate", "false", appContext, appWidgetId);
                            updateWidget(appContext, AppWidgetManager.getInstance(appContext), appWidgetId);
                            appContext.startActivity(configureIntent);
                        } else {
                            WidgetPrefs.setString("requestUpdate", "false", appContext, appWidgetId);
                            updateWidget(appContext, AppWidgetManager.getInstance(appContext), appWidgetId);
                        }
                    } else if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        WidgetPrefs.setString("requestUpdate", "false", appContext, appWidgetId);
                        updateWidget(appContext, AppWidgetManager.getInstance(appContext), appWidgetId);
                        System.out.println("network problem");
                        if (!nonForced) {
                            showError(appContext, result);
                        }
                    }

                }
            });
        }
        // The trace stops when requestReports returns, which may be before onResult runs.
        myTrace.stop();
    }

    static void showProgress(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Trace myTrace = FirebasePerformance.startTrace("BarChartWidgetUpdateProgress");
        String secondTextColor = WidgetPrefs.getString("secondTextColor", "#AA000000", context, appWidgetId);
        boolean requestUpdate = WidgetPrefs.getString("requestUpdate", "false", context, appWidgetId).equals("true");

        // A fresh RemoteViews holds only the changes set here, because it is applied with a
        // partial update below.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.line_chart_widget);
        boolean showConfigButton = WidgetPrefs.getString("showConfigButton", "true", context, appWidgetId).equals("true");

        // With the gear shown, the spinner replaces the gear image. Otherwise it goes into
        // configImageView3, the slot updateWidget leaves visible while loading with the gear
        // hidden. The "..." replaces the update time.
        if (requestUpdate) {
            Bitmap bitmap = buildSpinnerIcon(context, appWidgetId, secondTextColor);
            if (showConfigButton) {
                views.setImageViewBitmap(R.id.configImageView1, bitmap);
            } else {
                views.setViewVisibility(R.id.configImageView3, View.VISIBLE);
                views.setImageViewBitmap(R.id.configImageView3, bitmap);
            }
            views.setTextViewText(R.id.updated_date, "...");
        } else {
            // With no load in flight the gear bitmap is restored, which covers the tick that runs
            // just after the flag is cleared.
            views.setImageViewBitmap(R.id.configImageView1, buildGearIcon(context, secondTextColor));
        }

        // A partial update merges into the last full RemoteViews, so the chart, totals and click
        // handlers set by updateWidget stay in place.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        myTrace.stop();
    }
}
