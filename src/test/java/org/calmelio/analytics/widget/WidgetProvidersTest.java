/*
 * For each of four widget kinds, configures a widget against the replacement server through its
 * configure screen. It then checks the stored series and total, the drawn total and chart, a
 * forced refresh, and a progress frame that survives a host rebuild. The second test expects a
 * revoked token and an unknown metric to reopen the configure screen with a message, and a
 * deletion to clear the widget's keys. setUp gives every test a fresh server and account, and
 * tearDown stops the server.
 */
package org.calmelio.analytics.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.calmelio.analytics.BarChartWidgetConfigureActivity;
import org.calmelio.analytics.GoogleAnalyticsClient;
import org.calmelio.analytics.Host;
import org.calmelio.analytics.LineChartWidgetConfigureActivity;
import org.calmelio.analytics.TotalComparisonWidgetConfigureActivity;
import org.calmelio.analytics.TotalWidgetConfigureActivity;
import org.calmelio.analytics.WidgetPrefs;
import org.calmelio.analytics.fields.ComboBoxField;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetProvidersTest {

    /**
     * Broadcast action that makes a provider fetch at once. deliver addresses it to one provider
     * class.
     */
    private static final String FORCE = "android.appwidget.action.APPWIDGET_UPDATE_FORCE";

    /** A kind's progress frame, which its ticks show while a request is pending. */
    private interface Progress {
        void show(Context context, AppWidgetManager manager, int id);
    }

    /**
     * Each row holds the provider class, its layout, its configure activity and its progress
     * method. provider, screen and the casts of kind[1] and kind[3] read the rows by position. The
     * bar chart shares the line chart's layout.
     */
    private static final Object[][] KINDS = {
            {LineChartWidget.class, R.layout.line_chart_widget, LineChartWidgetConfigureActivity.class, (Progress) LineChartWidget::showProgress},
            {BarChartWidget.class, R.layout.line_chart_widget, BarChartWidgetConfigureActivity.class, (Progress) BarChartWidget::showProgress},
            {TotalWidget.class, R.layout.total_widget, TotalWidgetConfigureActivity.class, (Progress) TotalWidget::showProgress},
            {TotalComparisonWidget.class, R.layout.total_comparison_widget, TotalComparisonWidgetConfigureActivity.class, (Progress) TotalComparisonWidget::updateProgress},
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private ReplacementServer server;
    private Account account;

    @Before
    public void setUp() throws Exception {
        server = Host.start(app);
        account = Host.addAccount(app, server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eachKindFetchesDrawsAndRefreshesOnForce() throws Exception {
        for (Object[] kind : KINDS) {
            Class<? extends AppWidgetProvider> provider = provider(kind);
            int id = Host.configureWidget(app, account, provider, (Integer) kind[1], screen(kind));

            List<Double> data = WidgetPrefs.getList("data", app, id);
            // The stored total must be positive and equal the sum of the stored series.
            double total = Double.parseDouble(WidgetPrefs.getString("total", "", app, id));
            assertTrue(provider.getSimpleName(), total > 0);
            assertEquals(provider.getSimpleName(), total, data.stream().mapToDouble(Double::doubleValue).sum(), 1e-6);

            // The expected text is the total formatted by its stored value type.
            String shown = BaseWidget.formatValue(total, WidgetPrefs.getString("valueType", "", app, id), app);
            boolean chartKind = provider == LineChartWidget.class || provider == BarChartWidget.class;
            // Waits for the total, the chart and, for chart kinds, some non-dominant pixels. A
            // timeout is ignored so that the assertions below name what is missing.
            quietly(() -> shown.equals(shownTotal(id)) && chart(id) != null && (!chartKind || offDominant(chart(id)) > 0));
            assertEquals(provider.getSimpleName(), shown, shownTotal(id));
            Bitmap chart = chart(id);
            assertNotNull(provider.getSimpleName(), chart);
            assertTrue(provider.getSimpleName(), Color.alpha(dominant(chart)) > 0);
            if (chartKind) {
                // Chart kinds must colour more than a twentieth of the inner area. For a 200×100
                // bitmap that is over 1000 pixels.
                assertTrue(provider.getSimpleName(), offDominant(chart) > chart.getWidth() * chart.getHeight() / 20);
            }

            // Backdated two minutes, so that any later stored time proves the forced refresh ran.
            long fresh = System.currentTimeMillis() - 120_000;
            WidgetPrefs.setString("updatedDate", "" + fresh, app, id);
            // The timer threads are counted before the force, so the wait below can tell that the
            // progress timers have ended.
            long timers = timerThreads();
            deliver(provider, new Intent(FORCE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
            Host.waitFor(() -> Long.parseLong(WidgetPrefs.getString("updatedDate", "0", app, id)) > fresh
                    && "false".equals(WidgetPrefs.getString("requestUpdate", "", app, id)));
            // the progress ticks' timers end once they have run
            Host.waitFor(() -> timerThreads() <= timers);

            // Progress is drawn over the widget: a host that rebuilds the widget from what it was
            // last sent, as after a rotation, still shows the total.
            String refreshed = shownTotal(id);
            // Marks a request as pending, which makes the progress frame show "..." in place of
            // the update date.
            WidgetPrefs.setString("requestUpdate", "true", app, id);
            ((Progress) kind[3]).show(app, AppWidgetManager.getInstance(app), id);
            assertEquals(provider.getSimpleName(), "...", text(id, R.id.updated_date));
            // The rebuild uses only what the host was last sent, so the total must still be there.
            shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(id);
            assertEquals(provider.getSimpleName(), refreshed, shownTotal(id));
            // Clears the pending mark so that later forces on this id fetch again.
            WidgetPrefs.setString("requestUpdate", "false", app, id);
        }
    }

    @Test
    public void refusedTokenAndBadRequestOpenTheConfigureScreenAndDeleteRemovesKeys() throws Exception {
        for (Object[] kind : KINDS) {
            Class<? extends AppWidgetProvider> provider = provider(kind);
            int id = Host.configureWidget(app, account, provider, (Integer) kind[1], screen(kind));
            // Drops activities started while configuring, so only those caused by the forces below
            // are seen.
            shadowOf(app).clearNextStartedActivities();

            // The server refuses this token. The opened intent must target this kind's configure
            // screen for this id, carry the authorization message and set NEW_TASK.
            AccountManager.get(app).setAuthToken(account, Host.TOKEN_TYPE, "revoked");
            Intent opened = forceAndAwaitScreen(provider, id);
            assertEquals(screen(kind).getName(), opened.getComponent().getClassName());
            assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
            assertEquals(app.getString(R.string.autorizationFailure), opened.getStringExtra("message"));
            assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

            // With the real token restored, an unknown metric gives the bad-request message and
            // sets badConfig.
            AccountManager.get(app).setAuthToken(account, Host.TOKEN_TYPE, server.token());
            WidgetPrefs.setString("axisY", "ga:noSuchMetric", app, id);
            opened = forceAndAwaitScreen(provider, id);
            assertEquals(app.getString(R.string.badRequest), opened.getStringExtra("message"));
            assertEquals("true", WidgetPrefs.getString("badConfig", "", app, id));
        }

        int id = Host.configureWidget(app, account, LineChartWidget.class, R.layout.line_chart_widget, LineChartWidgetConfigureActivity.class);
        // Deleting the widget must remove each of its listed keys.
        deliver(LineChartWidget.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        for (String key : new String[]{"view", "axisY", "startDate", "total", "valueType", "data", "comparisonData"}) {
            assertNull(key, WidgetPrefs.getString(key, null, app, id));
        }
    }

    private void deliver(Class<? extends AppWidgetProvider> provider, Intent intent) {
        // setClass makes the broadcast explicit to that provider. Host.idle then runs the work it
        // queued.
        app.sendBroadcast(intent.setClass(app, provider));
        Host.idle();
    }

    private Intent forceAndAwaitScreen(Class<? extends AppWidgetProvider> provider, int id) throws Exception {
        WidgetPrefs.setString("updatedDate", "" + (System.currentTimeMillis() - 120_000), app, id);
        deliver(provider, new Intent(FORCE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        Intent[] started = new Intent[1];
        // A one-slot array holds the intent, because the lambda cannot assign a local variable.
        Host.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The next forced update fetches only once this one is no longer pending.
        Host.waitFor(() -> "false".equals(WidgetPrefs.getString("requestUpdate", "", app, id)));
        return started[0];
    }

    /** Waits as Host.waitFor does, for an outcome the assertions that follow then name. */
    private static void quietly(Host.Condition condition) throws InterruptedException {
        try {
            Host.waitFor(condition);
        } catch (AssertionError timedOut) {
            // the assertions that follow say what is shown
        }
    }

    private String shownTotal(int id) {
        return text(id, R.id.totalTextView);
    }

    private String text(int id, int view) {
        return ((TextView) widgetView(id).findViewById(view)).getText().toString();
    }

    private static long timerThreads() {
        // java.util.Timer names its threads "Timer-" plus a number.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** The bitmap the widget's chart image shows (a render applies it after the total's text). */
    private Bitmap chart(int id) {
        Drawable drawable = ((ImageView) widgetView(id).findViewById(R.id.imageView1)).getDrawable();
        // Null while the image has no bitmap drawable yet, which the waits above treat as not
        // drawn.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private View widgetView(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    /** The colour most pixels inside the border have (the plate, or a chart's fill). */
    private static int dominant(Bitmap bitmap) {
        // The colour with the highest pixel count in the inner area. Ties are settled by map
        // order.
        return Collections.max(colourCounts(bitmap).entrySet(), Map.Entry.comparingByValue()).getKey();
    }

    /** How many pixels inside the border have another colour: what a chart drew. */
    private static int offDominant(Bitmap bitmap) {
        Map<Integer, Integer> counts = colourCounts(bitmap);
        // All inner pixels minus the count of the most common colour.
        return counts.values().stream().mapToInt(Integer::intValue).sum() - Collections.max(counts.values());
    }

    private static Map<Integer, Integer> colourCounts(Bitmap bitmap) {
        Map<Integer, Integer> counts = new HashMap<>();
        // Leaves out an 8-pixel margin on every edge. A bitmap of 16 pixels or less in either
        // dimension gives an empty map, on which Collections.max throws.
        for (int x = 8; x < bitmap.getWidth() - 8; x++) {
            for (int y = 8; y < bitmap.getHeight() - 8; y++) {
                counts.merge(bitmap.getPixel(x, y), 1, Integer::sum);
            }
        }
        return counts;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends AppWidgetProvider> provider(Object[] kind) {
        // KINDS is an Object[][], so the cast cannot be checked. Its column order must match
        // provider and screen.
        return (Class<? extends AppWidgetProvider>) kind[0];
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screen(Object[] kind) {
        return (Class<? extends Activity>) kind[2];
    }
}
