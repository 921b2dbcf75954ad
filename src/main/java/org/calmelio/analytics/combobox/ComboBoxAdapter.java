/*
 * Renders the drop-down rows of a Spinner whose items are ComboBoxField.ComboBoxItem objects. Each
 * row gets one of three layouts: a group header that consumes touches, a highlighted row for the
 * Spinner's current selection, or a plain row. The Spinner passed to the constructor is kept only
 * to read its selected position while rows are built.
 */
package org.calmelio.analytics.combobox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.calmelio.analytics.fields.ComboBoxField;
import org.calmelio.analytics.widget.R;

/**
 * T must in practice be ComboBoxField.ComboBoxItem, because getDropDownView casts every item to
 * that type.
 */
public class ComboBoxAdapter<T> extends ArrayAdapter<T> {


    LayoutInflater inflater;
    Spinner spinner;

    public ComboBoxAdapter(Context context, int resource, ArrayList<T> objects, Spinner spinner) {
        super(context, resource, objects);
        inflater = LayoutInflater.from(context);
        this.spinner = spinner;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final ComboBoxField.ComboBoxItem item = (ComboBoxField.ComboBoxItem) getItem(position);

        if (item.header) {
            // A new view is inflated on every call and convertView is ignored, so a recycled
            // header view never turns up as a regular row, or the other way round.
            convertView = inflater.inflate(R.layout.combobox_group_item, null);
            // group headers swallow touches so they cannot be selected
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            ((TextView) convertView.findViewById(R.id.textView2)).setText(item.label);
        } else {
            // Comparing against the Spinner's live selection gives the highlighted layout only to
            // the row that is currently chosen.
            if (spinner.getSelectedItemPosition() == position) {
                convertView = inflater.inflate(R.layout.combobox_item_selected, null);
            } else {
                convertView = inflater.inflate(R.layout.combobox_item, null);
            }

            ((TextView) convertView.findViewById(R.id.textView2)).setText(item.label);
            TextView subtitleView = convertView.findViewById(R.id.textView3);
            // An empty subtitle is treated like a missing one: the second line is hidden with GONE
            // so it takes no space.
            if (item.subtitle != null && !item.subtitle.isEmpty()) {
                subtitleView.setText(item.subtitle);
            } else {
                subtitleView.setVisibility(View.GONE);
            }


        }


        return convertView;
    }


}
