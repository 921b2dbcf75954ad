// Stand-in for the jrummyapps colour picker dialog: shows the preset colours as a grid of square
// swatches (the initial colour outlined); a tap reports that colour and closes the dialog.
package com.jrummyapps.android.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;

public class ColorPickerDialog extends DialogFragment {
    private static final String ARG_PRESETS = "presets";
    private static final String ARG_COLOR = "color";
    private static final String ARG_DIALOG_ID = "dialogId";
    private static final int COLUMNS = 5;

    private ColorPickerDialogListener listener;

    public static Builder newBuilder() {
        return new Builder();
    }

    public void setColorPickerDialogListener(ColorPickerDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int dialogId = args.getInt(ARG_DIALOG_ID);
        int initial = args.getInt(ARG_COLOR);
        int[] presets = args.getIntArray(ARG_PRESETS);
        // Without presets only the initial colour is shown, unlike the library, whose builder
        // starts from its material colour palette.
        if (presets == null) {
            presets = new int[]{initial};
        }

        Context ctx = getActivity();
        float dp = ctx.getResources().getDisplayMetrics().density;
        GridLayout grid = new GridLayout(ctx);
        grid.setColumnCount(COLUMNS);
        int pad = Math.round(12 * dp);
        grid.setPadding(pad, pad, pad, pad);
        for (final int colour : presets) {
            View swatch = new View(ctx);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(colour);
            // A grey edge keeps white and transparent swatches visible; the initial colour gets a
            // thick black one.
            boolean current = colour == initial;
            shape.setStroke(Math.round((current ? 3 : 1) * dp), current ? Color.BLACK : Color.GRAY);
            swatch.setBackground(shape);
            swatch.setContentDescription(String.format("#%08X", colour));
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set the choice is dropped, unlike the library, which falls
                    // back to the host activity when it implements ColorPickerDialogListener.
                    if (listener != null) {
                        listener.onColorSelected(dialogId, colour);
                    }
                    dismiss();
                }
            });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = Math.round(48 * dp);
            lp.height = lp.width;
            int margin = Math.round(4 * dp);
            lp.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, lp);
        }
        return new AlertDialog.Builder(ctx).setView(grid).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDialogDismissed(getArguments().getInt(ARG_DIALOG_ID));
        }
    }

    public static final class Builder {
        private int[] presets;
        private int color = Color.BLACK;
        private int dialogId;

        Builder() {
        }

        public Builder setPresets(int[] presets) {
            this.presets = presets.clone();
            return this;
        }

        /** Initial colour. */
        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        /** Dialog id, passed back to the listener. */
        public Builder setDialogId(int dialogId) {
            this.dialogId = dialogId;
            return this;
        }

        // The picker's display options: they change nothing that this stand-in draws.
        public Builder setShowAlphaSlider(boolean value) {
            return this;
        }

        public Builder setAllowPresets(boolean value) {
            return this;
        }

        public Builder b(int value) {
            return this;
        }

        public Builder setAllowCustom(boolean value) {
            return this;
        }

        public Builder setShowColorShades(boolean value) {
            return this;
        }

        public ColorPickerDialog create() {
            Bundle args = new Bundle();
            args.putIntArray(ARG_PRESETS, presets);
            args.putInt(ARG_COLOR, color);
            args.putInt(ARG_DIALOG_ID, dialogId);
            ColorPickerDialog dialog = new ColorPickerDialog();
            dialog.setArguments(args);
            return dialog;
        }
    }
}
