// Stand-in for the jrummyapps colour picker's listener: the colour picked, and the dialog closing.
package com.jrummyapps.android.colorpicker;

public interface ColorPickerDialogListener {
    void onColorSelected(int dialogId, int color);

    void onDialogDismissed(int dialogId);
}
