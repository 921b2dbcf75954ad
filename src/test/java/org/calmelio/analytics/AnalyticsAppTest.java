/*
 * Checks that deleting a line chart widget reports one "Deleted" event to each of two analytics
 * log tags, carrying the widget's class and the metric stored for it. The test calls the
 * provider's onReceive directly and reads the events back from Robolectric's ShadowLog.
 */
package org.calmelio.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.calmelio.analytics.widget.LineChartWidget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAppTest {

    @Test
    public void deletingAWidgetTracksTheEventWithItsMetric() {
        Application app = RuntimeEnvironment.getApplication();
        int id = 5;
        // The metric is stored under the deleted widget's own id; both assertions expect this
        // value in the event.
        WidgetPrefs.setString("axisY", "ga:pageviews", app, id);

        // The system delivers APPWIDGET_DELETED to the provider itself, whatever its manifest filter.
        new LineChartWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, LineChartWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));

        // only() requires exactly one log entry per tag, so an event sent twice or not at all
        // fails the test.
        String event = only(ShadowLog.getLogsForTag("FirebaseAnalytics"));
        assertTrue(event, event.startsWith("event Deleted {") && event.contains("origin=LineChartWidget")
                && event.contains("metric=ga:pageviews"));
        String hit = only(ShadowLog.getLogsForTag("GoogleAnalytics"));
        assertTrue(hit, hit.contains("category=Deleted") && hit.contains("action=LineChartWidget")
                && hit.contains("val=ga:pageviews"));
    }

    private static String only(List<ShadowLog.LogItem> logs) {
        assertEquals(1, logs.size());
        return logs.get(0).msg;
    }
}
