/*
 * Wraps a Spinner in a titled row that displays the label of the chosen item, with items keyed by
 * their value strings. setValues installs the item list and a ComboBoxAdapter. A spinner selection
 * calls setValue with that item's value, which updates the shown text and the spinner position,
 * and the event is then forwarded to any listener registered through setOnItemSelectedListener.
 * setValue also works before any list exists, in which case the raw value string is displayed.
 */
package org.calmelio.analytics.fields;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.calmelio.analytics.combobox.ComboBoxAdapter;
import org.calmelio.analytics.widget.R;

public class ComboBoxField extends RelativeLayout {

    /**
     * Holds the caller's list while the adapter gets a copy; spinner positions index into this
     * list, so the two agree only while the caller leaves the list unchanged.
     */
    private List<ComboBoxItem> values;
    private String value;
    private TextView titleView;
    private TextView valueView;
    private RelativeLayout container;
    private Spinner spinner;
    private AdapterView.OnItemSelectedListener itemSelectedListener;

    public String getValue() {
        return value;
    }

    public ComboBoxItem getValueItem() {
        return findItem(getValue());
    }

    public ComboBoxField(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.combobox_field, this, true);
        container = (RelativeLayout) getChildAt(0);
        titleView = (TextView) container.getChildAt(0);
        valueView = (TextView) container.getChildAt(1);
        // Children are taken by index, so combobox_field must keep the title, value text and
        // spinner in that order inside the container.
        spinner = (Spinner) container.getChildAt(2);



        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.DynamicDate,
                0, 0);

        titleView.setText(a.getString(R.styleable.DynamicDate_fieldTitle));
        a.recycle();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // values must already be set when a selection arrives, because the position is
                // looked up in it.
                setValue(values.get(position).value);
                if (itemSelectedListener!=null)
                {
                    itemSelectedListener.onItemSelected(parent,view,position,id);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (itemSelectedListener!=null)
                {
                    itemSelectedListener.onNothingSelected(parent);
                }

            }
        });

        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                spinner.performClick();
            }
        });
    }


    public List<ComboBoxItem> getValues() {
        return values;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener itemSelectedListener)
    {
        this.itemSelectedListener = itemSelectedListener;
    }

    public void setValue(String value) {
        this.value = value;

        if (values==null || values.isEmpty())
        {
            valueView.setText(value);
        }
        else {
            ComboBoxItem item = findItem(value);
            if (item!=null)
            {
                // indexOf uses ComboBoxItem.equals, which compares value only, so it lands on the
                // same first match as findItem; an unknown value leaves the spinner where it was
                // and shows the raw string.
                spinner.setSelection(values.indexOf(item));
                valueView.setText(item.label);
            }
            else
            {
                valueView.setText(value);
            }
        }
    }

    public void setValues(List<ComboBoxItem> values) {
        this.values = values;

        // Drop-down rows come from ComboBoxAdapter's own layouts, while the collapsed spinner uses
        // simple_list_item_1 with each item's toString, which is its label.
        ComboBoxAdapter adapter = new ComboBoxAdapter<ComboBoxItem>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<>(values), spinner);

        adapter.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);
        spinner.setAdapter(adapter);

    }

    /**
     * Linear search that returns the first item whose value equals the argument, or null when the
     * list is missing or nothing matches; a null argument matches nothing.
     */
    private ComboBoxItem findItem(String value)
    {
        if (values !=null)
        {
            for (int i=0; i<values.size(); i++)
            {
                ComboBoxItem item = values.get(i);
                if (item.value.equals(value))
                {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * One selectable entry, or a group header that ComboBoxAdapter draws as non-selectable; only
     * the constructor taking a boolean sets header, so the others leave it false.
     */
    public static class ComboBoxItem
    {
        public ComboBoxItem(String value, String label, boolean header) {
            this.value = value;
            this.label = label;
            this.header = header;
        }

        public String value;
        public String label;
        public String subtitle;
        public boolean header;
        public JsonObject extra;

        public ComboBoxItem(String value, String label) {
            this.value = value;
            this.label = label;
        }

        public ComboBoxItem(String value, String label, String subtitle) {
            this.value = value;
            this.label = label;
            this.subtitle = subtitle;
        }

        public ComboBoxItem(String value, String label, String subtitle, JsonObject extra) {
            this.value = value;
            this.label = label;
            this.subtitle = subtitle;
            this.extra = extra;
        }

        @Override
        public String toString()
        {
            return label;
        }

        /**
         * Two items are equal when their value strings are equal, with two nulls counting as
         * equal; label, subtitle, header and extra are ignored, and hashCode follows the same
         * rule.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || ComboBoxItem.class != o.getClass()) return false;

            ComboBoxItem that = (ComboBoxItem) o;

            return value != null ? value.equals(that.value) : that.value == null;
        }

        @Override
        public int hashCode() {
            return value != null ? value.hashCode() : 0;
        }
    }



}
