package org.calmelio.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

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

    public static final String TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/analytics.readonly ";

    private Host() {
    }

    /** Starts the replacement server and sends the app's fixed host names to it. */
    public static ReplacementServer startServer() {
        ReplacementServer server = ReplacementServer.start();
        HostRouting.install(server.getPort());
        return server;
    }

    /** Puts the server's user into the AccountManager with its token, as a signed-in device holds it. */
    public static Account addAccount(Application app, ReplacementServer server) {
        Account account = new Account(server.email(), "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, TOKEN_TYPE, server.token());
        return account;
    }

    public static void registerBilling(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                InAppBillingService.bindIntent(), InAppBillingService.COMPONENT, new InAppBillingService());
    }

    /**
     * Robolectric hands an explicit broadcast to every manifest receiver whose filter matches its
     * action; a device hands it to the named component only, whatever its filter says (the widget
     * host's APPWIDGET_DELETED, a widget's own APPWIDGET_UPDATE_FORCE). Each manifest receiver is
     * wrapped so that it gets the implicit broadcasts its filter matches and its own explicit ones.
     */
    public static void deliverExplicitBroadcastsToTheirComponent(Application app) {
        String[] explicitOnly = {AppWidgetManager.ACTION_APPWIDGET_DELETED, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED,
                "android.appwidget.action.APPWIDGET_UPDATE_FORCE"};
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            final BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            final IntentFilter own = wrapper.getIntentFilter();
            IntentFilter filter = new IntentFilter(own);
            for (String action : explicitOnly) filter.addAction(action);
            app.unregisterReceiver(receiver);
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getComponent() == null ? own.matchAction(intent.getAction())
                            : intent.getComponent().getClassName().equals(receiver.getClass().getName())) {
                        receiver.onReceive(context, intent);
                    }
                }
            }, filter);
        }
    }

    /** The client keeps one instance for the process; a new test's application gets its own. */
    public static void resetClient() throws ReflectiveOperationException {
        Field instance = GoogleAnalyticsClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Adds a widget of the provider's kind as a launcher does: the widget gets an id, a size of
     * 320x180dp in its options, and the provider its first update.
     */
    public static int addWidget(Application app, Class<? extends AppWidgetProvider> provider, int layout) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(provider, layout);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180);
        manager.updateAppWidgetOptions(id, options);
        return id;
    }

    public interface Condition {
        boolean holds();
    }

    /** Runs the main looper while the app's worker threads answer, for up to 20 seconds. */
    public static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle();
            Thread.sleep(20);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
