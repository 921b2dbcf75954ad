/*
 * Checks the launcher screen: it loads the page for the language set through BaseWidget, and its
 * add button ends the screen with RESULT_OK and a widget id of 0.
 */
package org.calmelio.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.webkit.WebView;

import org.calmelio.analytics.widget.BaseWidget;
import org.calmelio.analytics.widget.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherPageFollowsTheLanguageAndAddReturnsOk() throws IOException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertPage(main, "html/main.html");

        main.findViewById(R.id.add_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        // The default of -1 tells a missing extra apart from the 0 the screen is expected to
        // return.
        assertEquals(0, shadowOf(main).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(main.isFinishing());

        // The language is set only after the first screen was checked, so only the screen built
        // next is expected to show the Russian page.
        BaseWidget.setLanguage("ru", RuntimeEnvironment.getApplication());
        assertPage(Robolectric.buildActivity(MainActivity.class).setup().get(), "html/main_ru.html");
    }

    private static void assertPage(Activity activity, String asset) throws IOException {
        WebView web = activity.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/" + asset, shadowOf(web).getLastLoadedUrl());
        // Opening the asset fails with IOException when it is absent, and reading one byte shows
        // it is not empty, so the URL above points at a real page.
        try (InputStream in = activity.getAssets().open(asset)) {
            assertNotEquals(-1, in.read());
        }
    }
}
