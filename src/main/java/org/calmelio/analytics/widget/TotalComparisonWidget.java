/*
 * Shows a home-screen widget with a report total next to a comparison total, fetched through
 * GoogleAnalyticsClient and cached per widget in WidgetPrefs. Broadcasts decide whether to fetch:
 * the system update, a custom forced-refresh action, unlock, and connectivity changes. requestData
 * stores results and a "requestUpdate" flag in WidgetPrefs and calls updateWidgetViews after each
 * change of state. updateWidgetViews reads only the stored prefs, so it can redraw at any time
 * without network. While "requestUpdate" is "true", scheduleProgressUpdates re-arms itself every
 * 20 ms and calls updateProgress to show spinner frames, until the flag turns "false" or its tick
 * budget runs out. The methods share state through WidgetPrefs string values keyed by widget id,
 * with booleans stored as "true" or "false".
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
import android.text.format.DateFormat;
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
import org.calmelio.analytics.GoogleAnalyticsClient.ReportRequest;
import org.calmelio.analytics.TotalComparisonWidgetConfigureActivity;
import org.calmelio.analytics.WidgetPrefs;
import org.calmelio.analytics.shape.ShapeDrawer;
import org.calmelio.analytics.shape.ShapeStyle;

/**
 * Helpers called here without a qualifier, such as isDataStale, dpToPx, padList and formatValue,
 * are inherited from BaseWidget or its parents.
 */
public class TotalComparisonWidget extends BaseWidget {

	/**
	 * A resize only redraws from the cached prefs and never fetches; updateWidgetViews reads the
	 * new size itself through getAppWidgetOptions.
	 */
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		Trace myTrace = FirebasePerformance.startTrace("TotalComparisonWidgetOnAppWidgetOptionsChanged");
		updateWidgetViews(context, appWidgetManager, appWidgetId);
		myTrace.stop();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Trace myTrace = FirebasePerformance.startTrace("TotalComparisonWidgetOnReceive");
		// The parent handling runs before this class checks for its own actions.
		super.onReceive(context, intent);

		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(intent.getAction())) {
			final Bundle extras = intent.getExtras();
			// Without extras the id stays 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID,
			// so requestData and updateWidgetViews return early for it.
			int appWidgetId = 0;
			if (extras != null) {
				appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			}

			// Silent mode: no click event, no spinner ticks and no dialogs on error.
			if (isDataStale(context, appWidgetId)) {
				requestData(context, appWidgetId, true);
			}
		} else if ("android.appwidget.action.APPWIDGET_UPDATE_FORCE".equalsIgnoreCase(intent.getAction())) {
			final Bundle extras = intent.getExtras();

			final int widgetId;
			if (extras != null) {
				widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			} else {
				widgetId = 0;
			}

			// A forced refresh only hits the network if the last update was in a different minute
			// and no request is in flight. Otherwise it just runs a short spinner of about 10
			// ticks, or one as long as the request in flight.
			final boolean updating = WidgetPrefs.getString("requestUpdate", "false", context, widgetId).equals("true");
			if (!isSameMinute(context, widgetId) && !updating) {
				requestData(context, widgetId, false);
			} else {
				WidgetPrefs.setString("requestUpdate", "true", context, widgetId);
				// Setting the flag before scheduling makes every tick draw a spinner frame. At 20
				// ms per tick, 1000 ticks last at least 20 s, which covers a request in flight; 10
				// ticks give a spin of at least 200 ms. When the budget reaches 0 the flag is
				// forced back to "false".
				scheduleProgressUpdates(context, widgetId, updating ? 1000 : 10);
			}
		} else if (Intent.ACTION_USER_PRESENT.equalsIgnoreCase(intent.getAction()) || (isScreenOn(context) && ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(intent.getAction()))) {
			// on unlock, or when connectivity changes while the screen is on
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

			// Each widget gets its own one-shot Timer, staggered by (i + 1) seconds: the first
			// fires at 1000 ms and the second at 2000 ms, so requests do not start together.
			final int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TotalComparisonWidget.class));
			for (int i = 0; i < widgetIds.length; i++) {
				final int widgetId = widgetIds[i];
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Cancelling inside run ends the Timer's background thread once this
						// single run is over; the running task itself still completes.
						timer.cancel();
						boolean updating = WidgetPrefs.getString("requestUpdate", "false", context, widgetId).equals("true");
						// Conditions are checked again when the timer fires, because up to (i + 1)
						// seconds have passed and another trigger may already have started a
						// request.
						if (isDataStale(context, widgetId) && !updating && isNetworkConnected(context)) {
							requestData(context, widgetId, true);
						}
					}
				}, (i + 1) * 1000);
			}
		}
		myTrace.stop();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Trace myTrace = FirebasePerformance.startTrace("TotalComparisonWidgetOnUpdate");
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// Screen on: stale widgets fetch on timers 600 ms apart, and delay grows only for stale
		// widgets, giving 600, 1200, ... ms. Fresh widgets redraw immediately. Screen off: every
		// widget only redraws from the cache and logs a NoInteractive event, with no network
		// access.
		if (isScreenOn(context)) {
			int delay = 1;
			// There may be multiple widgets active, so update all of them
			for (final int widgetId : appWidgetIds) {
				if (isDataStale(context, widgetId)) {
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							timer.cancel();
							requestData(context, widgetId, true);
						}
					}, delay++ * 600);
				} else {
					TotalComparisonWidget.updateWidgetViews(context, AppWidgetManager.getInstance(context), widgetId);
				}
			}
		} else {
			// There may be multiple widgets active, so update all of them
			for (final int widgetId : appWidgetIds) {
				System.out.println("System/noInteractive");
				TotalComparisonWidget.updateWidgetViews(context, AppWidgetManager.getInstance(context), widgetId);

				// Event tracking is wrapped so that a failure there does not abort the loop over
				// the remaining widgets.
				try {
					AnalyticsApp.trackWidgetEvent("NoInteractive", "TotalComparisonWidget", context, widgetId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		myTrace.stop();
	}

	/*
	 * Is called when widget updates view
	 * */
	static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		Trace myTrace = FirebasePerformance.startTrace("TotalComparisonWidgetUpdateAppWidget");
		// An id of 0 (INVALID_APPWIDGET_ID) has no prefs and no host view to update.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			System.out.println("skip invalid appWidgetId = " + appWidgetId);
			myTrace.stop();
			return;
		}
		List<Double> data = WidgetPrefs.getList("data", context, appWidgetId);
		List<Double> comparisonData = WidgetPrefs.getList("comparisonData", context, appWidgetId);
		// requestData stores the totals as Double strings such as "1234.0". Before the first fetch
		// the default "0" parses to 0.0.
		Double total = Double.parseDouble(WidgetPrefs.getString("total", "0", context, appWidgetId));
		Double comparisonTotal = Double.parseDouble(WidgetPrefs.getString("comparisonTotal", "0", context, appWidgetId));
		String valueType = WidgetPrefs.getString("valueType", "", context, appWidgetId);
		boolean showConfigButton = WidgetPrefs.getString("showConfigButton", "false", context, appWidgetId).equals("true");

		// Before API 16 no size options exist, so the size stays at 1 dp. From API 16, landscape
		// pairs the max width with the min height, and portrait pairs the min width with the max
		// height. Example: portrait, max width 320 dp and min width 250 dp gives widthDp 250.
		int widthDp = 1;
		int heightDp = 1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
			widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
			heightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

			int widthDpMin = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			int heightDpMin = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				heightDp = heightDpMin; // height in landscape orientation
			} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				widthDp = widthDpMin; // width in portrait orientation
			}
		}
		int widthPx = (int) dpToPx(context, widthDp);
		int heightPx = (int) dpToPx(context, heightDp);

		// fall back to a minimal size when the reported size is not positive
		if (widthPx <= 0) {
			widthPx = 20;
		}
		if (heightPx <= 0) {
			heightPx = 20;
		}

		String mainTextColorString = WidgetPrefs.getString("mainTextColor", "#AA000000", context, appWidgetId);
		String additionalTextColorString = WidgetPrefs.getString("secondTextColor", "#AA000000", context, appWidgetId);
		// A non-empty title gets one trailing space. An empty or blank title stays empty.
		String title = WidgetPrefs.getString("title", "", context, appWidgetId).trim();
		if (!title.isEmpty()) {
			title += " ";
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.total_comparison_widget);
		views.setTextViewText(R.id.appwidget_text, title);
		views.setTextColor(R.id.appwidget_text, Color.parseColor(mainTextColorString));
		// The wrapper is made transparent because the bitmap drawn below supplies the visible
		// background and border.
		views.setInt(R.id.widgetWrapper, "setBackgroundResource", R.color.colorTransparent);

		views.setViewVisibility(R.id.progressBar2, View.INVISIBLE);

		// config button
		Intent configIntent = new Intent(context, TotalComparisonWidgetConfigureActivity.class);
		configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Using the widget id as request code keeps one PendingIntent per widget. PendingIntent
		// matching ignores extras, so otherwise all widgets would share the first widget's
		// EXTRA_APPWIDGET_ID.
		PendingIntent configPendingIntent = PendingIntent.getActivity(context, appWidgetId, configIntent, 0);
		// With the config button shown, only the gear opens configuration; otherwise tapping the
		// whole header does.
		if (showConfigButton) {
			views.setOnClickPendingIntent(R.id.configImageView, configPendingIntent);
		} else {
			views.setOnClickPendingIntent(R.id.widgetHeader, configPendingIntent);
		}
		// end of config button

		Intent refreshIntent = new Intent(context, TotalComparisonWidget.class);
		refreshIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE_FORCE");
		refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The tap sends the custom force action back to this receiver, where onReceive decides
		// between a real fetch and a short spin.
		PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, 0);
		views.setOnClickPendingIntent(R.id.imageView1, refreshPendingIntent);

		// Both flags default to "true" when the widget has no stored value.
		final Boolean comparisonMode = WidgetPrefs.getString("comparisonMode", "true", context, appWidgetId).equals("true");
		final Boolean radialCorners = WidgetPrefs.getString("radialCorners", "true", context, appWidgetId).equals("true");

		Bitmap bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		float left = 0;
		float top = 0;
		// The border is enabled whenever the borderColor pref is non-empty and is drawn 1 dp wide.
		// The bitmap matches the widget's pixel size and is placed on imageView1, which is also
		// the refresh tap target.
		ShapeStyle shapeStyle = new ShapeStyle(
				widthPx,
				heightPx,
				left,
				top,
				WidgetPrefs.getString("borderColor", "#FFFFFFFF", context, appWidgetId).isEmpty() ? false : true,
				WidgetPrefs.getString("bgColour", "#90FFFFFF", context, appWidgetId),
				WidgetPrefs.getString("borderColor", "#FFFFFFFF", context, appWidgetId),
				dpToPx(context, 1),
				radialCorners
		);

		ShapeDrawer.draw(canvas, shapeStyle);

		// A null or empty list counts as a maximum of 0.
		Double maxComparisonValue = comparisonData != null && !comparisonData.isEmpty() ? (Double) (Collections.max(comparisonData)) : 0;
		Double maxDataValue = data != null && !data.isEmpty() ? (Double) (Collections.max(data)) : 0;

		Double maxCurrentValue;
		if (comparisonMode) {
			maxCurrentValue = Math.max(maxComparisonValue, maxDataValue);
		}

		final boolean requestUpdate = WidgetPrefs.getString("requestUpdate", "false", context, appWidgetId).equals("true");
		// The percent change is taken from the lists before padding.
		final Double percent = percentChange(data, comparisonData);

		int comparisonDataSize = comparisonData == null ? 0 : comparisonData.size();
		int dataSize = data == null ? 0 : data.size();

		// Both lists are padded to the longer length. Example: 7 comparison values and 5 data
		// values give a target of 7 for each list.
		int paddedSize = Math.max(comparisonDataSize, dataSize);

		padList(comparisonData, paddedSize, comparisonMode);
		padList(data, paddedSize, comparisonMode);

		// updatedDate holds epoch milliseconds as a string, written on a successful fetch. While
		// it is null, the updated_date text is left as the layout has it.
		String updatedDate = WidgetPrefs.getString("updatedDate", null, context, appWidgetId);

		views.setTextColor(R.id.updated_date, Color.parseColor(additionalTextColorString));

		if (WidgetPrefs.getString("showTime", "true", context, appWidgetId).equals("true")) {
			views.setViewVisibility(R.id.updated_date, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.updated_date, View.GONE);
		}

		if (updatedDate != null) {
			final Long updatedDateLong = new Long(updatedDate);
			Date updated = new Date(updatedDateLong);
			java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
			// A time from today shows only the clock time in the device's format; an older time
			// shows the locale date followed by the time.
			if (DateUtils.isToday(updated.getTime())) {
				views.setTextViewText(R.id.updated_date, timeFormat.format(updated));
			} else {
				views.setTextViewText(R.id.updated_date, DateFormat.getDateFormat(context).format(updated) + " " + timeFormat.format(updated));
			}
		}

		String totalText = formatValue(total, valueType, context);
		String comparisonTotalText = formatValue(comparisonTotal, valueType, context);

		DecimalFormat numberFormat = new DecimalFormat("##0");

		if (total > 0) {
			totalText = totalText;
		} else if (total == 0) {
		} else {
			totalText = totalText;
		}

		if (percent != null) {
			String p = numberFormat.format(Math.abs(percent)) + "%";
			if (percent > 0) {
			} else if (percent == 0) {
			} else {
			}
		}

		views.setTextViewText(R.id.totalTextView, totalText);
		views.setTextViewText(R.id.deltaTextView, comparisonTotalText);

		// One font size is chosen for both totals from the longer of the two texts. Sizes are
		// given in pixels and converted by pxToSp, because setTextSize takes sp. Example: at 120
		// dp, "12,345" has 6 symbols, which fails < 6 and passes < 7, so the size is 16. Before
		// API 16 widthDp is 1, so the narrow table always applies.
		int symbolsCount = Math.max(totalText.length(), comparisonTotalText.length());

		if (widthDp <= 140) {
			if (symbolsCount < 4) {
				views.setFloat(R.id.totalTextView, "setTextSize", pxToSp(context, 24));
				views.setFloat(R.id.deltaTextView, "setTextSize", pxToSp(context, 24));
			} else if (symbolsCount < 6) {
				views.setFloat(R.id.totalTextView, "setTextSize", pxToSp(context, 19));
				views.setFloat(R.id.deltaTextView, "setTextSize", pxToSp(context, 19));
			} else if (symbolsCount < 7) {
				views.setFloat(R.id.totalTextView, "setTextSize", pxToSp(context, 16));
				views.setFloat(R.id.deltaTextView, "setTextSize", pxToSp(context, 16));
			} else if (symbolsCount < 8) {
				views.setFloat(R.id.totalTextView, "setTextSize", pxToSp(context, 14));
				views.setFloat(R.id.deltaTextView, "setTextSize", pxToSp(context, 14));
			} else if (symbolsCount < 9) {
				views.setFloat(R.id.totalTextView, "setTextSize", pxToSp(context, 12));
				views.setFloat(R.id.deltaTextView, "setTextSize", pxToSp(context, 12));
			} else if (symbolsCount < 10) {
				views.setFloat(R.id.totalTextView, "setTextSize", pxToSp(context, 10));
				views.setFloat(R.id.deltaTextView, "setTextSize", pxToSp(context, 10));
			} else {
				views.setFloat(R.id.totalTextView, "setTextSize", pxToSp(context, 8));
				views.setFloat(R.id.deltaTextView, "setTextSize", pxToSp(context, 8));
			}
		} else {
			// Wider widgets use 24 below 10 symbols, 20 below 12, and 14 otherwise.
			if (symbolsCount < 10) {
				views.setFloat(R.id.totalTextView, "setTextSize", pxToSp(context, 24));
				views.setFloat(R.id.deltaTextView, "setTextSize", pxToSp(context, 24));
			} else if (symbolsCount < 12) {
				views.setFloat(R.id.totalTextView, "setTextSize", pxToSp(context, 20));
				views.setFloat(R.id.deltaTextView, "setTextSize", pxToSp(context, 20));
			} else {
				views.setFloat(R.id.totalTextView, "setTextSize", pxToSp(context, 14));
				views.setFloat(R.id.deltaTextView, "setTextSize", pxToSp(context, 14));
			}
		}

		views.setTextColor(R.id.totalTextView, Color.parseColor(mainTextColorString));

		if (comparisonMode) {
			views.setTextColor(R.id.deltaTextView, Color.parseColor(additionalTextColorString));
			views.setViewVisibility(R.id.deltaTextView, View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the comparison slot's space, so the total does not
			// shift when comparison mode is toggled.
			views.setViewVisibility(R.id.deltaTextView, View.INVISIBLE);
		}

		// configImageView3 is the spinner slot used when there is no config button. With a config
		// button, updateProgress draws the spinner over the gear in configImageView1.
		if (requestUpdate) {
			views.setViewVisibility(R.id.configImageView3, View.VISIBLE);
		} else {
			if (showConfigButton) {
				views.setImageViewBitmap(R.id.configImageView1, BaseWidget.buildGearIcon(context, additionalTextColorString));
				views.setViewVisibility(R.id.configImageView1, View.VISIBLE);
				views.setInt(R.id.widgetHeader, "setGravity", Gravity.LEFT);
				views.setViewVisibility(R.id.configImageView3, View.VISIBLE);
			} else {
				views.setViewVisibility(R.id.configImageView1, View.GONE);
				views.setViewVisibility(R.id.configImageView3, View.VISIBLE);
				views.setInt(R.id.widgetHeader, "setGravity", Gravity.CENTER);
			}
		}

		// This block runs after the one above and sets the final visibility of totalContainer and
		// configImageView3. Only while a request is in flight with no config button are the totals
		// hidden, leaving the spinner slot visible.
		if (!requestUpdate || showConfigButton) {
			views.setViewVisibility(R.id.totalContainer, View.VISIBLE);
			views.setViewVisibility(R.id.configImageView3, View.GONE);
		} else {
			views.setViewVisibility(R.id.totalContainer, View.GONE);
		}

		views.setImageViewBitmap(R.id.imageView1, bitmap);

		// updateAppWidget replaces the whole view; the partial updates from updateProgress then
		// change only the spinner-related views on top of it.
		appWidgetManager.updateAppWidget(appWidgetId, views);
		myTrace.stop();
	}

	/**
	 * Fetches fresh report data for one widget and stores it in WidgetPrefs, redrawing the widget
	 * at each state change. silent is true for background refreshes: these skip the click event,
	 * the spinner and any dialogs. silent is false for a user tap.
	 */
	public static void requestData(final Context context, final int appWidgetId, final boolean silent) {
		Trace myTrace = FirebasePerformance.startTrace("TotalComparisonWidgetRequestDate");
		// Id 0 is INVALID_APPWIDGET_ID. Because of this return, every callback branch below runs
		// with a non-zero id.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			System.out.println("invalid widget id = " + appWidgetId);
			myTrace.stop();
			return;
		}
		// badConfig is set on a 400 response. No code in this class clears it, so all later
		// fetches for this widget stop here.
		if (WidgetPrefs.getString("badConfig", "false", context, appWidgetId).equalsIgnoreCase("true")) {

			myTrace.stop();
			return;
		}
		System.out.println("requestDate for widget id = " + appWidgetId);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Redraws from the cache first, so the widget shows its stored values before the fetch
		// starts.
		TotalComparisonWidget.updateWidgetViews(context, appWidgetManager, appWidgetId);
		GoogleAnalyticsClient googleAnalyticsClient = null;
		System.out.println(":::" + context.getApplicationContext().getClass().getName());
		System.out.println("+1");
		googleAnalyticsClient = GoogleAnalyticsClient.getInstance(context);
		System.out.println("+2");
		if (!silent) {
			try {
				AnalyticsApp.trackWidgetEvent("Click", "TotalComparisonWidget", context, appWidgetId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (googleAnalyticsClient != null) {
			// On a user tap the flag is set and the widget redrawn before the spinner starts, so
			// the first tick already sees "true". The budget of 1000 ticks lasts at least 20 s.
			if (!silent) {
				WidgetPrefs.setString("requestUpdate", "true", context, appWidgetId);
				TotalComparisonWidget.updateWidgetViews(context, appWidgetManager, appWidgetId);
				scheduleProgressUpdates(context, appWidgetId, 1000);
			}
			final ReportRequest reportRequest = buildRequest(context, appWidgetId, true);

			// With no view id there is nothing to query. Both series become [0.0] and both totals
			// "0.0", the flag is cleared, the widget is redrawn, and the method returns without
			// any network call.
			if (reportRequest.getViewId().isEmpty()) {
				System.out.println("View id mast not be empty. For widget: " + appWidgetId);
				List<Double> data = Arrays.asList(0.0);
				WidgetPrefs.setList("data", data, context, appWidgetId);
				WidgetPrefs.setString("total", "0.0", context, appWidgetId);
				WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);

				List<Double> comparisonData = Arrays.asList(0.0);
				WidgetPrefs.setList("comparisonData", comparisonData, context, appWidgetId);
				WidgetPrefs.setString("comparisonTotal", "0.0", context, appWidgetId);

				TotalComparisonWidget.updateWidgetViews(context, appWidgetManager, appWidgetId);
				try {
					AnalyticsApp.trackWidgetEvent("EmptyView", "TotalComparisonWidget", context, appWidgetId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				myTrace.stop();
				return;
			}

			List<ReportRequest> requests = new ArrayList<ReportRequest>();
			requests.add(reportRequest);

			// The flag is set for silent fetches too, so onReceive and the staggered timers skip
			// this widget while a request is in flight. Each result branch below sets it back to
			// "false".
			WidgetPrefs.setString("requestUpdate", "true", context, appWidgetId);
			googleAnalyticsClient.requestReports(requests, new GoogleAnalyticsClient.ResultCallback<List<GoogleAnalyticsClient.ReportResult>>() {

				@Override
				public void onResult(List<GoogleAnalyticsClient.ReportResult> result) {
					// Only one request was sent, so only the first result is read.
					GoogleAnalyticsClient.ReportResult reportResult = result.get(0);
					if (reportResult != null && reportResult.getStatusCode() == 200) {
						if (appWidgetId != 0) {
							// On status 200 the series, total and value type are stored before the
							// redraw that reads them.
							WidgetPrefs.setList("data", reportResult.getValues(), context, appWidgetId);
							WidgetPrefs.setString("total", reportResult.getTotal() + "", context, appWidgetId);
							WidgetPrefs.setString("valueType", reportResult.getType(), context, appWidgetId);
							System.out.println("updateAppWidget: " + appWidgetId + "; data = " + reportResult.getValues());
							final Boolean comparisonMode = WidgetPrefs.getString("comparisonMode", "true", context, appWidgetId).equals("true");
							// Only comparison mode stores the compare values and compare total.
							// Otherwise the previously stored comparison prefs stay as they were.
							if (comparisonMode) {
								if (appWidgetId != 0) {
									WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);
									WidgetPrefs.setString("updatedDate", (new Date()).getTime() + "", context, appWidgetId);
									WidgetPrefs.setList("comparisonData", reportResult.getCompareValues(), context, appWidgetId);
									WidgetPrefs.setString("comparisonTotal", reportResult.getCompareTotal() + "", context, appWidgetId);
									System.out.println("updateAppWidget: " + appWidgetId + "; comparisonData = " + reportResult.getCompareValues());
									TotalComparisonWidget.updateWidgetViews(context, AppWidgetManager.getInstance(context), appWidgetId);
									try {
										AnalyticsApp.trackWidgetEvent("Update", "TotalComparisonWidget", context, appWidgetId);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} else {
								if (appWidgetId != 0) {
									try {
										AnalyticsApp.trackWidgetEvent("Update", "TotalComparisonWidget", context, appWidgetId);
									} catch (Exception e) {
										e.printStackTrace();
									}
									WidgetPrefs.setString("updatedDate", (new Date()).getTime() + "", context, appWidgetId);
									WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);
									TotalComparisonWidget.updateWidgetViews(context, AppWidgetManager.getInstance(context), appWidgetId);
								}
							}
						} else {
							WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);
							TotalComparisonWidget.updateWidgetViews(context, AppWidgetManager.getInstance(context), appWidgetId);
						}
					} else if (reportResult != null && (reportResult.getStatusCode() == 401 || reportResult.getStatusCode() == -5)) {
						System.out.println("----401");
						WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);
						TotalComparisonWidget.updateWidgetViews(context, AppWidgetManager.getInstance(context), appWidgetId);
						// show message in app
						if (!silent) {
							if (appWidgetId != 0) {
								Intent dialogIntent = new Intent(context, TotalComparisonWidgetConfigureActivity.class);
								dialogIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
								dialogIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
								dialogIntent.putExtra("close", 1);
								dialogIntent.putExtra("message", context.getResources().getString(R.string.autorizationFailure));
								dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);
								TotalComparisonWidget.updateWidgetViews(context, AppWidgetManager.getInstance(context), appWidgetId);
								context.startActivity(dialogIntent);
							}
						}
					} else if (reportResult != null && reportResult.getStatusCode() == 400) {
						// A 400 marks the configuration as bad, which blocks every later
						// requestData call for this widget. Only a user tap opens the configure
						// activity with the bad-request message.
						WidgetPrefs.setString("badConfig", "true", context, appWidgetId);
						if (!silent) {
							if (appWidgetId != 0) {
								Intent dialogIntent = new Intent(context, TotalComparisonWidgetConfigureActivity.class);
								dialogIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
								dialogIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
								dialogIntent.putExtra("message", context.getResources().getString(R.string.badRequest));
								dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);
								TotalComparisonWidget.updateWidgetViews(context, AppWidgetManager.getInstance(context), appWidgetId);
								context.startActivity(dialogIntent);
							} else {
								WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);
								TotalComparisonWidget.updateWidgetViews(context, AppWidgetManager.getInstance(context), appWidgetId);
							}
						} else {
							WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);
							TotalComparisonWidget.updateWidgetViews(context, AppWidgetManager.getInstance(context), appWidgetId);
						}
					} else {
						// Any other status, or a null result, clears the flag and redraws;
						// showError runs only for a user tap.
						if (appWidgetId != 0) {
							WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);
							TotalComparisonWidget.updateWidgetViews(context, AppWidgetManager.getInstance(context), appWidgetId);
							System.out.println("network problem");
							if (!silent) {
								showError(context, reportResult);
							}
						}
					}
				}
			});
		}
		myTrace.stop();
	}

	/**
	 * Spinner frames come from buildSpinnerIcon for this widget id. A partial update changes only
	 * the views named here and keeps everything else set by updateWidgetViews.
	 */
	static void updateProgress(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		Trace myTrace = FirebasePerformance.startTrace("TotalComparisonWidgetUpdateProgress");
		String additionalTextColorString = WidgetPrefs.getString("secondTextColor", "#AA000000", context, appWidgetId);
		final boolean requestUpdate = WidgetPrefs.getString("requestUpdate", "false", context, appWidgetId).equals("true");
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.total_comparison_widget);

		boolean showConfigButton = WidgetPrefs.getString("showConfigButton", "false", context, appWidgetId).equals("true");
		if (requestUpdate) {
			Bitmap progressBitmap = BaseWidget.buildSpinnerIcon(context, appWidgetId, additionalTextColorString);
			// With a config button, the spinner replaces the gear and the totals stay visible.
			// Without one, the totals are hidden and the spinner shows in configImageView3.
			if (showConfigButton) {
				views.setImageViewBitmap(R.id.configImageView1, progressBitmap);
			} else {
				views.setViewVisibility(R.id.totalContainer, View.GONE);
				views.setViewVisibility(R.id.configImageView3, View.VISIBLE);
				views.setImageViewBitmap(R.id.configImageView3, progressBitmap);
			}
			// While loading, the updated time is replaced by "...".
			views.setTextViewText(R.id.updated_date, "...");
		} else {
			views.setImageViewBitmap(R.id.configImageView1, BaseWidget.buildGearIcon(context, additionalTextColorString));
		}
		appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
		myTrace.stop();
	}

	// start circle bar animation
	private static void scheduleProgressUpdates(final Context context, final int appWidgetId, final int ticksLeft) {
		Trace myTrace = FirebasePerformance.startTrace("TotalComparisonWidgetLoadTick");
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				// Another path, such as a finished request, may have cleared the flag; the full
				// redraw then restores the totals and the gear.
				if (WidgetPrefs.getString("requestUpdate", "false", context, appWidgetId).equals("false")) {
					TotalComparisonWidget.updateWidgetViews(context, AppWidgetManager.getInstance(context), appWidgetId);
				} else if (ticksLeft <= 0) {
					WidgetPrefs.setString("requestUpdate", "false", context, appWidgetId);
					TotalComparisonWidget.updateWidgetViews(context, AppWidgetManager.getInstance(context), appWidgetId);
				} else {
					if (WidgetPrefs.getString("requestUpdate", "false", context, appWidgetId).equals("false")) {
						TotalComparisonWidget.updateWidgetViews(context, AppWidgetManager.getInstance(context), appWidgetId);
					} else {
						TotalComparisonWidget.updateProgress(context, AppWidgetManager.getInstance(context), appWidgetId);
						scheduleProgressUpdates(context, appWidgetId, ticksLeft - 1);
					}
				}
			}
		}, 20);
		myTrace.stop();
	}
	// end of circle bar animation
}
