// The start: Robolectric as the app's host. It does the host's part and no more (README): the
// replacement server and routing, an account with a token, the billing stand-in for bindService,
// then the launcher, one widget of each kind through its configure screen, and the details screen.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.calmelio.analytics.BarChartWidgetConfigureActivity;
import org.calmelio.analytics.DetailsActivity;
import org.calmelio.analytics.Host;
import org.calmelio.analytics.LineChartWidgetConfigureActivity;
import org.calmelio.analytics.MainActivity;
import org.calmelio.analytics.TotalComparisonWidgetConfigureActivity;
import org.calmelio.analytics.TotalWidgetConfigureActivity;
import org.calmelio.analytics.WidgetPrefs;
import org.calmelio.analytics.fields.ComboBoxField;
import org.calmelio.analytics.widget.BarChartWidget;
import org.calmelio.analytics.widget.LineChartWidget;
import org.calmelio.analytics.widget.R;
import org.calmelio.analytics.widget.TotalComparisonWidget;
import org.calmelio.analytics.widget.TotalWidget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubs.server.ReplacementServer;

/**
 * Drives the app under Robolectric in one test, step by step. Each step saves a PNG to OUT and
 * prints one "[start]" line. The steps must run in this order: the account must exist before any
 * configure screen opens, and the line chart widget must exist before its bottom panel can be
 * tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDriver {

    /**
     * Relative to the working directory; start() creates it before the first shoot(), because
     * FileOutputStream fails if the folder is missing.
     */
    private static final File OUT = new File("target/start");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned in start() before any addWidget call, which passes it to each configure screen so
     * the screen opens signed in.
     */
    private Account account;

    @Test
    public void start() throws Exception {
        OUT.mkdirs();
        // The returned server is kept so its port can be printed and so it can be stopped after
        // the last step.
        ReplacementServer server = Host.start(app);
        step("server", "replacement server on 127.0.0.1:" + server.getPort());

        account = Host.addAccount(app, server);
        step("account", account.name + " with a token");

        Host.registerBilling(app);
        step("billing", "store billing stand-in registered (no purchases)");

        // setup() runs the activity through create, start and resume, so its views exist and are
        // laid out before the screenshot.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shoot(main.getWindow().getDecorView(), "main");
        main.findViewById(R.id.add_button).performClick();
        // Robolectric records the WebView's last URL and the activity's result code instead of
        // acting on them, so both are read back from their shadows.
        step("main", "launcher page " + shadowOf((android.webkit.WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl() + "; add button returns " + (shadowOf(main).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "canceled"));

        // Only the line chart's id is kept, because the details step below taps that widget; the
        // bar chart below reuses the line chart layout.
        int lineId = addWidget(LineChartWidget.class, R.layout.line_chart_widget, LineChartWidgetConfigureActivity.class, "line_chart");
        addWidget(BarChartWidget.class, R.layout.line_chart_widget, BarChartWidgetConfigureActivity.class, "bar_chart");
        addWidget(TotalWidget.class, R.layout.total_widget, TotalWidgetConfigureActivity.class, "total");
        addWidget(TotalComparisonWidget.class, R.layout.total_comparison_widget, TotalComparisonWidgetConfigureActivity.class, "total_comparison");

        // A tap on the line chart's bottom panel, as the launcher would deliver it.
        View lineView = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(lineId);
        // The click fires the intent attached to the panel. Robolectric only records the activity
        // start, so the next line takes the intent and the one after builds the activity from it.
        lineView.findViewById(R.id.bottom_panel).performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        DetailsActivity detailsActivity = Robolectric.buildActivity(DetailsActivity.class, details).setup().get();
        // The chart has no width until layout has run; idle() then drains work that is still
        // posted before the screenshot.
        Host.waitFor(() -> detailsActivity.findViewById(R.id.lineChartView).getWidth() > 0);
        Host.idle();
        shoot(detailsActivity.getWindow().getDecorView(), "details");
        step("details", "widget " + lineId + ": title '" + text(detailsActivity, R.id.appwidget_text) + "', total "
                + text(detailsActivity, R.id.totalTextView) + ", comparison " + text(detailsActivity, R.id.totalTextView1)
                + ", trial panel " + (detailsActivity.findViewById(R.id.info).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        server.stop();
    }

    /**
     * Adds one widget, opens its configure screen, saves, waits until the widget shows fetched
     * data, and takes a screenshot at each stage. Returns the new widget id.
     */
    private int addWidget(Class<? extends AppWidgetProvider> provider, int layout, Class<? extends Activity> configure, String name) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = Host.addWidget(app, provider, layout);

        Activity screen = Host.openConfigureScreen(app, account, configure, id);
        ComboBoxField viewField = screen.findViewById(R.id.viewField);
        shoot(screen.getWindow().getDecorView(), name + "_configure");
        // The signed-in email is read from prefs under id 0, shared by all widgets, while view and
        // timezone below are read under the widget's own id.
        step(name + " configure", "widget " + id + ": signed in as " + WidgetPrefs.getString("email", "", app, 0)
                + ", view '" + viewField.getValueItem().label + "'");

        // The total text before saving, so the loop below can tell when the widget has been
        // redrawn with data.
        String before = text(shadowOf(manager).getViewFor(id), R.id.totalTextView);
        screen.findViewById(R.id.saveButton).performClick();
        // Runs work the save click posted, so the result code and prefs below are set.
        Host.idle();
        step(name + " save", "result " + (shadowOf(screen).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "canceled")
                + ", view " + WidgetPrefs.getString("view", "", app, id) + ", timezone " + WidgetPrefs.getString("timezone", "", app, id));

        // The provider stores the answer, then draws it on the same worker thread.
        Host.awaitFetch(app, id);
        // Polls up to 100 times at 50 ms, about 5 seconds, until the total text differs from
        // before. The view is fetched again on each pass so a redraw that supplies a new view is
        // seen. If the text never changes, the loop ends and the unchanged view is shot anyway.
        View view = shadowOf(manager).getViewFor(id);
        for (int wait = 0; wait < 100 && text(view, R.id.totalTextView).equals(before); wait++) {
            Thread.sleep(50);
            Host.idle();
            view = shadowOf(manager).getViewFor(id);
        }
        shoot(view, name + "_widget");
        // The "?" and "-" defaults make a missing key visible in the printed line rather than
        // blank.
        step(name + " widget", "widget " + id + ": total " + WidgetPrefs.getString("total", "?", app, id) + " ("
                + WidgetPrefs.getList("data", app, id).size() + " values), comparison total "
                + WidgetPrefs.getString("comparisonTotal", "-", app, id) + ", shows '" + text(view, R.id.totalTextView) + "'");
        return id;
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Returns "" when the id is not found or is not a TextView, so a step prints an empty value
     * instead of throwing.
     */
    private static String text(View root, int id) {
        View view = root.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /** Lays the view out (a widget gets 320x180dp) and writes what it draws to target/start. */
    private static void shoot(View view, String name) throws IOException {
        // Activity decor views are already laid out by setup(); widget views taken from the
        // manager are not, so they get a fixed size. At density 2.0 that is 640x360 px.
        if (view.getWidth() == 0) {
            float density = view.getResources().getDisplayMetrics().density;
            view.measure(View.MeasureSpec.makeMeasureSpec((int) (320 * density), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec((int) (180 * density), View.MeasureSpec.EXACTLY));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // createBitmap throws if width or height is 0, so the view must have been laid out by this
        // point.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(OUT, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality argument has no effect for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void step(String step, String what) {
        System.out.println("[start] " + step + ": " + what);
    }
}
