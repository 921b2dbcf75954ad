package org.calmelio.analytics.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date rules of the widgets: relative date strings ("today", "yesterday", "7daysAgo",
 * "2weeksAgo", "1isoWeeksAgo", "3monthsAgo", "1yearsAgo") and ISO "yyyy-MM-dd" dates, and the
 * buckets of the reporting API's date dimensions.
 *
 * The Dates handed out and taken here carry the wall-clock time of the view's time zone in the
 * device's default time zone (GoogleAnalyticsClient.collectMetricValues works that way): the
 * time zone only decides which day "today" is; keys and labels are read in the default zone.
 */
public class DateUtils2 {

    /**
     * The unit of a relative date; count + label + "Ago" is its string form.
     */
    public enum DatePeriod {
        /**
         * DaysAgoField selects units by ordinal, so reordering these constants changes which unit
         * each spinner entry means.
         */
        DAY("days"),
        // weeks from Sunday to Saturday, as the API's ga:week
        WEEK("weeks"),
        // weeks from Monday to Sunday, as the API's ga:isoWeek
        ISO_WEEK("isoWeeks"),
        MONTH("months"),
        YEAR("years");

        /**
         * findPeriod matches the label in any case; buildDateString writes it back as it is spelt
         * here.
         */
        public final String label;

        DatePeriod(String label) {
            this.label = label;
        }

        /**
         * The unit of a date string, in any case. "today", "yesterday", "NdaysAgo", ISO dates and
         * anything unrecognised are DAY.
         */
        public static DatePeriod matchPeriod(String date) {
            DatePeriod period = findPeriod(date);
            return period == null ? DAY : period;
        }
    }

    /**
     * Only the shape is checked, so a month of 13 also matches and the lenient calendar rolls it
     * into the next year.
     */
    private static final Pattern ISO_DATE = Pattern.compile("([0-9]{4})-([0-9]{2})-([0-9]{2})");
    /**
     * The unit group takes any letters; findPeriod then checks it against the labels, so
     * "3foosAgo" matches here but is no period.
     */
    private static final Pattern RELATIVE = Pattern.compile("([0-9]+)([a-z]+)ago", Pattern.CASE_INSENSITIVE);

    // counts beyond this are cut to it, so the calendar arithmetic stays in range
    private static final long MAX_COUNT = 99999;

    // the bucket a date dimension steps by
    private enum Bucket {MINUTE, HOUR, DAY, WEEK, ISO_WEEK, MONTH, YEAR, ISO_YEAR}

    /**
     * Indexed by DAY_OF_WEEK minus SUNDAY, so Sunday is 0, as in ga:dayOfWeek.
     */
    private static final String[] DAY_NAMES = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    /**
     * The unit of a relative "NunitAgo" string, or null when the string is no such form.
     */
    private static DatePeriod findPeriod(String date) {
        if (date == null) return null;
        Matcher matcher = RELATIVE.matcher(date.trim());
        if (!matcher.matches()) return null;
        for (DatePeriod period : DatePeriod.values()) {
            if (period.label.equalsIgnoreCase(matcher.group(2))) return period;
        }
        return null;
    }

    /**
     * The count of a relative string: 0 for "today", 1 for "yesterday", N for "NunitAgo"; -1
     * otherwise.
     */
    private static long relativeCount(String date) {
        if (date == null) return -1;
        String s = date.trim();
        if (s.equalsIgnoreCase("today")) return 0;
        if (s.equalsIgnoreCase("yesterday")) return 1;
        Matcher matcher = RELATIVE.matcher(s);
        // The unit is checked too, so "3foosAgo" gives -1, not 3.
        if (matcher.matches() && findPeriod(s) != null) return parseCount(matcher.group(1));
        return -1;
    }

    private static long parseCount(String digits) {
        // strip leading zeros so that a long run of them does not overflow
        String s = digits.replaceFirst("^0+(?=.)", "");
        // Over six digits is past MAX_COUNT anyway, and Long.parseLong never sees a run too long
        // for a long. The lookahead keeps one zero, so "000" becomes "0".
        if (s.length() > 6) return MAX_COUNT;
        // e.g. "00042" gives 42, and "123456" gives 99999.
        return Math.min(Long.parseLong(s), MAX_COUNT);
    }

    public static boolean isNotIsoDate(String date) {
        // Surrounding spaces are ignored; null counts as not an ISO date.
        return date == null || !ISO_DATE.matcher(date.trim()).matches();
    }

    /**
     * The start (or, with end, the last millisecond) of the day or period the string names,
     * counted from today in timeZone (the device's when null). An unrecognised string is today.
     */
    public static Date parseRelativeDate(String date, String timeZone, boolean end) {
        // "today" and unrecognised strings keep this day and the DAY period.
        Calendar day = today(timeZone);
        DatePeriod period = DatePeriod.DAY;
        String s = date == null ? "" : date.trim();

        Matcher iso = ISO_DATE.matcher(s);
        Matcher relative = RELATIVE.matcher(s);
        if (s.equalsIgnoreCase("yesterday")) {
            day.add(Calendar.DAY_OF_MONTH, -1);
        } else if (iso.matches()) {
            // An ISO date is taken as written, not shifted by timeZone; Calendar months are
            // 0-based.
            day = civilDate(Integer.parseInt(iso.group(1)), Integer.parseInt(iso.group(2)) - 1, Integer.parseInt(iso.group(3)));
        } else if (relative.matches() && findPeriod(s) != null) {
            period = findPeriod(s);
            // parseCount returns at most 99999, so the int cast is exact.
            int count = (int) parseCount(relative.group(1));
            switch (period) {
                case DAY:
                    day.add(Calendar.DAY_OF_MONTH, -count);
                    break;
                case WEEK:
                    // First back to this week's Sunday, then whole weeks: on a Wednesday
                    // "1weeksAgo" is 3 + 7 = 10 days back.
                    day.add(Calendar.DAY_OF_MONTH, -daysSinceWeekStart(day, Calendar.SUNDAY) - 7 * count);
                    break;
                case ISO_WEEK:
                    day.add(Calendar.DAY_OF_MONTH, -daysSinceWeekStart(day, Calendar.MONDAY) - 7 * count);
                    break;
                case MONTH:
                    day.set(Calendar.DAY_OF_MONTH, 1);
                    day.add(Calendar.MONTH, -count);
                    break;
                case YEAR:
                    day.set(Calendar.DAY_OF_YEAR, 1);
                    day.add(Calendar.YEAR, -count);
                    break;
            }
        }

        // DAY keeps the same day and only takes 23:59:59.999 from wallClock; the other periods
        // move to their last day.
        if (end) {
            switch (period) {
                case WEEK:
                case ISO_WEEK:
                    day.add(Calendar.DAY_OF_MONTH, 6);
                    break;
                case MONTH:
                    // The month's real length, e.g. 28 or 29 for February.
                    day.set(Calendar.DAY_OF_MONTH, day.getActualMaximum(Calendar.DAY_OF_MONTH));
                    break;
                case YEAR:
                    day.set(Calendar.MONTH, Calendar.DECEMBER);
                    day.set(Calendar.DAY_OF_MONTH, 31);
                    break;
                default:
                    break;
            }
        }
        // The UTC calendar date is rebuilt in the default zone, so the Date carries that
        // wall-clock day.
        return wallClock(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), end);
    }

    /**
     * The date string as the reporting API takes it: "today", "yesterday", "NdaysAgo" and
     * "yyyy-MM-dd" stay (the relative ones in the API's spelling); week, month and year forms
     * become the "yyyy-MM-dd" of their period's start, or its last day with end, in timeZone.
     * Empty and unrecognised strings are returned as they are.
     */
    public static String resolveDateString(String date, String timeZone, boolean end) {
        // null and blank strings come back as given, untrimmed.
        if (date == null || date.trim().isEmpty()) return date;
        String s = date.trim();
        if (s.equalsIgnoreCase("today")) return "today";
        if (s.equalsIgnoreCase("yesterday")) return "yesterday";
        // An ISO date comes back trimmed.
        if (!isNotIsoDate(s)) return s;

        DatePeriod period = findPeriod(s);
        // An unrecognised string comes back untrimmed, as given.
        if (period == null) return date;
        // Rewritten in the API's spelling, e.g. "007DAYSAGO" becomes "7daysAgo".
        if (period == DatePeriod.DAY) return relativeCount(s) + "daysAgo";

        // Read in the default zone, where parseRelativeDate puts its wall-clock day.
        Calendar c = new GregorianCalendar();
        c.setTime(parseRelativeDate(s, timeZone, end));
        return isoDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The date year/month0/day as a string: in relative mode the count of units back from
     * today (in the device's time zone) in that unit's form ("today" and "yesterday" for days;
     * current is kept when it already says the same), else "yyyy-MM-dd". A date after today
     * counts as today.
     */
    public static String buildDateString(String current, int year, int month0, int day, boolean relative, DatePeriod unit) {
        if (!relative) {
            return isoDate(year, month0, day);
        }
        if (unit == null) unit = DatePeriod.DAY;

        // Counts back from today in the device's zone, whatever the view's zone.
        Calendar today = today(null);
        Calendar date = civilDate(year, month0, day);
        long count;
        switch (unit) {
            case WEEK:
            case ISO_WEEK: {
                int firstDay = unit == DatePeriod.WEEK ? Calendar.SUNDAY : Calendar.MONDAY;
                // Both dates go back to their week's first day, so the gap is whole weeks: a
                // Saturday seen from the next day, a Sunday, is 1 WEEK ago.
                long todayWeek = epochDay(today) - daysSinceWeekStart(today, firstDay);
                long dateWeek = epochDay(date) - daysSinceWeekStart(date, firstDay);
                count = (todayWeek - dateWeek) / 7;
                break;
            }
            case MONTH:
                // Months as year·12 + month, so a December seen from the next January is 1 month
                // ago.
                count = (today.get(Calendar.YEAR) * 12L + today.get(Calendar.MONTH)) - (date.get(Calendar.YEAR) * 12L + date.get(Calendar.MONTH));
                break;
            case YEAR:
                count = today.get(Calendar.YEAR) - date.get(Calendar.YEAR);
                break;
            default:
                count = epochDay(today) - epochDay(date);
                break;
        }
        // A future date gives a negative count and becomes 0; the upper cut matches what
        // parseCount accepts.
        count = Math.max(0, Math.min(count, MAX_COUNT));

        // Keeps the caller's spelling when it means the same count, e.g. "Yesterday" or
        // "007daysAgo".
        if (current != null && DatePeriod.matchPeriod(current) == unit && relativeCount(current) == count) {
            return current.trim();
        }
        if (unit == DatePeriod.DAY) {
            if (count == 0) return "today";
            if (count == 1) return "yesterday";
        }
        // e.g. 3 with MONTH gives "3monthsAgo".
        return count + unit.label + "Ago";
    }

    /**
     * The value the reporting API gives the bucket of date in that dimension (read in the
     * default time zone): ga:date yyyyMMdd, ga:dateHour yyyyMMddHH, ga:dateHourMinute
     * yyyyMMddHHmm, ga:hour HH, ga:minute mm, ga:day dd, ga:dayOfWeek 0 (Sunday) to 6,
     * ga:dayOfWeekName, ga:week ww (Sunday weeks, week 01 holds 1 January), ga:yearWeek yyyyww,
     * ga:isoWeek ww, ga:isoYear yyyy, ga:isoYearIsoWeek yyyyww, ga:month MM, ga:yearMonth yyyyMM,
     * ga:year yyyy. Any other dimension is keyed as ga:date.
     */
    public static String toDateKey(Date date, String dimension) {
        // Read in the default time zone, as the class comment describes.
        Calendar c = new GregorianCalendar();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // dimensionName ignores case and the "ga:" prefix.
        switch (dimensionName(dimension)) {
            case "datehour":
                // Locale.US keeps ASCII digits whatever the device locale is.
                return String.format(Locale.US, "%04d%02d%02d%02d", year, month, day, hour);
            case "datehourminute":
                return String.format(Locale.US, "%04d%02d%02d%02d%02d", year, month, day, hour, minute);
            case "hour":
                return String.format(Locale.US, "%02d", hour);
            case "minute":
                return String.format(Locale.US, "%02d", minute);
            case "day":
                return String.format(Locale.US, "%02d", day);
            case "dayofweek":
                // DAY_OF_WEEK is 1 for Sunday, so Sunday gives 0 and Saturday 6.
                return String.valueOf(c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
            case "dayofweekname":
                return DAY_NAMES[c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
            case "week":
                return String.format(Locale.US, "%02d", sundayWeek(c));
            case "yearweek":
                return String.format(Locale.US, "%04d%02d", year, sundayWeek(c));
            case "isoweek":
                // Week and year both come from isoWeek, so late December can be week 01 of the
                // next year.
                return String.format(Locale.US, "%02d", isoWeek(c)[1]);
            case "isoyear":
                return String.format(Locale.US, "%04d", isoWeek(c)[0]);
            case "isoyearisoweek": {
                int[] isoWeek = isoWeek(c);
                return String.format(Locale.US, "%04d%02d", isoWeek[0], isoWeek[1]);
            }
            case "month":
                return String.format(Locale.US, "%02d", month);
            case "yearmonth":
                return String.format(Locale.US, "%04d%02d", year, month);
            case "year":
                return String.format(Locale.US, "%04d", year);
            default:
                return String.format(Locale.US, "%04d%02d%02d", year, month, day);
        }
    }

    /**
     * The start of the bucket after the one date lies in; always later than date.
     */
    public static Date advanceDate(Date date, String dimension) {
        Calendar c = new GregorianCalendar();
        c.setTime(date);
        // The date part as a UTC calendar date, so the day steps below never meet a clock change.
        Calendar day = civilDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        Date next;

        switch (bucketOf(dimension)) {
            case MINUTE:
            case HOUR: {
                boolean hours = bucketOf(dimension) == Bucket.HOUR;
                // For hours the minutes are cleared too, so every step lands on a whole hour.
                if (hours) c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                // adds elapsed time; where the clock is set back the same wall-clock hour comes
                // twice, and the second one is skipped
                String key = toDateKey(date, dimension);
                do {
                    c.add(hours ? Calendar.HOUR_OF_DAY : Calendar.MINUTE, 1);
                } while (toDateKey(c.getTime(), dimension).equals(key));
                next = c.getTime();
                break;
            }
            case WEEK: {
                Calendar nextWeek = (Calendar) day.clone();
                // On to the next Sunday; a Sunday moves a full 7 days.
                nextWeek.add(Calendar.DAY_OF_MONTH, 7 - daysSinceWeekStart(day, Calendar.SUNDAY));
                // ga:week starts again at 1 January, whatever the weekday
                if (nextWeek.get(Calendar.YEAR) != day.get(Calendar.YEAR)) {
                    nextWeek = civilDate(day.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1);
                }
                next = toWallClock(nextWeek);
                break;
            }
            case ISO_WEEK:
                day.add(Calendar.DAY_OF_MONTH, 7 - daysSinceWeekStart(day, Calendar.MONDAY));
                next = toWallClock(day);
                break;
            case ISO_YEAR: {
                // Steps a Monday at a time until the ISO year changes; the first step reaches the
                // next Monday.
                int isoYear = isoWeek(day)[0];
                do {
                    day.add(Calendar.DAY_OF_MONTH, 7 - daysSinceWeekStart(day, Calendar.MONDAY));
                } while (isoWeek(day)[0] == isoYear);
                next = toWallClock(day);
                break;
            }
            case MONTH:
                day.set(Calendar.DAY_OF_MONTH, 1);
                day.add(Calendar.MONTH, 1);
                next = toWallClock(day);
                break;
            case YEAR:
                // Month and day are ignored: always 1 January of the next year.
                next = wallClock(day.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1, false);
                break;
            default:
                day.add(Calendar.DAY_OF_MONTH, 1);
                next = toWallClock(day);
                break;
        }

        // a wall-clock midnight that the default time zone skips can land oddly; never go back
        while (!next.after(date)) {
            // Whole hours forward until strictly after date.
            next = new Date(next.getTime() + 60 * 60 * 1000L);
        }
        return next;
    }

    /**
     * One Date per bucket from start to end, stepped as collectMetricValues steps: from start's
     * midnight, by advanceDate, while not past end. The first bucket is always there.
     */
    public static List<Date> buildDateSeries(Date start, Date end, String dimension) {
        List<Date> series = new ArrayList<>();
        if (start == null) return series;

        Calendar c = new GregorianCalendar();
        c.setTime(start);
        // Hour, minute and second are cleared, so hourly and minute series also start at midnight.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        Date current = c.getTime();

        while (true) {
            series.add(current);
            current = advanceDate(current, dimension);
            // start is added before the end is checked, so a null end, or a start past end, still
            // gives one entry.
            if (end == null || current.getTime() > end.getTime()) break;
        }
        return series;
    }

    /**
     * A short label per bucket, in the default locale: a time for hourly and minute buckets, a
     * weekday and day for days, the days a week bucket covers, month and year, or the year.
     */
    public static List<String> formatDates(List<Date> dates, String dimension) {
        List<String> labels = new ArrayList<>();
        if (dates == null) return labels;

        String name = dimensionName(dimension);
        String pattern;
        switch (bucketOf(dimension)) {
            case MINUTE:
                // ga:minute alone and ga:hour alone leave the date out.
                pattern = name.equals("minute") ? "HH:mm" : "d MMM HH:mm";
                break;
            case HOUR:
                pattern = name.equals("hour") ? "HH:00" : "d MMM HH:00";
                break;
            case WEEK:
            case ISO_WEEK:
                pattern = "d MMM";
                break;
            case MONTH:
                // LLL is the month name in its stand-alone form, used without a day.
                pattern = "LLL yyyy";
                break;
            case YEAR:
            case ISO_YEAR:
                pattern = "yyyy";
                break;
            default:
                // dayOfWeek and dayOfWeekName show only the weekday name.
                pattern = name.startsWith("dayofweek") ? "EEEE" : "EEE, d MMM";
                break;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());

        for (Date date : dates) {
            if (date == null) {
                // A null entry keeps its place as an empty label.
                labels.add("");
                continue;
            }
            Bucket bucket = bucketOf(dimension);
            if (bucket == Bucket.WEEK || bucket == Bucket.ISO_WEEK) {
                // the week's first and last day
                String first = format.format(date);
                // The millisecond before the next bucket falls on the week's last day; a week cut
                // at 1 January is shorter.
                String last = format.format(new Date(advanceDate(date, dimension).getTime() - 1));
                // A week of one day shows that day only once.
                labels.add(first.equals(last) ? first : first + " – " + last);
            } else {
                labels.add(format.format(date));
            }
        }
        return labels;
    }

    // --- helpers ---

    /**
     * Lower-case dimension name without the "ga:" prefix; "" for none.
     */
    private static String dimensionName(String dimension) {
        if (dimension == null) return "";
        String name = dimension.trim().toLowerCase(Locale.US);
        return name.startsWith("ga:") ? name.substring(3) : name;
    }

    private static Bucket bucketOf(String dimension) {
        switch (dimensionName(dimension)) {
            case "datehourminute":
            case "minute":
                return Bucket.MINUTE;
            case "datehour":
            case "hour":
                return Bucket.HOUR;
            case "week":
            case "yearweek":
                return Bucket.WEEK;
            case "isoweek":
            case "isoyearisoweek":
                return Bucket.ISO_WEEK;
            case "isoyear":
                return Bucket.ISO_YEAR;
            case "month":
            case "yearmonth":
                return Bucket.MONTH;
            case "year":
                return Bucket.YEAR;
            default:
                // Unknown dimensions, ga:date included, step by day.
                return Bucket.DAY;
        }
    }

    /**
     * Today's date in timeZone (the device's when null), as a calendar date (see civilDate).
     */
    private static Calendar today(String timeZone) {
        // TimeZone.getTimeZone gives GMT for an ID it does not know.
        Calendar now = new GregorianCalendar(timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone));
        return civilDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * A calendar holding just a date, in UTC so that day arithmetic never meets a clock change.
     */
    private static Calendar civilDate(int year, int month0, int day) {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        // clear drops every time field, so the calendar sits at midnight UTC.
        c.clear();
        c.set(year, month0, day);
        return c;
    }

    private static Date toWallClock(Calendar civil) {
        return wallClock(civil.get(Calendar.YEAR), civil.get(Calendar.MONTH), civil.get(Calendar.DAY_OF_MONTH), false);
    }

    /**
     * That day's 00:00:00.000 (or 23:59:59.999 with end) in the default time zone.
     */
    private static Date wallClock(int year, int month0, int day, boolean end) {
        Calendar c = new GregorianCalendar();
        // Cleared first so no part of the current time is left in; milliseconds stay 0 unless end
        // sets them.
        c.clear();
        if (end) {
            c.set(year, month0, day, 23, 59, 59);
            c.set(Calendar.MILLISECOND, 999);
        } else {
            c.set(year, month0, day, 0, 0, 0);
        }
        return c.getTime();
    }

    private static String isoDate(int year, int month0, int day) {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month0 + 1, day);
    }

    /**
     * Days since 1970-01-01 of a civil date calendar.
     */
    private static long epochDay(Calendar civil) {
        // floorDiv rounds down, so days before 1970 come out right; civil calendars sit at UTC
        // midnight, so the division is exact.
        return Math.floorDiv(civil.getTimeInMillis(), 24L * 60 * 60 * 1000);
    }

    /**
     * Days from the week's first day (Calendar.SUNDAY or Calendar.MONDAY) to the date: 0 to 6.
     */
    private static int daysSinceWeekStart(Calendar c, int firstDay) {
        // Adding 7 keeps it non-negative: Sunday with MONDAY as firstDay gives (1 − 2 + 7) % 7 =
        // 6.
        return (c.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
    }

    /**
     * Week of the year with weeks from Sunday and week 1 holding 1 January (as ga:week).
     */
    private static int sundayWeek(Calendar c) {
        Calendar january1 = civilDate(c.get(Calendar.YEAR), Calendar.JANUARY, 1);
        int offset = daysSinceWeekStart(january1, Calendar.SUNDAY);
        // offset is the number of week-1 days before 1 January: with 1 January a Wednesday (offset
        // 3), 5 January gives (4 + 3) / 7 + 1 = 2.
        return (c.get(Calendar.DAY_OF_YEAR) - 1 + offset) / 7 + 1;
    }

    /**
     * ISO 8601 week-based year and week: weeks from Monday, week 1 holding the year's first
     * Thursday.
     */
    private static int[] isoWeek(Calendar c) {
        // A fresh UTC copy, so the caller's calendar is not moved.
        Calendar thursday = civilDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Moves to the Thursday of the same Monday week; that Thursday's year is the ISO year.
        thursday.add(Calendar.DAY_OF_MONTH, 3 - daysSinceWeekStart(thursday, Calendar.MONDAY));
        int isoYear = thursday.get(Calendar.YEAR);
        // Week 1 holds the year's first Thursday, so counting Thursdays from day 1 gives the week.
        int week = (thursday.get(Calendar.DAY_OF_YEAR) - 1) / 7 + 1;
        return new int[]{isoYear, week};
    }
}
