package org.calmelio.analytics;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import org.calmelio.analytics.widget.BaseWidget;
import org.calmelio.analytics.widget.R;

/**
 * Says that a newer version is available; its button opens this app's store page and finishes.
 */
public class UpdateAppActivity extends AppCompatActivity {

   @Override
   protected void onCreate(Bundle state) {
      super.onCreate(state);

      Resources resources = getResources();
      DisplayMetrics dm = resources.getDisplayMetrics();
      Configuration config = resources.getConfiguration();
      Locale locale = BaseWidget.getSavedLocale(getBaseContext());
      if (locale != null && locale.getLanguage() != null) {
         config.locale = new Locale(locale.getLanguage());
         resources.updateConfiguration(config, dm);
      }

      setContentView(R.layout.activity_update_app);

      findViewById(R.id.update_button).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            openStorePage();
            finish();
         }
      });
   }

   private void openStorePage() {
      try {
         startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
      } catch (ActivityNotFoundException anfe) {
         startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
      }
   }
}
