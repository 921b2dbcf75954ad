/*
 * Shows an update prompt whose one button sends the user to this package's store listing and then
 * closes the screen. The market: link for the store app is tried first, and when nothing handles
 * it the same listing opens as a web page.
 */
package org.calmelio.analytics;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.calmelio.analytics.widget.BaseWidget;
import org.calmelio.analytics.widget.R;

/**
 * Says that a newer version is available; its button opens this app's store page and finishes.
 */
public class UpdateAppActivity extends AppCompatActivity {

   @Override
   protected void onCreate(Bundle state) {
      super.onCreate(state);

      // Runs before setContentView, so any locale it applies is already in place when the layout's
      // strings are resolved.
      BaseWidget.applyLocale(this);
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
