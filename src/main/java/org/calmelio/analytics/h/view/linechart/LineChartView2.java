/*
 * Renders a line chart into a bitmap shown by an inner ImageView, and redraws the whole picture
 * whenever the model, the view size or the touch selection changes. redraw pads the value lists
 * and derives one vertical range. It then draws the grid and the comparison, current,
 * moving-average, linear-fit and quadratic-fit series through the subclass's createSeriesStyle and
 * drawSeries. A selected x position, set by touch or by updateSelectedX, is rounded to the nearest
 * data column. That column places the grid's vertical rule and label, a dot on each series, and
 * the index reported to the SelectListener. Nothing is drawn until setModel supplies a model.
 */
package org.calmelio.analytics.h.view.linechart;

import static org.calmelio.analytics.widget.BaseWidget.dpToPx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.calmelio.analytics.chart.view.trendchart.linechart.model.LineChartData;
import org.calmelio.analytics.chart.LineRenderer;
import org.calmelio.analytics.chart.LineStyle;
import org.calmelio.analytics.chart.SeriesData;
import org.calmelio.analytics.chart.SeriesStyle;
import org.calmelio.analytics.curve.Curve;
import org.calmelio.analytics.util.RegressionUtils;
import org.calmelio.analytics.widget.BaseWidget;
import org.calmelio.analytics.widget.R;

/**
 * Subclasses decide how each series is styled and stroked; this class owns the layout, scaling,
 * grid and selection.
 */
public abstract class LineChartView2<T extends SeriesStyle> extends RelativeLayout {
    /**
     * Read on every redraw, and redraw also writes quadraticCurve back into it.
     */
    private LineChartData model;
    private RelativeLayout container;
    private ImageView imageView;
    private SelectListener selectListener;

    /**
     * Receives the rounded column index of the selection after each redraw that has both a
     * listener and a selection; the index is passed with no range check here.
     */
    public interface SelectListener {
        void onSelect(int selectedIndex);
    }

    /**
     * The selection as an x coordinate in view pixels; null means nothing is selected, and then no
     * marker, vertical rule, label or listener call happens.
     */
    private Double selectedX = null;

    public LineChartView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.line_chart_view, this, true);
        // Both lookups go by child index, so the inflated layout must put a RelativeLayout first,
        // with the ImageView as its first child.
        container = (RelativeLayout) getChildAt(0);
        imageView = (ImageView) container.getChildAt(0);
        imageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println("onTouch++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
                System.out.println("this.getWidth()" + LineChartView2.this.getWidth() + "this.getHeight()" + LineChartView2.this.getHeight());
                // Adding 0.0 widens the float so it can box into the Double field.
                selectedX = event.getX() + 0.0;
                // Clamp the touch to the 5 dp margin on each side so the selection stays over the
                // plotted area, e.g. width 400 px with 5 dp = 10 px turns a touch at 398 into 390.
                if(selectedX > (double) getWidth() - dpToPx(getContext(), 5f)){
                    selectedX = (double) getWidth() - dpToPx(getContext(), 5f);
                }else if(selectedX < dpToPx(getContext(), 5f)){
                    selectedX = (double)dpToPx(getContext(), 5f);
                }

                redraw();


                // Returning true consumes the gesture, so later move events keep arriving and each
                // one moves the selection.
                return true;
            }
        });

        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on its first call so it fires once, giving the first draw after the view
                // has real dimensions.
                imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                redraw();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize redraws and then resets the selection to the last value, which redraws again,
        // so any touch selection is dropped.
        redraw();
        updateSelectedX();
    }

    /**
     * Called once per drawn series on each redraw; color is a hex string that drawMarker later
     * parses with Color.parseColor.
     */
    protected abstract T createSeriesStyle(LineChartData model, String color, boolean smooth);

    /**
     * The quadratic-fit series is drawn through here with its fitted curve instead of through
     * drawSeries; a style with zero height draws nothing.
     */
    protected void drawArea(Canvas canvas, SeriesData dataModel, Curve curve, T style) {
        if (style.getHeight() > 0f) {
           LineRenderer.drawSampledSeries(canvas, dataModel, curve, style);
        }
    }

    protected abstract void drawSeries(Canvas canvas, SeriesData dataModel, T style);

    /**
     * Draws a dot of 3 dp radius on the value nearest the selection, rounding the same way as
     * drawGrid so the dot and the vertical rule share one column.
     */
    private void drawMarker(Canvas canvas, SeriesData dataModel, T style) {
        if(selectedX == null){
            return;
        }

        int roundedSelected;
        float xStep = style.getWidth() / (dataModel.getValues().size() - 1);
        // Values scale against the max only: a value sits value * height / max above the bottom,
        // so with height 100 and max 50 a value of 25 lands 50 px up.
        float scaleY = (float) (style.getHeight() / dataModel.getMax());


        // Rounds to the nearest column: intValue truncates, then a fraction above 0.5 bumps the
        // index. With left 10, xStep 20 and selectedX 42 the position is 1.6, giving index 2,
        // while exactly 1.5 stays at 1.
        Double positionX = (selectedX - style.getLeft()) / xStep;
        roundedSelected = positionX.intValue();
        if(positionX % 1 > 0.5){
            roundedSelected ++;
        }

        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.parseColor(style.getColor()));
        paint.setTextSize(BaseWidget.dpToPx(getContext(), 12f));

        if( roundedSelected >= 0 &&  dataModel.getValues().size() > roundedSelected) {
            Double positionY =  (dataModel.getValues().get(roundedSelected));
            System.out.println("positionX=" + roundedSelected);
            System.out.println("positionY=" + positionY);
            System.out.println("dataModel.getData()=" + dataModel.getValues());
            // A gap in the series gets no dot.
            if(positionY == null){
                return;
            }

            try {
                System.out.println("X=" + (style.getLeft() + xStep * roundedSelected));
                System.out.println("Y=" + (style.getTop() + style.getHeight() - (float)(positionY * scaleY)));
                canvas.drawCircle(style.getLeft() + xStep * roundedSelected, style.getTop() + style.getHeight() - (float)(positionY * scaleY), dpToPx(getContext(), 6f) / 2 , paint);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws four horizontal rules at 0, 1/3, 2/3 and the full height; with a selection it adds a
     * vertical rule and the matching label from model.labels, centred under it.
     */
    private void drawGrid(Canvas canvas, SeriesData xDataModel, SeriesData yDataModel, LineStyle style) {
        // A null list counts as empty, as redraw counts it.
        float xStep = style.getWidth() / ((xDataModel.getValues() == null ? 0 : xDataModel.getValues().size()) - 1);
        style.getHeight();
        xDataModel.getMax().doubleValue();

        Paint p = getPaint();
        canvas.drawLine(style.getLeft(), style.getTop(), style.getLeft() + style.getWidth(), style.getTop(), p);
        canvas.drawLine(style.getLeft(), style.getTop() + style.getHeight(), style.getLeft() + style.getWidth(), style.getTop() + style.getHeight(), p);

        canvas.drawLine(style.getLeft(), style.getTop() + style.getHeight() / 3, style.getLeft() + style.getWidth(), style.getTop() + style.getHeight()/3, p);
        canvas.drawLine(style.getLeft(), style.getTop() + style.getHeight() / 3 * 2, style.getLeft() + style.getWidth(), style.getTop() + style.getHeight()/3 * 2, p);

        int roundedSelected;
        if(selectedX != null){
            Double positionX = (selectedX - style.getLeft()) / xStep;
            roundedSelected = positionX.intValue();
            if(positionX % 1 > 0.5){
                roundedSelected ++;
            }
            // The vertical rule is drawn even when the index has no label.
            canvas.drawLine(style.getLeft() + xStep * roundedSelected, style.getTop(), style.getLeft() + xStep * roundedSelected, style.getTop() + style.getHeight(), p);
            if( roundedSelected >= 0 &&  model.labels.size() > roundedSelected) {
                float textWidth = p.measureText(model.labels.get(roundedSelected).toString());
                // left is relative to style.getLeft(); it is clamped so the label neither starts
                // before it nor has its right edge pass x = style.getWidth().
                float left = (float) (xStep * roundedSelected - textWidth * 0.5);

                if (left < 0) {
                    left = 0f;
                } else if (style.getLeft() + left + textWidth > style.getWidth()) {
                    System.out.println("left=" + left);
                    left = style.getWidth() - textWidth;
                }else{
                    System.out.println("neleft=" + left);
                }
                // The paint switches to the darker gray only for the label text, after all rules
                // are drawn.
                p.setColor(getResources().getColor(R.color.colorGrayDark));
                // The baseline sits 15 dp below the plot bottom, inside the 20 dp bottom margin
                // that redraw reserves.
                canvas.drawText(model.labels.get(roundedSelected).toString(),  style.getLeft() + left, style.getTop() + style.getHeight() + dpToPx(getContext(), 12f) + dpToPx(getContext(), 3f), p);
            }
        }



    }

    /**
     * Builds a fresh Paint on each call, so the colour change in drawGrid does not carry over to
     * other calls.
     */
    private Paint getPaint() {
        Paint p = new Paint();
        p.setStrokeWidth(2);
        p.setStyle(Paint.Style.FILL);
        p.setColor(getResources().getColor(R.color.colorGray));
        p.setTextSize(dpToPx(getContext(), 12f));

        return p;
    }

    public LineChartData getModel() {
        return model;
    }

    public SelectListener getSelectListener() {
        return selectListener;
    }

    /**
     * Skips nulls; a null, empty or all-null list gives 0.0. For example, [null, 3.0, 7.0] gives
     * 7.0 here and 3.0 from getMinValue.
     */
    private Double getMaxValue(List<Double> value) {
        if(value == null){
            return 0.0;
        }

        if(!filterNonNull(value).isEmpty()) {
            return (Collections.max(filterNonNull(value)));
        }else{
            return 0.0;
        }
    }

    private Double getMinValue(List<Double> value) {
        if(value == null){
            return 0.0;
        }

        if(!filterNonNull(value).isEmpty()) {
            return (Collections.min(filterNonNull(value)));
        } else{
            return 0.0;
        }
    }

    /**
     * Keeps the non-null values in their order in a new list.
     */
    private ArrayList<Double> filterNonNull(List<Double> value) {
        ArrayList<Double> reduced = new ArrayList<Double>();
        for (Double v : value) {
            if (v != null) reduced.add(v);
        }
        return reduced;
    }

    /**
     * Builds a new bitmap one pixel larger than the view in each direction, draws everything into
     * it and swaps it into the ImageView; it returns without drawing while no model is set.
     */
    public void redraw() {
        if (model == null) return;
        System.out.println("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        System.out.println("this.getWidth()" + this.getWidth() + "this.getHeight()" + this.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(this.getWidth()+1, this.getHeight()+ 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

// compute the scaling parameters
        boolean smooth = model.smooth;

        List<Double> comparisonValues = model.comparisonValues;
        List<Double> currentValues = model.currentValues;
        ArrayList<Double> movingAverageValues = model.movingAverageValues;
        ArrayList<Double> linearFitValues = model.linearFitValues;
        ArrayList<Double> quadraticFitValues = model.quadraticFitValues;

        // Every series is padded to the length of the longer of comparisonValues and currentValues
        // so they share one x step.
        BaseWidget.padList(comparisonValues, Math.max(comparisonValues == null ? 0 : comparisonValues.size(), currentValues == null ? 0 : currentValues.size()), model.comparisonMode);
        BaseWidget.padList(currentValues, Math.max(comparisonValues == null ? 0 : comparisonValues.size(), currentValues == null ? 0 : currentValues.size()), model.comparisonMode);
        BaseWidget.padList(movingAverageValues, Math.max(comparisonValues == null ? 0 : comparisonValues.size(), currentValues == null ? 0 : currentValues.size()), model.comparisonMode);
        BaseWidget.padList(linearFitValues, Math.max(comparisonValues == null ? 0 : comparisonValues.size(), currentValues == null ? 0 : currentValues.size()), model.comparisonMode);
        BaseWidget.padList(quadraticFitValues, Math.max(comparisonValues == null ? 0 : comparisonValues.size(), currentValues == null ? 0 : currentValues.size()), model.comparisonMode);

        // Each list's range is computed separately; in comparisonMode they merge, e.g. current
        // 2..8 and comparison 1..5 give 1..8.
        Double maxComparisonValue = getMaxValue(comparisonValues);
        Double minComparisonValue = getMinValue(comparisonValues);
        Double maxValue = getMaxValue(currentValues);
        Double minValue = getMinValue(currentValues);



        // The secondary series is only drawn in comparisonMode, so only then must both share one
        // scale.
        if (model.comparisonMode) {
            // normalize the two scales
            maxValue = Math.max(maxComparisonValue, maxValue);
            minValue = Math.min(minComparisonValue, minValue);

        }

        // compute the styles
        LineStyle coordSystemStyle = new LineStyle(this.getWidth() - (dpToPx(getContext(), 5f) + dpToPx(getContext(), 5f)), this.getHeight() - (dpToPx(getContext(), 10f) + dpToPx(getContext(), 20f)), dpToPx(getContext(), 5f), dpToPx(getContext(), 10f),
                model.areaVisible, model.pointsVisible, model.lineColor, dpToPx(getContext(), 2f), dpToPx(getContext(), 2.5f), false, smooth);
        T comparisonStyle = null;
        T currentStyle = null;
        T movingAverageStyle = null;
        T linearFitStyle = null;
        T quadraticFitStyle = null;

        // The grid goes first so every series paints over it.
        drawGrid(canvas, new SeriesData(currentValues, maxValue, minValue), new SeriesData(comparisonValues, maxValue, minValue), coordSystemStyle);


        // The comparison series is drawn before the current one, so the current series lies on
        // top.
        if (model.comparisonMode) {
            if (comparisonValues != null && !comparisonValues.isEmpty()) {
                comparisonStyle = createSeriesStyle(model, model.fillColor, smooth);

                // draw the data series
                SeriesData dataModel = new SeriesData(comparisonValues, maxValue, minValue);
                drawSeries(canvas, dataModel, comparisonStyle);
                drawMarker(canvas, dataModel, comparisonStyle);
            }

        }
        // The moving-average and fit series are drawn only when the current series has values.
        if (currentValues != null && !currentValues.isEmpty()) {
            currentStyle = createSeriesStyle(model, model.lineColor, smooth);

            // draw the main series
            SeriesData currentData = new SeriesData(currentValues, maxValue, minValue);
            drawSeries(canvas, currentData, currentStyle);
            drawMarker(canvas, currentData, currentStyle);

            // Moving average values are always smoothed, whatever smooth is.
            movingAverageStyle = createSeriesStyle(model, "#FFf47810", true);
            SeriesData movingAverageData = new SeriesData(movingAverageValues, maxValue, minValue);
            drawSeries(canvas, movingAverageData, movingAverageStyle);
            drawMarker(canvas, movingAverageData, movingAverageStyle);

                linearFitStyle = createSeriesStyle(model, "#FF8cab27", smooth);
                SeriesData linearFitData = new SeriesData(linearFitValues, maxValue, minValue);
                drawSeries(canvas, linearFitData, linearFitStyle);
                drawMarker(canvas, linearFitData, linearFitStyle);

                // draw the quadratic fit series with its fitted curve
                quadraticFitStyle = createSeriesStyle(model, "#FFf533b1", smooth);
                SeriesData quadraticFitData = new SeriesData(quadraticFitValues, maxValue, minValue);
                // The coefficients are refit from the padded values on every redraw and stored on
                // the model.
                model.quadraticCurve = RegressionUtils.quadraticCoefficients(quadraticFitData.getValues());
                drawArea(canvas, quadraticFitData, model.quadraticCurve, quadraticFitStyle);
                drawMarker(canvas, quadraticFitData, quadraticFitStyle);

            // Uses the same rounding as drawMarker but measures with the current series' style.
            // The listener fires on every redraw that has a selection, not only on touch.
            if(selectListener != null && selectedX != null){
                float xStep = currentStyle.getWidth() / (currentData.getValues().size() - 1);
                Double positionX = (selectedX - currentStyle.getLeft())/ xStep;
                int roundedSelected = positionX.intValue();
                if(positionX % 1 > 0.5){
                    roundedSelected ++;
                }
                selectListener.onSelect(roundedSelected);
            }


        }

        imageView.setImageBitmap(bitmap);
    }

    /**
     * Replaces the model and draws at once; if this runs before layout, the global layout listener
     * draws again once the size is known.
     */
    public void setModel(LineChartData model) {
        this.model = model;
    redraw();
}

    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Selects the column of the last value before the first null, or the last column when the list
     * has no null or starts with one, then redraws.
     */
    public void updateSelectedX(){
        // Without a main series there is nothing to select.
        if (model == null || model.currentValues == null) return;
        double count = model.currentValues.size();
        // indexOf gives -1 when there is no null, so -2 here falls back to count - 1; a null at
        // index 0 gives -1 and falls back too.
        double selectedIndex = model.currentValues.indexOf(null)-1;
        if(selectedIndex < 0 ){
            selectedIndex = count-1;
        }

        // Centres the selection in its slot after splitting width minus 5 dp into count slots:
        // width 410 px, 5 dp = 10 px and count 4 give 100 px slots, so index 3 lands at 350.
        selectedX = (double) getWidth() - dpToPx(getContext(), 5f);
        selectedX = (selectedX / count);
        selectedX = selectedIndex * selectedX + selectedX/ 2;
        System.out.println("-------++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        System.out.println("coordinateX=" + selectedX);
        System.out.println("item=" + selectedIndex);
        System.out.println("count=" + count);
        redraw();
    }
}
