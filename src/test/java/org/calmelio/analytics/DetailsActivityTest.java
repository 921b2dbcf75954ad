/*
 * Tests the details screen reached from a configured line chart widget. It covers the scaled chart
 * series, the legend readout on touch, the moving-average toggle and how it persists, the shutter
 * panel's open and drag behaviour, and the trial panel with its store redirect. setUp gives each
 * test a fresh server, account, billing registration and saved widget. Purchases are cleared
 * before and after each test so one test's purchase cannot change another's result. open() mimics
 * the widget tap, and touch() sends synthetic events, idling after each.
 */
package org.calmelio.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.calmelio.analytics.chart.view.trendchart.linechart.LineChartView;
import org.calmelio.analytics.chart.view.trendchart.linechart.model.LineChartData;
import org.calmelio.analytics.fields.NewLegendField;
import org.calmelio.analytics.view.shutter.ShutterView;
import org.calmelio.analytics.widget.BaseWidget;
import org.calmelio.analytics.widget.LineChartWidget;
import org.calmelio.analytics.widget.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ReplacementServer server;
    private int id;

    @Before
    public void setUp() throws Exception {
        InAppBillingService.clearPurchases();
        server = Host.start(app);
        Account account = Host.addAccount(app, server);
        Host.registerBilling(app);
        // The widget id that open() taps and that the per-widget prefs are read under.
        id = Host.configureWidget(app, account, LineChartWidget.class, R.layout.line_chart_widget,
                LineChartWidgetConfigureActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
        InAppBillingService.clearPurchases();
    }

    @Test
    public void chartSeriesTouchedValuesLegendTogglesAndShutter() throws Exception {
        DetailsActivity details = open();
        List<Double> data = WidgetPrefs.getList("data", app, id);
        List<Double> comparison = WidgetPrefs.getList("comparisonData", app, id);
        LineChartView chart = details.findViewById(R.id.lineChartView);
        LineChartData model = chart.getModel();
        // The test expects the chart to scale both series by one factor with no offset, so the
        // factor is taken from the maxima. If the comparison max is 40 and the chart's comparison
        // max is 1.0, the factor is 0.025 and a stored value of 20 must appear as 0.5.
        double scale = Collections.max(model.comparisonValues) / Collections.max(comparison);
        for (int i = 0; i < data.size(); i++) {
            assertEquals(data.get(i) * scale, model.currentValues.get(i), 1e-6);
            assertEquals(comparison.get(i) * scale, model.comparisonValues.get(i), 1e-6);
        }
        assertTrue(drawn(model.movingAverageValues));
        for (int legend : new int[]{R.id.l1, R.id.l2, R.id.l3}) {
            assertEquals(View.VISIBLE, details.findViewById(legend).getVisibility());
            assertTrue(((NewLegendField) details.findViewById(legend)).isChecked());
        }
        // Only three of the four legend entries are used for this widget.
        assertEquals(View.GONE, details.findViewById(R.id.l4).getVisibility());

        String type = WidgetPrefs.getString("valueType", "", app, id);
        NewLegendField current = details.findViewById(R.id.l1);
        String before = title(current);
        int touched = 1;
        // Moves right from index 1 until a point whose formatted value differs from the current
        // legend title, so the assertNotEquals below proves the touch changed the readout. Index
        // data.size() - 1 is the furthest it goes.
        while (touched < data.size() - 1 && BaseWidget.formatValue(data.get(touched), type, app).equals(before)) {
            touched++;
        }
        float inset = BaseWidget.dpToPx(app, 5);
        // Assumes the points are spaced evenly between 5 dp insets. With width 1000 px, an inset
        // of 10 px, 8 points and touched = 3: 10 + 3 × 980 / 7 = 430.
        float x = inset + touched * (chart.getWidth() - 2 * inset) / (model.currentValues.size() - 1);
        // Only x picks the point, so half the height is enough.
        touch(chart, MotionEvent.ACTION_DOWN, x, chart.getHeight() / 2f);
        assertNotEquals(before, title(current));
        assertEquals(BaseWidget.formatValue(data.get(touched), type, app), title(current));
        assertEquals(BaseWidget.formatValue(comparison.get(touched), type, app), title(details.findViewById(R.id.l2)));

        NewLegendField average = details.findViewById(R.id.l3);
        // Turning the series off is stored as the string "false" under the widget's id, and the
        // model's series is emptied at once.
        average.performClick();
        assertEquals("false", WidgetPrefs.getString("details.movingAverageData_enabled", null, app, id));
        assertFalse(drawn(chart.getModel().movingAverageValues));
        // Reopening checks that the toggle comes back from prefs and does not reset to on.
        details = open();
        average = details.findViewById(R.id.l3);
        assertFalse(average.isChecked());
        assertFalse(drawn(((LineChartView) details.findViewById(R.id.lineChartView)).getModel().movingAverageValues));
        average.performClick();
        assertEquals("true", WidgetPrefs.getString("details.movingAverageData_enabled", null, app, id));
        assertTrue(drawn(((LineChartView) details.findViewById(R.id.lineChartView)).getModel().movingAverageValues));

        ShutterView shutter = details.findViewById(R.id.config);
        View container = details.findViewById(R.id.container);
        // The closed height is recorded so both the closing wait and the drag assertion can
        // compare against it.
        int closed = shutter.getLayoutParams().height;
        details.findViewById(R.id.configImageView1).performClick();
        long opened = System.currentTimeMillis();
        // fully open, and open()'s one-second animation over
        Host.waitFor(() -> shutter.getLayoutParams().height == container.getHeight() && System.currentTimeMillis() - opened > 1200);
        View bottomHandle = details.findViewById(R.id.after);
        // A 20 px upward drag on the bottom handle, then release, closes the panel. The wait also
        // covers more than the one-second animation.
        touch(bottomHandle, MotionEvent.ACTION_DOWN, 10, 20);
        touch(bottomHandle, MotionEvent.ACTION_MOVE, 10, 10);
        touch(bottomHandle, MotionEvent.ACTION_MOVE, 10, 0);
        touch(bottomHandle, MotionEvent.ACTION_UP, 10, 0);
        long released = System.currentTimeMillis();
        Host.waitFor(() -> shutter.getLayoutParams().height == closed && System.currentTimeMillis() - released > 1200);

        // a drag from partway down the closed panel moves it by the distance dragged
        View topHandle = details.findViewById(R.id.before);
        touch(topHandle, MotionEvent.ACTION_DOWN, 10, 20);
        touch(topHandle, MotionEvent.ACTION_MOVE, 10, 30);
        // The move went from y 20 to y 30, so the panel must be exactly 10 px taller.
        assertEquals(closed + 10, shutter.getLayoutParams().height);
    }

    @Test
    public void trialPanelStorePageAndPurchase() throws Exception {
        DetailsActivity details = open();
        // The subscription check stores "0" or "1" under id 0, shared by all widgets. With no
        // purchase and a fresh install the trial panel is shown.
        Host.waitFor(() -> "0".equals(WidgetPrefs.getString("subscribed", null, app, 0)));
        assertEquals(View.VISIBLE, details.findViewById(R.id.info).getVisibility());

        InAppBillingService.addPurchase(app.getPackageName(), "subs", "ga_details_subscription", true, "");
        // The broadcast makes the app check purchases again, which flips the stored flag to "1".
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Host.waitFor(() -> "1".equals(WidgetPrefs.getString("subscribed", null, app, 0)));

        // An install time 31 days before now, which the rest of this test treats as past the
        // trial.
        String trialOver = "" + (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31));
        WidgetPrefs.setString("installTimeWithSubscription", trialOver, app, 0);
        // Removed so the wait below sees a value written by the new screen's own check, not the
        // old one.
        WidgetPrefs.remove("subscribed", app, 0);
        DetailsActivity subscriber = open();
        Host.waitFor(() -> "1".equals(WidgetPrefs.getString("subscribed", null, app, 0)));
        assertEquals(View.GONE, subscriber.findViewById(R.id.info).getVisibility());

        // Without the purchase and with the trial over, the screen opens the store page and
        // finishes itself.
        InAppBillingService.clearPurchases();
        WidgetPrefs.setString("installTimeWithSubscription", trialOver, app, 0);
        DetailsActivity lapsed = open();
        // A one-element array, so the lambda can store the intent it found.
        Intent[] store = new Intent[1];
        Host.waitFor(() -> (store[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, store[0].getAction());
        Uri page = store[0].getData();
        assertEquals("market", page.getScheme());
        assertEquals("details", page.getHost());
        assertTrue(page.getQueryParameter("id").startsWith(app.getPackageName()));
        assertTrue(lapsed.isFinishing());
        // The subscriber's screen, opened earlier, must stay open.
        assertFalse(subscriber.isFinishing());
    }

    /** Opens the details screen as a tap on the widget's bottom panel does. */
    private DetailsActivity open() throws InterruptedException {
        // Clears earlier recorded starts, so the intent read below is the one this tap produced.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.bottom_panel).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        Host.waitFor(() -> details.findViewById(R.id.lineChartView).getWidth() > 0);
        Host.idle();
        return details;
    }

    /** A hidden series reaches the chart as an empty list, which it pads with nulls. */
    private static boolean drawn(List<Double> series) {
        // Any non-null value counts as drawn; an all-null padded list counts as hidden.
        return series.stream().anyMatch(Objects::nonNull);
    }

    private static String title(NewLegendField legend) {
        // The legend's value text is taken from its second child.
        return ((TextView) legend.getChildAt(1)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // down and event time are the same, and metaState is 0. The event is recycled after
        // dispatch, and idle() runs whatever the handlers posted.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        Host.idle();
    }
}
