/*
 * Checks the widget configure screens and the per-widget store in WidgetPrefs. Before each test
 * the replacement server is started and a Google account with its token is put into the
 * AccountManager, and after it the server is stopped, so screens load accounts, properties and
 * views from the server's data. Most tests go as a launcher would through Host: add a widget, open
 * its configure screen, choose, save, then read what was stored under the widget's id and which
 * broadcast the save sent.
 */
package org.calmelio.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.calmelio.analytics.fields.ComboBoxField;
import org.calmelio.analytics.widget.BarChartWidget;
import org.calmelio.analytics.widget.LineChartWidget;
import org.calmelio.analytics.widget.R;
import org.calmelio.analytics.widget.TotalComparisonWidget;
import org.calmelio.analytics.widget.TotalWidget;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetPrefsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ReplacementServer server;
    private Account account;

    @Before
    public void startHost() throws ReflectiveOperationException {
        // Must come first: it makes the client anew and sends the app's host names to the server
        // before any screen asks for data.
        server = Host.start(app);
        // The account takes the server's email and token, so it can only be added once the server
        // runs.
        account = Host.addAccount(app, server);
    }

    @After
    public void stopHost() {
        // Each test starts its own server, so each one is stopped here.
        server.stop();
    }

    @Test
    public void eachKindSignsInListsAndSavesForItsProvider() throws Exception {
        // Reads the same data file the server answers from, so the expected ids follow the data
        // instead of being written here.
        JsonObject data = JsonParser.parseReader(new InputStreamReader(
                ReplacementServer.class.getResourceAsStream("/stubs/server/analytics-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        // The first user's account ids; the expected account is the first entry of the accounts
        // list that this user owns, in that list's order.
        JsonArray owned = data.getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("accounts");
        JsonObject firstAccount = null;
        for (JsonElement a : data.getAsJsonArray("accounts")) {
            if (owned.contains(a.getAsJsonObject().get("id"))) {
                firstAccount = a.getAsJsonObject();
                break;
            }
        }
        // The first property of that account and its first view are what the screen is expected to
        // choose.
        JsonObject property = firstAccount.getAsJsonArray("webproperties").get(0).getAsJsonObject();
        JsonObject view = property.getAsJsonArray("views").get(0).getAsJsonObject();

        // Screens, providers and layouts line up by index, one entry per kind of widget.
        List<Class<? extends WidgetPrefs>> screens = Arrays.asList(LineChartWidgetConfigureActivity.class,
                BarChartWidgetConfigureActivity.class, TotalWidgetConfigureActivity.class, TotalComparisonWidgetConfigureActivity.class);
        List<Class<? extends AppWidgetProvider>> providers = Arrays.asList(LineChartWidget.class, BarChartWidget.class,
                TotalWidget.class, TotalComparisonWidget.class);
        // The bar chart uses the line chart's layout, so the screen alone must hide or relabel its
        // rows.
        int[] layouts = {R.layout.line_chart_widget, R.layout.line_chart_widget, R.layout.total_widget, R.layout.total_comparison_widget};
        for (int k = 0; k < 4; k++) {
            Class<? extends AppWidgetProvider> provider = providers.get(k);
            int id = Host.addWidget(app, provider, layouts[k]);
            // Returns once a view is chosen, so the rows for this kind have been laid out.
            WidgetPrefs screen = Host.openConfigureScreen(app, account, screens.get(k), id);

            // Line charts show all three line rows and both axis and colour; bar charts show axis
            // and colour only, so 0 and 2; totals show none, so 0 and 0.
            boolean bar = provider == BarChartWidget.class;
            boolean total = provider == TotalWidget.class || provider == TotalComparisonWidget.class;
            assertEquals(bar || total ? 0 : 3, shown(screen, R.id.fillUnderlineRow, R.id.drawLinePointsRow, R.id.smoothedRow));
            assertEquals(total ? 0 : 2, shown(screen, R.id.axisXLayout, R.id.lineColorLayout));
            if (bar) {
                // For a bar chart the colour field's label changes: the label is the first child
                // of the field's first child.
                ViewGroup colour = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.lineColorField)).getChildAt(0);
                assertEquals(screen.getString(R.string.barColor), ((TextView) colour.getChildAt(0)).getText().toString());
            }

            // Saving must end the screen with RESULT_OK and the widget id, and store account,
            // property, view and the view's timezone under that id.
            screen.findViewById(R.id.saveButton).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
            assertTrue(screen.isFinishing());
            assertEquals(firstAccount.get("id").getAsString(), WidgetPrefs.getString("account", null, app, id));
            assertEquals(property.get("id").getAsString(), WidgetPrefs.getString("resource", null, app, id));
            assertEquals(view.get("id").getAsString(), WidgetPrefs.getString("view", null, app, id));
            assertEquals(view.get("timezone").getAsString(), WidgetPrefs.getString("timezone", null, app, id));

            // The last broadcast sent is taken as the save's: an APPWIDGET_UPDATE aimed at this
            // provider by class name, carrying the widget id.
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            Intent update = sent.get(sent.size() - 1);
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
            assertEquals(provider.getName(), update.getComponent().getClassName());
            assertEquals(id, update.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
            // Waits for the provider to store its update date, so the next kind starts after this
            // widget's fetch.
            Host.waitFor(() -> WidgetPrefs.getString("updatedDate", null, app, id) != null);
        }
    }

    @Test
    public void aSecondOpenShowsTheSavedValues() throws Exception {
        int id = Host.addWidget(app, LineChartWidget.class, R.layout.line_chart_widget);
        WidgetPrefs first = Host.openConfigureScreen(app, account, LineChartWidgetConfigureActivity.class, id);
        ComboBoxField views = first.findViewById(R.id.viewField);
        // Index 1 and 2 pick values other than the first, so the defaults cannot pass the checks;
        // the data needs at least two views and three metrics.
        String secondView = views.getValues().get(1).value;
        views.setValue(secondView);
        ComboBoxField metric = first.findViewById(R.id.metricField);
        String otherMetric = metric.getValues().get(2).value;
        metric.setValue(otherMetric);
        ((EditText) first.findViewById(R.id.titleEditText)).setText("Shop sessions");
        first.findViewById(R.id.saveButton).performClick();

        // A second open of the same id must show what the first save stored, not the defaults.
        WidgetPrefs second = Host.openConfigureScreen(app, account, LineChartWidgetConfigureActivity.class, id);
        assertEquals(secondView, ((ComboBoxField) second.findViewById(R.id.viewField)).getValue());
        assertEquals(otherMetric, ((ComboBoxField) second.findViewById(R.id.metricField)).getValue());
        assertEquals("Shop sessions", ((EditText) second.findViewById(R.id.titleEditText)).getText().toString());
    }

    @Test
    public void theMessageExtraIsShown() {
        int id = Host.addWidget(app, TotalWidget.class, R.layout.total_widget);
        // Built directly with a "message" extra rather than through Host; only the message view is
        // checked, so no sign-in or lists are awaited.
        WidgetPrefs screen = Robolectric.buildActivity(TotalWidgetConfigureActivity.class,
                configure(id).putExtra("message", "401: sign in again")).setup().get();
        TextView message = screen.findViewById(R.id.messageTextView);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("401: sign in again", message.getText().toString());
    }

    @Test
    public void signOutOffersSignInAndForgetsTheEmail() throws Exception {
        int id = Host.addWidget(app, LineChartWidget.class, R.layout.line_chart_widget);
        WidgetPrefs screen = Host.openConfigureScreen(app, account, LineChartWidgetConfigureActivity.class, id);
        // The signed-in email is stored under id 0, not under the widget's id.
        assertEquals(account.name, WidgetPrefs.getString("email", null, app, 0));

        screen.findViewById(R.id.signOutButton).performClick();
        // Sign-out may finish off the main thread, so the check polls until the sign-in button
        // shows.
        Host.waitFor(() -> screen.findViewById(R.id.signInButton).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.signOutButton).getVisibility());
        assertNull(WidgetPrefs.getString("email", null, app, 0));
    }

    @Test
    public void storeKeepsListsAndValuesPerWidget() {
        // An unset key gives an empty list that can still be added to without throwing.
        List<Double> unset = WidgetPrefs.getList("data", app, 1);
        assertTrue(unset.isEmpty());
        unset.add(1.0);

        // Nulls, zero and negatives must come back in order, with the nulls kept in place.
        List<Double> values = Arrays.asList(12.5, null, 0.0, -3.0, null);
        WidgetPrefs.setList("data", values, app, 1);
        assertEquals(values, WidgetPrefs.getList("data", app, 1));
        // Lists are kept per widget id: nothing written for id 1 shows under id 2.
        assertTrue(WidgetPrefs.getList("data", app, 2).isEmpty());

        WidgetPrefs.setString("title", "one", app, 1);
        WidgetPrefs.setString("title", "two", app, 2);
        assertEquals("one", WidgetPrefs.getString("title", null, app, 1));
        // Removing id 1's title leaves id 2's, and getString then returns the default it is given.
        WidgetPrefs.remove("title", app, 1);
        assertEquals("none", WidgetPrefs.getString("title", "none", app, 1));
        assertEquals("two", WidgetPrefs.getString("title", null, app, 2));
    }

    private static Intent configure(int id) {
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    }

    /**
     * Counts rows for which isShown holds, that is, the row and every view above it are visible.
     */
    private static int shown(Activity screen, int... rows) {
        int shown = 0;
        for (int row : rows) {
            if (screen.findViewById(row).isShown()) shown++;
        }
        return shown;
    }
}
