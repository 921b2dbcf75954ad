package org.calmelio.analytics;

import org.calmelio.analytics.widget.R;

/**
 * The custom attribute set that ComboBoxField, ColorField and DynamicDate read by index
 * (res/values/attrs.xml): 2 is pastOnly, 3 the field's title.
 */
public final class StyleableAttrs {
    public static final int[] DynamicDate = R.styleable.DynamicDate;

    private StyleableAttrs() {
    }
}
