/*
 * Builds a relative-date entry from the days_ago_field layout: a count box plus a unit spinner
 * whose positions stand for DatePeriod ordinals. Callers set both labels, seed the value and unit,
 * then read back a non-negative count and a unit. Both readers fall back, to 0 and DAY, instead of
 * failing on empty, unparsable or unselected input.
 */
package org.calmelio.analytics.forms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.calmelio.analytics.util.DateUtils2.DatePeriod;
import org.calmelio.analytics.widget.R;

/**
 * The view inside DynamicDate's relative-date dialog: a label, the count of units, the unit
 * chooser and a second label, e.g. "Start date" [7] [days] "ago".
 */
public class DaysAgoField extends LinearLayout {

    private TextView label;
    private EditText valueView;
    private Spinner unitSpinner;
    private TextView label2;

    public DaysAgoField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.days_ago_field, this, true);
        label = (TextView) findViewById(R.id.daysAgoLabel);
        valueView = (EditText) findViewById(R.id.daysAgoValue);
        unitSpinner = (Spinner) findViewById(R.id.daysAgoUnit);
        label2 = (TextView) findViewById(R.id.daysAgoLabel2);

        // one entry per DatePeriod, in the enum's order
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.dateUnits, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(adapter);
        // Starts on days until setUnit picks another unit.
        unitSpinner.setSelection(DatePeriod.DAY.ordinal());
    }

    public void setLabel(String text) {
        label.setText(text);
    }

    public void setLabel2(String text) {
        label2.setText(text);
    }

    public void setValue(long value) {
        // A negative value is shown as 0, which is also what getValue would read back.
        valueView.setText(String.valueOf(Math.max(0, value)));
    }

    /**
     * The typed count; 0 when the field is empty.
     */
    public long getValue() {
        String text = valueView.getText().toString().trim();
        if (text.isEmpty()) return 0;
        try {
            // Text like "-3" parses and is clamped to 0; text that is too long for a long, or not
            // a number, ends in the catch.
            return Math.max(0, Long.parseLong(text));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setUnit(DatePeriod unit) {
        // null selects DAY, the same fallback getUnit uses.
        unitSpinner.setSelection((unit == null ? DatePeriod.DAY : unit).ordinal());
    }

    public DatePeriod getUnit() {
        int position = unitSpinner.getSelectedItemPosition();
        DatePeriod[] periods = DatePeriod.values();
        // getSelectedItemPosition is -1 when nothing is selected; that, like any position past the
        // last enum constant, gives DAY.
        return position >= 0 && position < periods.length ? periods[position] : DatePeriod.DAY;
    }
}
