/*
 * Sends app events to two analytics back ends: Firebase Analytics through a Bundle of parameters,
 * and a Google Analytics Tracker through an event hit with category = event and action = origin.
 * onCreate sets the two static clients, so every track method depends on the application having
 * been created before it is called. The tracker is built lazily by the first track call and then
 * shared by all three methods. Because the methods are static and synchronized, two threads cannot
 * both see a null tracker and build it twice. trackWidgetEvent also reads the settings of one
 * widget from WidgetPrefs to describe the event.
 */
package org.calmelio.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import org.calmelio.analytics.util.WidgetCounter;
import org.calmelio.analytics.widget.BaseWidget;
import org.calmelio.analytics.widget.R;

public class AnalyticsApp extends MultiDexApplication {
  /**
   * Set once in onCreate and read by every track method.
   */
  private static FirebaseAnalytics firebaseAnalytics;
  private static GoogleAnalytics analytics;
  /**
   * Null until the first track call builds it from the global_tracker XML configuration.
   */
  private static Tracker tracker;


  /**
   * Logs a numeric event: Firebase receives it under "value", and Google Analytics receives it as
   * the event value.
   */
  public static synchronized void trackValueEvent(String event, String origin, int value) {


    Bundle bundle = new Bundle();
    bundle.putInt("value", value);
    bundle.putString("origin", origin);

    firebaseAnalytics.logEvent(event, bundle);


    // Lazy initialisation, repeated in each track method so that any of them can be called first.
    if (tracker == null) {
      tracker = analytics.newTracker(R.xml.global_tracker);
      tracker.a(true);
    }

    HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
    eventBuilder.setCategory(event);
    eventBuilder.setAction(origin);
    eventBuilder.setValue(value);
    tracker.send(eventBuilder.build());
  }


  @Override
  public void onCreate() {
    super.onCreate();
    System.out.println("+++++++++++++++++++++++++++++ create app ++++++++++++++++++++++++++");
    firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    analytics = GoogleAnalytics.getInstance(this);

  }

  /**
   * Logs an event that carries a string label: Firebase gets it as "val", and Google Analytics
   * gets it as a custom "val" field.
   */
  public static synchronized void trackEvent(String event, String origin, String label) {

    Bundle bundle = new Bundle();
    bundle.putString("val", label);
    bundle.putString("origin", origin);


    firebaseAnalytics.logEvent(event, bundle);

    if (tracker == null) {
      tracker = analytics.newTracker(R.xml.global_tracker);
      tracker.a(true);
    }

    HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
    eventBuilder.setCategory(event);
    eventBuilder.setAction(origin);
    eventBuilder.set("val", label);
    tracker.send(eventBuilder.build());
  }

  /**
   * Describes the widget identified by sourceId, using its metric, dimension, date range and goal.
   * If a key is unset, the default passed here is used, for example "ga:users" for the metric.
   */
  public static synchronized void trackWidgetEvent(String event, String origin, Context context, int sourceId) {

    Bundle bundle = new Bundle();

    bundle.putString("origin", origin);
    bundle.putString("metric", WidgetPrefs.getString("axisY", "ga:users", context, sourceId));
    bundle.putString("dimension", WidgetPrefs.getString("axisX", "ga:dateHour", context, sourceId));
    bundle.putString("start_date", WidgetPrefs.getString("startDate", "today", context, sourceId));
    bundle.putString("end_date", WidgetPrefs.getString("endDate", "today", context, sourceId));
    bundle.putString("end_date", WidgetPrefs.getString("endDate", "today", context, sourceId));
    bundle.putString("goal", WidgetPrefs.getString("goal", "0", context, sourceId));

    // Email and vip are read with id 0 rather than sourceId, so they do not depend on which widget
    // raised the event.
    bundle.putString("email", WidgetPrefs.getString("email", "", context, 0));
    bundle.putString("vip", WidgetPrefs.getString("vip", "", context, 0));
    bundle.putInt("widget_count", WidgetCounter.countRealWidgets(context));

    Locale savedLocale = BaseWidget.getSavedLocale(context);
    // An empty string is sent when no locale has been saved.
    bundle.putString("language", savedLocale != null ? savedLocale.getLanguage() : "");

    firebaseAnalytics.logEvent(event, bundle);

    if (tracker == null) {
      tracker = analytics.newTracker(R.xml.global_tracker);
      tracker.a(true);
    }

    // The Google Analytics hit carries only the metric, as "val", rather than the full Bundle sent
    // to Firebase.
    String metric = WidgetPrefs.getString("axisY", "ga:users", context, sourceId);

    HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
    eventBuilder.setCategory(event);
    eventBuilder.setAction(origin);
    eventBuilder.set("val", metric);
    tracker.send(eventBuilder.build());
  }

}
