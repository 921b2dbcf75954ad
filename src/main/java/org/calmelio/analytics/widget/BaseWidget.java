/*
 * Shared base for the app's widget providers. Its static helpers decide whether a widget should
 * refresh (stale data, same minute, network and screen state), build the Analytics report request
 * from the widget's stored settings, compute and format totals for display, and draw small icon
 * bitmaps. Per-widget settings live in WidgetPrefs keyed by widget id, and id 0 holds the saved
 * language. Every broadcast passes through onReceive, which first reapplies the saved locale.
 * onUpdate also registers the provider for connectivity broadcasts once per class, and onDeleted
 * clears the widget's stored keys.
 */
package org.calmelio.analytics.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.calmelio.analytics.AnalyticsApp;
import org.calmelio.analytics.GoogleAnalyticsClient;
import org.calmelio.analytics.R;
import org.calmelio.analytics.UpdateAppActivity;
import org.calmelio.analytics.WidgetPrefs;
import org.calmelio.analytics.util.VersionChecker;

public abstract class BaseWidget extends AppWidgetProvider {

    /**
     * Last spinner angle for each widget id, in degrees from 10 to 360. It persists across calls
     * so that each buildSpinnerIcon call draws the next frame, and because it is static it lasts
     * as long as the process.
     */
    private static Map<Integer, Integer> spinnerAngles = new HashMap<Integer, Integer>();
    // The application each provider class registered its connectivity receiver with: Android
    // makes a new provider instance for every broadcast.
    private static Map<Class<?>, Context> receiverRegisteredWith = new HashMap<Class<?>, Context>();


    /**
     * Reports stale when no "updatedDate" is stored for the widget or when it is older than
     * 3,500,000 ms (58 min 20 s). The stored value is epoch milliseconds as a string, and a
     * non-numeric value makes the Long constructor throw NumberFormatException.
     */
    public static boolean isDataStale(Context context, int appWidgetId) {
        String updatedDateStr = WidgetPrefs.getString("updatedDate", null, context, appWidgetId);
        if (updatedDateStr != null) {
            Long updatedMillis = new Long(updatedDateStr);
            if ((new Date().getTime() - updatedMillis) > 3500000L) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * True only when the stored update time falls in the same calendar minute as now, compared
     * field by field from year down to minute. Two times a few seconds apart can still differ:
     * 12:00:59 and 12:01:05 give false. With no stored time it returns false and nothing is
     * tracked.
     */
    public static boolean isSameMinute(Context context, int appWidgetId) {
        String updatedDateStr = WidgetPrefs.getString("updatedDate", null, context, appWidgetId);
        boolean sameTime = false;
        if (updatedDateStr != null) {
            Date updatedDate = new Date();
            updatedDate.setTime(new Long(updatedDateStr));

            Calendar updatedCal = Calendar.getInstance();
            updatedCal.setTime(updatedDate);
            Calendar nowCal = Calendar.getInstance();
            // Both calendars use the default time zone.
            sameTime = updatedCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) &&
                    updatedCal.get(Calendar.MONTH) == nowCal.get(Calendar.MONTH) &&
                    updatedCal.get(Calendar.DAY_OF_MONTH) == nowCal.get(Calendar.DAY_OF_MONTH) &&
                    updatedCal.get(Calendar.HOUR_OF_DAY) == nowCal.get(Calendar.HOUR_OF_DAY) &&
                    updatedCal.get(Calendar.MINUTE) == nowCal.get(Calendar.MINUTE);

            if (sameTime) {
                System.out.println("System/sameTime");
                // A match is reported to analytics as a "SameTime" event for this widget before
                // returning true.
                AnalyticsApp.trackWidgetEvent("SameTime", "BaseWidget", context, appWidgetId);

                System.out.println("isSameTime = true");
                return true;
            }
        }
        System.out.println("isSameTime = false");

        return false;
    }

    /**
     * False when getActiveNetworkInfo returns null (no active network) or when the network is not
     * yet connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    /**
     * Re-apply locale which was set by user.
     */
    public static void applyLocale(Context context) {
        // Does nothing when no language was saved. Otherwise setLanguage rewrites the resources
        // configuration and stores the same language again.
        Locale l = getSavedLocale(context);
        if (l != null) {
            setLanguage(l.getLanguage(), context);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        // Each deleted id is tracked with the concrete subclass name, and then the listed
        // per-widget keys are removed from WidgetPrefs.
        for (int appWidgetId : appWidgetIds) {
            AnalyticsApp.trackWidgetEvent("Deleted", this.getClass().getSimpleName(), context, appWidgetId);
            WidgetPrefs.remove("title", context, appWidgetId);
            WidgetPrefs.remove("img", context, 0);
            WidgetPrefs.remove("title", context, appWidgetId);
            WidgetPrefs.remove("bgColour", context, appWidgetId);
            WidgetPrefs.remove("borderColor", context, appWidgetId);
            WidgetPrefs.remove("mainTextColor", context, appWidgetId);
            WidgetPrefs.remove("secondTextColor", context, appWidgetId);
            WidgetPrefs.remove("lineColor", context, appWidgetId);
            WidgetPrefs.remove("fillUnderlineSpace", context, appWidgetId);
            WidgetPrefs.remove("drawLinePoints", context, appWidgetId);
            WidgetPrefs.remove("startDate", context, appWidgetId);
            WidgetPrefs.remove("endDate", context, appWidgetId);
            WidgetPrefs.remove("comparisonStartDate", context, appWidgetId);
            WidgetPrefs.remove("comparisonEndDate", context, appWidgetId);
            WidgetPrefs.remove("comparisonMode", context, appWidgetId);
            WidgetPrefs.remove("axisX", context, appWidgetId);
            WidgetPrefs.remove("axisY", context, appWidgetId);
            WidgetPrefs.remove("account", context, appWidgetId);
            WidgetPrefs.remove("resource", context, appWidgetId);
            WidgetPrefs.remove("view", context, appWidgetId);
            WidgetPrefs.remove("showConfigButton", context, appWidgetId);
            WidgetPrefs.remove("requestUpdate", context, appWidgetId);
            WidgetPrefs.remove("data", context, appWidgetId);
            WidgetPrefs.remove("comparisonData", context, appWidgetId);
            WidgetPrefs.remove("total", context, appWidgetId);
            WidgetPrefs.remove("valueType", context, appWidgetId);
            WidgetPrefs.remove("smoothed", context, appWidgetId);
            WidgetPrefs.remove("goal", context, appWidgetId);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The saved locale is applied before super dispatches to onUpdate, onDeleted and the other
        // callbacks, so strings resolved while handling the broadcast use the user's language.
        applyLocale(context);


        super.onReceive(context, intent);
        final String action = intent.getAction();


        // This custom action is compared case-insensitively. When VersionChecker reports an
        // available update, the widget opens UpdateAppActivity instead of refreshing.
        if ("android.appwidget.action.APPWIDGET_UPDATE_FORCE".equalsIgnoreCase(action)) {
            if (VersionChecker.isUpdateAvailable(context)) {
                Bundle extras = intent.getExtras();
                // Stays 0 when the intent has no extras. When extras exist but hold no id, it
                // becomes INVALID_APPWIDGET_ID.
                int appWidgetId = 0;
                if (extras != null) {
                    appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                }
                Intent updateIntent = new Intent(context, UpdateAppActivity.class);
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // NEW_TASK is required because the receiver's context is not an activity.
                updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(updateIntent);
                // Rewrites the action on the shared Intent after super.onReceive has already run.
                // Any code reading intent.getAction() afterwards sees "skip" instead of the force
                // action.
                intent.setAction("skip");
            }
        }
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        applyLocale(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // One registration per provider class and application. The application context is used
        // so the registration does not depend on the receiver's short-lived context.
        if (receiverRegisteredWith.get(getClass()) != context.getApplicationContext()) {
            // The check compares the stored context by identity. Registration happens again only
            // for a new provider class or a different application context, for example when the
            // static map is empty in a new process.
            System.out.println("+++++++++++++++registeredReceiver CONNECTIVITY_CHANGE=" + this.getClass().getName());
            // register for changes to the network state by any widget
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // The receiver is this provider instance, so connectivity broadcasts arrive at its
            // onReceive, which reapplies the locale and passes them on to super.
            context.getApplicationContext().registerReceiver(this, filter);
            receiverRegisteredWith.put(getClass(), context.getApplicationContext());
        }
    }

    /**
     * Posts to a Handler on the main looper so the Toast is created on the main thread even when
     * this is called from a background thread. handleMessage ignores the message code 1.
     */
    public static void showMessage(final Context context, final String message) {
        System.out.println("showMassage: " + message);
        Handler mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        };
        mHandler.obtainMessage(1).sendToTarget();

    }

    /**
     * Each call advances this widget's angle by 10 degrees and draws one arc frame on a 15 dp
     * square bitmap, so repeated calls animate a spinner. The method is synchronized on the class
     * to guard the shared spinnerAngles map. textColour must be a string that Color.parseColor
     * accepts, or it throws IllegalArgumentException.
     */
    public static synchronized Bitmap buildSpinnerIcon(Context context, int widgetId, String textColour) {
        int unitSize = Math.round(dpToPx(context, 15));

        Bitmap bitmap = Bitmap.createBitmap(unitSize, unitSize, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);

        Integer currentAngle = spinnerAngles.get(widgetId);
        if (currentAngle == null) {
            currentAngle = 0;
        }
        currentAngle += 10;
        // The angle wraps after 360 to 10, not to 0, so it cycles 10, 20, …, 360, 10.
        if (currentAngle > 360) {
            currentAngle = 10;
        }
        spinnerAngles.put(widgetId, currentAngle);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setSubpixelText(true);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dpToPx(context, 2));
        mPaint.setColor(Color.parseColor(textColour));
        mPaint.setTextSize(unitSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Insets the oval by the 2 dp stroke width on every side so the stroke stays inside the
        // bitmap.
        RectF rectF = new RectF(dpToPx(context, 2), dpToPx(context, 2), unitSize - dpToPx(context, 2), unitSize - dpToPx(context, 2));
        // The start angle is the angle minus 200 and the sweep is the angle itself, so the arc
        // both rotates and grows. At 10 it runs from -190 over 10 degrees, at 180 from -20 over
        // 180 degrees, and at 360 it is a full circle.
        canvas.drawArc(rectF, currentAngle - 200, currentAngle, false, mPaint);

        return bitmap;
    }

    /**
     * Below API 20 (KITKAT_WATCH) isInteractive is not available, so the screen is assumed to be
     * on.
     */
    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return powerManager.isInteractive();
        } else {
            return true;
        }

    }

    /**
     * Draws one glyph from the bundled icon font, with its code point given in hex and cast to a
     * char. The bitmap is two pixels larger than 15 dp, and the baseline sits at unitSize with
     * left alignment. The font is loaded from assets on every call.
     */
    public static Bitmap buildGearIcon(Context context, String textColour) {
        System.out.println("buildGear for widget ");
        int unitSize = Math.round(dpToPx(context, 15));

        Bitmap bitmap = Bitmap.createBitmap(unitSize + 2, unitSize + 2, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);

        Paint mPaint = new Paint();
        Typeface iconFont = Typeface.createFromAsset(context.getAssets(), "font/icomoon.ttf");
        mPaint.setAntiAlias(true);
        mPaint.setSubpixelText(true);
        mPaint.setTypeface(iconFont);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor(textColour));
        mPaint.setTextSize(unitSize);
        mPaint.setTextAlign(Paint.Align.LEFT);
        int glyph = Integer.parseInt("e994", 16);

        canvas.drawText(Character.toString((char) glyph), 0, unitSize, mPaint);

        return bitmap;
    }

    /**
     * Performs the same drawing as buildGearIcon with a different code point. Unlike that method,
     * this one is synchronized on the class lock it shares with buildSpinnerIcon.
     */
    public static synchronized Bitmap buildDetailIcon(Context context, String textColour) {
        System.out.println("build detaild for widget ");

        int unitSize = Math.round(dpToPx(context, 15));

        Bitmap bitmap = Bitmap.createBitmap(unitSize + 2, unitSize + 2, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);

        Paint mPaint = new Paint();
        Typeface iconFont = Typeface.createFromAsset(context.getAssets(), "font/icomoon.ttf");
        mPaint.setAntiAlias(true);
        mPaint.setSubpixelText(true);
        mPaint.setTypeface(iconFont);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor(textColour));
        mPaint.setTextSize(unitSize);
        mPaint.setTextAlign(Paint.Align.LEFT);

        int glyph = Integer.parseInt("EA3C", 16);

        canvas.drawText(Character.toString((char) glyph), 0, unitSize, mPaint);

        return bitmap;
    }


    /**
     * Takes a dp value despite its name. It converts dp to pixels with dpToPx, then divides by
     * scaledDensity and truncates. Example: at density 2.0 and scaledDensity 2.4, 12 dp becomes 24
     * px and then 10.
     */
    public static int pxToSp(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        return (int) (dpToPx(context, dp) / metrics.scaledDensity);
    }

    /**
     * Sums the first min(size) entries of each list, so extra points in the longer list are
     * ignored. Returns the change of the data total relative to the comparison total, in percent.
     * Example: data [10, 20] and comparison [5, 10, 15] give totals 30 and 15, so the result is
     * 100.0. Returns null when either list is null or the comparison total is zero, and a null
     * element throws on unboxing.
     */
    public static Double percentChange(List<Double> data, List<Double> comparisonData) {
        Double result = null;

        if (data != null & comparisonData != null) {

            Double dataTotal = 0.0;
            Double comparisonDataTotal = 0.0;

            int size = Math.min(data.size(), comparisonData.size());

            for (int i = 0; i < size; i++) {
                dataTotal += data.get(i);
                comparisonDataTotal += comparisonData.get(i);
            }


            System.out.println("size=" + size);
            System.out.println("dataTotal=" + dataTotal);
            System.out.println("comparisonDataTotal=" + comparisonDataTotal);

            // Totals below 0.0009, including negative ones, are set to exactly 0, so tiny
            // remainders count as no data.
            if (dataTotal < 0.0009) {
                dataTotal = 0.0;
            }
            if (comparisonDataTotal < 0.0009) {
                comparisonDataTotal = 0.0;
            }

            if (comparisonDataTotal == 0) {
                result = null;
            } else {


                result = ((dataTotal - comparisonDataTotal) / comparisonDataTotal) * 100;
            }
        }

        return result;
    }

    /**
     * Uses the context's display metrics; for example, 15 dp at density 3.0 gives 45.0 px.
     */
    public static float dpToPx(Context context, float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dipValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns "-" for a null number; otherwise metricType chooses the format and must not be null.
     * INTEGER truncates (2.9 gives "2") with the default locale's grouping, and PERCENT appends
     * "%". CURRENCY, FLOAT and any unknown type use two fixed decimals.
     */
    public static String formatValue(Double numberToFormat, String metricType, Context context) {

        String result;
        if (numberToFormat == null) {
            result = "-";
        } else if (metricType.equals("INTEGER")) {
            result = NumberFormat.getInstance().format(numberToFormat.intValue());
        } else if (metricType.equals("PERCENT")) {
            result = NumberFormat.getInstance().format(numberToFormat) + "%";
        } else if (metricType.equals("TIME")) {
            // Seconds are rounded first. Under a minute, the localized seconds label from
            // resources is used instead of a clock string.
            long totalSeconds = Math.round(numberToFormat);
            if (totalSeconds < 60) {
                result = totalSeconds + " " + context.getResources().getString(R.string.sec);
            } else {
                // Hours are shown only when non-zero, and minutes are zero-padded only after
                // hours: 3725 s gives "1:02:05" and 125 s gives "2:05".
                long hours = totalSeconds / 3600;
                long minutes = (totalSeconds % 3600) / 60;
                long seconds = totalSeconds % 60;

                String timeString = hours + "";
                if (!timeString.equals("0")) {
                    timeString += ":";
                } else {
                    timeString = "";
                }

                if (timeString.isEmpty()) {
                    timeString += minutes + ":";
                } else {
                    timeString += (minutes < 10 ? "0" + minutes : minutes) + ":";
                }

                timeString += (seconds < 10 ? "0" + "" : "") + seconds;
                result = timeString;
            }
        } else if (metricType.equals("CURRENCY")) {
            DecimalFormat df = new DecimalFormat("##0.00");
            result = df.format(numberToFormat);
        } else if (metricType.equals("FLOAT")) {
            DecimalFormat df = new DecimalFormat("##0.00");
            result = df.format(numberToFormat);
        } else if (metricType.equals(("INT_DETAILS"))) {
            NumberFormat df = NumberFormat.getInstance();
            // Values up to 100 keep one decimal, so 12.34 gives 12.3. Larger values are truncated
            // to whole numbers, so 1234.9 gives "1,234" in an English locale.
            if (numberToFormat <= 100d) {
                result = df.format((double) Math.round(numberToFormat * 10) / 10);
            } else {
                result = df.format(numberToFormat.intValue());
            }
        } else {
            DecimalFormat df = new DecimalFormat("##0.00");
            result = df.format(numberToFormat);
        }

        return result;
    }

    /**
     * Uses the same summing, clamping and zero rules as percentChange but returns the plain
     * difference: totals 30 and 15 give 15.0. Returns null when either list is null or the
     * comparison total is zero.
     */
    public static Double difference(List<Double> data, List<Double> comparisonData) {
        Double result = null;

        if (data != null & comparisonData != null) {

            Double dataTotal = 0.0;
            Double comparisonDataTotal = 0.0;

            int size = Math.min(data.size(), comparisonData.size());

            for (int i = 0; i < size; i++) {
                dataTotal += data.get(i);
                comparisonDataTotal += comparisonData.get(i);
            }

            System.out.println("size=" + size);
            System.out.println("dataTotal=" + dataTotal);
            System.out.println("comparisonDataTotal=" + comparisonDataTotal);

            if (dataTotal < 0.0009) {
                dataTotal = 0.0;
            }
            if (comparisonDataTotal < 0.0009) {
                comparisonDataTotal = 0.0;
            }

            if (comparisonDataTotal == 0) {
                result = null;
            } else {


                result = dataTotal - comparisonDataTotal;
            }
        }

        return result;
    }

    /**
     * Mutates and returns the list passed in. Only when smoothed is true and the list is shorter
     * than goal, nulls are appended until it reaches goal; for example, 5 values with goal 7 get
     * two nulls. The list must support add.
     */
    public static List<Double> padList(List<Double> list, int goal, boolean smoothed) {
        if (smoothed) {
            if (list != null) {
                if (list.size() < goal) {
                    int padSize = goal - list.size();
                    for (int i = 0; i < padSize; i++) {
                        list.add(null);
                    }
                }
            }
        }
        return list;

    }

    /**
     * Reads the widget's prefs into a report request and uses defaults for missing keys: start
     * "07DaysAgo", end "today", metric ga:users, dimension ga:day, goal "0". useMonth replaces the
     * dimension with an empty string.
     */
    public static GoogleAnalyticsClient.ReportRequest buildRequest(Context context, int appWidgetId, boolean useMonth) {
        //get parameters to build api request
        GoogleAnalyticsClient.ReportRequest reportRequest = new GoogleAnalyticsClient.ReportRequest();
        String viewId = WidgetPrefs.getString("view", "", context, appWidgetId);
        reportRequest.setViewId(viewId);

        // Null when no timezone is stored; it is passed to the request as is.
        String timeZone = WidgetPrefs.getString("timezone", null, context, appWidgetId);
        reportRequest.setTimeZone(timeZone);

        String startDate = WidgetPrefs.getString("startDate", "07DaysAgo", context, appWidgetId);
        reportRequest.setStartDate(startDate);

        String endDate = WidgetPrefs.getString("endDate", "today", context, appWidgetId);
        reportRequest.setEndDate(endDate);

        String axisY = WidgetPrefs.getString("axisY", "ga:users", context, appWidgetId);
        reportRequest.setMetricExpression(axisY);

        String goal = WidgetPrefs.getString("goal", "0", context, appWidgetId);
        reportRequest.setGoal(goal);

        String axisX = useMonth ? "" : WidgetPrefs.getString("axisX", "ga:day", context, appWidgetId);
        reportRequest.setDimension(axisX);

        String segmentId = WidgetPrefs.getString("segment", "", context, appWidgetId);
        reportRequest.setSegmentId(segmentId);

        // comparisonMode defaults to "true", so comparison dates are set unless the widget stores
        // another value. Their defaults are "15DaysAgo" to "08DaysAgo".
        String comparisonMode = WidgetPrefs.getString("comparisonMode", "true", context, appWidgetId);
        if (comparisonMode.equals("true")) {
            String compareStartDate = WidgetPrefs.getString("comparisonStartDate", "15DaysAgo", context, appWidgetId);
            reportRequest.setCompareStartDate(compareStartDate);
            String compareEndDate = WidgetPrefs.getString("comparisonEndDate", "08DaysAgo", context, appWidgetId);
            reportRequest.setCompareEndDate(compareEndDate);
        }

        return reportRequest;
    }

    /**
     * Boxes each element into a new list in the same order; a null array throws
     * NullPointerException.
     */
    public static ArrayList<Integer> toIntegerList(int[] array) {

        ArrayList<Integer> list = new ArrayList<Integer>();

        for (int i : array) {

            list.add(i);

        }

        return list;

    }


    /**
     * Status code -3 shows the network-problem message. Any other result, or a null one, shows the
     * connection-problem message, prefixed with "code: " when a result exists.
     */
    public static void showError(final Context context, GoogleAnalyticsClient.ReportResult result) {
        if (result != null && result.getStatusCode() == -3) {
            showMessage(context, context.getResources().getString(R.string.networkProblems));
        } else {
            showMessage(context, (result != null ? result.getStatusCode() + ": " : "") + context.getResources().getString(R.string.connectionProblems));
        }
    }

    /**
     * Sets the locale in the configuration of the context's resources and saves the language under
     * widget id 0, the slot that getSavedLocale reads. Only the language string is kept, with no
     * country or variant.
     */
    public static void setLanguage(String lang, Context context) {
        Locale locale = new Locale(lang);
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        conf.locale = locale;
        resources.updateConfiguration(conf, dm);
        WidgetPrefs.setString("language", lang, context, 0);
    }

    /**
     * Returns null when no language has been saved, which applyLocale treats as leaving the
     * current locale in place.
     */
    public static Locale getSavedLocale(Context context) {
        String lang = WidgetPrefs.getString("language", null, context, 0);
        if (lang != null) {
            return new Locale(lang);
        } else {
            return null;
        }
    }

}
