/*
 * Wraps Google Sign-In and the Google Analytics management and reporting REST APIs behind a
 * singleton whose state is mostly static: the API client, the context, the signed-in account and
 * the OAuth token. The sign-in methods fill the account fields through updateSignInState. Each API
 * call then goes through sendRequest on a new thread, which fetches a token with GoogleAuthUtil,
 * sends the HTTP request with a bearer header and hands an ApiResponse to a callback. The list
 * methods return the response's items array, while executeBatchGet posts several ReportRequest
 * bodies in one batch and turns each report into a ReportResult whose values are filled per date
 * bucket. getInstance must run first, because it sets the context and builds the API client that
 * every other call reads, and all callbacks run on the request thread.
 */
package org.calmelio.analytics;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.common.io.ByteStreams;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.calmelio.analytics.util.DateUtils2;
import org.calmelio.analytics.util.RemoteLogger;
import org.calmelio.analytics.util.VersionChecker;
import org.calmelio.analytics.util.WidgetCounter;

/**
 * Created only through getInstance; most of its state lives in static fields that TokenRefreshTask
 * also reads and writes.
 */
public class GoogleAnalyticsClient {

    /**
     * Last result given to updateSignInState, including null or failed results; the only field
     * kept per instance.
     */
    private GoogleSignInResult signInResult;
    private static String photoUrl;
    /**
     * Set only by the constructor, so the context from the first getInstance call stays in use for
     * all later requests.
     */
    private static Context context;
    /**
     * Set by a successful sign-in and cleared by signOut; token fetches need it non-null with an
     * Account.
     */
    private static GoogleSignInAccount signedInAccount;
    private static String email;
    /**
     * Email stored in WidgetPrefs, read again on each getInstance call and used in error logs when
     * no sign-in email is set.
     */
    private static String savedEmail;
    private static String displayName;
    private static GoogleAnalyticsClient instance;

    /**
     * Shared OAuth token, written by fetchToken and TokenRefreshTask and set to null on sign-out;
     * requests are refused while it is null.
     */
    static String token;
    /**
     * Built once in the constructor; sign-in, sign-out and token fetching connect or reconnect it
     * first.
     */
    private static GoogleApiClient apiClient;
    /**
     * Android account of the last successful sign-in, set to null after a failed or null result;
     * bindAccount gives it to a credential.
     */
    private static Account account;

    /**
     * Prefixes oauth2: and appends each scope followed by a space, so {"a", "b"} gives "oauth2:a b
     * " with a trailing space and an empty array gives "oauth2:".
     */
    static String buildAuthScope(String[] scopes) {
        String result = "oauth2:";
        for (String s : scopes) {
            result += s + " ";
        }
        return result;
    }

    public static GoogleSignInAccount getSignedInAccount() {
        return signedInAccount;
    }

    /**
     * Returns the shared array itself, which fetchToken replaces with whatever scopes it is given.
     */
    public static String[] getScopes() {
        return scopes;
    }

    /**
     * Used by the list and report methods; onResult is called on the request thread.
     */
    public interface ResultCallback<T> {
        void onResult(T result);
    }

    /**
     * Asks sign-in for the read-only Analytics scope plus email, id and profile, and builds the
     * shared API client. Because it writes static fields, it must run only once, which getInstance
     * ensures.
     */
    private GoogleAnalyticsClient(Context context) {
        GoogleSignInOptions gso;
        GoogleAnalyticsClient.context = context;
        GoogleSignInOptions.Builder googleSignInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        final Scope scope = new Scope("https://www.googleapis.com/auth/analytics.readonly");

        googleSignInOptionsBuilder.requestScopes(scope);
        googleSignInOptionsBuilder.requestEmail();
        googleSignInOptionsBuilder.requestId();
        googleSignInOptionsBuilder.requestProfile();
        gso = googleSignInOptionsBuilder.build();


        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(context);
        apiClientBuilder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                System.out.println("onConnectionFailed");
            }
        });

        // Each time the client connects, this schedules a background token refresh.
        apiClientBuilder.addConnectionCallbacks(new AuthRetryListener(this, context));
        apiClientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
        apiClient = apiClientBuilder.build();
    }

    /**
     * Binds a read-only Analytics credential to the account set by updateSignInState; any
     * Throwable is caught and shown as a long toast prefixed with 2: rather than passed on.
     */
    private void bindAccount() {
        try {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(new String[]{"https://www.googleapis.com/auth/analytics.readonly"}));
            credential.setSelectedAccount(account);

        } catch (Throwable e) {
            Toast.makeText(context, "2: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null until a successful sign-in has set the account.
     */
    public String getAccountDisplayName() {
        return signedInAccount != null ? signedInAccount.getDisplayName() : null;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Null before any sign-in attempt; after a failed attempt it holds that failed result.
     */
    public GoogleSignInResult getSignInResult() {
        return signInResult;
    }

    /**
     * Default scope list; fetchToken overwrites it with the array it receives, and
     * TokenRefreshTask reads whatever is stored here.
     */
    static String[] scopes = {"https://www.googleapis.com/auth/analytics.readonly"};


    /**
     * Fetches segments on a background thread and calls back with the items array on 200, an empty
     * array on 403, and null on any other code, including the negative local failure codes.
     */
    public static void listSegments(final ResultCallback<JsonArray> callback) {
        final String url = "https://www.googleapis.com/analytics/v3/management/segments";

        sendRequest(url, null, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.getCode() == 200) {

                    System.out.println("profiles SUCCESS: " + response.getBody());

                    Gson gson = new Gson();
                    JsonElement result = gson.fromJson(response.getBody(), JsonElement.class);

                    JsonArray result2 = result.getAsJsonObject().get("items").getAsJsonArray();

                    callback.onResult(result2);

                } else if (response.getCode() == 403) {
                    callback.onResult(new JsonArray());
                } else {
                    System.out.println("ERROR: " + response.getCode() + " " + response.getBody());
                    callback.onResult(null);
                }
            }
        });
    }


    /**
     * Sends every request in one reports:batchGet POST. On 200, report i is paired with
     * requests.get(i), so the reports array is read in request order. On 400 or any other code,
     * including local failures, the callback still gets one placeholder ReportResult per request
     * with that code, single-zero value lists and an empty type, so results can always be indexed
     * by request position.
     */
    public static void executeBatchGet(final List<ReportRequest> requests, final ResultCallback<List<ReportResult>> callback) {
        final String url = "https://analyticsreporting.googleapis.com/v4/reports:batchGet";
        System.out.println("=====requests.size() = " + requests.size());

        // Joins the request objects with a comma and newline: two requests give obj1,\nobj2, one
        // gives that object alone, and none leaves the array empty.
        String items = "";
        for (ReportRequest request : requests) {
            if (!items.isEmpty()) items += ",\n";
            items += request.toString();
        }
        String postData = "{\n" +
                "  \"reportRequests\":\n" +
                "  [\n" +
                items +
                "  ]\n" +
                "}";

        System.out.println("=====req: " + postData);

        sendRequest(url, postData, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse result) {
                if (result.getCode() == 200) {

                    Gson gson = new Gson();
                    JsonElement element = gson.fromJson(result.getBody(), JsonElement.class);

                    JsonArray reports = element.getAsJsonObject().get("reports").getAsJsonArray();


                    List<ReportResult> array = new ArrayList<>();
                    for (int i = 0; i < reports.size(); i++) {
                        JsonObject report = reports.get(i).getAsJsonObject();

                        ReportRequest request = requests.get(i);


                        // Values kept when the report has no rows: both totals are 0 and the range
                        // runs from 0 to 100.
                        Double total = 0.0;
                        Double compareTotal = 0.0;
                        Double max = 100.0;
                        Double min = 0.0;

                        JsonArray rows = report.getAsJsonObject("data").getAsJsonArray("rows");
                        // Metric type from the first metric header entry; it is read whether or
                        // not rows exist.
                        String type = report.getAsJsonObject("columnHeader").getAsJsonObject("metricHeader").getAsJsonArray("metricHeaderEntries").get(0).getAsJsonObject().get("type").getAsString();

                        if (rows != null) {
                            // Entry 0 of totals belongs to the first date range; when a compare
                            // range is set, entry 1 holds the comparison total.
                            total = Double.parseDouble(report.getAsJsonObject("data").getAsJsonArray("totals").get(0).getAsJsonObject().getAsJsonArray("values").get(0).getAsString());
                            if (!request.getCompareStartDate().isEmpty() && !request.getCompareEndDate().isEmpty()) {
                                compareTotal = Double.parseDouble(report.getAsJsonObject("data").getAsJsonArray("totals").get(1).getAsJsonObject().getAsJsonArray("values").get(0).getAsString());
                            }
                            min = Double.parseDouble(report.getAsJsonObject("data").getAsJsonArray("minimums").get(0).getAsJsonObject().getAsJsonArray("values").get(0).getAsString());
                            max = Double.parseDouble(report.getAsJsonObject("data").getAsJsonArray("maximums").get(0).getAsJsonObject().getAsJsonArray("values").get(0).getAsString());
                        }

                        // In each row, the metrics list has one entry per date range, so the main
                        // series reads column 0 and the comparison reads column 1. Only the main
                        // series is cut off at the current time (addMax true).
                        List<Double> values = collectMetricValues(request.getStartDate(), request.getEndDate(), request.getDimension(), request.getTimeZone(), report, true, 0);
                        List<Double> compareValues = new ArrayList<>();
                        if (!request.getCompareStartDate().isEmpty() && !request.getCompareEndDate().isEmpty()) {
                            compareValues = collectMetricValues(request.getCompareStartDate(), request.getCompareEndDate(), request.getDimension(), request.getTimeZone(), report, false, 1);
                        }


                        array.add(new ReportResult(200, values, compareValues, total, compareTotal, min, max, type));
                    }
                    callback.onResult(array);

                } else if (result.getCode() == 400) {

                    // One placeholder per request; on 400 the posted JSON is printed next to each
                    // error.
                    List<ReportResult> list = new ArrayList<>();
                    for (int i = 0; i < requests.size(); i++) {
                        System.out.println("ERROR: " + result.getCode() + " " + result.getBody());
                        System.out.println(postData);
                        list.add(new ReportResult(result.getCode(), Arrays.asList(0.0), Arrays.asList(0.0), 0.0, 0.0, 0.0, 0.0, ""));
                    }

                    callback.onResult(list);
                } else {
                    List<ReportResult> list = new ArrayList<>();
                    for (int i = 0; i < requests.size(); i++) {
                        System.out.println("ERROR: " + result.getCode() + " " + result.getBody());
                        list.add(new ReportResult(result.getCode(), Arrays.asList(0.0), Arrays.asList(0.0), 0.0, 0.0, 0.0, 0.0, ""));
                    }
                    callback.onResult(list);
                }
            }
        });
    }

    /**
     * Returns the shared client and creates it on first use. Every call reads the saved email
     * again and starts connecting if the client is not connected. connect() does not wait for the
     * connection, so isConnected can still be false right after this returns.
     */
    public static GoogleAnalyticsClient getInstance(Context context) {
        savedEmail = WidgetPrefs.getString("email", "", context, 0);
        if (instance == null) {
            instance = new GoogleAnalyticsClient(context);
            // Registered once, in addition to the listeners added in the constructor, so each
            // connect event reaches both sets.
            apiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    System.out.println("!!!!! " + connectionResult.getErrorMessage());
                }
            });
            apiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnectionSuspended(int cause) {
                    System.out.println("mGoogleApiClient: Connection suspended");

                    // A suspended connection is reconnected at once.
                    apiClient.reconnect();


                }

                @Override
                public void onConnected(Bundle bundle) {
                    System.out.println("mGoogleApiClient: connected");
                }
            });

            System.out.println("!!!!+++++++++" + apiClient.isConnected());
        }

        // Checked on every call, so fetching the singleton also restarts a dropped connection.
        if (apiClient != null && !apiClient.isConnected()) {
            System.out.println("+++++++++");
            apiClient.connect();
        }

        return instance;
    }

    /**
     * Produces one value per date bucket from the start date to the last date, with 0.0 for
     * buckets that have no row. Rows are keyed by their first dimension value and buckets by
     * DateUtils2.toDateKey for the same dimension, so the two must produce matching strings. For
     * example, a dimension that steps one day, over three days, with a row only for the middle day
     * gives [0.0, v, 0.0]. With no dimension, the list holds the single total for this column.
     */
    private static List<Double> collectMetricValues(String startDate, String endDate, String dimension, String timeZone, JsonObject report, boolean addMax, int metricColumnNumber) {

        JsonArray rows = report.getAsJsonObject("data").getAsJsonArray("rows");

        List<Double> metricValues = new ArrayList<>();
        Map<String, Double> dimensionsMap = new LinkedHashMap<>();

        System.out.println("rows=" + rows);

        if (rows != null) {
            if (dimension != null && !dimension.isEmpty()) {
                for (int i = 0; i < rows.size(); i++) {
                    // A repeated dimension value overwrites the earlier one; lookups below go by
                    // key, so insertion order does not matter.
                    dimensionsMap.put(rows.get(i).getAsJsonObject().getAsJsonArray("dimensions").get(0).getAsString(), Double.parseDouble(rows.get(i).getAsJsonObject().getAsJsonArray("metrics").get(metricColumnNumber).getAsJsonObject().getAsJsonArray("values").get(0).getAsString()));
                }
            }
        }


        // The walk starts at midnight of the start date in the default zone; hours, minutes and
        // seconds are cleared but milliseconds are kept.
        Date start = DateUtils2.parseRelativeDate(startDate, timeZone, false);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        Date topDate = new Date(calendar.getTime().getTime());

        // calendar now holds the end date exactly as returned, with no truncation.
        Date end = DateUtils2.parseRelativeDate(endDate, timeZone, true);

        calendar.setTime(end);
        Date end2 = new Date(end.getTime());
        if (timeZone != null) {
            // current wall-clock time of the given time zone, expressed in the default zone
            Calendar calendar1 = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
            Calendar calendar2 = Calendar.getInstance();
            calendar2.set(Calendar.YEAR, calendar1.get(Calendar.YEAR));
            calendar2.set(Calendar.MONTH, calendar1.get(Calendar.MONTH));
            calendar2.set(Calendar.DAY_OF_MONTH, calendar1.get(Calendar.DAY_OF_MONTH));
            calendar2.set(Calendar.HOUR_OF_DAY, calendar1.get(Calendar.HOUR_OF_DAY));
            calendar2.set(Calendar.MINUTE, calendar1.get(Calendar.MINUTE));
            calendar2.set(Calendar.SECOND, calendar1.get(Calendar.SECOND));
            calendar2.set(Calendar.MILLISECOND, calendar1.get(Calendar.MILLISECOND));
            // At 09:00 in the report's zone, end2 becomes 09:00 today on the device clock, so it
            // can be compared with dates built in the default zone.
            end2 = calendar2.getTime();
        }

        // The main series stops at the earlier of the end date and now; the comparison uses the
        // full end date. For example, with an end of 23:59 today and now at 14:00, lastDate is
        // 14:00: today's midnight bucket is added, and the next midnight ends the walk.
        Date lastDate = addMax ? new Date(Math.min(calendar.getTime().getTime(), end2.getTime())) : new Date(calendar.getTime().getTime());

        if (dimension != null && !dimension.isEmpty()) {

            // The first bucket is always added, so a start after the end still yields one value.
            while (true) {

                String key = DateUtils2.toDateKey(topDate, dimension);

                Double value = dimensionsMap.get(key);
                if (value == null) {
                    value = 0.0;
                }
                metricValues.add(value);

                // The date that passes lastDate is never looked up or added.
                topDate = DateUtils2.advanceDate(topDate, dimension);
                if (topDate.getTime() > lastDate.getTime()) break;
            }
        }

        if (metricValues.isEmpty()) {
            // Reached only without a dimension; totals entry metricColumnNumber is the total for
            // that date range.
            metricValues.add(Double.parseDouble(report.getAsJsonObject("data").getAsJsonArray("totals").get(metricColumnNumber).getAsJsonObject().getAsJsonArray("values").get(0).getAsString()));
        }

        return metricValues;
    }

    /**
     * Each request gets its own new thread, so the caller never blocks on the token fetch or the
     * network; a null postData means GET, otherwise POST. The callback runs on that thread, so
     * callers must switch to the main thread before touching views.
     */
    public static void sendRequest(final String url, final String postData, final ResponseCallback callback) {
        new Thread() {
            @Override
            public synchronized void run() {
                super.run();

                sendAuthorizedRequest(url, postData, callback, true);
            }
        }.start();
    }


    private static String getToken() {
        return token;
    }

    /**
     * Runs on the request thread, because GoogleAuthUtil.getToken blocks. It replaces the shared
     * scopes, starts a reconnect without waiting for it, and fetches a fresh token only when a
     * signed-in Account exists; otherwise the callback gets the cached token, which may be null.
     * Auth, IO and security failures call back with null instead.
     */
    private static void fetchToken(Context context, String[] scope, ResultCallback<String> callback) {
        try {
            if (!apiClient.isConnected()) {
                apiClient.reconnect();
            }

            scopes = scope;
            String authScope = GoogleAnalyticsClient.buildAuthScope(scopes);
            if (getSignedInAccount() != null && getSignedInAccount().getAccount() != null) {
                token = GoogleAuthUtil.getToken(context, getSignedInAccount().getAccount(), authScope);
                System.out.println("=====get new token");
            }

            callback.onResult(token);
            return;
        } catch (GoogleAuthException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        callback.onResult(null);
    }


    /**
     * Authorisation is decided by the static token, not by fetchedToken, so a stale cached token
     * can still be sent. The refresh flag is not read. Local failures use negative codes: -5 not
     * authorised, -2 bad URL, -3 IO, -4 anything else. Every non-200 outcome is also reported to
     * RemoteLogger.
     */
    private static void sendAuthorizedRequest(final String url, final String postData, final ResponseCallback callback, boolean refresh) {

        fetchToken(context, getScopes(), new ResultCallback<String>() {
            @Override
            public void onResult(String fetchedToken) {
                // Keeps the server message so the catch-all log can include it; it stays empty if
                // the failure happens before a response.
                String data = "";
                try {
                    if (getToken() == null) {
                        callback.onResponse(new ApiResponse(-5, "Not Authorised"));
                        // The log uses the sign-in email, or the saved email when none is set.
                        RemoteLogger.logError(url, -5, "Not Authorised", postData,
                                email != null ? email : savedEmail, displayName, null,
                                WidgetCounter.countRealWidgets(context), VersionChecker.versionName);
                        return;
                    }

                    // The connection is wrapped by Firebase Performance Monitoring so the request
                    // is traced.
                    HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
                    if (postData == null) {
                        urlConnection.setRequestMethod("GET");
                    } else {
                        urlConnection.setRequestMethod("POST");
                    }
                    // 10 s limits for connecting and for each read; a timeout throws an
                    // IOException, which is reported as -3.
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setRequestProperty("Authorization", "Bearer " + getToken());

                    if (postData != null) {
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setDoOutput(true);
                        // The body is sent as UTF-8 bytes to match the JSON content type.
                        byte[] outputInBytes = postData.getBytes("UTF-8");
                        OutputStream os = urlConnection.getOutputStream();
                        os.write(outputInBytes);
                        os.close();
                    }

                    // getResponseCode sends the request if it has not been sent yet; reading the
                    // body of an error status would throw, so only 200 reads it.
                    int status = urlConnection.getResponseCode();
                    System.out.println("status: " + status);

                    if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        data = urlConnection.getResponseMessage();
                        // A 401 is handed back with the status message as its body and is not
                        // retried here.
                        callback.onResponse(new ApiResponse(status, urlConnection.getResponseMessage()));
                        RemoteLogger.logError(url, status, urlConnection.getResponseMessage(), postData,
                                email != null ? email : savedEmail, displayName, null,
                                WidgetCounter.countRealWidgets(context), VersionChecker.versionName);
                    } else if (status == HttpURLConnection.HTTP_OK) {
                        // Only exactly 200 reads the body; other 2xx codes go to the else branch
                        // and get the status message.
                        InputStream inputStream = urlConnection.getInputStream();
                        data = readStream(inputStream);
                        callback.onResponse(new ApiResponse(status, data));
                    } else {
                        data = urlConnection.getResponseMessage();
                        callback.onResponse(new ApiResponse(status, urlConnection.getResponseMessage()));
                        RemoteLogger.logError(url, status, urlConnection.getResponseMessage(), postData,
                                email != null ? email : savedEmail, displayName, null,
                                WidgetCounter.countRealWidgets(context), VersionChecker.versionName);
                    }

                } catch (MalformedURLException e) {
                    // This catch must come before the IOException one, because
                    // MalformedURLException is an IOException; in the other order it would be
                    // reported as -3 instead of -2.
                    e.printStackTrace();
                    callback.onResponse(new ApiResponse(-2, e.getMessage()));
                    RemoteLogger.logError(url, -2, e.getMessage(), postData,
                            email != null ? email : savedEmail, displayName, null,
                            WidgetCounter.countRealWidgets(context), VersionChecker.versionName);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onResponse(new ApiResponse(-3, e.getMessage()));
                    RemoteLogger.logError(url, -3, e.getMessage(), postData,
                            email != null ? email : savedEmail, displayName, null,
                            WidgetCounter.countRealWidgets(context), VersionChecker.versionName);
                } catch (Exception e) {
                    // An exception thrown inside callback.onResponse also ends up here, so the
                    // same callback can be called a second time with -4.
                    e.printStackTrace();
                    callback.onResponse(new ApiResponse(-4, e.getMessage()));
                    RemoteLogger.logError(url, -4, e.getMessage() + " (" + data + ")", postData,
                            email != null ? email : savedEmail, displayName, null,
                            WidgetCounter.countRealWidgets(context), VersionChecker.versionName);
                }
            }
        });

    }


    /**
     * Reads the whole stream into a String using the platform default charset and returns null if
     * reading fails; closing the stream is left to the caller.
     */
    public static String readStream(InputStream is) {
        String out = null;
        try {
            out = new String(ByteStreams.toByteArray(is));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out;
    }


    /**
     * Copies a successful result's account, photo URL, email and display name into the static
     * fields, and sets account to null on a failed or null result. A failure keeps the earlier
     * signedInAccount, email and name; only signOut clears signedInAccount.
     */
    private void updateSignInState(GoogleSignInResult result) {
        if (result != null) {
            if (result.isSuccess()) {
                signedInAccount = result.getSignInAccount();
                if (signedInAccount != null) {
                    if (signedInAccount.getPhotoUrl() != null) {
                        photoUrl = signedInAccount.getPhotoUrl().toString();
                    } else {
                        // An account without a photo clears any URL left from an earlier sign-in.
                        photoUrl = null;
                    }
                    email = signedInAccount.getEmail();
                    displayName = signedInAccount.getDisplayName();
                }
                System.out.println("photoUrl: " + photoUrl);
                System.out.println("email: " + email);
                System.out.println("displayName: " + displayName);
                account = signedInAccount.getAccount();
            } else {
                account = null;
            }
        } else {
            account = null;
        }
        signInResult = result;
    }

    public interface SignOutCallback {
        void onComplete(Status status);
    }

    /**
     * Sign-out and the callback happen only if the client is already connected right after the
     * connect call, because connect() does not wait.
     */
    public void signOut(final SignOutCallback callback) {
        System.out.println("signOut");
        if (!apiClient.isConnected()) {
            apiClient.connect();
        }

        if (apiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new com.google.android.gms.common.api.ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    System.out.println("signOut true");
                    apiClient.disconnect();


                    // clearToken blocks, so it runs on its own thread. The callback below is
                    // called as soon as this thread starts, so token and account may still be set
                    // when it runs.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                GoogleAuthUtil.clearToken(context, token);
                            } catch (GoogleAuthException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                // signed out even when the token could not be revoked
                                token = null;
                                signedInAccount = null;
                                account = null;
                            }
                        }
                    }.start();

                    callback.onComplete(status);
                }
            });
        }
    }

    public interface SignInCallback {
        public void onSignedIn(GoogleSignInResult result);
    }

    /**
     * Tries a silent sign-in with the account granted earlier, stores the outcome through
     * updateSignInState, then passes the same result to the callback, even if it failed.
     */
    public void signIn(final SignInCallback callback) {

        System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++++++" + apiClient.isConnected());
        if (!apiClient.isConnected()) {
            apiClient.connect();
        }

        Auth.GoogleSignInApi.silentSignIn(apiClient).setResultCallback(new com.google.android.gms.common.api.ResultCallback<GoogleSignInResult>() {
            @Override
            public void onResult(GoogleSignInResult result) {
                updateSignInState(result);
                System.out.println("++++++++++++++++ singed in +++++++++++++++++++++++");
                callback.onSignedIn(result);
            }
        });
    }

    /**
     * Opens the interactive account chooser instead of the silent path used by signIn.
     */
    public void startSignIn(AppCompatActivity activity) {
        System.out.println("singin");
        if (!apiClient.isConnected()) {
            apiClient.connect();
        }
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        System.out.println("singin1");
        // The activity must pass the matching result Intent to handleSignInResult.
        activity.startActivityForResult(signInIntent, WidgetPrefs.RC_SIGN_IN);
    }

    public String getEmail() {
        return email;
    }

    /**
     * Reads the sign-in outcome from the activity result Intent and stores it the same way a
     * silent sign-in does; no callback follows.
     */
    public void handleSignInResult(Intent data) {
        System.out.println("singin2");
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        System.out.println("singin3");
        updateSignInState(result);
    }


    /**
     * Same response handling as listSegments: items on 200, an empty array on 403, null otherwise.
     */
    public static void listAccounts(final ResultCallback<JsonArray> callback) {

        String url = "https://www.googleapis.com/analytics/v3/management/accounts";

        sendRequest(url, null, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.getCode() == 200) {
                    System.out.println("accounts SUCCESS: " + response.getBody());

                    Gson gson = new Gson();
                    JsonElement result = gson.fromJson(response.getBody(), JsonElement.class);

                    JsonArray result2 = result.getAsJsonObject().get("items").getAsJsonArray();

                    callback.onResult(result2);
                } else if (response.getCode() == 403) {
                    callback.onResult(new JsonArray());
                } else {
                    System.out.println("ERROR: " + response.getCode() + " - " + response.getBody());
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * accountId is placed into the path as given, with no escaping, so it must already be
     * URL-safe; responses are handled as in listAccounts.
     */
    public static void listWebProperties(String accountId, final ResultCallback<JsonArray> callback) {
        final String url = "https://www.googleapis.com/analytics/v3/management/accounts/" + accountId + "/webproperties";

        sendRequest(url, null, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.getCode() == 200) {
                    System.out.println("webproperties SUCCESS: " + response.getBody());

                    Gson gson = new Gson();
                    JsonElement result = gson.fromJson(response.getBody(), JsonElement.class);

                    JsonArray result2 = result.getAsJsonObject().get("items").getAsJsonArray();

                    callback.onResult(result2);
                } else if (response.getCode() == 403) {
                    callback.onResult(new JsonArray());
                } else {
                    System.out.println("ERROR: " + response.getCode() + " " + response.getBody());
                    callback.onResult(null);
                }
            }
        });
    }


    /**
     * Both ids are placed into the path unescaped; responses are handled as in listAccounts.
     */
    public static void listProfiles(String accountId, String webPropertyId, final ResultCallback<JsonArray> callback) {
        final String url = "https://www.googleapis.com/analytics/v3/management/accounts/" + accountId + "/webproperties/" + webPropertyId + "/profiles";

        sendRequest(url, null, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.getCode() == 200) {
                    System.out.println("profiles SUCCESS: " + response.getBody());

                    Gson gson = new Gson();
                    JsonElement result = gson.fromJson(response.getBody(), JsonElement.class);

                    JsonArray result2 = result.getAsJsonObject().get("items").getAsJsonArray();

                    callback.onResult(result2);
                } else if (response.getCode() == 403) {
                    callback.onResult(new JsonArray());
                } else {
                    System.out.println("ERROR: " + response.getCode() + " " + response.getBody());
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * All three ids are placed into the path unescaped; responses are handled as in listAccounts.
     */
    public static void listGoals(String accountId, String webPropertyId, String profileId, final ResultCallback<JsonArray> callback) {
        final String url = "https://www.googleapis.com/analytics/v3/management/accounts/" + accountId + "/webproperties/" + webPropertyId
                + "/profiles/" + profileId + "/goals";

        System.out.println("GET: " + url);
        sendRequest(url, null, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.getCode() == 200) {
                    System.out.println("goals SUCCESS: " + response.getBody());

                    Gson gson = new Gson();
                    JsonElement result = gson.fromJson(response.getBody(), JsonElement.class);

                    JsonArray result2 = result.getAsJsonObject().get("items").getAsJsonArray();

                    callback.onResult(result2);
                } else if (response.getCode() == 403) {
                    callback.onResult(new JsonArray());
                } else {
                    System.out.println("ERROR: " + response.getCode() + " " + response.getBody());
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Runs a silent sign-in first so the account is current, then sends the batch whether or not
     * sign-in succeeded. If no token is cached, each result comes back as a placeholder with code
     * -5.
     */
    public void requestReports(final List<ReportRequest> requests, final ResultCallback<List<ReportResult>> callback) {
        System.out.println("---1");

        signIn(new SignInCallback() {
            @Override
            public void onSignedIn(GoogleSignInResult result) {
                System.out.println("gut " + result.isSuccess());
                bindAccount();

                executeBatchGet(requests, callback);
            }
        });
    }

    public String getDisplayName() {
        return displayName;
    }

    public interface ResponseCallback {
        void onResponse(ApiResponse response);
    }

    /**
     * Holds an HTTP status with its body or message, or a negative local failure code with the
     * exception message.
     */
    public static class ApiResponse {
        private int code;
        private String body;

        public ApiResponse(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public String getBody() {
            return body;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Describes one reportRequests entry, which toString renders as JSON text for executeBatchGet.
     * Fields default to empty strings except timeZone, which defaults to null. The date getters
     * resolve the stored strings through DateUtils2 in the request's time zone, passing true for
     * end dates and false for start dates.
     */
    public static class ReportRequest {
        private String viewId = "";
        private String startDate = "";
        private String endDate = "";
        private String compareStartDate = "";
        private String compareEndDate = "";
        private String metricExpression = "";
        private String dimension = "";
        private String goal = "";
        private String timeZone = null;
        private String segmentId = "";

        public String getCompareEndDate() {
            return DateUtils2.resolveDateString(compareEndDate, getTimeZone(), true);
        }

        public String getCompareStartDate() {
            return DateUtils2.resolveDateString(compareStartDate, getTimeZone(), false);
        }

        public String getDimension() {
            return dimension;
        }

        public String getEndDate() {
            return DateUtils2.resolveDateString(endDate, getTimeZone(), true);
        }

        public String getGoal() {
            return goal;
        }

        /**
         * Turns the shorthand user, in any letter case, into ga:users, and puts the goal into a
         * {goal} placeholder: x{goal}y with goal 5 gives x5y. The mapping rewrites the stored
         * field, so later calls see ga:users.
         */
        public String getMetricExpression() {

            if (metricExpression.equalsIgnoreCase("user")) {
                metricExpression = "ga:users";
            }

            return metricExpression.replace("{goal}", getGoal());
        }

        public String getSegmentId() {
            return segmentId;
        }

        public String getStartDate() {
            return DateUtils2.resolveDateString(startDate, getTimeZone(), false);
        }

        public String getTimeZone() {
            return timeZone;
        }

        public String getViewId() {
            return viewId;
        }


        /**
         * Builds the JSON by joining strings, with no escaping, so ids, dates and expressions must
         * not contain quotes or backslashes. A segment adds a segments array plus a ga:segment
         * dimension, which becomes the only dimension when none other is set. With view 123 and no
         * dimension or segment, the result is just viewId, one dateRanges entry and metrics.
         */
        @Override
        public String toString() {

            String segment = "";
            String segmentDimension = "";
            if (getSegmentId() != null && !getSegmentId().isEmpty()) {
                segment = ",\n" +
                        "      \"segments\":\n" +
                        "      [\n" +
                        "        {\"segmentId\": \"" + getSegmentId() + "\"}\n" +
                        "      ]\n";

                segmentDimension = "        ,{\"name\": \"ga:segment\"}\n";
            }

            String dimension = "";
            if (getDimension() != null && !getDimension().isEmpty()) {
                dimension = ",\n" +
                        "      \"dimensions\":\n" +
                        "      [\n" +
                        "        {\"name\": \"" + getDimension() + "\"}\n" +
                        segmentDimension +
                        "      ]\n";
            }else if (!segmentDimension.isEmpty()) {
                dimension = ",\n" +
                        "      \"dimensions\":\n" +
                        "      [\n" +
                        "        {\"name\": \"ga:segment\"}\n" +
                        "      ]\n";
            }

            String query = "{\"startDate\": \"" + getStartDate() + "\", \"endDate\": \"" + getEndDate() + "\"}\n" ;

            // This checks the raw fields, while executeBatchGet checks the resolved getters; the
            // two must agree for totals entry 1 and metrics column 1 to exist.
            if (!compareStartDate.isEmpty() && !compareEndDate.isEmpty()) {
                query += ",{\"startDate\": \"" + getCompareStartDate() + "\", \"endDate\": \"" + getCompareEndDate() + "\"}\n";
            }

            return "{\n" +
                    "      \"viewId\": \"" + getViewId() + "\",\n" +
                    "      \"dateRanges\": [" +
                    query +
                    "],\n" +
                    "      \"metrics\": [{\"expression\": \"" + getMetricExpression() + "\"}]" +
                    dimension +
                    segment +
                    "    }\n";
        }

        public void setCompareEndDate(String compareEndDate) {
            this.compareEndDate = compareEndDate;
        }

        public void setCompareStartDate(String compareStartDate) {
            this.compareStartDate = compareStartDate;
        }

        public void setDimension(String dimension) {
            this.dimension = dimension;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public void setGoal(String goal) {
            this.goal = goal;
        }

        public void setSegmentId(String segmentId) {
            this.segmentId = segmentId;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public void setTimeZone(String timeZone) {
            this.timeZone = timeZone;
        }

        public void setViewId(String viewId) {
            this.viewId = viewId;
        }

        public void setMetricExpression(String metricExpression) {
            this.metricExpression = metricExpression;
        }
    }

    /**
     * One report's outcome: statusCode 200 for a parsed report, otherwise the HTTP or negative
     * local code with zero placeholders. values has one entry per date bucket, or the single
     * total; compareValues is empty when no compare range was requested.
     */
    public static class ReportResult {
        private List<Double> values;
        List<Double> compareValues;
        private Double total;
        private Double compareTotal;
        private int statusCode;
        private String type;

        public ReportResult(int statusCode, List<Double> values, List<Double> compareValues, Double total, Double compareTotal, Double min, Double max, String type) {
            this.statusCode = statusCode;
            this.values = values;
            this.compareValues = compareValues;
            this.total = total;
            this.compareTotal = compareTotal;
            this.type = type;
        }

        public List<Double> getCompareValues() {
            return compareValues;
        }

        public Double getCompareTotal() {
            return compareTotal;
        }

        public List<Double> getValues() {
            return values;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public Double getTotal() {
            return total;
        }

        public String getType() {
            return type;
        }
    }
}
