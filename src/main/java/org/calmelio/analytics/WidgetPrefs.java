/*
 * Reads and writes per-widget settings as strings, and drives the configuration screen that edits
 * them. onCreate binds views, shows the stored values through loadValues, then signs in silently;
 * a successful sign-in fetches the account and segment lists. Each account, property and view
 * choice fetches the next list down, and the loaded* fields let stale answers be dropped. save
 * writes every field back, clears the refresh markers, broadcasts an update to the provider chosen
 * by widgetType and confirms the placement with RESULT_OK.
 */
package org.calmelio.analytics;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.calmelio.analytics.fields.ColorField;
import org.calmelio.analytics.fields.ComboBoxField;
import org.calmelio.analytics.fields.ComboBoxField.ComboBoxItem;
import org.calmelio.analytics.fields.DynamicDate;
import org.calmelio.analytics.help.AccountHelpDialog;
import org.calmelio.analytics.util.VipChecker;
import org.calmelio.analytics.widget.BarChartWidget;
import org.calmelio.analytics.widget.BaseWidget;
import org.calmelio.analytics.widget.LineChartWidget;
import org.calmelio.analytics.widget.R;
import org.calmelio.analytics.widget.TotalComparisonWidget;
import org.calmelio.analytics.widget.TotalWidget;

/**
 * The widget settings store and the configuration screen that the four *WidgetConfigureActivity
 * classes extend.
 * <p>
 * The store keeps every value as a string in one SharedPreferences file, per widget id; id 0 holds
 * the account-wide values (email, vip, language, ...). Lists of doubles are kept as JSON arrays, so
 * null entries survive.
 * <p>
 * The screen is started with ACTION_APPWIDGET_CONFIGURE and EXTRA_APPWIDGET_ID (and, after a failed
 * request, a "message" extra to show). Subclasses set widgetType before super.onCreate and hide
 * the rows their widget does not use.
 */
public abstract class WidgetPrefs extends AppCompatActivity {

   /**
    * A single file holds the keys of every widget plus the account-wide slot, which are kept apart
    * only by the prefix prefKey builds.
    */
   private static final String PREFS_NAME = "org.calmelio.analytics.WidgetPrefs";
   /**
    * onActivityResult treats only results that carry this request code as sign-in answers.
    */
   static final int RC_SIGN_IN = 9001;
   /**
    * With special values enabled, Gson writes NaN and the infinities as bare literals instead of
    * throwing, so any double list can be stored.
    */
   private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

   /* ------------------------------------------------------------------ store */

   private static SharedPreferences prefs(Context context) {
      return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
   }

   // The id ends at the first '_', so keys with dots or underscores of their own stay apart.
   private static String prefKey(String key, int id) {
      // For example key "axisY" on widget 7 becomes "w7_axisY", and the account-wide "email"
      // becomes "w0_email".
      return "w" + id + "_" + key;
   }

   public static String getString(String key, String defaultValue, Context context, int id) {
      return prefs(context).getString(prefKey(key, id), defaultValue);
   }

   /**
    * A null value removes the key, so the next read answers the caller's default.
    */
   public static void setString(String key, String value, Context context, int id) {
      if (value == null) {
         remove(key, context, id);
      } else {
         // apply updates the in-memory copy at once and writes to disk later, so a read right
         // after this already sees the new value.
         prefs(context).edit().putString(prefKey(key, id), value).apply();
      }
   }

   public static void remove(String key, Context context, int id) {
      prefs(context).edit().remove(prefKey(key, id)).apply();
   }

   /**
    * Always a new mutable list: empty when nothing (or nothing readable) is stored.
    */
   public static List<Double> getList(String key, Context context, int id) {
      // Example: a stored "[1.5,null,3.0]" comes back as [1.5, null, 3.0]. Malformed JSON is
      // logged and yields an empty list, and so does the text "null", for which Gson answers null.
      String json = getString(key, null, context, id);
      List<Double> list = null;
      if (json != null) {
         try {
            list = GSON.fromJson(json, new TypeToken<ArrayList<Double>>() {
            }.getType());
         } catch (JsonParseException e) {
            e.printStackTrace();
         }
      }
      return list != null ? list : new ArrayList<Double>();
   }

   public static void setList(String key, List<Double> values, Context context, int id) {
      // A null list removes the key; an empty list is stored as "[]".
      setString(key, values == null ? null : GSON.toJson(values), context, id);
   }

   /* ----------------------------------------------------------------- screen */

   /** "lineChart", "barChart", "totalWidget" or "totalComparisonWidget"; set by the subclass. */
   protected String widgetType = "lineChart";
   /**
    * Stays invalid when the launching intent carries no id, and onCreate then finishes before any
    * sign-in is attempted.
    */
   protected int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

   /**
    * Protected so subclasses can hide these rows; bindViews assigns them inside super.onCreate, so
    * they are null until that call returns.
    */
   protected View optionsLayout;
   protected View axisXLayout;
   protected View lineColorLayout;
   protected View fillUnderlineRow;
   protected View drawLinePointsRow;
   protected View smoothedRow;
   /** The line (or bar) colour. */
   protected ColorField colorField;

   /**
    * Null until onCreate passes the id check, which is why onActivityResult tests it before use.
    */
   private GoogleAnalyticsClient client;
   private TextView messageView;
   private TextView accountLabel;
   private Button signInButton;
   private Button signOutButton;
   private ComboBoxField accountField;
   private ComboBoxField propertyField;
   private ComboBoxField viewField;
   private ComboBoxField goalField;
   private ComboBoxField segmentField;
   private ComboBoxField metricField;
   private ComboBoxField axisXField;
   private ComboBoxField languageField;
   private EditText titleField;
   /**
    * Keyed by preference key in bind order; save walks these maps and writes each field back under
    * its key, so a new row only needs a bind call in loadValues.
    */
   private final Map<String, DynamicDate> dates = new LinkedHashMap<>();
   private final Map<String, ColorField> colours = new LinkedHashMap<>();
   private final Map<String, Switch> switches = new LinkedHashMap<>();

   // the stored choices that each list selects once it arrives
   private String wantedAccount;
   private String wantedResource;
   private String wantedView;
   private String wantedGoal;
   private String wantedSegment;
   // the parents for which the property, view and goal lists were last requested
   private String loadedAccount;
   private String loadedProperty;
   private String loadedView;

   /**
    * The layout must contain every id that bindViews and loadValues look up, because those calls
    * use the found views without null checks.
    */
   protected abstract int getLayoutId();

   protected String getResourceString(int resId) {
      return getResources().getString(resId);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      BaseWidget.applyLocale(this);

      // With no extras at all the id stays invalid.
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
         appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
      }
      // Leaving without saving cancels the placement of a new widget.
      setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));

      // The views are bound even for a bad id, since the subclass goes on to hide some of them.
      setContentView(getLayoutId());
      // Views must be bound before loadValues fills them, and loadValues reads widgetType, which
      // the subclass has already set before calling super.onCreate.
      bindViews();
      loadValues();

      // An absent or empty "message" extra hides the message row.
      String message = extras != null ? extras.getString("message") : null;
      messageView.setText(message);
      messageView.setVisibility(message != null && !message.isEmpty() ? View.VISIBLE : View.GONE);

      if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
         // The RESULT_CANCELED set above is what the launcher receives.
         finish();
         return;
      }

      client = GoogleAnalyticsClient.getInstance(getApplicationContext());
      // Silent sign-in first; the sign-in button is offered only when it fails.
      client.signIn(new GoogleAnalyticsClient.SignInCallback() {
         @Override
         public void onSignedIn(final GoogleSignInResult result) {
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  // The answer can arrive after the user has left, and the views of a finishing
                  // activity are not touched.
                  if (isFinishing()) return;
                  // A null result counts as a failed sign-in.
                  if (result != null && result.isSuccess()) {
                     signedIn();
                  } else {
                     signedOut();
                  }
               }
            });
         }
      });
   }

   private void bindViews() {
      messageView = findViewById(R.id.messageTextView);
      accountLabel = findViewById(R.id.accountLabel);
      signInButton = findViewById(R.id.signInButton);
      signOutButton = findViewById(R.id.signOutButton);
      accountField = findViewById(R.id.accountField);
      propertyField = findViewById(R.id.propertyField);
      viewField = findViewById(R.id.viewField);
      goalField = findViewById(R.id.goalField);
      segmentField = findViewById(R.id.segmentField);
      metricField = findViewById(R.id.metricField);
      axisXField = findViewById(R.id.axisXField);
      languageField = findViewById(R.id.languageField);
      titleField = findViewById(R.id.titleEditText);
      colorField = findViewById(R.id.lineColorField);

      optionsLayout = findViewById(R.id.optionsLayout);
      axisXLayout = findViewById(R.id.axisXLayout);
      lineColorLayout = findViewById(R.id.lineColorLayout);
      fillUnderlineRow = findViewById(R.id.fillUnderlineRow);
      drawLinePointsRow = findViewById(R.id.drawLinePointsRow);
      smoothedRow = findViewById(R.id.smoothedRow);

      signInButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Its answer returns through onActivityResult with RC_SIGN_IN.
            client.startSignIn(WidgetPrefs.this);
         }
      });
      signOutButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            client.signOut(new GoogleAnalyticsClient.SignOutCallback() {
               @Override
               public void onComplete(com.google.android.gms.common.api.Status status) {
                  runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        // Only the stored email is cleared once sign-out completes; the stored vip
                        // flag is left as it is.
                        remove("email", WidgetPrefs.this, 0);
                        signedOut();
                     }
                  });
               }
            });
         }
      });
      findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            save();
         }
      });

      // A change in any picker runs the whole chain; each step acts only when its choice changed.
      AdapterView.OnItemSelectedListener chosen = new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The order matters: accountChosen resets loadedProperty and loadedView first, so the
            // later steps compare against the reset values. Each step returns at once when its
            // picker still shows the loaded value, so a metric change only updates the goal row.
            accountChosen();
            propertyChosen();
            viewChosen();
            updateGoalVisibility();
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {
         }
      };
      // The metric picker is listened to only so the goal row can be shown or hidden; goal and
      // segment have no dependent lists, so they get no listener.
      for (ComboBoxField field : new ComboBoxField[]{accountField, propertyField, viewField, metricField}) {
         field.setOnItemSelectedListener(chosen);
      }
   }

   /**
    * Shows the stored values of this widget, with the defaults the widgets read them with.
    */
   private void loadValues() {
      int id = appWidgetId;
      wantedAccount = getString("account", null, this, id);
      wantedResource = getString("resource", null, this, id);
      wantedView = getString("view", null, this, id);
      // Goal defaults to "0", and segment defaults to "", the value of the all-sessions head item
      // that signedIn puts first in the segment list.
      wantedGoal = getString("goal", "0", this, id);
      wantedSegment = getString("segment", "", this, id);

      titleField.setText(getString("title", "", this, id));

      // Values and labels come from two parallel resource arrays, paired by index in arrayItems.
      metricField.setValues(arrayItems(R.array.metricValues, R.array.metricLabels));
      metricField.setValue(getString("axisY", "ga:users", this, id));
      axisXField.setValues(arrayItems(R.array.dimensionValues, R.array.dimensionLabels));
      axisXField.setValue(getString("axisX", "ga:day", this, id));
      languageField.setValues(arrayItems(R.array.languageValues, R.array.languageLabels));
      // Language is read from slot 0, so it is shared by every widget; "" means follow the system
      // language, as in saveLanguage.
      languageField.setValue(getString("language", "", this, 0));
      // Called here because setValue is not relied on to fire the selection listener, so the goal
      // row matches the stored metric from the start.
      updateGoalVisibility();

      bindDate(R.id.startDateField, "startDate", "07DaysAgo");
      bindDate(R.id.endDateField, "endDate", "today");
      bindDate(R.id.comparisonStartDateField, "comparisonStartDate", "15DaysAgo");
      bindDate(R.id.comparisonEndDateField, "comparisonEndDate", "08DaysAgo");

      bindColour(R.id.bgColourField, "bgColour", "#90FFFFFF");
      bindColour(R.id.borderColorField, "borderColor", "#FFFFFFFF");
      bindColour(R.id.mainTextColorField, "mainTextColor", "#AA000000");
      bindColour(R.id.secondTextColorField, "secondTextColor", "#AA000000");
      // The widgets draw the line in "#FF0000" by default; the #AARRGGBB form of it is kept, since
      // they derive the comparison colour by replacing the alpha digits.
      bindColour(R.id.lineColorField, "lineColor", "#FFFF0000");

      // The chart widgets show the settings button unless told otherwise, the total widgets hide it.
      String showConfigDefault = widgetType.startsWith("total") ? "false" : "true";
      bindSwitch(R.id.comparisonModeSwitch, "comparisonMode", "true");
      bindSwitch(R.id.fillUnderlineSpaceSwitch, "fillUnderlineSpace", "true");
      bindSwitch(R.id.drawLinePointsSwitch, "drawLinePoints", "false");
      bindSwitch(R.id.smoothedSwitch, "smoothed", "false");
      bindSwitch(R.id.showConfigButtonSwitch, "showConfigButton", showConfigDefault);
      bindSwitch(R.id.showTimeSwitch, "showTime", "true");
      bindSwitch(R.id.radialCornersSwitch, "radialCorners", "true");
   }

   private void bindDate(int viewId, String key, String defaultValue) {
      DynamicDate field = findViewById(viewId);
      field.setDate(getString(key, defaultValue, this, appWidgetId));
      // Registering the field is what makes save write it back.
      dates.put(key, field);
   }

   private void bindColour(int viewId, String key, String defaultValue) {
      ColorField field = findViewById(viewId);
      field.setColor(getString(key, defaultValue, this, appWidgetId));
      colours.put(key, field);
   }

   private void bindSwitch(int viewId, String key, String defaultValue) {
      Switch field = findViewById(viewId);
      // Only the exact text "true" turns a switch on; any other stored text leaves it off.
      field.setChecked(getString(key, defaultValue, this, appWidgetId).equals("true"));
      switches.put(key, field);
   }

   private List<ComboBoxItem> arrayItems(int valuesId, int labelsId) {
      String[] values = getResources().getStringArray(valuesId);
      String[] labels = getResources().getStringArray(labelsId);
      List<ComboBoxItem> items = new ArrayList<>();
      for (int i = 0; i < values.length; i++) {
         // When the labels array is shorter, the value doubles as the label: values {"a","b"} with
         // labels {"A"} give items labelled "A" and "b". Extra labels are ignored.
         items.add(new ComboBoxItem(values[i], i < labels.length ? labels[i] : values[i]));
      }
      return items;
   }

   // Only metrics with a {goal} placeholder use the goal.
   private void updateGoalVisibility() {
      // Null when the metric list is empty, and the goal row is then hidden.
      String metric = metricField.getValue();
      goalField.setVisibility(metric != null && metric.contains("{goal}") ? View.VISIBLE : View.GONE);
   }

   private void showMessage(String message) {
      messageView.setText(message);
      messageView.setVisibility(View.VISIBLE);
      // The message stays in the message row after the toast disappears.
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
   }

   /* ------------------------------------------------------ sign-in and lists */

   private void signedIn() {
      String email = client.getEmail();
      // A null email removes the stored one instead of storing null.
      setString("email", email, this, 0);
      final Context appContext = getApplicationContext();
      // The callback captures the application context, not the activity, so the vip write does not
      // depend on this screen still being open.
      VipChecker.checkVip(email, new VipChecker.VipCallback() {
         @Override
         public void onResult(boolean isVip) {
            setString("vip", isVip ? "true" : "false", appContext, 0);
         }
      });

      // Falls back to the account's display name when the client has no email.
      accountLabel.setText(getString(R.string.cfgSignedInAs, email != null ? email : client.getAccountDisplayName()));
      signInButton.setVisibility(View.GONE);
      signOutButton.setVisibility(View.VISIBLE);

      GoogleAnalyticsClient.listAccounts(onUi(new ListHandler() {
         @Override
         public void handle(JsonArray items) {
            // A null list is a failed request that onUi has already reported, so the help dialog
            // opens only for a real empty answer.
            if (items != null && items.size() == 0) {
               AccountHelpDialog.showCreateAccountHelp(WidgetPrefs.this);
            }
            fill(accountField, items, "id", wantedAccount);
            // Called directly so the property list is requested for the account that fill just
            // selected. If a selection event also fires, accountChosen sees an unchanged account
            // and returns.
            accountChosen();
         }
      }));
      GoogleAnalyticsClient.listSegments(onUi(new ListHandler() {
         @Override
         public void handle(JsonArray items) {
            // The API names a segment for reports by its segmentId ("gaid::-1"), not its id.
            fill(segmentField, items, "segmentId", wantedSegment, new ComboBoxItem("", getString(R.string.cfgAllSessions)));
         }
      }));
   }

   private void signedOut() {
      accountLabel.setText(R.string.cfgNotSignedIn);
      signInButton.setVisibility(View.VISIBLE);
      signOutButton.setVisibility(View.GONE);
      // Clearing these makes the next sign-in treat every choice as new, so each list is fetched
      // again.
      loadedAccount = null;
      loadedProperty = null;
      loadedView = null;
      // The segment picker is emptied too, this time without its all-sessions head item.
      for (ComboBoxField field : new ComboBoxField[]{accountField, propertyField, viewField, goalField, segmentField}) {
         fill(field, null, "id", null);
      }
   }

   private void accountChosen() {
      final String account = accountField.getValue();
      // Two nulls count as no change, just like two equal ids.
      if (account == null ? loadedAccount == null : account.equals(loadedAccount)) return;
      // Set before the request so the handler can tell whether it is still current. Example: the
      // user picks account A and then B before A's properties arrive; A's handler then sees
      // loadedAccount B and drops its list.
      loadedAccount = account;
      loadedProperty = null;
      loadedView = null;
      // The child pickers are emptied at once, so no property, view or goal of the previous
      // account stays selected while the new lists load.
      fill(propertyField, null, "id", null);
      fill(viewField, null, "id", null);
      fill(goalField, null, "id", null);
      // An empty account list leaves the child pickers empty, with nothing requested.
      if (account == null) return;
      GoogleAnalyticsClient.listWebProperties(account, onUi(new ListHandler() {
         @Override
         public void handle(JsonArray items) {
            if (!account.equals(loadedAccount)) return; // another account was chosen meanwhile
            fill(propertyField, items, "id", wantedResource);
            // Continues the chain for the property that fill just selected, in the same way
            // accountChosen is called after the account list.
            propertyChosen();
         }
      }));
   }

   private void propertyChosen() {
      // Uses the loaded account rather than the picker's current value, so a property is always
      // paired with the account whose list it came from.
      final String account = loadedAccount;
      final String property = propertyField.getValue();
      // Without a loaded account nothing is requested, even when the picker shows a property.
      if (account == null || (property == null ? loadedProperty == null : property.equals(loadedProperty))) return;
      loadedProperty = property;
      loadedView = null;
      fill(viewField, null, "id", null);
      fill(goalField, null, "id", null);
      if (property == null) return;
      GoogleAnalyticsClient.listProfiles(account, property, onUi(new ListHandler() {
         @Override
         public void handle(JsonArray items) {
            // Both parents are checked, because the same property id under an account chosen
            // meanwhile is not the same request.
            if (!property.equals(loadedProperty) || !account.equals(loadedAccount)) return;
            fill(viewField, items, "id", wantedView);
            viewChosen();
         }
      }));
   }

   private void viewChosen() {
      final String account = loadedAccount;
      final String property = loadedProperty;
      final String view = viewField.getValue();
      if (property == null || (view == null ? loadedView == null : view.equals(loadedView))) return;
      loadedView = view;
      fill(goalField, null, "id", null);
      if (view == null) return;
      // Property and account are the loaded values, so this request matches the lists on screen.
      GoogleAnalyticsClient.listGoals(account, property, view, onUi(new ListHandler() {
         @Override
         public void handle(JsonArray items) {
            // A goal list is kept only while both its view and its property are still the loaded
            // ones.
            if (!view.equals(loadedView) || !property.equals(loadedProperty)) return;
            fill(goalField, items, "id", wantedGoal);
         }
      }));
   }

   /**
    * Puts the head items and then the API items (value from idKey, or from "id" when absent) into
    * the field, and selects wanted when present, else the first item.
    */
   private static void fill(ComboBoxField field, JsonArray items, String idKey, String wanted, ComboBoxItem... head) {
      // The head items are copied into a growable list, since Arrays.asList gives a fixed-size one
      // that cannot take the API items.
      List<ComboBoxItem> list = new ArrayList<>(Arrays.asList(head));
      if (items != null) {
         for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            // Every API item must carry "id"; without it get returns null and getAsString throws.
            String id = item.get("id").getAsString();
            // Example: {"id":"12","segmentId":"s9"} filled with idKey "segmentId" gets value "s9"
            // and, with no "name", label "s9", while "12" is kept as its id.
            String value = item.has(idKey) ? item.get(idKey).getAsString() : id;
            String label = item.has("name") ? item.get("name").getAsString() : value;
            // The whole JSON object is kept as the item's extra, which lets save read the chosen
            // view's timezone.
            list.add(new ComboBoxItem(value, label, id, item));
         }
      }
      field.setValues(list);
      if (list.contains(new ComboBoxItem(wanted, null))) {
         field.setValue(wanted);
      } else {
         // When no item matches wanted (for example a stored view missing from a new property's
         // list) the first item is selected, or null when the list is empty.
         field.setValue(list.isEmpty() ? null : list.get(0).value);
      }
   }

   private interface ListHandler {
      void handle(JsonArray items);
   }

   /**
    * The client answers on a worker thread; this brings the answer to the UI thread. A null answer
    * (a failed request) is reported and handled as an empty list.
    */
   private GoogleAnalyticsClient.ResultCallback<JsonArray> onUi(final ListHandler handler) {
      return new GoogleAnalyticsClient.ResultCallback<JsonArray>() {
         @Override
         public void onResult(final JsonArray items) {
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  // An answer that arrives after the screen has started finishing is dropped.
                  if (isFinishing()) return;
                  if (items == null) {
                     showMessage(getString(R.string.connectionProblems));
                  }
                  // The handler is still called with a null list, so the affected pickers end up
                  // empty instead of showing stale items.
                  handler.handle(items);
               }
            });
         }
      };
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Null data is ignored and the screen stays as it is; client is null when onCreate finished
      // early on a bad id.
      if (requestCode == RC_SIGN_IN && data != null && client != null) {
         client.handleSignInResult(data);
         GoogleSignInResult result = client.getSignInResult();
         if (result != null && result.isSuccess()) {
            signedIn();
         } else {
            signedOut();
         }
      }
   }

   /* ------------------------------------------------------------------- save */

   private void save() {
      Context c = this;
      int id = appWidgetId;
      // Null when no view list has loaded, for example offline or signed out.
      ComboBoxItem view = viewField.getValueItem();
      // Saving is refused only when no view is on screen and none is stored either.
      if (view == null && getString("view", "", c, id).isEmpty()) {
         showMessage(getString(R.string.cfgChooseView));
         return;
      }
      // Lists that have not arrived (offline, signed out) leave the stored choice as it is.
      if (view != null) {
         setString("account", accountField.getValue(), c, id);
         setString("resource", propertyField.getValue(), c, id);
         setString("view", view.value, c, id);
         JsonElement timeZone = view.extra != null ? view.extra.get("timezone") : null;
         // An absent or JSON-null timezone removes the stored timezone.
         setString("timezone", timeZone != null && !timeZone.isJsonNull() ? timeZone.getAsString() : null, c, id);
      }
      // Goal and segment are written only when their pickers have a value; the all-sessions choice
      // "" is not null, so it is saved.
      if (goalField.getValue() != null) setString("goal", goalField.getValue(), c, id);
      if (segmentField.getValue() != null) setString("segment", segmentField.getValue(), c, id);

      // An empty title is stored as "", not removed.
      setString("title", titleField.getText().toString(), c, id);
      // A null metric or axis removes its key, so the widgets fall back to their defaults.
      setString("axisY", metricField.getValue(), c, id);
      setString("axisX", axisXField.getValue(), c, id);
      for (Map.Entry<String, DynamicDate> e : dates.entrySet()) {
         setString(e.getKey(), e.getValue().getDate(), c, id);
      }
      for (Map.Entry<String, ColorField> e : colours.entrySet()) {
         setString(e.getKey(), e.getValue().getColor(), c, id);
      }
      for (Map.Entry<String, Switch> e : switches.entrySet()) {
         setString(e.getKey(), e.getValue().isChecked() ? "true" : "false", c, id);
      }
      // The language applies to every widget, because it lives in slot 0.
      saveLanguage(languageField.getValue());

      // A new configuration gets a fresh request: no "bad config" block, and the data counts as stale.
      remove("badConfig", c, id);
      remove("updatedDate", c, id);

      // setClass makes the broadcast explicit, so only this widget type's provider receives it,
      // with the single id as an extra.
      Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
      update.setClass(this, providerClass());
      update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
      sendBroadcast(update);

      // RESULT_OK together with the id confirms placement of a new widget.
      setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
      finish();
   }

   /**
    * An empty choice follows the system language again; BaseWidget keeps any other under id 0.
    */
   private void saveLanguage(String lang) {
      Context appContext = getApplicationContext();
      if (lang == null || lang.isEmpty()) {
         remove("language", appContext, 0);
         Resources resources = appContext.getResources();
         Configuration conf = resources.getConfiguration();
         // The app's resources are switched back to the system locale right away, not just after a
         // restart.
         conf.locale = Resources.getSystem().getConfiguration().locale;
         resources.updateConfiguration(conf, resources.getDisplayMetrics());
      } else {
         BaseWidget.setLanguage(lang, appContext);
      }
   }

   private Class<?> providerClass() {
      // Any type not listed, including the default "lineChart", gets the line chart provider, so
      // the strings must match those subclasses set.
      switch (widgetType) {
         case "barChart":
            return BarChartWidget.class;
         case "totalWidget":
            return TotalWidget.class;
         case "totalComparisonWidget":
            return TotalComparisonWidget.class;
         default:
            return LineChartWidget.class;
      }
   }
}
