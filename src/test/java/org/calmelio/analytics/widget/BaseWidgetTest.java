/*
 * Tests BaseWidget's static helpers and provider setup: change figures between two series, value
 * formatting per metric type, a single connectivity receiver per provider kind, and the age at
 * which stored data counts as stale.
 */
package org.calmelio.analytics.widget;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.net.ConnectivityManager;

import java.util.Locale;

import org.calmelio.analytics.WidgetPrefs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseWidgetTest {

    @Test
    public void changesCompareTotalsOfTheOverlapAndNeedABase() {
        // Totals 150 against 100: +50 % and a difference of +50.
        assertEquals(50.0, BaseWidget.percentChange(asList(100.0, 50.0), asList(60.0, 40.0)), 1e-9);
        // Only the overlap of both lists is totalled, so 900 is ignored: 50 against 100 gives -50
        // %.
        assertEquals(-50.0, BaseWidget.percentChange(asList(20.0, 30.0, 900.0), asList(40.0, 60.0)), 1e-9);
        assertEquals(50.0, BaseWidget.difference(asList(100.0, 50.0), asList(60.0, 40.0)), 1e-9);
        // The same trimming applies when the base list is the longer one.
        assertEquals(-50.0, BaseWidget.difference(asList(20.0, 30.0), asList(40.0, 60.0, 900.0)), 1e-9);
        assertEquals(-100.0, BaseWidget.percentChange(asList(0.0), asList(10.0)), 1e-9);

        // A base total of zero or below, or a null list on either side, yields null instead of a
        // number.
        assertNull(BaseWidget.percentChange(asList(5.0), asList(0.0)));
        assertNull(BaseWidget.percentChange(asList(5.0), asList(-3.0)));
        assertNull(BaseWidget.percentChange(asList(5.0), null));
        assertNull(BaseWidget.difference(asList(5.0), asList(0.0)));
        assertNull(BaseWidget.difference(null, asList(5.0)));
    }

    @Test
    public void valuesAreFormattedByMetricType() {
        Locale saved = Locale.getDefault();
        // A fixed US locale pins the grouping separator and decimal point. The saved default is
        // restored in finally.
        Locale.setDefault(Locale.US);
        try {
            Context context = RuntimeEnvironment.getApplication();
            assertEquals("-", BaseWidget.formatValue(null, "INTEGER", context));
            // INTEGER drops the fraction rather than rounding: 12345.9 becomes "12,345".
            assertEquals("12,345", BaseWidget.formatValue(12345.9, "INTEGER", context));
            assertEquals("12.5%", BaseWidget.formatValue(12.5, "PERCENT", context));
            assertEquals("45 sec", BaseWidget.formatValue(45.2, "TIME", context));
            // TIME rounds to whole seconds first: 59.6 becomes 60, which switches to the m:ss
            // form.
            assertEquals("1:00", BaseWidget.formatValue(59.6, "TIME", context));
            assertEquals("2:05", BaseWidget.formatValue(125.0, "TIME", context));
            // 3725 s = 1 h 2 min 5 s.
            assertEquals("1:02:05", BaseWidget.formatValue(3725.0, "TIME", context));
            assertEquals("5.00", BaseWidget.formatValue(5.0, "CURRENCY", context));
            assertEquals("3.14", BaseWidget.formatValue(3.14159, "FLOAT", context));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void eachProviderKindListensForConnectivityOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // a device makes a provider instance for each broadcast
        new TotalWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[0]);
        // A second instance of the same kind must not add a second receiver.
        new TotalWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[0]);
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver() instanceof TotalWidget
                        && r.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION))
                .count());
    }

    @Test
    public void dataGoesStaleJustBeforeAnHour() {
        Context context = RuntimeEnvironment.getApplication();
        int id = 7;
        // With no stored updatedDate, the widget's data counts as stale.
        assertTrue(BaseWidget.isDataStale(context, id));
        long now = System.currentTimeMillis();
        WidgetPrefs.setString("updatedDate", String.valueOf(now), context, id);
        assertFalse(BaseWidget.isDataStale(context, id));
        WidgetPrefs.setString("updatedDate", String.valueOf(now - 57 * 60_000L), context, id);
        assertFalse(BaseWidget.isDataStale(context, id));
        // 57 minutes old is still fresh and 59 minutes is stale, so the cut-off lies between them.
        WidgetPrefs.setString("updatedDate", String.valueOf(now - 59 * 60_000L), context, id);
        assertTrue(BaseWidget.isDataStale(context, id));
    }
}
