/*
 * Shows a titled colour swatch and lets the user change the colour through a ColorPickerDialog.
 * Tapping the container opens the dialog seeded with the current colour string. A selection is
 * formatted as an eight-digit #AARRGGBB string and fed back through setColor, which stores it and
 * redraws the preview by tinting a chessboard bitmap. Because the colour is kept as a string,
 * anything passed to setColor must be accepted by Color.parseColor before the picker is next
 * opened.
 */
package org.calmelio.analytics.fields;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jrummyapps.android.colorpicker.ColorPickerDialog;
import com.jrummyapps.android.colorpicker.ColorPickerDialogListener;

import org.calmelio.analytics.bitmap.BitmapTinter;
import org.calmelio.analytics.widget.R;

public class ColorField extends RelativeLayout {


    /**
     * Initial colour; the constructor does not call setColor, so the preview image is set only
     * when setColor first runs.
     */
    private String color = "#FFFF9944";
    private RelativeLayout container;
    private TextView titleView;
    private ImageView preview;
    ColorPickerDialog dialog;


    public String getColor() {


        return color;
    }

    public void setColor(String color) {
        this.color = color;
        System.gc();
        // The decoded resource is copied into a mutable ARGB_8888 bitmap, so the tinting step
        // receives a modifiable image rather than the decoded resource itself.
        Bitmap bmPlate = BitmapFactory.decodeResource(getResources(), R.drawable.chessboard).copy(Bitmap.Config.ARGB_8888, true);

        // paint the chessboard background with the chosen color
        bmPlate = BitmapTinter.tint(bmPlate, color, "#e7e7e7");






        preview.setImageBitmap(bmPlate);
        preview.setContentDescription(color);
    }

    public void setTitleText(String title)
    {
        titleView.setText(title);
    }



    /**
     * Field initialisers run before the constructor body, so this listener already exists when the
     * constructor attaches it to the container.
     */
    private View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showColorPicker(v.getId(), color);
        }
    };

    public ColorField(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.color_field, this, true);
        // Children are found by index, so the color_field layout must keep the container first,
        // with the title at index 0 and the preview at index 1 inside it.
        container = (RelativeLayout) getChildAt(0);
        titleView = (TextView) container.getChildAt(0);
        preview = (ImageView) container.getChildAt(1);



        // The title comes from the fieldTitle attribute of the DynamicDate styleable, and the
        // TypedArray is recycled right after that single read.
        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.DynamicDate,
                0, 0);

        titleView.setText(a.getString(R.styleable.DynamicDate_fieldTitle));
        a.recycle();

        container.setOnClickListener(clickListener);



    }

    private void showColorPicker(int id, String strColor)
    {

        // Twelve hard-coded ARGB presets, used on devices below Android M where the theme-aware
        // getColor overload is unavailable.
        int[] fallbackPresets = new int[]{
                Color.parseColor("#00FF0000"),
                Color.parseColor("#FFFFFFFF"),
                Color.parseColor("#EE000000"),

                Color.parseColor("#FFFF9944"),
                Color.parseColor("#FFFDC83D"),
                Color.parseColor("#FF1872C1"),
                Color.parseColor("#FF209550"),
                Color.parseColor("#FFD33C36"),

                Color.parseColor("#FF00FF00"),
                Color.parseColor("#FF0000FF"),
                Color.parseColor("#FFFF0000"),
                Color.parseColor("#FFFFFF00")
        };

        int[] presets;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M the palette is built from fifteen colour resources resolved against
            // the current theme: twelve numbered colours, then black, white and transparent.
            presets = new int[]{
                    getContext().getResources().getColor(R.color.color01, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.color02, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.color03, getContext().getTheme()),

                    getContext().getResources().getColor(R.color.color04, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.color05, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.color06, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.color07, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.color08, getContext().getTheme()),

                    getContext().getResources().getColor(R.color.color09, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.color10, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.color11, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.color12, getContext().getTheme()),


                    getContext().getResources().getColor(R.color.colorBlack,getContext().getTheme()),
                    getContext().getResources().getColor(R.color.colorWhite,getContext().getTheme()),
                    getContext().getResources().getColor(R.color.colorTransparent,getContext().getTheme())
            };
        }
        else
            {
            presets = fallbackPresets;
        }

        ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
        builder.setPresets(presets);
        // Color.parseColor throws IllegalArgumentException if the stored string is not a colour it
        // can read, in which case the dialog is never created.
        builder.setColor(Color.parseColor(strColor));
        builder.setShowAlphaSlider(true);
        builder.setAllowPresets(true);
        builder.b(1);
        builder.setShowColorShades(true);
        builder.setDialogId(id);
        builder.setAllowCustom(true);



        this.dialog = builder.create();
        this.dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
            @Override
            public void onDialogDismissed(int dialogId) {

            }

            @Override
            public void onColorSelected(int dialogId, int selectedColor) {
                // %08X prints the int as unsigned hex padded to eight digits, so alpha is always
                // included: opaque red, -65536, becomes #FFFF0000, and a transparent colour keeps
                // its leading zeros, as in #00FF0000.
                String hexColor = String.format("#%08X", (selectedColor & 0xFFFFFFFF));
                ColorField.this.setColor(hexColor);
            }
        });
        // The cast requires the view to be hosted by an Activity context, and the dialog is shown
        // through the framework fragment manager.
        this.dialog.show(((Activity) getContext()).getFragmentManager(), "ru");


    }
}
