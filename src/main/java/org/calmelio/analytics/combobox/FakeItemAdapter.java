/*
 * Adapts a list to a Spinner whose first entry is a placeholder. Position 0 gets its own layout
 * that swallows touches, and every other position uses the standard ArrayAdapter drop-down view.
 */
package org.calmelio.analytics.combobox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import org.calmelio.analytics.widget.R;

public class FakeItemAdapter<T> extends ArrayAdapter<T> {

    LayoutInflater inflater;

    public FakeItemAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        inflater = LayoutInflater.from(context);
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        if (position==0)
        {
            // the first item is a placeholder that cannot be picked
            View v = inflater.inflate(R.layout.combobox_fake_item, null);
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    return true;
                }
            });
            return v;

        }
        else {
            // Passing null instead of convertView makes the base adapter inflate a fresh row, so a
            // recycled placeholder view with its touch-consuming listener is never reused for a
            // real item.
            return super.getDropDownView(position, null, parent);
        }
    }
}
