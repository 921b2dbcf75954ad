/*
 * Drives a home-screen widget that shows one analytics total and, optionally, a percent change
 * against a comparison period. Every piece of per-widget state (cached values, colours, display
 * options, the "requestUpdate" in-flight flag, "badConfig") lives in WidgetPrefs, keyed by
 * appWidgetId. Broadcasts and lifecycle callbacks decide whether to draw from that cache or fetch
 * fresh data. requestWidgetData writes the report into the prefs and then calls renderWidget,
 * which rebuilds the whole layout from them. While the flag is "true", scheduleRetryUpdate and
 * showProgress poll it and patch in a spinner until a response or the attempt limit clears it.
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
import android.view.Gravity;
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
import org.calmelio.analytics.GoogleAnalyticsClient;
import org.calmelio.analytics.R;
import org.calmelio.analytics.TotalWidgetConfigureActivity;
import org.calmelio.analytics.WidgetPrefs;
import org.calmelio.analytics.shape.ShapeDrawer;
import org.calmelio.analytics.shape.ShapeStyle;

/**
 * Declares no fields, so nothing carries over between broadcasts except what is stored in
 * WidgetPrefs.
 */
public class TotalWidget extends BaseWidget {


    /**
     * A resize changes only the geometry, so the widget is redrawn from its cached values with no
     * network request.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Trace myTrace = FirebasePerformance.startTrace("TotalWidgetOnAppWidgetOptionsChanged");
        renderWidget(context, appWidgetManager, appWidgetId);
        myTrace.stop();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Trace myTrace = FirebasePerformance.startTrace("TotalWidgetOnReceive");
        super.onReceive(context, intent);

        // For a plain update, a fetch happens only when isDataStale reports the cached values as
        // old, and it runs silently.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(intent.getAction())) {
            Bundle extras = intent.getExtras();
            // 0 is the value of AppWidgetManager.INVALID_APPWIDGET_ID, so missing extras and an
            // explicit invalid id both end up as 0, which renderWidget and requestWidgetData
            // reject.
            int appWidgetId = 0;
            if (extras != null) {
                appWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);

            }

            if (isDataStale(context, appWidgetId))
            {
                requestWidgetData(context, appWidgetId, true);
            }

        } else
        if ("android.appwidget.action.APPWIDGET_UPDATE_FORCE".equalsIgnoreCase(intent.getAction())) {
            Bundle extras = intent.getExtras();
            int appWidgetId = 0;
            if (extras != null) {
                appWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);

            }
            // "true" means a request is already in flight for this widget.
            boolean updating = WidgetPrefs.getString("requestUpdate", "false", context, appWidgetId).equals("true");


            // A tap starts a visible (non-silent) fetch only outside the minute of the last update
            // and when no request is running; otherwise it just shows progress.
            if (!isSameMinute(context, appWidgetId) && !updating) {
                requestWidgetData(context, appWidgetId, false);
            }
            else
            {
                // In the same-minute case nothing else clears this flag, so the short poll ends
                // with the poll itself resetting it and redrawing. That gives a brief spinner as
                // tap feedback without a request.
                WidgetPrefs.setString("requestUpdate", "true", context, appWidgetId);
                // Ten attempts at 20 ms per tick give up after roughly 200 ms, or as many as a
                // request gets while one is in flight. At that point the flag is cleared and the
                // widget redrawn.
                scheduleRetryUpdate(context, appWidgetId, updating ? 1000 : 10);
            }

        }
        else
        if (Intent.ACTION_USER_PRESENT.equalsIgnoreCase(intent.getAction()) || (isScreenOn(context) && ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(intent.getAction()))) {
            // Unlock, or a connectivity change while the screen is on, re-checks every instance of
            // this provider, not only one id.
            ComponentName provider = new ComponentName(context, TotalWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(provider);
            for (int i = 0; i < appWidgetIds.length; i++) {
                final int index = i;
                final Timer timer = new Timer();
                // Widgets are staggered one second apart: the first at 1000 ms, the second at 2000
                // ms, and so on. Each TimerTask cancels its own Timer so the Timer's thread ends
                // after the single run.
                timer.schedule(new TimerTask() {
                    public void run() {
                        timer.cancel();

                        int appWidgetId = appWidgetIds[index];
                        boolean updating = WidgetPrefs.getString("requestUpdate", "false", context, appWidgetId).equals("true");

                        // The fetch is skipped when a request is already running or there is no
                        // network, so an unlock never stacks a second request on top of one in
                        // flight.
                        if (isDataStale(context, appWidgetId) && !updating &&  isNetworkConnected(context))
                        {
                            requestWidgetData(context, appWidgetId, true);
                        }
                    }
                }, (i + 1) * 1000);
            }
        }
        myTrace.stop();
    }

    // Polls the "requestUpdate" flag, showing progress until it clears or the attempts run out.
    private static void scheduleRetryUpdate(final Context context, final int appWidgetId, final int attemptCount) {

        // The trace measures only scheduling the tick, not the 20 ms wait or the redraw.
        Trace myTrace = FirebasePerformance.startTrace("TotalWidgetLoadTick");
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();

                // The flag was cleared elsewhere (a response arrived), so a full render replaces
                // the spinner and the polling chain stops.
                if (WidgetPrefs.getString("requestUpdate", "false", context, appWidgetId).equals("false")) {

                    renderWidget(context, AppWidgetManager.getInstance(context), appWidgetId);

                } else {
                    // Out of attempts: the flag is forced back to "false" so the widget leaves the
                    // progress state even if no response ever comes. Starting at 10, this runs on
                    // the eleventh tick, about 220 ms later.
                    if (attemptCount <= 0) {
                        WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);
                        renderWidget(context, AppWidgetManager.getInstance(context), appWidgetId);

                    } else {
                        if (WidgetPrefs.getString("requestUpdate", "false", context, appWidgetId).equals("false")) {
                            renderWidget(context, AppWidgetManager.getInstance(context), appWidgetId);

                        } else {
                            // Only the spinner and time text are patched, then a fresh Timer is
                            // scheduled with one fewer attempt. The chain is therefore a sequence
                            // of one-shot timers, not a repeating one.
                            showProgress(context, AppWidgetManager.getInstance(context), appWidgetId);
                            scheduleRetryUpdate(context, appWidgetId, attemptCount - 1);
                        }
                    }
                }
            }
        }, 20);
        myTrace.stop();
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        Trace myTrace = FirebasePerformance.startTrace("TotalWidgetOnUpdate");

        // The superclass handler runs first, before any per-widget work.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        boolean screenOn = isScreenOn(context);

        if (screenOn) {
            int count = 0;
            for (final int appWidgetId : appWidgetIds) {

                // count rises only for stale widgets, so fresh ones redraw at once and never take
                // a delay slot.
                if (isDataStale(context, appWidgetId)) {
                    count ++;

                    final Timer timer = new Timer();
                    // With three stale widgets, the fetches start at 600, 1200 and 1800 ms,
                    // spreading the requests out.
                    timer.schedule(new TimerTask() {
                        public void run() {
                            timer.cancel();

                            requestWidgetData(context, appWidgetId, true);
                        }
                    }, count * 600);



                } else {
                    renderWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                }
            }
        } else {
            // With the screen off, each widget only redraws from cache and the event is logged. A
            // failure in tracking is caught so it cannot stop the loop over the other widgets.
            for (final int appWidgetId : appWidgetIds) {

                System.out.println("System/noInteractive");
                renderWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                try {
                    AnalyticsApp.trackWidgetEvent("NoInteractive", "TotalWidget", context, appWidgetId);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        myTrace.stop();
    }


    /**
     * Rebuilds the full RemoteViews from WidgetPrefs alone, with no network access: title, total,
     * delta arrow and percent, update time, click targets, and a background bitmap sized to the
     * widget. Callers store new values before calling it. It is safe to call repeatedly because
     * each call replaces the whole layout through updateAppWidget.
     */
    static void renderWidget(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId) {

        Trace myTrace = FirebasePerformance.startTrace("TotalWidgetUpdateAppWidget");

        // Id 0 is the invalid id, and drawing for it would target no real widget.
        if (appWidgetId == 0) {
            System.out.println("skip invalid appWidgetId = " + appWidgetId);

            myTrace.stop();
            return;
        }

        // These lists come straight from the last successful response; either may be null or empty
        // before the first fetch.
        List<Double> _data = WidgetPrefs.getList("data", context, appWidgetId);
        List<Double> _comparisonData = WidgetPrefs.getList("comparisonData", context, appWidgetId);
        // The total is stored as a string; Double.parseDouble throws on a value that is not
        // numeric, so only numeric text may be written under "total".
        Double _total = Double.parseDouble(WidgetPrefs.getString("total", "0", context, appWidgetId));
        String valueType = WidgetPrefs.getString("valueType", "", context, appWidgetId);
        boolean showConfig = WidgetPrefs.getString("showConfigButton", "false", context, appWidgetId).equals("true");

        // Before API 16 there is no options bundle, so the size stays at 1 dp by 1 dp and the
        // background is drawn at that tiny size.
        int heightDp = 1;
        int widthDp = 1;
        // The options give a min and a max for each side. Here the max is kept for the side that
        // grows in the current orientation and the min for the other.
        if (Build.VERSION.SDK_INT >= 16) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

            int minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // Landscape keeps the max width and the min height; portrait keeps the max height and
            // the min width. Any other orientation keeps both maxima.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                heightDp = minHeightDp;
            }
            else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                widthDp = minWidthDp;
            }


        }
        int widthPx = (int) dpToPx(context, widthDp);
        int heightPx = (int) dpToPx(context, heightDp);

        // Bitmap.createBitmap rejects a zero or negative size, so a missing option value falls
        // back to 20 px.
        if (widthPx <= 0) {
            widthPx = 20;
        }

        if (heightPx <= 0) {
            heightPx = 20;
        }

        String mainTextColor = WidgetPrefs.getString("mainTextColor",  "#AA000000", context, appWidgetId);
        String secondTextColor = WidgetPrefs.getString("secondTextColor",  "#AA000000", context, appWidgetId);
        // Trimmed so that a title of only spaces counts as empty.
        String title = WidgetPrefs.getString("title", "", context, appWidgetId).trim();

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.total_widget);




        // A non-empty title gets a trailing space to separate it from whatever sits next to it in
        // the header.
        if (!title.isEmpty()) {
            title = title + " ";
        }

        views.setTextViewText(R.id.appwidget_text, title);
        views.setTextColor(R.id.appwidget_text, Color.parseColor(mainTextColor));

        views.setInt(R.id.widgetWrapper, "setBackgroundResource", R.color.colorTransparent);

        // The layout's own progress bar is always hidden; progress is shown through the bitmap
        // views instead.
        views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);



        // The configuration screen is opened for this widget id through
        // ACTION_APPWIDGET_CONFIGURE.
        Intent configIntent = new Intent(context,
                TotalWidgetConfigureActivity.class);
        configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // The request code is the widget id. PendingIntents that differ only in extras are treated
        // as the same, so without a distinct code every widget would share one config intent
        // carrying the first widget's id.
        PendingIntent configPendingIntent = PendingIntent
                .getActivity(context, appWidgetId, configIntent, 0);


        // With the gear shown, only the gear opens configuration; otherwise the whole header is
        // the tap target.
        if (showConfig) {
            views.setOnClickPendingIntent(R.id.configImageView, configPendingIntent);
        }
        else {
            views.setOnClickPendingIntent(R.id.widgetHeader, configPendingIntent);
        }

        // Tapping the background image sends the force-update broadcast handled in onReceive,
        // again with a per-widget request code.
        Intent updateIntent = new Intent(context, TotalWidget.class);
        updateIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE_FORCE");
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, updateIntent, 0);
        views.setOnClickPendingIntent(R.id.imageView1, pendingIntent);


        // Both options default to on when a widget has never stored them.
        Boolean comparisonMode = WidgetPrefs.getString("comparisonMode", "true", context, appWidgetId).equals("true");
        Boolean isRadial = WidgetPrefs.getString("radialCorners", "true", context, appWidgetId).equals("true");


        Bitmap bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);


        Canvas canvas = new Canvas(bitmap);

        // A border is drawn only when the stored border colour is non-empty. The stroke width is 1
        // dp converted to pixels, so it scales with screen density.
        ShapeStyle shapeStyle = new ShapeStyle(widthPx, heightPx, 0, 0, !WidgetPrefs.getString("borderColor", "#FFFFFFFF", context, appWidgetId).isEmpty(), WidgetPrefs.getString("bgColour", "#90FFFFFF", context, appWidgetId), WidgetPrefs.getString("borderColor", "#FFFFFFFF", context, appWidgetId), dpToPx(context, 1.0F), isRadial);


        // The shape is painted into the off-screen bitmap, which is attached to imageView1 near
        // the end of the method.
        ShapeDrawer.draw(canvas, shapeStyle);

        Double maxDataValue = 0.0;
        Double maxComparisonValue = 0.0;

        // Collections.max throws on an empty list, hence the guards that fall back to 0.0.
        if (_comparisonData != null && !_comparisonData.isEmpty()) {
            maxComparisonValue = Collections.max(_comparisonData);
        } else {
            maxComparisonValue = 0.0;
        }

        if (_data != null && !_data.isEmpty()) {
            maxDataValue = Collections.max(_data);
        } else {
            maxDataValue = 0.0;
        }

        Double maxCurrentValue = 0.0;

        if (comparisonMode) {
            maxCurrentValue = Math.max(maxComparisonValue, maxDataValue);
        }

        // The in-flight flag decides further down whether the total or the spinner area is shown.
        boolean updating = WidgetPrefs.getString("requestUpdate", "false", context, appWidgetId).equals("true");

        // The change is computed from the lists as read from prefs, before padList is given them.
        Double change = percentChange(_data, _comparisonData);

        int comparisonDataSize = 0;

        comparisonDataSize = (_comparisonData == null ? 0 : _comparisonData.size());


        int dataSize = (_data == null ? 0 : _data.size());

        // Both lists are handed the larger of their two sizes; for example, 5 data points and 7
        // comparison points give 7.
        int paddedSize = Math.max(comparisonDataSize, dataSize);

        padList(_comparisonData, paddedSize, comparisonMode);
        padList(_data, paddedSize, comparisonMode);


        // Holds epoch milliseconds as text, written only after a successful response; null before
        // the first success.
        String updatedDate = WidgetPrefs.getString("updatedDate", null, context, appWidgetId);

        views.setTextColor(R.id.updated_date, Color.parseColor(secondTextColor));

        // This only controls visibility; the date text is still filled in below even when hidden.
        if (WidgetPrefs.getString("showTime", "true", context, appWidgetId).equals("true")) {
            views.setViewVisibility(R.id.updated_date, View.VISIBLE);
        }
        else {
            views.setViewVisibility(R.id.updated_date, View.GONE);
        }


        if (updatedDate != null) {

            // Parses the stored millis. A non-numeric value here would throw
            // NumberFormatException.
            Date updated = new Date(new Long(updatedDate));


            java.text.DateFormat timeformat = android.text.format.DateFormat.getTimeFormat(context);

            // An update from today shows only the time in the device's format, for example
            // "14:05"; an older one shows the date followed by the time.
            if (DateUtils.isToday(updated.getTime())) {
                views.setTextViewText(R.id.updated_date, timeformat.format(updated));
            } else {

                java.text.DateFormat dateformat = android.text.format.DateFormat.getDateFormat(context);

                views.setTextViewText(R.id.updated_date, dateformat.format(updated) + " " + timeformat.format(updated));
            }
        }

        // formatValue turns the raw total into display text according to the stored value type.
        String totalText = formatValue(_total, valueType, context);

        // The pattern keeps no decimals, so -12.6 becomes "13%". The sign is not in the text; the
        // arrow shows the direction.
        DecimalFormat percentFormat = new DecimalFormat("##0");

        Double changeVal = change;


        // Without a change value the arrow follows the sign of the total; when a change exists,
        // its sign takes over below.
        boolean isPositive = _total >=0;


        String changeText = "";

        if (changeVal != null) {
            changeText = percentFormat.format(Math.abs(changeVal)) + "%";
            isPositive=changeVal >= 0;
        }


        views.setTextViewText(R.id.totalTextView, totalText);

        // Narrow widgets (140 dp or less) shrink the text in steps by character count. For
        // example, "12.5K" has 5 characters and gets size 19, while a 9-character value gets 10.
        if (widthDp <= 140) {
            if (totalText.length() < 4) {
                views.setFloat(R.id.totalTextView,
                        "setTextSize",
                        pxToSp(context, 24));
            } else if (totalText.length() < 6) {
                views.setFloat(R.id.totalTextView,
                        "setTextSize",
                        pxToSp(context, 19));
            } else if (totalText.length() < 7) {
                views.setFloat(R.id.totalTextView,
                        "setTextSize",
                        pxToSp(context, 16));
            } else if (totalText.length() < 8) {
                views.setFloat(R.id.totalTextView,
                        "setTextSize",
                        pxToSp(context, 14));
            } else if (totalText.length() < 9) {
                views.setFloat(R.id.totalTextView,
                        "setTextSize",
                        pxToSp(context, 12));
            } else if (totalText.length() < 10) {
                views.setFloat(R.id.totalTextView,
                        "setTextSize",
                        pxToSp(context, 10));
            } else {
                views.setFloat(R.id.totalTextView,
                        "setTextSize",
                        pxToSp(context, 8));
            }
        }
        else {
            // Wider widgets use only three sizes: under 10 characters 24, under 12 characters 20,
            // otherwise 14.
            if (totalText.length() < 10) {
                views.setFloat(R.id.totalTextView,
                        "setTextSize",
                        pxToSp(context, 24));
            } else if (totalText.length() < 12) {
                views.setFloat(R.id.totalTextView,
                        "setTextSize",
                        pxToSp(context, 20));
            }
            else {
                views.setFloat(R.id.totalTextView,
                        "setTextSize",
                        pxToSp(context, 14));
            }
        }


        views.setTextColor(R.id.totalTextView, Color.parseColor(mainTextColor));

        // In comparison mode the percent text is always made visible, even when it is the empty
        // string because no change could be computed.
        if (comparisonMode) {

            views.setTextColor(R.id.deltaTextView, Color.parseColor(secondTextColor));
            views.setTextViewText(R.id.deltaTextView, changeText);
            views.setViewVisibility(R.id.deltaTextView, View.VISIBLE);



            if (isPositive) {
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


        // While updating, configImageView3 is made visible to carry the spinner; gear and header
        // alignment are left as they are for this pass.
        if (updating) {
            views.setViewVisibility(R.id.configImageView3, View.VISIBLE);

        }
        else
        if (showConfig) {


            // The gear is drawn as a bitmap in the secondary text colour, so it follows the user's
            // colour choice.
            views.setImageViewBitmap(R.id.configImageView1, buildGearIcon(context, secondTextColor));

            views.setViewVisibility(R.id.configImageView1, View.VISIBLE);
            views.setInt(R.id.widgetHeader,
                    "setGravity",
                    Gravity.LEFT);

            views.setViewVisibility(R.id.configImageView3, View.VISIBLE);
        }
        else {
            views.setViewVisibility(R.id.configImageView1, View.GONE);
            views.setViewVisibility(R.id.configImageView3, View.VISIBLE);
            views.setInt(R.id.widgetHeader,
                    "setGravity",
                    Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        }

        // Only when updating without the gear does the spinner replace the total. With the gear,
        // the total stays visible and the spinner appears on the gear view through showProgress
        // instead.
        if (updating && !showConfig) {
            views.setViewVisibility(R.id.totalContainer, View.GONE);
        }
        else {
            views.setViewVisibility(R.id.totalContainer, View.VISIBLE);
            views.setViewVisibility(R.id.configImageView3, View.GONE);
        }
        views.setImageViewBitmap(R.id.imageView1, bitmap);
        // updateAppWidget replaces the whole layout, so any spinner previously patched in by
        // showProgress is dropped here unless the flag is still set.
        appWidgetManager.updateAppWidget(appWidgetId, views);


        myTrace.stop();
    }




    /**
     * Fetches the report for one widget and stores the results in WidgetPrefs, then redraws.
     * silent=false means the user asked for it: the click is logged, progress is shown, and auth
     * or bad-request failures open the configuration screen. Silent refreshes only redraw.
     */
    public static void requestWidgetData(final Context context, final int appWidgetId, boolean silent) {

        Trace myTrace = FirebasePerformance.startTrace("TotalWidgetRequestDate");

        // Id 0 is rejected before any prefs are read or written.
        if (appWidgetId == 0) {
            System.out.println("invalid widget id = " + appWidgetId);

            myTrace.stop();
            return;
        }
        // Once a 400 response has marked the configuration bad, every later request returns here
        // without a network call.
        String badConfig = WidgetPrefs.getString("badConfig", "false", context, appWidgetId);

        if (badConfig.equalsIgnoreCase("true")) {
            myTrace.stop();
            return;
        }
        System.out.println("requestDate for widget id = " + appWidgetId);
        // Redraws from cache first, so the widget shows its current values while the request runs.
        renderWidget(context, AppWidgetManager.getInstance(context), appWidgetId);

        System.out.println(":::"+context.getApplicationContext().getClass().getName());

        System.out.println("+1");
        final GoogleAnalyticsClient client = GoogleAnalyticsClient.getInstance(context);
        System.out.println("+2");
        // Tracking failures are swallowed so logging can never block the fetch.
        if (!silent)
        {
            try {
                AnalyticsApp analyticsApplication = (AnalyticsApp) context.getApplicationContext();
                AnalyticsApp.trackWidgetEvent("Click", "TotalWidget", context, appWidgetId);
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
        // With no client, nothing is requested and the flag is left as it was.
        if (client != null) {

            if (!silent)
            {
                // For a user request the flag goes up before rendering, so this render already
                // shows the progress state. The poll with 1000 attempts at 20 ms each keeps the
                // spinner alive for roughly 20 seconds unless a response clears the flag first.
                WidgetPrefs.setString("requestUpdate", "true", context, appWidgetId);
                renderWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                scheduleRetryUpdate(context, appWidgetId, 1000);

            }

            // buildRequest assembles the report request from this widget's stored configuration.
            GoogleAnalyticsClient.ReportRequest request = buildRequest(context, appWidgetId, true);

            // A widget with no view id cannot be queried, so it is given zero values and a cleared
            // flag, redrawn, and the method returns without a request.
            if (request.getViewId().isEmpty()) {
                System.out.println("View id mast not be empty. For widget: " + appWidgetId);
                // Single-element lists of 0.0 keep Collections.max in renderWidget from seeing an
                // empty list.
                WidgetPrefs.setList("data", Arrays.asList(new Double[]{0.0}), context, appWidgetId);
                WidgetPrefs.setString("total", "0.0", context, appWidgetId);

                WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);

                WidgetPrefs.setList("comparisonData", Arrays.asList(new Double[]{0.0}), context, appWidgetId);
                WidgetPrefs.setString("comparisonTotal", "0.0", context, appWidgetId);

                renderWidget(context, AppWidgetManager.getInstance(context), appWidgetId);

                try {
                    AnalyticsApp.trackWidgetEvent("EmptyView", "TotalWidget", context, appWidgetId);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                myTrace.stop();
                return;
            }

            List<GoogleAnalyticsClient.ReportRequest> requests = new ArrayList<GoogleAnalyticsClient.ReportRequest>();

            requests.add(request);

            // The flag is set for silent requests too, so the unlock and connectivity handlers see
            // the request as running and do not start another.
            WidgetPrefs.setString("requestUpdate", "true", context, appWidgetId);

            // Every response branch that reaches the widget clears "requestUpdate" and redraws,
            // which is what ends the polling in scheduleRetryUpdate.
            client.requestReports(requests, new GoogleAnalyticsClient.ResultCallback<List<GoogleAnalyticsClient.ReportResult>>() {


                @Override
                public void onResult(List<GoogleAnalyticsClient.ReportResult> result) {


                    // Only one request was sent, so only the first result is read.
                    GoogleAnalyticsClient.ReportResult r = result.get(0);

                    if (r != null && r.getStatusCode() == 200) {
                        if (appWidgetId == 0)
                        {
                            WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);
                            renderWidget(context, AppWidgetManager.getInstance(context), appWidgetId);

                            return;
                        }

                        // The primary values, total and value type are stored before the
                        // comparison-mode branch, so both branches render the new total.
                        WidgetPrefs.setList("data", r.getValues(), context, appWidgetId);
                        WidgetPrefs.setString("total", r.getTotal() + "", context, appWidgetId);
                        WidgetPrefs.setString("valueType", r.getType(), context, appWidgetId);

                        System.out.println("updateAppWidget: " + appWidgetId + "; data = " + r.getValues());

                        // The comparison setting is read again at response time, so a change made
                        // while the request was running is respected.
                        if (WidgetPrefs.getString("comparisonMode", "true", context, appWidgetId).equals("true")) {

                            if (appWidgetId == 0)
                            {
                                return;
                            }
                            WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);

                            // The update time is written only on a 200 response. isDataStale and
                            // isSameMinute compare against it, so failures leave the
                            // widget stale.
                            WidgetPrefs.setString("updatedDate", new Date().getTime() + "", context, appWidgetId);

                            // Comparison values and the comparison total are stored only in
                            // comparison mode; otherwise the older cached comparison lists remain
                            // in prefs.
                            WidgetPrefs.setList("comparisonData", r.getCompareValues(), context, appWidgetId);
                            WidgetPrefs.setString("comparisonTotal", r.getCompareTotal() + "", context, appWidgetId);
                            System.out.println("updateAppWidget: " + appWidgetId + "; comparisonData = " + r.getCompareValues());

                            renderWidget(context, AppWidgetManager.getInstance(context), appWidgetId);

                            try {
                                AnalyticsApp.trackWidgetEvent("Update", "TotalWidget", context, appWidgetId);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        } else {

                            if (appWidgetId == 0)
                            {
                                return;
                            }

                            try {
                                AnalyticsApp.trackWidgetEvent("Update", "TotalWidget", context, appWidgetId);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            // Without comparison mode the update time is still recorded, so the
                            // staleness checks work the same in both modes.
                            WidgetPrefs.setString("updatedDate", new Date().getTime() + "", context, appWidgetId);

                            WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);

                            renderWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                        }

                    }
                    else if (r != null && (r.getStatusCode() == 401 || r.getStatusCode() == -5)) {

                        // Status 401 and the client's own -5 code are both treated as an
                        // authorisation failure.
                        System.out.println("----401");
                        WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);

                        renderWidget(context, AppWidgetManager.getInstance(context), appWidgetId);

                        // Only a user-started request interrupts with the configuration screen; a
                        // silent refresh just redraws.
                        if (!silent && appWidgetId != 0) {

                            Intent intent = new Intent(context, TotalWidgetConfigureActivity.class);
                            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            // The "close" extra is passed only on the authorisation path,
                            // alongside the failure message.
                            intent.putExtra("close", 1);
                            intent.putExtra("message", context.getResources().getString(R.string.autorizationFailure));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);

                            renderWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                            context.startActivity(intent);
                        }

                    }
                    else if (r != null && r.getStatusCode() == 400) {
                        // Marks the widget so the early return in requestWidgetData blocks further
                        // fetches. Nothing in this class resets the flag, so fetching stays
                        // blocked until something outside it does.
                        WidgetPrefs.setString("badConfig", "true", context, appWidgetId);

                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                        // non-activity context.
                        if (!silent && appWidgetId != 0) {
                            Intent intent = new Intent(context, TotalWidgetConfigureActivity.class);
                            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            intent.putExtra("message", context.getResources().getString(R.string.badRequest));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);

                            renderWidget(context, AppWidgetManager.getInstance(context), appWidgetId);

                            context.startActivity(intent);
                        } else {
                            WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);

                            renderWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
                        }
                    }
                    else
                    if (appWidgetId != 0) {
                        // Any other status, or a null result, counts as a network problem. The
                        // flag is cleared so the spinner does not run until the attempt limit.
                        WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);

                        renderWidget(context, AppWidgetManager.getInstance(context), appWidgetId);

                        System.out.println("network problem");

                        // showError is passed the result, which may be null on this path.
                        if (!silent) {
                            showError(context, r);
                        }
                    }
                }
            });
        }


        // The trace stops once requestReports returns, not when onResult runs.
        myTrace.stop();
    }


    /**
     * Builds a new RemoteViews that sets only the spinner or gear and the "..." time text, then
     * applies it over the rendered widget. The full layout is left to renderWidget.
     */
    static void showProgress(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId) {


        // Reads only what the partial update needs: the flag, the colour and the gear option.
        Trace myTrace = FirebasePerformance.startTrace("TotalWidgetUpdateProgress");

        String secondTextColor = WidgetPrefs.getString("secondTextColor",  "#AA000000", context, appWidgetId);
        boolean updating = WidgetPrefs.getString("requestUpdate", "false", context, appWidgetId).equals("true");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.total_widget);


        boolean showConfig = WidgetPrefs.getString("showConfigButton", "false", context, appWidgetId).equals("true");



        // The flag is read again here because it may have been cleared between the poll's check
        // and this call.
        if (updating) {


            // The spinner bitmap is built per call with the widget id and drawn in the secondary
            // text colour.
            Bitmap progress = buildSpinnerIcon(context, appWidgetId, secondTextColor);

            // With the gear shown, the spinner takes the gear's place; otherwise it takes the
            // place of the total, matching renderWidget's layout for the updating state.
            if (showConfig) {
                views.setImageViewBitmap(R.id.configImageView1, progress);
            }
            else {
                views.setViewVisibility(R.id.totalContainer, View.GONE);
                views.setViewVisibility(R.id.configImageView3, View.VISIBLE);
                views.setImageViewBitmap(R.id.configImageView3, progress);
            }

            // The time text shows "..." while loading; the next full render puts the real time
            // back.
            views.setTextViewText(R.id.updated_date, "...");
        }
        else {

            // When no longer updating, the gear bitmap is restored in case a spinner was left on
            // that view.
            views.setImageViewBitmap(R.id.configImageView1, buildGearIcon(context, secondTextColor));
        }


        // A partial update merges these changes into the current layout instead of replacing it,
        // so only views set here change.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);

        myTrace.stop();
    }
}
