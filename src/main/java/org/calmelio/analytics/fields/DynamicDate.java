/*
 * Lets the user choose a date either as a relative expression, such as today, yesterday or a count
 * of periods ago, or as an absolute yyyy-MM-dd date, with the switch marking which kind is kept.
 * The date string is the single source of state. updateDate resolves it to a calendar day through
 * DateUtils2.parseRelativeDate, rebuilds it with buildDateString from that day, the switch state
 * and dateUnit, and then shows the localised text from formatDate. Tapping the value opens either
 * a count dialog or a DatePickerDialog, and both end in setDate, which records the string and its
 * period before calling updateDate.
 */
package org.calmelio.analytics.fields;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.calmelio.analytics.forms.DaysAgoField;
import org.calmelio.analytics.util.DateUtils2;
import org.calmelio.analytics.util.DateUtils2.DatePeriod;
import org.calmelio.analytics.widget.R;

public class DynamicDate extends RelativeLayout {


    public String getDate() {
        return date;
    }

    /**
     * updateDate replaces this string with whatever buildDateString returns, so it can change form
     * when the switch is toggled.
     */
    private String date = "today"; /* "today", "yesterday", "7daysAgo" or "yyyy-MM-dd" */


    private RelativeLayout container;
    private Switch switchButton;
    private TextView toggleLabel;
    /**
     * Period of the current string; it is passed to buildDateString so a rebuilt date keeps its
     * unit.
     */
    private DatePeriod dateUnit = DatePeriod.DAY;
    private TextView label;
    private TextView valueView;
    private boolean pastOnly = false;


    public void setDate(String date) {

        System.out.println("++++++:"+date);
        // dateUnit is set before updateDate runs, because updateDate passes it to buildDateString.
        this.date = date;
        this.dateUnit = DatePeriod.matchPeriod(date);

        System.out.println("++++++this.dateUnit:"+this.dateUnit);

        // The switch is set from the string itself, so a non-ISO value turns relative mode on and
        // an ISO date turns it off.
        switchButton.setChecked(DateUtils2.isNotIsoDate(date));
        updateDate();
    }

    public DynamicDate(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dynamic_date, this, true);
        // Children are taken by index, so dynamic_date must keep the label, value, toggle label
        // and switch in that order.
        container = (RelativeLayout) getChildAt(0);
        label = (TextView) container.getChildAt(0);
        valueView = (TextView) container.getChildAt(1);
        toggleLabel = (TextView) container.getChildAt(2);
        switchButton = (Switch) container.getChildAt(3);



        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.DynamicDate,
                0, 0);

        label.setText(a.getString(R.styleable.DynamicDate_fieldTitle));

        // pastOnly is passed on to every parseRelativeDate call.
        pastOnly = a.getBoolean(R.styleable.DynamicDate_pastOnly, false);
        a.recycle();


        toggleLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label acts as a second toggle: it flips the switch by hand and then rebuilds
                // the date, as the switch's own listener would.
                switchButton.setChecked(!switchButton.isChecked());
                updateDate();
            }
        });

        valueView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        });

        // The click has already toggled the switch when this runs, so updateDate sees the new
        // state.
        switchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDate();
            }
        });
        // Starts in relative mode and renders the default date once, before any setDate call.
        switchButton.setChecked(true);
        updateDate();
    }

    /**
     * Converts date to pretty view, e.g. "today" or "2 days ago".
     */
    private String formatDate(String date) {

        // the plural form is picked by the last digit of the count
        if (DatePeriod.WEEK.equals(DatePeriod.matchPeriod(date))) {
            // The first run of digits in the string is the count, and only its last digit picks
            // the plural form: 3 and 23 both use lWeeksAgo4, with the whole "23" substituted for
            // {0}.
            Pattern daysAgoPattern = Pattern.compile("([0-9]+)(.*?)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = daysAgoPattern.matcher(date);
            if (matcher.find()) {
                String daysCountStr = matcher.group(1);
                int daysCount = Integer.parseInt(daysCountStr.substring(daysCountStr.length() - 1, daysCountStr.length()));

                if (daysCount == 0)
                    return getContext().getString(R.string.lWeeksAgo0).replace("{0}", daysCountStr);
                else if (daysCount == 1)
                    return getContext().getString(R.string.lWeeksAgo1).replace("{0}", daysCountStr);
                else if (daysCount > 1 && daysCount < 5)
                    return getContext().getString(R.string.lWeeksAgo4).replace("{0}", daysCountStr);
                else
                    return getContext().getString(R.string.lWeeksAgo).replace("{0}", daysCountStr);
            }
        }

        // Same count handling as the week branch, using the ISO-week strings.
        if (DatePeriod.ISO_WEEK.equals(DatePeriod.matchPeriod(date))) {
            Pattern daysAgoPattern = Pattern.compile("([0-9]+)(.*?)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = daysAgoPattern.matcher(date);
            if (matcher.find()) {
                String daysCountStr = matcher.group(1);
                int daysCount = Integer.parseInt(daysCountStr.substring(daysCountStr.length() - 1, daysCountStr.length()));

                if (daysCount == 0)
                    return getContext().getString(R.string.lISOWeeksAgo0).replace("{0}", daysCountStr);
                else if (daysCount == 1)
                    return getContext().getString(R.string.lISOWeeksAgo1).replace("{0}", daysCountStr);
                else if (daysCount > 1 && daysCount < 5)
                    return getContext().getString(R.string.lISOWeeksAgo4).replace("{0}", daysCountStr);
                else
                    return getContext().getString(R.string.lISOWeeksAgo).replace("{0}", daysCountStr);
            }
        }

        if (DatePeriod.MONTH.equals(DatePeriod.matchPeriod(date))) {
            Pattern daysAgoPattern = Pattern.compile("([0-9]+)(.*?)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = daysAgoPattern.matcher(date);
            if (matcher.find()) {
                String daysCountStr = matcher.group(1);
                int daysCount = Integer.parseInt(daysCountStr.substring(daysCountStr.length() - 1, daysCountStr.length()));

                if (daysCount == 0)
                    return getContext().getString(R.string.lMonthsAgo0).replace("{0}", daysCountStr);
                else if (daysCount == 1)
                    return getContext().getString(R.string.lMonthsAgo1).replace("{0}", daysCountStr);
                else if (daysCount > 1 && daysCount < 5)
                    return getContext().getString(R.string.lMonthsAgo4).replace("{0}", daysCountStr);
                else
                    return getContext().getString(R.string.lMonthsAgo).replace("{0}", daysCountStr);
            }
        }

        if (DatePeriod.YEAR.equals(DatePeriod.matchPeriod(date))) {
            Pattern daysAgoPattern = Pattern.compile("([0-9]+)(.*?)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = daysAgoPattern.matcher(date);
            if (matcher.find()) {
                String daysCountStr = matcher.group(1);
                int daysCount = Integer.parseInt(daysCountStr.substring(daysCountStr.length() - 1, daysCountStr.length()));

                if (daysCount == 0)
                    return getContext().getString(R.string.lYearsAgo0).replace("{0}", daysCountStr);
                else if (daysCount == 1)
                    return getContext().getString(R.string.lYearsAgo1).replace("{0}", daysCountStr);
                else if (daysCount > 1 && daysCount < 5)
                    return getContext().getString(R.string.lYearsAgo4).replace("{0}", daysCountStr);
                else
                    return getContext().getString(R.string.lYearsAgo).replace("{0}", daysCountStr);
            }
        }

        // Any string whose period is not DAY, including one of the four cases above that had no
        // digits, is returned unchanged.
        if (!DatePeriod.DAY.equals(DatePeriod.matchPeriod(date)))
            return date;

        if (date.equalsIgnoreCase("today"))
            return getContext().getString(R.string.today);
        if (date.equalsIgnoreCase("yesterday"))
            return getContext().getString(R.string.yesterday);

        // Day counts have no separate zero form: 10daysAgo ends in 0 and falls through to the
        // generic daysAgo string, while 21daysAgo ends in 1 and uses daysAgo1.
        Pattern daysAgoPattern = Pattern.compile("([0-9]+)(daysAgo)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = daysAgoPattern.matcher(date);
        if (matcher.find()) {
            String daysCountStr = matcher.group(1);
            int daysCount = Integer.parseInt(daysCountStr.substring(daysCountStr.length() - 1, daysCountStr.length()));
            if (daysCount == 1)
                return getContext().getString(R.string.daysAgo1).replace("{0}", daysCountStr);
            else if (daysCount > 1 && daysCount < 5)
                return getContext().getString(R.string.daysAgo4).replace("{0}", daysCountStr);
            else
                return getContext().getString(R.string.daysAgo).replace("{0}", daysCountStr);
        }

        Pattern isoDatePattern = Pattern.compile("([0-9]{4})-([0-9]{2})-([0-9]{2})", Pattern.CASE_INSENSITIVE);
        matcher = isoDatePattern.matcher(date);
        if (matcher.find()) {
            Calendar c = Calendar.getInstance();
            // Calendar months are zero-based, hence the minus one; the day is then formatted with
            // the device's long date format.
            c.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1, Integer.parseInt(matcher.group(3)), 0, 0);
            date = DateFormat.getLongDateFormat(getContext()).format(c.getTime());
        }
        return date;
    }

    private void updateDate() {
        System.out.println("setOnClickListener: " + !switchButton.isChecked());
        Date newDate = DateUtils2.parseRelativeDate(date, null, pastOnly);
        Calendar newCal = Calendar.getInstance();
        newCal.setTime(newDate);
        System.out.println("calcDateFromString: " + newDate);
        // Calendar.MONTH is zero-based, the same convention DatePickerDialog uses when it reports
        // back through DatePickerListener.
        date = DateUtils2.buildDateString(date, newCal.get(Calendar.YEAR), newCal.get(Calendar.MONTH), newCal.get(Calendar.DAY_OF_MONTH), switchButton.isChecked(), dateUnit);
        System.out.println("calcDateFromString1: " + date);
        valueView.setText(formatDate(date));
    }

    private void pickDate() {
        // The current string is resolved to a Date so that either dialog starts from the day it
        // denotes.
        Date chosenDate = DateUtils2.parseRelativeDate(date, null, pastOnly);
        System.out.println("this.date: " + this.date);
        DatePeriod period = DatePeriod.matchPeriod(this.date);

        if (switchButton.isChecked()) {
            showRelativeDialog(chosenDate, period);
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(chosenDate);
            DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerListener(this, switchButton), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        }
    }

    private void showRelativeDialog(Date chosenDate, DatePeriod period) {
        Date now = new Date();
        long difference = now.getTime() - chosenDate.getTime();
        // The difference is truncated to whole days, so a date 36 hours ago counts as 1.
        long daysAgo = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);

        // a count already present in the relative date string takes precedence
        Pattern daysAgoPattern = Pattern.compile("([0-9]+)(.*?)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = daysAgoPattern.matcher(date);
        if (matcher.find()) {
            daysAgo = Integer.parseInt(matcher.group(1));
            System.out.println(matcher.group(1));
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        final DaysAgoField daysAgoField = new DaysAgoField(getContext(), null);
        daysAgoField.setUnit(period);
        // The localised daysAgo pattern is split around {0} so the number field sits where the
        // number appears in the sentence.
        String pattern = getContext().getResources().getString(R.string.daysAgo);


        // A pattern that starts with {0} puts the count right after the field title and the rest
        // of the pattern after the count.
        if (pattern.startsWith("{0}")) {
            daysAgoField.setLabel(this.label.getText().toString());
            daysAgoField.setValue(daysAgo);
            daysAgoField.setLabel2(pattern.replace("{0}", ""));
        } else if (pattern.endsWith("{0}")) {
            daysAgoField.setLabel(this.label.getText().toString() + " " + pattern.replace("{0}", ""));
            daysAgoField.setValue(daysAgo);
            daysAgoField.setLabel2("");
        } else {
            // Otherwise the text before {0} follows the title and the text after it follows the
            // count, so "A {0} B" gives "A " and " B"; parts[1] is read, so this branch needs {0}
            // in the pattern.
            String[] parts = pattern.split("\\{0\\}");
            daysAgoField.setLabel(this.label.getText().toString() + " " + parts[0]);
            daysAgoField.setValue(daysAgo);
            daysAgoField.setLabel2(parts[1]);
        }

        alert.setView(daysAgoField);

        alert.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The new string is the chosen count, the unit's label and "Ago" joined without
                // spaces; setDate then re-derives the period and redisplays the value.
                setDate(daysAgoField.getValue() + daysAgoField.getUnit().label + "Ago");
            }
        });

        alert.setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * A static class holding explicit references to the field and its switch; the switch state is
     * read when a date is set, not when the dialog opens.
     */
    public static class DatePickerListener implements DatePickerDialog.OnDateSetListener {
        private Switch switchView;
        private DynamicDate owner;

        public DatePickerListener(DynamicDate owner, Switch switchView) {
            this.switchView = switchView;
            this.owner = owner;
        }

        @Override
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            // null stands in for the current string, and the picked year, zero-based month and day
            // are passed along with the switch state and the owner's current unit.
            owner.setDate(DateUtils2.buildDateString(null, selectedYear, selectedMonth, selectedDay, switchView.isChecked(), owner.dateUnit));
        }
    }
}
