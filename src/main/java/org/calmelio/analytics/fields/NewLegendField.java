package org.calmelio.analytics.fields;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The legend entry under the details chart: a LegendField whose title can show a value, and whose
 * checked state can be set from outside (that shows it; only a tap stores it).
 */
public class NewLegendField extends LegendField {

    public interface NewOnSelectListener {
        void onSelect(NewLegendField legendField);
    }

    private NewOnSelectListener newOnSelectListener;

    public NewLegendField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An overload, not an override: this listener is held beside LegendField's, and a tap calls
     * both.
     */
    public void setOnSelectListener(NewOnSelectListener newOnSelectListener) {
        this.newOnSelectListener = newOnSelectListener;
    }

    @Override
    protected void notifySelected() {
        // The base listener is called first, then this one; both receive the same field.
        super.notifySelected();
        if (newOnSelectListener != null) {
            newOnSelectListener.onSelect(this);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Made public here; unlike a tap, this neither stores the state nor tells any listener.
        super.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return super.isChecked();
    }

    @Override
    public void setTitleText(String title) {
        super.setTitleText(title);
    }
}
