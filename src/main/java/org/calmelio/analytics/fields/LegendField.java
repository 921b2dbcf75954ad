package org.calmelio.analytics.fields;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.calmelio.analytics.WidgetPrefs;
import org.calmelio.analytics.widget.R;

/**
 * A checkable legend entry: a box in the series colour (filled with a check mark when checked,
 * outlined when not) and a title. The layout gives the title as android:text and the series colour
 * as android:color. restoreState binds it to a stored "true"/"false" under a key for one widget id;
 * a tap toggles it, stores the new state under that key and tells the listener.
 */
public class LegendField extends LinearLayout {

    public interface OnSelectListener {
        void onSelect(LegendField legendField);
    }

    // Must stay in ascending attribute id order for obtainStyledAttributes.
    private static final int[] ATTRS = {android.R.attr.text, android.R.attr.color};

    private TextView box;
    private TextView titleView;
    private int color;
    private boolean checked = false;
    private String storageKey;
    private int widgetId = 0;
    private OnSelectListener onSelectListener;

    public LegendField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.legend_field, this, true);
        // The children are looked up by index, so this depends on the child order in the
        // legend_field layout.
        box = (TextView) getChildAt(0);
        titleView = (TextView) getChildAt(1);

        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        // Indexes 0 and 1 follow ATTRS: text first, then colour. Without android:color the box is
        // grey.
        titleView.setText(a.getText(0));
        color = a.getColor(1, Color.GRAY);
        // The TypedArray has to be recycled once both values are read.
        a.recycle();

        // Shows the unchecked look until restoreState binds a stored value.
        showState();

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public String getStorageKey() {
        return storageKey;
    }

    /**
     * Binds the field to key for this widget id and shows the stored state (defaultValue when none
     * is stored).
     */
    public void restoreState(String key, int widgetId, String defaultValue) {
        this.storageKey = key;
        this.widgetId = widgetId;
        // Any stored value other than exactly "true", in that case, reads as unchecked.
        checked = WidgetPrefs.getString(key, defaultValue, getContext(), widgetId).equals("true");
        showState();
    }

    protected void setChecked(boolean checked) {
        this.checked = checked;
        showState();
    }

    protected boolean isChecked() {
        return checked;
    }

    protected void setTitleText(String title) {
        titleView.setText(title);
    }

    private void toggle() {
        checked = !checked;
        showState();
        // Before restoreState binds a key, a tap only changes the view, but the listener is still
        // told.
        if (storageKey != null) {
            WidgetPrefs.setString(storageKey, checked ? "true" : "false", getContext(), widgetId);
        }
        notifySelected();
    }

    protected void notifySelected() {
        if (onSelectListener != null) {
            onSelectListener.onSelect(this);
        }
    }

    private void showState() {
        // A new drawable each time, since fill, stroke and mark all change with the state.
        GradientDrawable background = new GradientDrawable();
        float density = getResources().getDisplayMetrics().density;
        // A 2 dp corner radius, e.g. 6 px at density 3.
        background.setCornerRadius(2 * density);
        if (checked) {
            background.setColor(color);
            box.setText("\u2713");
            // A dark mark on light series colours, a white one on dark colours.
            int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
            // The weights sum to 1000, so luminance runs 0 to 255; pure yellow gives (255·299 +
            // 255·587) / 1000 = 225, so it gets the dark mark.
            box.setTextColor(luminance > 160 ? 0xFF333333 : Color.WHITE);
        } else {
            background.setColor(Color.TRANSPARENT);
            // The stroke width is rounded to whole pixels: 2 dp at density 1.5 is 3 px.
            background.setStroke(Math.round(2 * density), color);
            box.setText("");
        }
        box.setBackground(background);
        // The title is dimmed to 60% opacity while unchecked.
        titleView.setAlpha(checked ? 1f : 0.6f);
    }
}
