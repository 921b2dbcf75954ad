// Stands in for the Analytics Reporting API v4 (reports:batchGet): computes each report from the
// replacement server's data file (a typical week of hourly counts per view, expanded over the
// asked dates in the view's time zone).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.time.temporal.IsoFields;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Reports {

    /** A metric: its API type and numerator / denominator base counts times a multiplier. */
    private record Metric(String name, String type, String num, String den, double mult) {
    }

    private static final Map<String, String[]> METRICS = new HashMap<>();

    static {
        String[][] table = {
                {"ga:sessions", "INTEGER", "ga:sessions", null, "1"},
                {"ga:users", "INTEGER", "ga:users", null, "1"},
                {"ga:pageviews", "INTEGER", "ga:pageviews", null, "1"},
                {"ga:newUsers", "INTEGER", "ga:newUsers", null, "1"},
                {"ga:bounces", "INTEGER", "ga:bounces", null, "1"},
                {"ga:transactions", "INTEGER", "ga:transactions", null, "1"},
                {"ga:sessionDuration", "TIME", "ga:sessionDuration", null, "1"},
                {"ga:transactionRevenue", "CURRENCY", "ga:transactionRevenue", null, "1"},
                {"ga:goalCompletionsAll", "INTEGER", "goals", null, "1"},
                {"ga:goalValueAll", "CURRENCY", "goalValues", null, "1"},
                {"ga:bounceRate", "PERCENT", "ga:bounces", "ga:sessions", "100"},
                {"ga:percentNewSessions", "PERCENT", "ga:newUsers", "ga:sessions", "100"},
                {"ga:goalConversionRateAll", "PERCENT", "goals", "ga:sessions", "100"},
                {"ga:transactionsPerSession", "PERCENT", "ga:transactions", "ga:sessions", "100"},
                {"ga:avgSessionDuration", "TIME", "ga:sessionDuration", "ga:sessions", "1"},
                {"ga:pageviewsPerSession", "FLOAT", "ga:pageviews", "ga:sessions", "1"},
                {"ga:sessionsPerUser", "FLOAT", "ga:sessions", "ga:users", "1"},
                {"ga:revenuePerTransaction", "CURRENCY", "ga:transactionRevenue", "ga:transactions", "1"},
        };
        for (String[] row : table) {
            METRICS.put(row[0], row);
        }
    }

    private static final Pattern GOAL_METRIC = Pattern.compile("ga:goal(\\d+)(Completions|ConversionRate|Value)");
    private static final Pattern DAYS_AGO = Pattern.compile("(\\d+)daysAgo", Pattern.CASE_INSENSITIVE);
    private static final WeekFields SUNDAY_WEEKS = WeekFields.of(DayOfWeek.SUNDAY, 1);

    private Reports() {
    }

    static JsonObject batchGet(JsonObject data, JsonObject user, String body) {
        try {
            JsonArray requests = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("reportRequests");
            if (requests == null || requests.isEmpty() || requests.size() > 5) {
                throw bad("reportRequests must hold 1 to 5 requests");
            }
            JsonObject first = requests.get(0).getAsJsonObject();
            JsonArray reports = new JsonArray();
            for (JsonElement r : requests) {
                JsonObject request = r.getAsJsonObject();
                for (String shared : new String[]{"viewId", "dateRanges", "segments"}) {
                    if (!Objects.equals(first.get(shared), request.get(shared))) {
                        throw bad("All reportRequests must have the same " + shared);
                    }
                }
                reports.add(report(data, user, request));
            }
            JsonObject out = new JsonObject();
            out.add("reports", reports);
            return out;
        } catch (ReplacementServer.ApiError e) {
            throw e;
        } catch (RuntimeException e) {
            throw bad("Invalid JSON payload received. " + e.getMessage());
        }
    }

    private static JsonObject report(JsonObject data, JsonObject user, JsonObject request) {
        String viewId = request.has("viewId") ? request.get("viewId").getAsString() : "";
        JsonObject view = null;
        String accountId = null;
        for (JsonElement a : data.getAsJsonArray("accounts")) {
            for (JsonElement p : a.getAsJsonObject().getAsJsonArray("webproperties")) {
                for (JsonElement v : p.getAsJsonObject().getAsJsonArray("views")) {
                    if (v.getAsJsonObject().get("id").getAsString().equals(viewId)) {
                        view = v.getAsJsonObject();
                        accountId = a.getAsJsonObject().get("id").getAsString();
                    }
                }
            }
        }
        if (view == null) {
            throw bad("Invalid value '" + viewId + "' for viewId parameter.");
        }
        if (!user.getAsJsonArray("accounts").contains(new JsonPrimitive(accountId))) {
            throw new ReplacementServer.ApiError(403, "PERMISSION_DENIED", "User does not have sufficient permissions for this profile.");
        }
        ZoneId zone = ZoneId.of(view.get("timezone").getAsString());

        List<LocalDate[]> ranges = new ArrayList<>();
        JsonArray dateRanges = request.getAsJsonArray("dateRanges");
        if (dateRanges == null || dateRanges.isEmpty()) {
            ranges.add(new LocalDate[]{date("7daysAgo", zone), date("yesterday", zone)});
        } else {
            for (JsonElement r : dateRanges) {
                LocalDate start = date(r.getAsJsonObject().get("startDate").getAsString(), zone);
                LocalDate end = date(r.getAsJsonObject().get("endDate").getAsString(), zone);
                if (start.isAfter(end)) {
                    throw bad("The start date " + start + " is after the end date " + end);
                }
                ranges.add(new LocalDate[]{start, end});
            }
        }
        if (ranges.size() > 2) {
            throw bad("A report request can have at most 2 dateRanges");
        }

        // Neither the number of metrics nor the number of dimensions is capped in this stub, while
        // the Reporting API rejects a request that goes over its limits for them.
        List<Metric> metrics = new ArrayList<>();
        JsonArray metricHeaders = new JsonArray();
        for (JsonElement m : request.getAsJsonArray("metrics")) {
            Metric metric = metric(m.getAsJsonObject().get("expression").getAsString(), view);
            metrics.add(metric);
            JsonObject header = new JsonObject();
            header.addProperty("name", metric.name());
            header.addProperty("type", metric.type());
            metricHeaders.add(header);
        }
        if (metrics.isEmpty()) {
            throw bad("Selected dimensions and metrics cannot be queried together: at least one metric is required");
        }

        List<String> dimensions = new ArrayList<>();
        if (request.has("dimensions")) {
            for (JsonElement d : request.getAsJsonArray("dimensions")) {
                String name = d.getAsJsonObject().get("name").getAsString();
                if (!name.equals("ga:segment")) {
                    bucket(name, LocalDateTime.of(2020, 1, 1, 0, 0));
                }
                dimensions.add(name);
            }
        }
        List<JsonObject> segments = new ArrayList<>();
        if (request.has("segments")) {
            for (JsonElement s : request.getAsJsonArray("segments")) {
                segments.add(segment(data, s.getAsJsonObject().get("segmentId").getAsString()));
            }
        }
        if (segments.isEmpty() == dimensions.contains("ga:segment")) {
            throw bad("The ga:segment dimension and segments must be requested together");
        }
        if (segments.isEmpty()) {
            segments.add(null);
        }

        // Base counts per row key (dimension values) per date range, and per range in all.
        Map<List<String>, List<Map<String, Double>>> rowSums = new TreeMap<>(Reports::compareKeys);
        List<Map<String, Double>> totalSums = new ArrayList<>();
        LocalDate created = Instant.parse(view.get("created").getAsString()).atZone(zone).toLocalDate();
        LocalDateTime now = LocalDateTime.now(zone);
        for (int r = 0; r < ranges.size(); r++) {
            totalSums.add(new HashMap<>());
            LocalDate first = ranges.get(r)[0].isBefore(created) ? created : ranges.get(r)[0];
            for (LocalDate day = first; !day.isAfter(ranges.get(r)[1]); day = day.plusDays(1)) {
                for (int hour = 0; hour < 24; hour++) {
                    LocalDateTime at = day.atTime(hour, 0);
                    if (at.isAfter(now)) {
                        break;
                    }
                    for (JsonObject segment : segments) {
                        Map<String, Double> counts = hourCounts(data, view, segment, at);
                        List<String> key = new ArrayList<>();
                        for (String d : dimensions) {
                            key.add(d.equals("ga:segment") ? segment.get("name").getAsString() : bucket(d, at));
                        }
                        List<Map<String, Double>> perRange = rowSums.computeIfAbsent(key, k -> new ArrayList<>());
                        while (perRange.size() < ranges.size()) {
                            perRange.add(new HashMap<>());
                        }
                        for (Map.Entry<String, Double> c : counts.entrySet()) {
                            perRange.get(r).merge(c.getKey(), c.getValue(), Double::sum);
                            totalSums.get(r).merge(c.getKey(), c.getValue(), Double::sum);
                        }
                    }
                }
            }
        }

        JsonArray rows = new JsonArray();
        double[][] min = new double[ranges.size()][metrics.size()];
        double[][] max = new double[ranges.size()][metrics.size()];
        for (Map.Entry<List<String>, List<Map<String, Double>>> e : rowSums.entrySet()) {
            JsonArray values = new JsonArray();
            double[][] v = new double[ranges.size()][];
            boolean empty = true;
            for (int r = 0; r < ranges.size(); r++) {
                v[r] = evaluate(metrics, e.getValue().get(r));
                for (double x : v[r]) {
                    empty &= x == 0;
                }
                values.add(values(metrics, v[r]));
            }
            if (empty) { // as the API does unless includeEmptyRows (which the app never sends)
                continue;
            }
            for (int r = 0; r < ranges.size(); r++) {
                for (int m = 0; m < metrics.size(); m++) {
                    min[r][m] = rows.isEmpty() ? v[r][m] : Math.min(min[r][m], v[r][m]);
                    max[r][m] = rows.isEmpty() ? v[r][m] : Math.max(max[r][m], v[r][m]);
                }
            }
            JsonObject row = new JsonObject();
            if (!dimensions.isEmpty()) {
                JsonArray dims = new JsonArray();
                e.getKey().forEach(dims::add);
                row.add("dimensions", dims);
            }
            row.add("metrics", values);
            rows.add(row);
        }

        JsonObject out = new JsonObject();
        JsonObject columnHeader = new JsonObject();
        if (!dimensions.isEmpty()) {
            JsonArray dims = new JsonArray();
            dimensions.forEach(dims::add);
            columnHeader.add("dimensions", dims);
        }
        JsonObject metricHeader = new JsonObject();
        metricHeader.add("metricHeaderEntries", metricHeaders);
        columnHeader.add("metricHeader", metricHeader);
        out.add("columnHeader", columnHeader);

        JsonObject reportData = new JsonObject();
        JsonArray totals = new JsonArray();
        JsonArray minimums = new JsonArray();
        JsonArray maximums = new JsonArray();
        for (int r = 0; r < ranges.size(); r++) {
            totals.add(values(metrics, evaluate(metrics, totalSums.get(r))));
            minimums.add(values(metrics, min[r]));
            maximums.add(values(metrics, max[r]));
        }
        // The stub checks pageSize against no maximum, unlike the API. Its pageToken is a plain
        // row offset rather than an opaque token, so a token that is not a number fails in
        // Integer.parseInt and reaches the client as a 400 about an invalid payload.
        int pageSize = request.has("pageSize") ? request.get("pageSize").getAsInt() : 1000;
        int offset = request.has("pageToken") ? Integer.parseInt(request.get("pageToken").getAsString()) : 0;
        if (!rows.isEmpty()) {
            JsonArray page = new JsonArray();
            for (int i = offset; i < Math.min(rows.size(), offset + pageSize); i++) {
                page.add(rows.get(i));
            }
            reportData.add("rows", page);
            if (offset + pageSize < rows.size()) {
                out.addProperty("nextPageToken", String.valueOf(offset + pageSize));
            }
        }
        // Totals are always sent here, and minimums and maximums whenever there are rows, because
        // the request's hideTotals and hideValueRanges are ignored, unlike in the API.
        reportData.add("totals", totals);
        reportData.addProperty("rowCount", rows.size());
        if (!rows.isEmpty()) {
            reportData.add("minimums", minimums);
            reportData.add("maximums", maximums);
        }
        // This reportData carries only rows, totals, rowCount, minimums and maximums. Fields that
        // the API also returns, such as isDataGolden and dataLastRefreshed, are never set.
        out.add("data", reportData);
        return out;
    }

    /** The base counts of one hour of a view: the typical week's count, scaled and varied by date. */
    private static Map<String, Double> hourCounts(JsonObject data, JsonObject view, JsonObject segment, LocalDateTime at) {
        JsonObject model = data.getAsJsonObject("model");
        double scale = view.getAsJsonObject("model").get("factor").getAsDouble()
                * (segment == null ? 1.0 : segment.getAsJsonObject("model").get("factor").getAsDouble())
                * (1 + model.get("dailyVariation").getAsDouble() * (2 * noise(at.toLocalDate().toEpochDay(), 0) - 1));
        long hourIndex = at.toLocalDate().toEpochDay() * 24 + at.getHour();
        Map<String, Double> counts = new HashMap<>();
        int salt = 1;
        for (Map.Entry<String, JsonElement> e : model.getAsJsonObject("week").entrySet()) {
            double typical = e.getValue().getAsJsonArray().get(at.getDayOfWeek().getValue() - 1).getAsJsonArray().get(at.getHour()).getAsDouble();
            counts.put(e.getKey(), dither(typical * scale, hourIndex, salt++));
        }
        double sessions = counts.get("ga:sessions");
        for (Map.Entry<String, JsonElement> e : model.getAsJsonObject("perSession").entrySet()) {
            double rate = e.getValue().getAsDouble() * (0.7 + 0.6 * noise(hourIndex, 100 + salt));
            counts.put(e.getKey(), dither(sessions * rate, hourIndex, salt++));
        }
        counts.put("ga:transactionRevenue", counts.get("ga:transactions") * model.get("orderValue").getAsDouble());
        double goals = 0;
        double goalValues = 0;
        for (JsonElement g : view.getAsJsonArray("goals")) {
            JsonObject goal = g.getAsJsonObject();
            double done = dither(sessions * goal.getAsJsonObject("model").get("rate").getAsDouble(), hourIndex, salt++);
            counts.put("goal" + goal.get("id").getAsString(), done);
            counts.put("goalValue" + goal.get("id").getAsString(), done * goal.get("value").getAsDouble());
            goals += done;
            goalValues += done * goal.get("value").getAsDouble();
        }
        counts.put("goals", goals);
        counts.put("goalValues", goalValues);
        return counts;
    }

    /** A whole count near x: rounds up with probability equal to x's fraction, fixed per hour. */
    private static double dither(double x, long hourIndex, int salt) {
        return Math.floor(x + noise(hourIndex, salt));
    }

    /** A fixed pseudo-random number in [0, 1) for (n, salt). */
    private static double noise(long n, int salt) {
        long h = n * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        return (h >>> 11) / (double) (1L << 53);
    }

    private static double[] evaluate(List<Metric> metrics, Map<String, Double> sums) {
        double[] out = new double[metrics.size()];
        for (int m = 0; m < metrics.size(); m++) {
            Metric metric = metrics.get(m);
            double num = sums.getOrDefault(metric.num(), 0.0) * metric.mult();
            if (metric.den() == null) {
                out[m] = num;
            } else {
                double den = sums.getOrDefault(metric.den(), 0.0);
                out[m] = den == 0 ? 0 : num / den;
            }
        }
        return out;
    }

    private static JsonObject values(List<Metric> metrics, double[] v) {
        JsonArray values = new JsonArray();
        for (int m = 0; m < metrics.size(); m++) {
            values.add(metrics.get(m).type().equals("INTEGER") ? String.valueOf(Math.round(v[m])) : String.valueOf(v[m]));
        }
        JsonObject out = new JsonObject();
        out.add("values", values);
        return out;
    }

    private static Metric metric(String expression, JsonObject view) {
        String[] row = METRICS.get(expression);
        if (row != null) {
            return new Metric(expression, row[1], row[2], row[3], Double.parseDouble(row[4]));
        }
        Matcher goal = GOAL_METRIC.matcher(expression);
        if (goal.matches()) {
            for (JsonElement g : view.getAsJsonArray("goals")) {
                if (g.getAsJsonObject().get("id").getAsString().equals(goal.group(1))) {
                    switch (goal.group(2)) {
                        case "Completions":
                            return new Metric(expression, "INTEGER", "goal" + goal.group(1), null, 1);
                        case "Value":
                            return new Metric(expression, "CURRENCY", "goalValue" + goal.group(1), null, 1);
                        default:
                            return new Metric(expression, "PERCENT", "goal" + goal.group(1), "ga:sessions", 100);
                    }
                }
            }
        }
        throw bad("Unknown metric(s): " + expression);
    }

    private static JsonObject segment(JsonObject data, String segmentId) {
        for (JsonElement s : data.getAsJsonArray("segments")) {
            JsonObject segment = s.getAsJsonObject();
            if (segment.get("segmentId").getAsString().equals(segmentId) || segment.get("id").getAsString().equals(segmentId)) {
                return segment;
            }
        }
        throw bad("Invalid segmentId: " + segmentId);
    }

    /** A date as the API takes it: today, yesterday, NdaysAgo or yyyy-MM-dd, in the view's zone. */
    private static LocalDate date(String text, ZoneId zone) {
        LocalDate today = LocalDate.now(zone);
        Matcher ago = DAYS_AGO.matcher(text);
        if (text.equals("today")) {
            return today;
        } else if (text.equals("yesterday")) {
            return today.minusDays(1);
        } else if (ago.matches()) {
            return today.minusDays(Long.parseLong(ago.group(1)));
        }
        try {
            LocalDate date = LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE);
            if (date.isBefore(LocalDate.of(2005, 1, 1))) {
                throw bad("Date ranges must start on or after 2005-01-01: " + text);
            }
            return date;
        } catch (DateTimeParseException e) {
            throw bad("Invalid value '" + text + "' for a date: use today, yesterday, NdaysAgo or YYYY-MM-DD");
        }
    }

    /** The value of a time dimension for the hour at, formatted as the API sends it. */
    private static String bucket(String dimension, LocalDateTime at) {
        LocalDate day = at.toLocalDate();
        switch (dimension) {
            case "ga:date": return fmt(at, "yyyyMMdd");
            case "ga:dateHour": return fmt(at, "yyyyMMddHH");
            case "ga:hour": return fmt(at, "HH");
            case "ga:day": return fmt(at, "dd");
            case "ga:month": return fmt(at, "MM");
            case "ga:year": return fmt(at, "yyyy");
            case "ga:yearMonth": return fmt(at, "yyyyMM");
            case "ga:dayOfWeek": return String.valueOf(at.getDayOfWeek().getValue() % 7);
            case "ga:dayOfWeekName": return at.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
            case "ga:week": return two(day.get(SUNDAY_WEEKS.weekOfYear()));
            case "ga:yearWeek": return day.getYear() + two(day.get(SUNDAY_WEEKS.weekOfYear()));
            case "ga:isoWeek": return two(day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
            case "ga:isoYear": return String.valueOf(day.get(IsoFields.WEEK_BASED_YEAR));
            case "ga:isoYearIsoWeek": return day.get(IsoFields.WEEK_BASED_YEAR) + two(day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
            default: throw bad("Unknown dimension(s): " + dimension);
        }
    }

    private static String fmt(LocalDateTime at, String pattern) {
        return at.format(DateTimeFormatter.ofPattern(pattern));
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    private static int compareKeys(List<String> a, List<String> b) {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int c = a.get(i).compareTo(b.get(i));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.size(), b.size());
    }

    private static ReplacementServer.ApiError bad(String message) {
        return new ReplacementServer.ApiError(400, "INVALID_ARGUMENT", message);
    }
}
