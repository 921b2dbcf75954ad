package org.calmelio.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import com.android.vending.billing.InAppBillingService;

import org.calmelio.analytics.fields.ComboBoxField;
import org.calmelio.analytics.widget.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;

import stubs.server.HostRouting;
import stubs.server.ReplacementServer;

/**
 * The host's part that a device does for the app, for the start and the tests: the replacement
 * server and its routing, a Google account with a token, the store's billing service, and
 * delivery of explicit broadcasts to their component only.
 */
public final class Host {

    /**
     * setAuthToken files the token under exactly this string, trailing space included, so a lookup
     * for the token must use the same characters.
     */
    public static final String TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/analytics.readonly ";

    private Host() {
    }

    /**
     * The host for one test or the start: the app's client made anew, the replacement server
     * with the app's fixed host names sent to it, broadcasts delivered as a device does.
     */
    public static ReplacementServer start(Application app) throws ReflectiveOperationException {
        resetClient(app);
        ReplacementServer server = ReplacementServer.start();
        // The routing is installed only once the server has bound its port, and it sends the app's
        // fixed host names to that port.
        HostRouting.install(server.getPort());
        // This wraps only the receivers registered so far. addWidget calls it again for those
        // registered later.
        deliverExplicitBroadcastsToTheirComponent(app);
        return server;
    }

    /** Puts the server's user into the AccountManager with its token, as a signed-in device holds it. */
    public static Account addAccount(Application app, ReplacementServer server) {
        // openConfigureScreen sends this same name and type back from the account chooser.
        Account account = new Account(server.email(), "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, TOKEN_TYPE, server.token());
        return account;
    }

    public static void registerBilling(Application app) {
        // Binding the store's billing intent reaches this in-process service; without it the bind
        // finds no service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                InAppBillingService.bindIntent(), InAppBillingService.COMPONENT, new InAppBillingService());
    }

    /**
     * Robolectric hands an explicit broadcast to every receiver whose filter matches its action,
     * and to any registration of the named class; a device hands it to the manifest component
     * only, whatever its filter says (the widget host's APPWIDGET_DELETED, a widget's own
     * APPWIDGET_UPDATE_FORCE). Manifest receivers get the implicit broadcasts their filter matches
     * and their own explicit ones; a receiver the app registers itself (a provider listening for
     * connectivity) gets only the implicit ones. Called again after the app registers receivers.
     */
    public static void deliverExplicitBroadcastsToTheirComponent(Application app) {
        // The first call finds the manifest's receivers; a later one, those the app registered.
        boolean manifest = true;
        // Any Delivery already present means the manifest receivers were wrapped earlier, so the
        // unwrapped ones left are the app's own registrations.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof Delivery) manifest = false;
        }
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            // Skipped so that no receiver is ever wrapped twice and handed the same broadcast
            // twice.
            if (receiver instanceof Delivery) continue;
            Delivery delivery = new Delivery(receiver, wrapper.getIntentFilter(), manifest);
            // This is a copy: the actions added below widen what reaches Delivery, while own keeps
            // the receiver's real filter for implicit matching.
            IntentFilter filter = new IntentFilter(wrapper.getIntentFilter());
            if (delivery.manifest) {
                // These actions come as explicit broadcasts to the widget, so they must pass the
                // filter to reach Delivery at all. onReceive then passes them on only to the named
                // class.
                filter.addAction(AppWidgetManager.ACTION_APPWIDGET_DELETED);
                filter.addAction(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED);
                filter.addAction("android.appwidget.action.APPWIDGET_UPDATE_FORCE");
            }
            // Unregistered first; otherwise the receiver would also get every broadcast directly,
            // bypassing Delivery.
            app.unregisterReceiver(receiver);
            app.registerReceiver(delivery, filter);
        }
    }

    private static final class Delivery extends BroadcastReceiver {
        final BroadcastReceiver receiver;
        final IntentFilter own;
        final boolean manifest;

        Delivery(BroadcastReceiver receiver, IntentFilter own, boolean manifest) {
            this.receiver = receiver;
            this.own = own;
            this.manifest = manifest;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // An implicit broadcast is judged by the receiver's own filter, not the widened one.
            // An explicit one goes only to a manifest receiver whose class the component names.
            if (intent.getComponent() == null ? own.matchAction(intent.getAction())
                    : manifest && intent.getComponent().getClassName().equals(receiver.getClass().getName())) {
                receiver.onReceive(context, intent);
            }
        }
    }

    /**
     * The launcher's part in a partial widget update, which Robolectric leaves out: the views sent
     * are applied over those the widget shows (robolectric.properties names this shadow).
     */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            View shown = getViewFor(appWidgetId);
            // With no view shown yet there is nothing to apply the views over, so the update is
            // dropped.
            if (shown != null) views.reapply(RuntimeEnvironment.getApplication(), shown);
        }
    }

    /**
     * The client keeps one instance for the process, where Robolectric gives each test a new
     * application: the instance is made anew for this one, before timers of earlier tests can.
     */
    private static void resetClient(Application app) throws ReflectiveOperationException {
        Field instance = GoogleAnalyticsClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the static so that the next getInstance builds a client for this application.
        instance.set(null, null);
        GoogleAnalyticsClient.getInstance(app);
    }

    /**
     * Adds a widget of the provider's kind as a launcher does: the widget gets an id, a size of
     * 320x180dp in its options, and the provider its first update.
     */
    public static int addWidget(Application app, Class<? extends AppWidgetProvider> provider, int layout) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(provider, layout);
        Bundle options = new Bundle();
        // Min and max are equal, so the widget reports one fixed size: 320 wide, 180 high.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180);
        manager.updateAppWidgetOptions(id, options);
        // Receivers the provider registered while handling its first update are wrapped here, so
        // they get only implicit broadcasts.
        deliverExplicitBroadcastsToTheirComponent(app);
        return id;
    }

    /**
     * Opens a widget's configure screen as the launcher does, once the widget's first update has
     * stored its (empty) answer, signs in through the account chooser when the screen asks, and
     * waits until the first account, property and view are chosen.
     */
    public static <T extends Activity> T openConfigureScreen(Application app, Account account, Class<T> screen, int id)
            throws InterruptedException {
        // Opening the screen before the first update has stored its list would race that update.
        waitFor(() -> !WidgetPrefs.getList("data", app, id).isEmpty());
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs the work that setup posted, so the sign-in button's visibility is settled before it
        // is read.
        idle();
        if (activity.findViewById(R.id.signInButton).getVisibility() == View.VISIBLE) {
            activity.findViewById(R.id.signInButton).performClick();
            // The click starts the account chooser for a result, and the result is fed back as if
            // the user had picked this account.
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent()
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                    .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type));
        }
        ComboBoxField view = activity.findViewById(R.id.viewField);
        // The view is chosen last, after account and property, so a non-null value means all three
        // are set.
        waitFor(() -> view.getValueItem() != null);
        return activity;
    }

    /** Waits until the widget's provider has stored an answer and is no longer fetching. */
    public static void awaitFetch(Application app, int id) throws InterruptedException {
        // Both must hold: an answer stored and the fetch flag back at "false". A missing flag
        // reads as "" and keeps the loop waiting.
        waitFor(() -> WidgetPrefs.getString("updatedDate", null, app, id) != null
                && "false".equals(WidgetPrefs.getString("requestUpdate", "", app, id)));
    }

    /** Adds a widget, configures it with the first account, property and view, and lets it fetch. */
    public static int configureWidget(Application app, Account account, Class<? extends AppWidgetProvider> provider,
                                      int layout, Class<? extends Activity> screen) throws InterruptedException {
        int id = addWidget(app, provider, layout);
        openConfigureScreen(app, account, screen, id).findViewById(R.id.saveButton).performClick();
        awaitFetch(app, id);
        return id;
    }

    public interface Condition {
        boolean holds();
    }

    /** Runs the main looper while the app's worker threads answer, for up to 20 seconds. */
    public static void waitFor(Condition condition) throws InterruptedException {
        // The condition is tested before any idling, so one that already holds returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle();
            // The pause lets worker threads run between passes of the looper.
            Thread.sleep(20);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
