/*
 * Checks how DateUtils2 reads the relative dates of Google Analytics queries (today, yesterday, a
 * count of days ago, and the dialog's forms for the other units) into the first or last
 * millisecond of their period, and how it builds those strings back from a chosen day. It also
 * checks the dimension keys made from dates and the series that step through a range one bucket at
 * a time. Tokyo is set as the device's default zone before each test and restored after it; a date
 * read for a view's zone must show that zone's calendar day as wall time in the device zone.
 */
package org.calmelio.analytics.util;

import static java.time.temporal.TemporalAdjusters.lastDayOfMonth;
import static java.time.temporal.TemporalAdjusters.lastDayOfYear;
import static java.time.temporal.TemporalAdjusters.previousOrSame;
import static org.calmelio.analytics.util.DateUtils2.buildDateSeries;
import static org.calmelio.analytics.util.DateUtils2.buildDateString;
import static org.calmelio.analytics.util.DateUtils2.parseRelativeDate;
import static org.calmelio.analytics.util.DateUtils2.resolveDateString;
import static org.calmelio.analytics.util.DateUtils2.toDateKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.calmelio.analytics.util.DateUtils2.DatePeriod;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DateUtils2Test {

    private static final ZoneId DEVICE = ZoneId.of("Asia/Tokyo");
    /**
     * The last millisecond of a day, where the end of any period is expected to land.
     */
    private static final LocalTime LAST_MS = LocalTime.of(23, 59, 59, 999_000_000);
    private TimeZone saved;

    @Before
    public void setDeviceZone() {
        // The default zone is shared by the whole JVM, so it is saved and put back after each
        // test.
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(DEVICE));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void eachUnitStartsAndEndsOnTheViewsCalendar() {
        // Kiritimati and Pago Pago are 25 hours apart, so their today is never the same day; null
        // stands for the device's own zone.
        for (String zone : new String[]{"Pacific/Kiritimati", "Pacific/Pago_Pago", null}) {
            onStableDay(zone == null ? DEVICE : ZoneId.of(zone), today -> {
                checkPeriod("today", zone, today, today);
                checkPeriod("yesterday", zone, today.minusDays(1), today.minusDays(1));
                checkPeriod("3daysAgo", zone, today.minusDays(3), today.minusDays(3));
                // Weeks run Sunday to Saturday; two weeks ago is the week two before the one
                // holding today.
                LocalDate sunday = today.with(previousOrSame(DayOfWeek.SUNDAY)).minusWeeks(2);
                checkPeriod("2weeksAgo", zone, sunday, sunday.plusDays(6));
                LocalDate monday = today.with(previousOrSame(DayOfWeek.MONDAY)).minusWeeks(2);
                // ISO weeks run Monday to Sunday instead.
                checkPeriod("2isoWeeksAgo", zone, monday, monday.plusDays(6));
                // The whole calendar month 14 months before the current one, from its first to its
                // last day.
                LocalDate month = today.withDayOfMonth(1).minusMonths(14);
                checkPeriod("14monthsAgo", zone, month, month.with(lastDayOfMonth()));
                LocalDate year = today.withDayOfYear(1).minusYears(2);
                checkPeriod("2yearsAgo", zone, year, year.with(lastDayOfYear()));
                // A plain date reads as that single day, in any zone.
                checkPeriod("2020-02-29", zone, LocalDate.of(2020, 2, 29), LocalDate.of(2020, 2, 29));
            });
        }
        // Kiritimati's today is a later calendar day, so its start comes after Pago Pago's.
        assertTrue(parseRelativeDate("today", "Pacific/Kiritimati", false)
                .after(parseRelativeDate("today", "Pacific/Pago_Pago", false)));

        // resolveDateString turns any letter case into the API's lower form and drops leading
        // zeros from the count.
        assertEquals("today", resolveDateString("TODAY", null, false));
        assertEquals("yesterday", resolveDateString("Yesterday", null, true));
        assertEquals("7daysAgo", resolveDateString("07DaysAgo", null, false));
        assertEquals("", resolveDateString("", null, false));
    }

    private static void checkPeriod(String date, String zone, LocalDate first, LocalDate last) {
        assertEquals(date, first.atStartOfDay(), wall(parseRelativeDate(date, zone, false)));
        assertEquals(date, last.atTime(LAST_MS), wall(parseRelativeDate(date, zone, true)));
        // Day-unit strings go to the API as they are; coarser units are resolved to the ISO date
        // of their period's first or last day.
        boolean apiForm = DatePeriod.matchPeriod(date) == DatePeriod.DAY;
        assertEquals(date, apiForm ? date : first.toString(), resolveDateString(date, zone, false));
        assertEquals(date, apiForm ? date : last.toString(), resolveDateString(date, zone, true));
    }

    @Test
    public void dialogStringsMatchTheirUnitAndSurviveTheFieldsRebuild() {
        onStableDay(DEVICE, today -> {
            for (DatePeriod unit : DatePeriod.values()) {
                for (int count : new int[]{0, 1, 12}) {
                    // The dialog's form, a count then the unit's label then Ago, tried in three
                    // letter cases.
                    String dialog = count + unit.label + "Ago";
                    for (String s : new String[]{dialog, dialog.toUpperCase(Locale.US), dialog.toLowerCase(Locale.US)}) {
                        assertEquals(s, unit, DatePeriod.matchPeriod(s));
                        for (boolean end : new boolean[]{false, true}) {
                            LocalDate d = wall(parseRelativeDate(s, null, end)).toLocalDate();
                            // Given the current string and a day within its period, the builder
                            // must return that string unchanged, case included, so rebuilding the
                            // field does not rewrite it.
                            assertEquals(s, buildDateString(s, d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth(), true, unit));
                        }
                    }
                }
            }
        });
        // Anything that is not a unit's Ago form, even unreadable text, counts as DAY.
        for (String s : new String[]{"today", "Yesterday", "2021-01-01", "soon"}) {
            assertEquals(DatePeriod.DAY, DatePeriod.matchPeriod(s));
        }
    }

    @Test
    public void builtStringsNameTheChosenDay() {
        // With the relative flag off the result is the chosen day's ISO date; months count from 0,
        // so 0 is January.
        assertEquals("2021-01-05", buildDateString("3weeksAgo", 2021, 0, 5, false, DatePeriod.WEEK));
        onStableDay(DEVICE, today -> {
            // A day after today is built as today.
            assertEquals("today", relative(today.plusDays(3), DatePeriod.DAY));
            assertEquals("today", relative(today, DatePeriod.DAY));
            assertEquals("yesterday", relative(today.minusDays(1), DatePeriod.DAY));
            assertEquals("40daysAgo", relative(today.minusDays(40), DatePeriod.DAY));
            // 400 days back is more than a year, so every unit needs a count above zero.
            LocalDate day = today.minusDays(400);
            for (DatePeriod unit : DatePeriod.values()) {
                String s = relative(day, unit);
                assertEquals(s, unit, DatePeriod.matchPeriod(s));
                LocalDate first = wall(parseRelativeDate(s, null, false)).toLocalDate();
                LocalDate last = wall(parseRelativeDate(s, null, true)).toLocalDate();
                // Read back, the built string must name a period that holds the day.
                assertTrue(s, !day.isBefore(first) && !day.isAfter(last));
            }
        });
    }

    @Test
    public void keysAreTheApisDimensionValues() {
        Date d = at(LocalDate.of(2021, 1, 1).atTime(13, 45));
        assertEquals("2021010113", toDateKey(d, "ga:dateHour"));
        assertEquals("13", toDateKey(d, "ga:hour"));
        assertEquals("01", toDateKey(d, "ga:day"));
        // This day lies in the last ISO week of the previous week-based year, so the key takes
        // that year, not the calendar year.
        assertEquals("202053", toDateKey(d, "ga:isoYearIsoWeek"));
        // Steps day by day through several year ends, including years with 53 ISO weeks, at 9:00
        // so no day's start is near.
        for (LocalDate day = LocalDate.of(2019, 12, 20); day.getYear() < 2027; day = day.plusDays(1)) {
            Date date = at(day.atTime(9, 0));
            assertEquals(day.format(DateTimeFormatter.BASIC_ISO_DATE), toDateKey(date, "ga:date"));
            assertEquals(String.format(Locale.US, "%04d%02d", day.getYear(), day.getMonthValue()), toDateKey(date, "ga:yearMonth"));
            assertEquals(day.toString(), String.format(Locale.US, "%04d%02d", day.get(IsoFields.WEEK_BASED_YEAR),
                    day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)), toDateKey(date, "ga:isoYearIsoWeek"));
        }
    }

    @Test
    public void seriesHaveOneForwardStepPerBucket() {
        assertSeries(LocalDate.of(2021, 3, 1), LocalDate.of(2021, 3, 31), "ga:date", 31);
        assertSeries(LocalDate.of(2021, 6, 1), LocalDate.of(2021, 6, 1), "ga:hour", 24);
        // The range starts mid-January, yet January, February and March each count as one month.
        assertSeries(LocalDate.of(2021, 1, 15), LocalDate.of(2021, 3, 31), "ga:yearMonth", 3);
        // The range touches two ISO weeks across the year end.
        assertSeries(LocalDate.of(2020, 12, 30), LocalDate.of(2021, 1, 10), "ga:isoYearIsoWeek", 2);

        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        // London's clocks go forward on this day, so it has only 23 hours.
        assertSeries(LocalDate.of(2021, 3, 28), LocalDate.of(2021, 3, 28), "ga:dateHour", 23);
        // The clocks go back on this day; the repeated hour gives the same dateHour key, so 25
        // hours make 24 buckets.
        assertSeries(LocalDate.of(2021, 10, 31), LocalDate.of(2021, 10, 31), "ga:dateHour", 24);
        // The 25-hour day is still a single date bucket.
        assertSeries(LocalDate.of(2021, 10, 30), LocalDate.of(2021, 11, 1), "ga:date", 3);
        // Brazil's clocks skipped midnight on 2018-11-04
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        // The series must still step once per day when a day does not start at midnight.
        assertSeries(LocalDate.of(2018, 11, 1), LocalDate.of(2018, 11, 7), "ga:date", 7);
    }

    private static void assertSeries(LocalDate first, LocalDate last, String dimension, int buckets) {
        Date end = at(last.atTime(LAST_MS));
        List<Date> series = buildDateSeries(at(first.atStartOfDay()), end, dimension);
        HashSet<String> keys = new HashSet<>();
        for (Date date : series) {
            keys.add(toDateKey(date, dimension));
            // Each step must move forward in time, so the series never stalls on a skipped or
            // repeated hour.
            assertTrue(dimension, DateUtils2.advanceDate(date, dimension).after(date));
        }
        assertEquals(first + " " + dimension, buckets, series.size());
        assertEquals(buckets, keys.size());
        // The first and last buckets must carry the keys of the range's start and end.
        assertEquals(toDateKey(at(first.atStartOfDay()), dimension), toDateKey(series.get(0), dimension));
        assertEquals(toDateKey(end, dimension), toDateKey(series.get(buckets - 1), dimension));
    }

    private static String relative(LocalDate day, DatePeriod unit) {
        return buildDateString(null, day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth(), true, unit);
    }

    /**
     * Converts through the default zone each test sets, so a Date reads as device wall time.
     */
    private static LocalDateTime wall(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    private static Date at(LocalDateTime wall) {
        return Date.from(wall.atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Runs the check again when the day in that zone changed while it ran. */
    private static void onStableDay(ZoneId zone, Consumer<LocalDate> check) {
        LocalDate today = LocalDate.now(zone);
        try {
            check.accept(today);
        } catch (AssertionError e) {
            // The failure is thrown again when the day did not change while the check ran;
            // otherwise the check reruns once with the new day.
            if (today.equals(LocalDate.now(zone))) throw e;
            check.accept(LocalDate.now(zone));
        }
    }
}
