/*
 * Shows a five-star rating bar and, once the user picks a rating, sends them down one of two paths
 * by score: a top score opens a dialog offering the app store page, and any lower score opens a
 * dialog holding a feedback input. Both dialogs report the outcome through an optional
 * RateListener, passing the bar's current rating and either the typed text or an empty string.
 * Resources are switched to the language from LocaleHelper before inflating and again before the
 * store dialog, so their strings come out in that language. The listener can be set at any time,
 * and reports made while it is null are dropped.
 */
package org.calmelio.analytics.fields;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import org.calmelio.analytics.EventTracker;
import org.calmelio.analytics.forms.FeedbackInput;
import org.calmelio.analytics.widget.R;
import org.calmelio.analytics.widget.LocaleHelper;

public class RateField extends RelativeLayout {

  RatingBar ratingBar;
  /**
   * Optional receiver of rating results; it is null until setRateListener is called, and each
   * report checks for null first.
   */
  RateListener rateListener;

  public RateField(Context context, AttributeSet attrs) {
    super(context, attrs);

    Resources res = getResources();
    DisplayMetrics dm = res.getDisplayMetrics();
    Configuration conf = res.getConfiguration();
    // Keeps only the language part of the locale, dropping any country or variant, and applies it
    // before inflation so the layout's strings resolve in that language.
    Locale locale = LocaleHelper.getLocale(context);
    if (locale != null && locale.getLanguage() != null) {
      conf.locale = new Locale(locale.getLanguage());
      res.updateConfiguration(conf, dm);
    }

      LayoutInflater inflater =
              (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      inflater.inflate(R.layout.rate_field, this, true);
      RelativeLayout childView = ((RelativeLayout) getChildAt(0));
      ratingBar = (RatingBar)childView.getChildAt(1);
      ratingBar = (RatingBar) findViewById(R.id.ratingBar);
      // Whole steps over five stars starting at zero, so the bar only yields the values 0 to 5.
      ratingBar.setStepSize(1);
      ratingBar.setNumStars(5);
      ratingBar.setRating(0);

      ratingBar.setOnRatingBarChangeListener(
              new RatingBar.OnRatingBarChangeListener() {
                public void
                onRatingChanged(RatingBar ratingBar, float rating,
                                boolean fromUser) {
                // Programmatic changes such as setRating pass fromUser as false and open no
                // dialog.
                if (fromUser) {
                  System.out.println("--------------rating=" + rating);
                  // Top rating leads to the store page, anything lower asks for written feedback
                  if (rating > 4) {
                    // With whole steps, rating > 4 holds only for 5: a 5 lands here, while a 4
                    // goes to the feedback form.
                    showRatingDialog();
                  }else {
                    showFeedbackForm();
                  }
                }
                }
              });


  }

  public void setRateListener(RateListener listener){
    rateListener = listener;
  }

    private void showRatingDialog() {
      Resources res = getResources();
      DisplayMetrics dm = res.getDisplayMetrics();
      Configuration conf = res.getConfiguration();
      Locale locale = LocaleHelper.getLocale(getContext());
      // Reapplied so the dialog title and button strings resolve in LocaleHelper's language at the
      // moment the dialog opens.
      if (locale != null && locale.getLanguage() != null) {
        conf.locale = new Locale(locale.getLanguage());
        res.updateConfiguration(conf, dm);
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setTitle(R.string.feedback_title);
      builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // Confirming opens the store, logs the event and reports the rating with an empty
          // feedback string.
          openStorePage(getContext());
          EventTracker.trackEvent("feedback", "0", getContext(), 0);
          if(rateListener!=null) {
            rateListener.onRate(ratingBar.getRating(), "");
          }

        }
      });

      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // dismiss, not cancel: the cancel listener below would report the rating a second time
          dialog.dismiss();
          if(rateListener!=null) {
            rateListener.onRate(ratingBar.getRating(), "");
          }
        }
      });
      // A back press or an outside touch cancels the dialog, and this reports the rating, so the
      // OK, Cancel and cancel paths each report once.
      builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          if(rateListener!=null) {
            rateListener.onRate(ratingBar.getRating(), "");
          }
        }
      });
      builder.show();
  }

  private void openStorePage(Context context){
    // Tries the store app's scheme first; if no activity handles it, ActivityNotFoundException
    // leads to the web page for the same package id.
    try {
      context.startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("market://details?id=org.calmelio.analytics.widget")));
    } catch (ActivityNotFoundException anfe) {
      context.startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("https://play.google.com/store/apps/details?id=org.calmelio.analytics.widget")));
    }

  }

  private void showFeedbackForm() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    FeedbackInput feedbackInput = new FeedbackInput(getContext(), null);
    builder.setView(feedbackInput);
    // Sending reports the rating together with the typed text, then shows a thank-you message.
    builder.setPositiveButton(getContext().getString(R.string.send), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        System.out.println("++++++++++++featback=" + feedbackInput.getValue());
          if(rateListener!=null) {
            rateListener.onRate(ratingBar.getRating(), feedbackInput.getValue());
          }
          showMessage(getContext().getString(R.string.thanxForFeedback));
      }
    });

    builder.setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // Cancel still reports the rating with whatever text was typed; this dialog sets no cancel
        // listener, so cancel() does not trigger a second report.
        dialog.cancel();
          if(rateListener!=null) {
            rateListener.onRate(ratingBar.getRating(), feedbackInput.getValue());
          }
      }
    });
    builder.show();
  }

  /**
   * Builds a one-button message dialog; the null listener lets OK simply close it, and any
   * exception while building or showing is printed rather than thrown to the caller.
   */
  void showMessage(String message) {
    try {
      AlertDialog.Builder builder = new AlertDialog
              .Builder(getContext());
      builder.setMessage(message);
      builder.setNeutralButton("OK", null);
      Log.d("ContentValues", "Showing alert dialog: " + message);
      AlertDialog dialog = builder.create();
      dialog.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Callback for the final result: rating is the bar's value when the dialog closes, and feedback
   * is the typed text or empty.
   */
  public interface RateListener {
    /* Invoked when a rate is set  */
    void onRate(float rating, String feedback);
  }
}
