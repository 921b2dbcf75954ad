/*
 * Start screen that applies the saved language, shows a bundled HTML page in a WebView and offers
 * an add button. The button returns RESULT_OK with widget id 0; any other way out leaves the
 * result CANCELED. The WebView is paused and resumed together with the activity.
 */
package org.calmelio.analytics;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import org.calmelio.analytics.widget.BaseWidget;
import org.calmelio.analytics.widget.R;

public class MainActivity extends AppCompatActivity {
   private WebView webView;


   @Override
   public void onCreate(Bundle icicle) {
      super.onCreate(icicle);

      Resources resources = getResources();
      DisplayMetrics dm = resources.getDisplayMetrics();
      Configuration config = resources.getConfiguration();
      Locale locale = BaseWidget.getSavedLocale(getBaseContext());
      // Only the language of the saved locale is applied to the resources, and only before the
      // layout is inflated.
      if (locale != null && locale.getLanguage() != null) {
         config.locale = new Locale(locale.getLanguage());
         resources.updateConfiguration(config, dm);
      }

      // Set the result to CANCELED.
      setResult(RESULT_CANCELED);

      // requestWindowFeature must be called before setContentView; Android rejects it once content
      // has been added.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.main_window);

      this.webView = (WebView) findViewById(R.id.web_view);

      findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {

            Intent resultValue = new Intent();

            // The reported widget id is always 0, not an id taken from the launch intent.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            setResult(RESULT_OK, resultValue);

            finish();

            // Also closes any activity this one started with request code 0.
            finishActivity(0);
         }
      });


      this.webView.getSettings().setJavaScriptEnabled(true);
      String lang = "";

      Locale savedLocale = BaseWidget.getSavedLocale(this);

      // Only a saved language of "ru", matched case-insensitively, chooses the localized page. For
      // example, "ru" loads main_ru.html, and any other language loads main.html.
      if (savedLocale != null && savedLocale.getLanguage() != null && savedLocale.getLanguage().equalsIgnoreCase("ru")) {
         lang = "_ru";
      }

      this.webView.loadUrl("file:///android_asset/html/main"+lang+".html");

   }


   @Override
   protected void onPause() {


      // Pauses the WebView's processing while the activity is not in the foreground.
      this.webView.onPause();


      super.onPause();
   }

   @Override
   protected void onResume() {

      // Resumes the WebView that onPause paused.
      this.webView.onResume();

      super.onResume();

   }

}
