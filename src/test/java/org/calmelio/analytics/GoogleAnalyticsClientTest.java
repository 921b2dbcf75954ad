/*
 * Exercises GoogleAnalyticsClient against the replacement server that Host starts: sign-in and
 * sign-out, the list calls, batch reports with their day buckets and totals, and the status codes
 * for failures. Every client call is asynchronous. call() passes a callback that boxes the result,
 * then blocks in Host.waitFor until the callback has run. The expected lists come from
 * analytics-data.json, loaded fresh for each test. Report dates are either relative strings such
 * as "07DaysAgo" or ISO dates worked out from the first view's creation time in its timezone.
 */
package org.calmelio.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.calmelio.analytics.GoogleAnalyticsClient.ReportRequest;
import org.calmelio.analytics.GoogleAnalyticsClient.ReportResult;
import org.calmelio.analytics.GoogleAnalyticsClient.ResultCallback;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import stubs.server.HostRouting;
import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsClientTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ReplacementServer server;
    private Account account;
    private GoogleAnalyticsClient client;
    /**
     * The parsed data file. The list tests compare the client's results with it, and report dates
     * are worked out from its first view.
     */
    private JsonObject data;

    @Before
    public void setUp() throws Exception {
        server = Host.start(app);
        account = Host.addAccount(app, server);
        // The client keeps its token in a static field, which the sign-out test reads directly.
        client = GoogleAnalyticsClient.getInstance(app);
        try (InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream("/stubs/server/analytics-data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signInNeedsThePickAndSignOutForgetsIt() throws Exception {
        // An account and token exist, but a silent sign-in still fails until a pick has been
        // handled.
        assertFalse(silentSignIn().isSuccess());

        signIn();
        assertEquals(account.name, client.getEmail());
        assertTrue(silentSignIn().isSuccess());
        assertEquals(200, batch(request("ga:sessions", "07DaysAgo", "today")).getStatusCode());

        AtomicReference<Object> done = new AtomicReference<>();
        // Any non-null value passed to the callback counts as done.
        client.signOut(done::set);
        // Waits for both the callback and the static token to clear, so the checks below do not
        // race the sign-out.
        Host.waitFor(() -> done.get() != null && GoogleAnalyticsClient.token == null);
        assertFalse(silentSignIn().isSuccess());
        assertNull(AccountManager.get(app).peekAuthToken(account, Host.TOKEN_TYPE));
        // With no token the report fails without an HTTP response and comes back with status -5.
        assertEquals(-5, batch(request("ga:sessions", "07DaysAgo", "today")).getStatusCode());
    }

    @Test
    public void listsAreTheDataFilesItems() throws Exception {
        signIn();
        JsonObject dataAccount = data.getAsJsonArray("accounts").get(0).getAsJsonObject();
        JsonObject dataProperty = dataAccount.getAsJsonArray("webproperties").get(0).getAsJsonObject();
        JsonObject dataView = dataProperty.getAsJsonArray("views").get(0).getAsJsonObject();
        String a = id(dataAccount);
        String p = id(dataProperty);
        String v = id(dataView);

        assertSameItems(data.getAsJsonArray("accounts"), list(GoogleAnalyticsClient::listAccounts), "name");
        assertSameItems(dataAccount.getAsJsonArray("webproperties"), list(cb -> GoogleAnalyticsClient.listWebProperties(a, cb)), "name");
        // Views are compared on timezone as well as name, and segments on segmentId; fieldsOf
        // keeps order, so the item order must match too.
        assertSameItems(dataProperty.getAsJsonArray("views"), list(cb -> GoogleAnalyticsClient.listProfiles(a, p, cb)), "name", "timezone");
        assertSameItems(dataView.getAsJsonArray("goals"), list(cb -> GoogleAnalyticsClient.listGoals(a, p, v, cb)), "name");
        assertSameItems(data.getAsJsonArray("segments"), list(GoogleAnalyticsClient::listSegments), "name", "segmentId");
    }

    @Test
    public void batchGetGivesOneValuePerDaySummingToTheTotals() throws Exception {
        signIn();
        ReportRequest request = request("ga:sessions", "07DaysAgo", "today");
        // 15 to 8 days ago is 8 days inclusive, the same length as 7 days ago through today, so
        // both series have 8 values.
        request.setCompareStartDate("15DaysAgo");
        request.setCompareEndDate("08DaysAgo");

        ReportResult result = batch(request);

        assertEquals(200, result.getStatusCode());
        assertEquals(8, result.getValues().size());
        assertEquals(8, result.getCompareValues().size());
        assertTrue(result.getTotal() > 0 && result.getCompareTotal() > 0);
        // The delta is 0: each total must equal the exact sum of its per-day values.
        assertEquals(result.getTotal(), sum(result.getValues()), 0);
        assertEquals(result.getCompareTotal(), sum(result.getCompareValues()), 0);
    }

    @Test
    public void missingBucketsReadZeroAndNoDimensionReadsTheTotal() throws Exception {
        signIn();
        JsonObject view = firstView();
        ZoneId zone = ZoneId.of(view.get("timezone").getAsString());
        LocalDate created = Instant.parse(view.get("created").getAsString()).atZone(zone).toLocalDate();
        // Four days before the view's creation date through three days after: 8 days. Days before
        // creation must read exactly 0, and days from creation onward must read non-zero.
        LocalDate start = created.minusDays(4);
        LocalDate end = created.plusDays(3);

        ReportRequest straddling = request("ga:sessions", iso(start), iso(end));
        // The second segment from the data file; no comparison dates are set, so the comparison
        // list must be empty.
        straddling.setSegmentId(data.getAsJsonArray("segments").get(1).getAsJsonObject().get("segmentId").getAsString());
        ReportResult result = batch(straddling);
        assertEquals(8, result.getValues().size());
        for (int i = 0; i < 8; i++) {
            assertEquals(start.plusDays(i).isBefore(created), result.getValues().get(i) == 0);
        }
        assertEquals(result.getTotal(), sum(result.getValues()), 0);
        assertTrue(result.getCompareValues().isEmpty());

        // 30 to 24 days before start is 7 days, all before the view existed: status 200 with seven
        // zeros, not an error or an empty list.
        ReportResult empty = batch(request("ga:sessions", iso(start.minusDays(30)), iso(start.minusDays(24))));
        assertEquals(200, empty.getStatusCode());
        assertEquals(Collections.nCopies(7, 0.0), empty.getValues());
        assertEquals(0, empty.getTotal(), 0);

        ReportRequest noDimension = request("ga:sessions", "07DaysAgo", "yesterday");
        // With no dimension the report has one bucket, whose value equals the total.
        noDimension.setDimension("");
        ReportResult single = batch(noDimension);
        assertEquals(List.of(single.getTotal()), single.getValues());
    }

    @Test
    public void errorsGiveTheirStatusCodes() throws Exception {
        signIn();

        ReportResult unreadable = batch(request("ga:noSuchMetric", "07DaysAgo", "today"));
        assertEquals(400, unreadable.getStatusCode());
        // An unreadable request still returns one zero value alongside the 400.
        assertEquals(List.of(0.0), unreadable.getValues());

        int closed;
        // Port 0 picks a free port. The socket is closed at once, so nothing listens there when
        // HostRouting points the client at it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        HostRouting.install(closed);
        try {
            // A refused connection gives status -3, and a list call gives null.
            assertEquals(-3, batch(request("ga:sessions", "07DaysAgo", "today")).getStatusCode());
            assertNull(list(GoogleAnalyticsClient::listAccounts));
        } finally {
            // Routing is restored in finally so the steps below and tearDown reach the server
            // again.
            HostRouting.install(server.getPort());
        }

        AccountManager manager = AccountManager.get(app);
        manager.invalidateAuthToken(account.type, server.token());
        // The server's token is invalidated and replaced with one the server rejects, so reports
        // return 401 and lists return null.
        manager.setAuthToken(account, Host.TOKEN_TYPE, "ya29.revoked");
        assertEquals(401, batch(request("ga:sessions", "07DaysAgo", "today")).getStatusCode());
        assertNull(list(GoogleAnalyticsClient::listAccounts));
    }

    private GoogleSignInResult silentSignIn() throws InterruptedException {
        AtomicReference<GoogleSignInResult> result = new AtomicReference<>();
        client.signIn(result::set);
        Host.waitFor(() -> result.get() != null);
        return result.get();
    }

    /** As the configure screen does: a silent sign-in, then the chooser's pick. */
    private void signIn() throws InterruptedException {
        silentSignIn();
        // The extras an account chooser returns for a pick.
        client.handleSignInResult(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        assertTrue(client.getSignInResult().isSuccess());
    }

    private JsonObject firstView() {
        return data.getAsJsonArray("accounts").get(0).getAsJsonObject().getAsJsonArray("webproperties").get(0)
                .getAsJsonObject().getAsJsonArray("views").get(0).getAsJsonObject();
    }

    /**
     * Builds a daily (ga:date) report for the first view in its own timezone; tests change the
     * dimension or add comparison dates afterwards.
     */
    private ReportRequest request(String metric, String startDate, String endDate) {
        JsonObject view = firstView();
        ReportRequest request = new ReportRequest();
        request.setViewId(id(view));
        request.setTimeZone(view.get("timezone").getAsString());
        request.setMetricExpression(metric);
        request.setDimension("ga:date");
        request.setStartDate(startDate);
        request.setEndDate(endDate);
        return request;
    }

    private static ReportResult batch(ReportRequest request) throws InterruptedException {
        // One request in the batch, so exactly one result must come back.
        List<ReportResult> results = call(cb -> GoogleAnalyticsClient.executeBatchGet(List.of(request), cb));
        assertEquals(1, results.size());
        return results.get(0);
    }

    private static JsonArray list(Consumer<ResultCallback<JsonArray>> request) throws InterruptedException {
        return call(request);
    }

    private static <T> T call(Consumer<ResultCallback<T>> request) throws InterruptedException {
        AtomicReference<List<T>> box = new AtomicReference<>();
        // The result is wrapped in a list so a null result can be told apart from a callback that
        // has not run yet; this is how list() can return null.
        request.accept(result -> box.set(Collections.singletonList(result)));
        Host.waitFor(() -> box.get() != null);
        return box.get().get(0);
    }

    private static void assertSameItems(JsonArray expected, JsonArray actual, String... fields) {
        assertEquals(fieldsOf(expected, fields), fieldsOf(actual, fields));
    }

    private static List<List<String>> fieldsOf(JsonArray items, String... fields) {
        List<List<String>> out = new ArrayList<>();
        for (JsonElement item : items) {
            List<String> values = new ArrayList<>();
            // Each item becomes its id followed by the named fields, as strings.
            values.add(id(item.getAsJsonObject()));
            for (String field : fields) {
                values.add(item.getAsJsonObject().get(field).getAsString());
            }
            out.add(values);
        }
        return out;
    }

    private static String id(JsonObject item) {
        return item.get("id").getAsString();
    }

    private static String iso(LocalDate date) {
        return date.format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    private static double sum(List<Double> values) {
        double sum = 0;
        for (double v : values) {
            sum += v;
        }
        return sum;
    }
}
