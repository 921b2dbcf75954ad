/*
 * Checks that tapping a line chart widget starts UpdateAppActivity only when the stored
 * actualVersionCode is above versionCode, and that the update screen sends the user to the app's
 * store page. Both version codes are written under id 0 relative to the installed version code.
 * The widget is added through Host as a launcher does, and each tap is followed by running the
 * main looper so that started activities are recorded before they are read.
 */
package org.calmelio.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.calmelio.analytics.widget.LineChartWidget;
import org.calmelio.analytics.widget.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void forcedUpdateWithANewerVersionOpensTheStorePage() throws Exception {
        // Receivers must get explicit broadcasts as a device delivers them before the widget is
        // added, or the provider would also answer broadcasts meant for other components.
        Host.deliverExplicitBroadcastsToTheirComponent(app);
        // The installed version code; the stored values are written relative to it so the test
        // does not depend on the build's number.
        int own = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        WidgetPrefs.setString("versionCode", "" + own, app, 0);
        int id = Host.addWidget(app, LineChartWidget.class, R.layout.line_chart_widget);

        // Equal versions: the tap may start other screens, but none of them may be the update
        // prompt.
        WidgetPrefs.setString("actualVersionCode", "" + own, app, 0);
        tapChart(id);
        // Drains every started activity, so nothing left from this tap is read as the prompt after
        // the next one.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            assertNotEquals(UpdateAppActivity.class.getName(), started.getComponent().getClassName());
        }

        // One above the installed version, so the next tap must start the prompt first.
        WidgetPrefs.setString("actualVersionCode", "" + (own + 1), app, 0);
        tapChart(id);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateAppActivity.class.getName(), prompt.getComponent().getClassName());
        // The prompt is started from a widget, outside any activity's task, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((prompt.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(id, prompt.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // Built from the prompt's own intent, so the screen sees the widget id the tap gave it.
        UpdateAppActivity screen = Robolectric.buildActivity(UpdateAppActivity.class, prompt).setup().get();
        screen.findViewById(R.id.update_button).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is addressed by the app's package name through the market scheme.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(screen.isFinishing());
    }

    private void tapChart(int id) {
        // Clicking the chart image fires what the provider bound to it; idling the main looper
        // then runs what the click posted before started activities are read.
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        widget.findViewById(R.id.imageView1).performClick();
        Host.idle();
    }
}
