/*
 * Runs a home-screen line-chart widget: it draws each instance from per-widget values saved in
 * WidgetPrefs and fetches fresh report data through GoogleAnalyticsClient. All state is keyed by
 * appWidgetId and includes the series, totals, colours, switches and a "requestUpdate" flag that
 * marks a fetch as pending. requestWidgetData sets that flag and sends one report request, and its
 * callback writes the results, clears the flag and calls renderWidget. renderWidget only reads
 * prefs and pushes a full RemoteViews. While the flag is set, scheduleLoadTicks polls it every 20
 * ms and calls showProgress to overlay a spinner. The broadcast entry points decide, per widget,
 * whether to redraw from stored data or to fetch, and they stagger fetches with one-shot Timers.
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.calmelio.analytics.AnalyticsApp;
import org.calmelio.analytics.DetailsActivity;
import org.calmelio.analytics.GoogleAnalyticsClient;
import org.calmelio.analytics.LineChartWidgetConfigureActivity;
import org.calmelio.analytics.R;
import org.calmelio.analytics.WidgetPrefs;
import org.calmelio.analytics.chart.LineRenderer;
import org.calmelio.analytics.chart.LineStyle;
import org.calmelio.analytics.chart.SeriesData;
import org.calmelio.analytics.shape.ShapeDrawer;
import org.calmelio.analytics.shape.ShapeStyle;

/**
 * The unqualified helpers (dpToPx, isScreenOn, isDataStale, isSameMinute, padList, percentChange,
 * formatValue, build*Icon, showError) have no static imports, so they must be inherited from
 * BaseWidget or its supertypes.
 */
public class LineChartWidget extends BaseWidget {

    /**
     * Builds the whole widget from stored prefs alone and makes no network call, so it is safe to
     * call again after every state change. It draws the background and both series into one bitmap
     * sized to the widget, sets texts, visibilities and click targets, and replaces the widget's
     * views with a full update.
     */
    static void renderWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId) {

        // Every exit must stop this trace, which is why the early return below also stops it.
        Trace trace = FirebasePerformance.startTrace("LineChartWidgetUpdateAppWidget");

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            System.out.println("skip invalid appWidgetId = " + appWidgetId);
            trace.stop();
            return;
        }
        System.out.println("updateAppWidget for widget id = " + appWidgetId);

        // Either list may come back null; every later use checks for null or maps it to size 0.
        List<Double> valuesDouble = WidgetPrefs.getList(
                "data", context, appWidgetId
        );
        List<Double> comparisonValuesDouble = WidgetPrefs.getList(
                "comparisonData", context, appWidgetId
        );
        // The total is stored as text. A stored value that is not numeric makes parseDouble throw
        // and aborts the render; a missing one gives 0.
        double totalDouble = Double.parseDouble(WidgetPrefs.getString(
                "total", "0", context, appWidgetId
        ));
        String valueType = WidgetPrefs.getString(
                "valueType", "", context, appWidgetId
        );

        // A size of 1 dp stays in place below Jelly Bean, where getAppWidgetOptions is not
        // available.
        int widthDp = 1;
        int heightDp = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle myOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // The launcher lays a widget out at min width × max height in portrait and at max
            // width × min height in landscape, so the matching pair is picked below. In any other
            // orientation both maximums are kept.
            widthDp = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            heightDp = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

            int minWidthDp = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeightDp = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                heightDp = minHeightDp;
            } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                widthDp = minWidthDp;
            }
        }
        // dpToPx gives a fractional pixel value, and the cast truncates it.
        int width = (int) dpToPx(context, widthDp);
        int height = (int) dpToPx(context, heightDp);


        // Bitmap.createBitmap throws for a width or height of 0 or less. An options bundle with no
        // sizes reads 0 dp, which gives 0 px, so it falls back to 20 px here.
        if (width <= 0) {
            width = 20;
        }
        if (height <= 0) {
            height = 20;
        }
        // Colour strings go straight to Color.parseColor, which throws IllegalArgumentException
        // for text it cannot parse.
        String mainTextColor = WidgetPrefs.getString(
                "mainTextColor", "#AA000000", context, appWidgetId
        );
        String secondTextColor = WidgetPrefs.getString(
                "secondTextColor", "#AA000000", context, appWidgetId
        );
        String title = WidgetPrefs.getString(
                "title", "", context, appWidgetId
        );

        boolean showConfigButton = WidgetPrefs.getString(
                "showConfigButton", "true", context, appWidgetId
        ).equals("true");

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.line_chart_widget);

        // A space is added only after a non-empty title, so an empty title stays empty.
        if (!title.isEmpty()) {
            title += " ";
        }
        views.setTextViewText(R.id.appwidget_text, title);

        views.setTextColor(R.id.appwidget_text, Color.parseColor(mainTextColor));
        // The wrapper is made transparent because the rounded background and border are drawn into
        // the chart bitmap instead.
        views.setInt(R.id.widgetWrapper, "setBackgroundResource", R.color.colorTransparent);

        // A full render always hides the progress bar; pending state is shown through the spinner
        // image that showProgress sets.
        views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);

        // config
        Intent configIntent = new Intent(context, LineChartWidgetConfigureActivity.class);
        configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using appWidgetId as the request code keeps one PendingIntent per widget. Intents that
        // differ only in extras are treated as equal, so a shared code would hand every widget the
        // same widget id. With flags 0, an existing matching PendingIntent is reused as it is.
        PendingIntent pendingConfigIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                configIntent,
                0
        );
        // When the gear is hidden, the whole header becomes the tap target for configuration.
        if (showConfigButton) {
            views.setOnClickPendingIntent(R.id.configImageView, pendingConfigIntent);
        } else {
            views.setOnClickPendingIntent(R.id.widgetHeader, pendingConfigIntent);
        }

        boolean showTime = WidgetPrefs.getString(
                "showTime", "true", context, appWidgetId
        ).equals("true");
        if (showTime) {
            views.setViewVisibility(R.id.updated_date, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.updated_date, View.GONE);
        }

        // Tapping the chart broadcasts a forced update to this widget
        Intent intent = new Intent(context, LineChartWidget.class);
        // onReceive matches this custom action (ignoring case) and treats it as a user-requested
        // refresh.
        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE_FORCE");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // This broadcast PendingIntent uses the same request code as the activity ones but is a
        // different kind of intent and a different component, so it does not clash with them.
        PendingIntent pending = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
        views.setOnClickPendingIntent(R.id.imageView1, pending);



        // The details intent shares appWidgetId as its request code with the config intent but
        // targets another activity, so the two PendingIntents stay separate.
        Intent detailsIntent = new Intent(context, DetailsActivity.class);
        detailsIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        detailsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Tapping the bottom panel opens the details screen
        PendingIntent detailsPendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                detailsIntent,
                0
        );
        views.setOnClickPendingIntent(R.id.bottom_panel, detailsPendingIntent);

        boolean comparisonMode = WidgetPrefs.getString(
                "comparisonMode", "true", context, appWidgetId
        ).equals("true");
        // The "true" default means rounded corners are drawn unless a widget has stored something
        // other than "true".
        boolean radialCorners = WidgetPrefs.getString(
                "radialCorners", "true", context, appWidgetId
        ).equals("true");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        // The border is turned on only when the stored borderColor is non-empty; its stroke is 1
        // dp. The background is drawn first so the chart lines drawn later paint over it.
        ShapeDrawer.draw(
                bitmapCanvas,
                new ShapeStyle(
                        width, height,
                        0, 0,
                        !WidgetPrefs.getString(
                                "borderColor", "#FFFFFFFF", context, appWidgetId
                        ).isEmpty(),
                        WidgetPrefs.getString(
                                "bgColour", "#90FFFFFF", context, appWidgetId
                        ),
                        WidgetPrefs.getString(
                                "borderColor", "#FFFFFFFF", context, appWidgetId
                        ),
                        dpToPx(context, 1),
                        radialCorners
                )
        );


        // The series are scaled against one shared maximum. For data [3, 8, 5] and comparison [10,
        // 4], max is 10 in comparison mode and 8 otherwise. Empty or null lists count as 0.
        Double comparisonMax = 0d;
        if (comparisonValuesDouble != null && !comparisonValuesDouble.isEmpty()) {
            comparisonMax = Collections.max(comparisonValuesDouble);
        }
        Double max = 0d;
        if (valuesDouble != null && !valuesDouble.isEmpty()) {
            max = Collections.max(valuesDouble);
        }

        if (comparisonMode) {
            max = Math.max(comparisonMax, max);
        }


        // A value of "true" means a fetch is in flight. It changes which icon and header views are
        // shown further down.
        boolean requestUpdate = WidgetPrefs.getString(
                "requestUpdate", "false", context, appWidgetId
        ).equals("true");

        boolean smoothed = WidgetPrefs.getString(
                "smoothed", "false", context, appWidgetId
        ).equals("true");


        // The percentage is taken from the lists before padList is called on them. Both padList
        // calls get the same target, the larger of the two sizes with null counted as 0: sizes 7
        // and 5 give 7 for both.
        Double change = percentChange(valuesDouble, comparisonValuesDouble);
        padList(
                comparisonValuesDouble,
                Math.max(
                        comparisonValuesDouble == null ? 0 : comparisonValuesDouble.size(),
                        valuesDouble == null ? 0 : valuesDouble.size()
                ),
                comparisonMode
        );
        padList(
                valuesDouble,
                Math.max(
                        comparisonValuesDouble == null ? 0 : comparisonValuesDouble.size(),
                        valuesDouble == null ? 0 : valuesDouble.size()
                ),
                comparisonMode
        );

        // The comparison line is drawn before the current series so the current line paints on top
        // of it.
        if (comparisonMode && comparisonValuesDouble != null && !comparisonValuesDouble.isEmpty()) {
            String lineColor = WidgetPrefs.getString(
                    "lineColor", "#08FF0000", context, appWidgetId
            );
            // This swaps the first two hex digits after "#" (the alpha in an #AARRGGBB colour) for
            // 40. For example, "#08FF0000" has substring "08", and replacing "#08" gives
            // "#40FF0000".
            String fillColor = lineColor.replace("#" + lineColor.substring(1, 3), "#40");
            LineRenderer.drawLineSeries(
                    bitmapCanvas,
                    new SeriesData(comparisonValuesDouble, max),
                    new LineStyle(
                            width - (dpToPx(context, 5) + dpToPx(context, 5)), // relative width
                            height - (dpToPx(context, 24) + dpToPx(context, 26)), // relative height
                            dpToPx(context, 5), // padding x
                            dpToPx(context, 24), // padding y
                            WidgetPrefs.getString(
                                    "fillUnderlineSpace", "true", context, appWidgetId
                            ).equals("true"), // fill underline
                            false, // draw point
                            fillColor, // color
                            dpToPx(context, 2), // point radius
                            dpToPx(context, 2.5f), // point spacing
                            false,
                            smoothed
                    )
            );
        }

        // With no current data, nothing is drawn beyond the background and any comparison line.
        if (valuesDouble != null && !valuesDouble.isEmpty()) {
            LineRenderer.drawLineSeries(
                    bitmapCanvas,
                    new SeriesData(valuesDouble, max),
                    new LineStyle(
                            width - (dpToPx(context, 5) + dpToPx(context, 5)), // relative width
                            height - (dpToPx(context, 24) + dpToPx(context, 26)), // relative height
                            dpToPx(context, 5), // padding x
                            dpToPx(context, 24), // padding y
                            WidgetPrefs.getString(
                                    "fillUnderlineSpace", "true", context, appWidgetId
                            ).equals("true"), // fill underline
                            WidgetPrefs.getString(
                                    "drawLinePoints", "false", context, appWidgetId
                            ).equals("true"), // draw point
                            WidgetPrefs.getString(
                                    "lineColor", "#FF0000", context, appWidgetId
                            ), // color
                            dpToPx(context, 2), // point radius
                            dpToPx(context, 2.5f), // point spacing
                            false,
                            smoothed
                    )
            );
        }
        
        // updatedDate holds epoch milliseconds as text and is written only after a successful
        // fetch. Until then it is null and the date view keeps its layout text.
        final String updatedDate = WidgetPrefs.getString(
                "updatedDate", null, context, appWidgetId
        );
        views.setTextColor(R.id.updated_date, Color.parseColor(secondTextColor));
        if (updatedDate != null) {
            // A stored value that is not numeric makes the Long constructor throw a
            // NumberFormatException.
            Long updatedDateLong = new Long(updatedDate);
            Date date = new Date(updatedDateLong);
            java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            // A timestamp from today shows only the time in the device's time format; any other
            // day adds the device's date format in front.
            if (DateUtils.isToday(date.getTime())) {
                views.setTextViewText(
                        R.id.updated_date,
                        timeFormat.format(date)
                );
            } else {
                views.setTextViewText(
                        R.id.updated_date,
                        android.text.format.DateFormat.getDateFormat(context).format(date) + " " + timeFormat.format(date)
                );
            }

        }

        String valueString = formatValue(totalDouble, valueType, context);

        // The pattern "##0" rounds to a whole number. A change of −12.6 becomes "13%" with
        // deltaPositive false. With no change available, the text stays empty and the arrow
        // follows the sign of the total.
        DecimalFormat deltaValueFormat = new DecimalFormat("##0");
        boolean deltaPositive = totalDouble >= 0;
        String deltaValueString = "";

        if (change != null) {
            deltaValueString = deltaValueFormat.format(Math.abs(change)) + "%";
            deltaPositive = change >= 0;
        }
        views.setTextViewText(R.id.totalTextView, valueString);
        views.setTextColor(R.id.totalTextView, Color.parseColor(mainTextColor));


        // The percentage and the arrows are shown only in comparison mode; otherwise all three are
        // hidden.
        if (comparisonMode) {
            views.setTextColor(R.id.deltaTextView, Color.parseColor(secondTextColor));
            views.setTextViewText(R.id.deltaTextView, deltaValueString);
            views.setViewVisibility(R.id.deltaTextView, View.VISIBLE);

            if (deltaPositive) {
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

        // configImageView3 is set here and may then be overridden by the block below. In the end
        // it is visible only when a request is pending and the gear is hidden. In that case the
        // total container is hidden, so the spinner slot takes its place.
        if (requestUpdate) {
            views.setViewVisibility(R.id.configImageView3, View.VISIBLE);
        } else {
            if (showConfigButton) {
                // The gear bitmap is redrawn in the second text colour on each render, so it
                // follows colour changes.
                views.setImageViewBitmap(R.id.configImageView1, buildGearIcon(context, secondTextColor));
                views.setViewVisibility(R.id.configImageView1, View.VISIBLE);
                views.setViewVisibility(R.id.configImageView3, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.configImageView1, View.GONE);
                views.setViewVisibility(R.id.configImageView3, View.VISIBLE);
            }
        }

        // This runs after the block above on purpose. For example, requestUpdate true with
        // showConfigButton true ends with configImageView3 GONE and the total visible.
        if (requestUpdate && !showConfigButton) {
            views.setViewVisibility(R.id.totalContainer, View.GONE);
        } else {
            views.setViewVisibility(R.id.totalContainer, View.VISIBLE);
            views.setViewVisibility(R.id.configImageView3, View.GONE);
        }


        // The chart bitmap is attached only after all drawing into it has finished.
        views.setImageViewBitmap(R.id.imageView1, bitmap);

        views.setImageViewBitmap(R.id.detailsImageView, buildDetailIcon(context, secondTextColor));
        views.setViewVisibility(R.id.detailsImageView, View.VISIBLE);



        // Instruct the widget manager to update the widget
        System.out.println("appWidgetManager.updateAppWidget for widget id = " + appWidgetId);
        // A full update replaces whatever showProgress overlaid earlier with partial updates.
        appWidgetManager.updateAppWidget(appWidgetId, views);

        trace.stop();
    }

    /**
     * Handles the periodic or system update for the listed ids. When the screen is on, stale
     * widgets are fetched with staggered delays and fresh ones are redrawn at once. When the
     * screen is off, every listed widget is only redrawn from stored data and the event is
     * tracked.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Trace trace = FirebasePerformance.startTrace("LineChartWidgetOnUpdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);


        if (isScreenOn(context)) {
            // delta grows only for stale widgets. For ids A (stale), B (fresh) and C (stale), A
            // fetches at 600 ms, B renders now and C fetches at 1200 ms.
            int delta = 1;
            for (final int appWidgetId : appWidgetIds) {
                if (isDataStale(context, appWidgetId)) {
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Cancelling inside run makes this the timer's last task, so its
                            // background thread can end.
                            timer.cancel();
                            // Fetches started from a timer are silent: no click tracking, no
                            // spinner polling and no error UI.
                            requestWidgetData(context, appWidgetId, true);
                        }
                    }, delta * 600);
                    delta++;
                } else {
                    renderWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                }
            }
        } else {
            for (int appWidgetId : appWidgetIds) {
                // Perform this loop procedure for each App Widget that belongs to this provider
                System.out.println("System/noInteractive");
                renderWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                try {
                    // A tracking failure is caught so it cannot stop the remaining widgets from
                    // being rendered.
                    AnalyticsApp.trackWidgetEvent("NoInteractive", LineChartWidget.class.getSimpleName(), context, appWidgetId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        trace.stop();
    }

    /**
     * A resize or other options change only redraws at the new size from stored data; nothing is
     * fetched.
     */
    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            Bundle newOptions
    ) {
        Trace trace = FirebasePerformance.startTrace("LineChartWidgetOnAppWidgetOptionsChanged");
        System.out.println("onAppWidgetOptionsChanged for widget id = " + appWidgetId);
        renderWidget(context, appWidgetManager, appWidgetId);
        trace.stop();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Trace trace = FirebasePerformance.startTrace("LineChartWidgetOnReceive");
        super.onReceive(context, intent);
        System.out.println("onReceive = " + intent.getAction());
        // When the intent has no single EXTRA_APPWIDGET_ID, the id stays INVALID_APPWIDGET_ID (0).
        // Both defaults below give that value, and requestWidgetData returns at once for it.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(intent.getAction())) {
            int appWidgetId = 0;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            if (isDataStale(context, appWidgetId)) {
                requestWidgetData(context, appWidgetId, true);
            }
        } else if ("android.appwidget.action.APPWIDGET_UPDATE_FORCE".equalsIgnoreCase(intent.getAction())) {
            // This is the tap on the chart set up in renderWidget, which carries the widget's own
            // id.
            int appWidgetId = 0;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            boolean requestUpdate = WidgetPrefs.getString(
                    "requestUpdate", "false", context, appWidgetId
            ).equals("true");
            System.out.println("requestUpdate = " + requestUpdate);
            System.out.println("widgetId = " + appWidgetId);

            // A tap while a request is already pending, or when isSameMinute holds, starts no new
            // fetch. It only marks the widget pending and polls for up to 10 ticks, or as long as
            // a fetch would for the pending one.
            if (isSameMinute(context, appWidgetId) || requestUpdate) {
                WidgetPrefs.setString("requestUpdate", "true", context, appWidgetId);
                // With ticks 20 ms apart, 10 tries is roughly 200 ms of spinner, and 1000 is
                // roughly 20 s.
                scheduleLoadTicks(context, appWidgetId, requestUpdate ? 1000 : 10);
            } else {
                requestWidgetData(context, appWidgetId, false);
            }

        } else if (Intent.ACTION_USER_PRESENT.equalsIgnoreCase(intent.getAction())
                || (isScreenOn(context) && ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(intent.getAction()))) {

            ComponentName thisWidget = new ComponentName(context, LineChartWidget.class);

            int[] widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
            int index = 0;
            for (final int widgetId : widgetIds) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        // Staleness, the pending flag and network state are read when the timer
                        // fires, not when it is scheduled. This way a fetch started in the
                        // meantime is not duplicated.
                        boolean requestUpdate = WidgetPrefs.getString(
                                "requestUpdate", "false", context, widgetId
                        ).equals("true");
                        if (isDataStale(context, widgetId) && !requestUpdate && isNetworkConnected(context)) {
                            requestWidgetData(context, widgetId, true);
                        }
                    }
                }, (index + 1) * 1000);

                index++;
            }
        }
        trace.stop();
    }

    // Polls the request flag, showing progress until the request finishes or the tries run out
    private static void scheduleLoadTicks(final Context context, final int widgetId, final int tries) {
        Trace trace = FirebasePerformance.startTrace("LineChartWidgetLoadTick");
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                boolean requestUpdate = !WidgetPrefs.getString(
                        "requestUpdate", "false", context, widgetId
                ).equals("false");
                if (!requestUpdate) {
                    renderWidget(context, AppWidgetManager.getInstance(context), widgetId);
                } else {
                    // At tries = 0 the flag is forced to "false" and the widget redrawn, so a
                    // callback that never arrives cannot leave the spinner up for good.
                    if (tries > 0) {
                        requestUpdate = !WidgetPrefs.getString(
                                "requestUpdate", "false", context, widgetId
                        ).equals("false");
                        if (!requestUpdate) {
                            renderWidget(context, AppWidgetManager.getInstance(context), widgetId);
                        } else {
                            showProgress(context, AppWidgetManager.getInstance(context), widgetId);
                            scheduleLoadTicks(context, widgetId, tries - 1);
                        }
                    } else {
                        WidgetPrefs.setString("requestUpdate", "false", context, widgetId);
                        renderWidget(context, AppWidgetManager.getInstance(context), widgetId);
                    }
                }

            }
        }, 20);
        trace.stop();
    }

    /**
     * This sends a partial RemoteViews carrying only the spinner or gear image and the "..." date,
     * applied over the rendered widget; renderWidget draws the rest.
     */
    static void showProgress(final Context context, AppWidgetManager appWidgetManager, final int appWidgetId) {
        Trace trace = FirebasePerformance.startTrace("LineChartWidgetUpdateProgress");

        String secondTextColor = WidgetPrefs.getString(
                "secondTextColor", "#AA000000", context, appWidgetId
        );

        boolean requestUpdate = WidgetPrefs.getString(
                "requestUpdate", "false", context, appWidgetId
        ).equals("true");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.line_chart_widget);

        boolean showConfigButton = WidgetPrefs.getString(
                "showConfigButton", "true", context, appWidgetId
        ).equals("true");

        // While pending, the spinner goes in the gear slot, or in configImageView3 when the gear
        // is hidden, and the date reads "...". Otherwise the gear icon is put back.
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
            views.setImageViewBitmap(R.id.configImageView1, buildGearIcon(context, secondTextColor));
        }

        // Instruct the widget manager to update the widget
        System.out.println("appWidgetManager.updateAppWidget load for widget id = " + appWidgetId);
        // A partial update merges these few changes into the views already shown instead of
        // replacing them, so the chart and texts stay as last rendered.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        trace.stop();
    }

    /**
     * Fetches one report for the widget and stores the outcome in prefs. It returns early for an
     * invalid id, for a widget flagged badConfig by an earlier 400 response, or when no client is
     * available. A non-silent call (a user tap) also tracks the click, shows the spinner and
     * polls, and on failure may open the configure screen or show an error.
     */
    public static void requestWidgetData(
            final Context context,
            final int appWidgetId,
            final boolean isSilentRequest
    ) {
        Trace trace = FirebasePerformance.startTrace("LineChartWidgetRequestDate");

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            System.out.println("invalid widget id = " + appWidgetId);
            trace.stop();
            return;
        }

        boolean badWidgetConfig = WidgetPrefs.getString(
                "badConfig", "false", context, appWidgetId
        ).equalsIgnoreCase("true");

        if (badWidgetConfig) {
            trace.stop();
            return;
        }

        System.out.println("requestDate for widget id = " + appWidgetId);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Stored data is drawn first, so the widget has content while the request is in flight.
        renderWidget(
                context,
                appWidgetManager,
                appWidgetId
        );

        Context applicationContext = context.getApplicationContext();
        System.out.println(":::" + applicationContext.getClass().getName());

        System.out.println("+1");
        GoogleAnalyticsClient client = GoogleAnalyticsClient.getInstance(context);

        System.out.println("+2");

        // Silent requests come from timers and background triggers, so they are not counted as
        // clicks.
        if (!isSilentRequest) {
            try {
                AnalyticsApp.trackWidgetEvent("Click", LineChartWidget.class.getSimpleName(), context, appWidgetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (client != null) {
            if (!isSilentRequest) {

                // Setting the flag and rendering before polling makes the first tick see a pending
                // request and show progress. 1000 tries lets the poll run for as long as the fetch
                // may take.
                WidgetPrefs.setString(
                        "requestUpdate",
                        "true",
                        context,
                        appWidgetId
                );

                renderWidget(
                        context,
                        appWidgetManager,
                        appWidgetId
                );

                scheduleLoadTicks(context, appWidgetId, 1000);
            }


            GoogleAnalyticsClient.ReportRequest mainRequest = buildRequest(
                    context,
                    appWidgetId,
                    false
            );
            // Without a view id no report can be requested, so the widget is reset to a single 0
            // point, zero totals and a cleared flag, and redrawn.
            if (mainRequest.getViewId().isEmpty()) {
                System.out.println("View id mast not be empty. For widget: " + appWidgetId);

                WidgetPrefs.setList(
                        "data",
                        Arrays.asList(0d),
                        context, appWidgetId);

                WidgetPrefs.setString(
                        "total",
                        "0.0",
                        context, appWidgetId);

                WidgetPrefs.setString(
                        "requestUpdate",
                        "false",
                        context, appWidgetId
                );


                WidgetPrefs.setList(
                        "comparisonData",
                        Arrays.asList(0d),
                        context,
                        appWidgetId
                );
                WidgetPrefs.setString(
                        "comparisonTotal",
                        "0.0",
                        context,
                        appWidgetId
                );
                renderWidget(
                        context,
                        appWidgetManager,
                        appWidgetId
                );
                try {
                    AnalyticsApp.trackWidgetEvent(
                            "EmptyView",
                            LineChartWidget.class.getSimpleName(),
                            context,
                            appWidgetId
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }

                trace.stop();
                return;
            }

            List<GoogleAnalyticsClient.ReportRequest> requests = new ArrayList<>();
            requests.add(mainRequest);
            // The flag is set for silent requests too, so the unlock and connectivity triggers
            // skip this widget until the callback clears it.
            WidgetPrefs.setString(
                    "requestUpdate",
                    "true",
                    context,
                    appWidgetId
            );

            client.requestReports(
                    requests,
                    new GoogleAnalyticsClient.ResultCallback<List<GoogleAnalyticsClient.ReportResult>>() {
                        @Override
                        public void onResult(List<GoogleAnalyticsClient.ReportResult> results) {
                            // Only one request is sent, so the first result belongs to
                            // mainRequest.
                            GoogleAnalyticsClient.ReportResult result = results.get(0);
                            // On status 200, the series, total and value type are stored first. In
                            // comparison mode the flag is cleared, the time stamped, and the
                            // comparison series and total stored before rendering. In the other
                            // mode it tracks, stamps the time and clears the flag, then renders.
                            if (result != null && result.getStatusCode() == 200) {
                                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                    WidgetPrefs.setList(
                                            "data",
                                            result.getValues(),
                                            context, appWidgetId);

                                    WidgetPrefs.setString(
                                            "total",
                                            "" + result.getTotal(),
                                            context, appWidgetId);

                                    WidgetPrefs.setString(
                                            "valueType",
                                            result.getType(),
                                            context, appWidgetId);

                                    System.out.println("updateAppWidget: " + appWidgetId + "; data = " + result.getValues());
                                    boolean comparisonMode = WidgetPrefs.getString(
                                            "comparisonMode", "true", context, appWidgetId
                                    ).equals("true");
                                    if (comparisonMode) {
                                        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

                                            WidgetPrefs.setString(
                                                    "requestUpdate",
                                                    "false",
                                                    context, appWidgetId
                                            );

                                            WidgetPrefs.setString(
                                                    "updatedDate",
                                                    "" + new Date().getTime(),
                                                    context, appWidgetId
                                            );


                                            WidgetPrefs.setList(
                                                    "comparisonData",
                                                    result.getCompareValues(),
                                                    context,
                                                    appWidgetId
                                            );

                                            WidgetPrefs.setString(
                                                    "comparisonTotal",
                                                    "" + result.getCompareTotal(),
                                                    context,
                                                    appWidgetId
                                            );

                                            System.out.println("updateAppWidget: " + appWidgetId + "; comparisonData = " + result.getCompareValues());

                                            renderWidget(
                                                    context,
                                                    AppWidgetManager.getInstance(context),
                                                    appWidgetId
                                            );
                                            try {
                                                AnalyticsApp.trackWidgetEvent(
                                                        "Update",
                                                        LineChartWidget.class.getSimpleName(),
                                                        context,
                                                        appWidgetId
                                                );
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    } else {
                                        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                            try {
                                                AnalyticsApp.trackWidgetEvent(
                                                        "Update",
                                                        LineChartWidget.class.getSimpleName(),
                                                        context,
                                                        appWidgetId
                                                );
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // updatedDate is written only on this success path and
                                            // in the comparison branch above, so failed fetches
                                            // leave the shown time unchanged.
                                            WidgetPrefs.setString(
                                                    "updatedDate", // Updated date
                                                    "" + new Date().getTime(),
                                                    context,
                                                    appWidgetId
                                            );

                                            WidgetPrefs.setString(
                                                    "requestUpdate",
                                                    "false",
                                                    context,
                                                    appWidgetId
                                            );

                                            renderWidget(
                                                    context,
                                                    AppWidgetManager.getInstance(context),
                                                    appWidgetId
                                            );
                                        }

                                    }
                                } else {
                                    WidgetPrefs.setString(
                                            "requestUpdate",
                                            "false",
                                            context,
                                            appWidgetId
                                    );

                                    renderWidget(
                                            context,
                                            AppWidgetManager.getInstance(context),
                                            appWidgetId
                                    );
                                }
                            } else if (result != null && (result.getStatusCode() == 401 || result.getStatusCode() == -5)) {
                                // Status 401 or −5 clears the flag and redraws. For a user tap it
                                // also opens the configure screen with the "close" extra and the
                                // authorization failure message.
                                System.out.println("----401");
                                WidgetPrefs.setString(
                                        "requestUpdate",
                                        "false",
                                        context,
                                        appWidgetId
                                );

                                renderWidget(
                                        context,
                                        AppWidgetManager.getInstance(context),
                                        appWidgetId
                                );

                                if (!isSilentRequest && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                    Intent configIntent = new Intent(context, LineChartWidgetConfigureActivity.class);
                                    configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                                    configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                                    configIntent.putExtra("close", 1);
                                    configIntent.putExtra("message", context.getResources().getString(R.string.autorizationFailure));
                                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is
                                    // started from a context that is not an Activity.
                                    configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    WidgetPrefs.setString(
                                            "requestUpdate",
                                            "false",
                                            context,
                                            appWidgetId
                                    );

                                    renderWidget(
                                            context,
                                            AppWidgetManager.getInstance(context),
                                            appWidgetId
                                    );

                                    context.startActivity(configIntent);
                                }
                            } else if (result != null && result.getStatusCode() == 400) {
                                // badConfig makes every later requestWidgetData call for this
                                // widget return before any request is made.
                                WidgetPrefs.setString(
                                        "badConfig",
                                        "true",
                                        context,
                                        appWidgetId
                                );
                                // Only a user tap opens the configure screen with the bad request
                                // message. A silent request just clears the flag and redraws.
                                if (!isSilentRequest && appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                    Intent configIntent = new Intent(context, LineChartWidgetConfigureActivity.class);
                                    configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                                    configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                                    configIntent.putExtra("message", context.getResources().getString(R.string.badRequest));
                                    configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                                    WidgetPrefs.setString(
                                            "requestUpdate",
                                            "false",
                                            context,
                                            appWidgetId
                                    );

                                    renderWidget(
                                            context,
                                            AppWidgetManager.getInstance(context),
                                            appWidgetId
                                    );

                                    context.startActivity(configIntent);
                                } else {
                                    WidgetPrefs.setString(
                                            "requestUpdate",
                                            "false",
                                            context,
                                            appWidgetId
                                    );

                                    renderWidget(
                                            context,
                                            AppWidgetManager.getInstance(context),
                                            appWidgetId
                                    );
                                }
                            } else {
                                // Any other status, or a null result, clears the flag and redraws.
                                // Only a user tap gets the error shown.
                                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                    WidgetPrefs.setString(
                                            "requestUpdate",
                                            "false",
                                            context,
                                            appWidgetId
                                    );

                                    renderWidget(
                                            context,
                                            AppWidgetManager.getInstance(context),
                                            appWidgetId
                                    );
                                    System.out.println("network problem");
                                    if (!isSilentRequest) {
                                        showError(context, result);
                                    }
                                }
                            }
                        }
                    }
            );
        }
        // The trace stops once requestReports returns, so the callback's work is inside it only if
        // requestReports calls back before returning.
        trace.stop();
    }

}
