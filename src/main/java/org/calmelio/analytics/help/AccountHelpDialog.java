/*
 * Shows an account-creation help dialog: inflates a layout, loads a bundled HTML page into its
 * WebView with JavaScript enabled, and adds an OK button. The page is chosen from the device
 * locale, with a Russian variant for Russian and the default page otherwise.
 */
package org.calmelio.analytics.help;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import org.calmelio.analytics.widget.R;

public class AccountHelpDialog {
  public static void showCreateAccountHelp(Context context) {
    AlertDialog.Builder builder =
        new AlertDialog.Builder(context);
    // The listener does nothing, so tapping OK only closes the dialog, as AlertDialog buttons do
    // by default.
    builder.setPositiveButton(context.getString(R.string.ok),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {}
        });
    LayoutInflater inflater = LayoutInflater.from(context);
    // Inflated with a null parent because the view is handed to the dialog builder below.
    View view = inflater.inflate(R.layout.create_google_analytics_account_help,
        null);
    final WebView webView = (WebView) view.findViewById(R.id.web_view);
    webView.getSettings().setJavaScriptEnabled(true);
    Locale locale = null;
    // On API 24 and up the locale priority list is searched, and if no entry matches, locale stays
    // null and the default page loads; older versions read the single configured locale.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // Pick the first configured locale that has a help page (English or Russian)
      for (int i = 0; i < context.getResources()
          .getConfiguration()
          .getLocales()
          .size(); i++) {
        Locale l = context.getResources()
            .getConfiguration()
            .getLocales()
            .get(i);
        if (l.getLanguage()
            .equalsIgnoreCase("en") ||
            l.getLanguage()
                .equalsIgnoreCase("ru")) {
          locale = l;
          break;
        }
      }
    } else {
      locale = context.getResources().getConfiguration().locale;
    }
    // Example: ru-RU loads create_google_analytics_account_ru.html, while en-US or a null locale
    // loads create_google_analytics_account.html.
    webView.loadUrl("file:///android_asset/html/create_google_analytics_account"
        + ((locale != null && locale.getLanguage() != null && locale.getLanguage()
        .equalsIgnoreCase("ru")) ? ("_ru")
        : "") + ".html");
    builder.setView(view);
    builder.show();
  }
}
