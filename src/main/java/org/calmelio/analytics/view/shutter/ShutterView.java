/*
 * Makes a pull-down shutter panel whose height follows a finger drag, and which animates fully
 * open or closed when the finger lifts. The constructor inflates a layout with five legend fields
 * and two handle strips and attaches a touch listener to the whole view. ACTION_DOWN and
 * ACTION_MOVE set startHide and coordinateY, which updateHeight turns into a clamped layout
 * height. On release, a Timer posts a step of 50 to the main thread every 10 ms and is cancelled
 * after one second. setContainer must be called before any height change takes effect, and
 * setWidgetId reloads the legend states from per-widget preferences.
 */
package org.calmelio.analytics.view.shutter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

import org.calmelio.analytics.WidgetPrefs;
import org.calmelio.analytics.fields.LegendField;
import org.calmelio.analytics.widget.BaseWidget;
import org.calmelio.analytics.widget.R;

public class ShutterView extends RelativeLayout {

    /**
     * Holds the finger's last Y during a drag, or the animated offset that each timer tick moves
     * by 50. The touch handler and the posted runnables share it on the main thread.
     */
    private Double coordinateY = 0d;
    private boolean dragging = false;
    private int appWidgetId = 0;
    /**
     * Holds the difference between the last two MOVE positions, and is reset to 0 on touch-down.
     */
    private Double dragDelta = 0d;
    private int startHide = 0;
    /**
     * updateHeight overwrites this with the container's height on every call, so a value passed to
     * setMaxHeight lasts only until the next update.
     */
    private int maxHeight = 1000;
    /**
     * A cancelled java.util.Timer cannot schedule again, so each new animation cancels this timer
     * and replaces it with a fresh one.
     */
    private Timer animTimer = new Timer();


    /**
     * A listener attached with OPEN or CLOSE reacts only while this field holds the same value,
     * while ALL always reacts.
     */
    private ShutterState showState = ShutterState.CLOSE;


    private RelativeLayout container;

    /**
     * Legend selections are forwarded here, and nothing is stored or forwarded while it is null.
     */
    private LegendField.OnSelectListener onSelectListener;

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public RelativeLayout getContainer() {
        return container;
    }


    public LegendField.OnSelectListener getOnSelectListener() {
        return onSelectListener;
    }



    public int getWidgetId() {
        return appWidgetId;
    }



    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
    }


    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    public void setContainer(RelativeLayout container) {
        this.container = container;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setOnSelectListener(LegendField.OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Unlike setAppWidgetId, this also reloads every legend field for the new id. It relies on
     * bindViews having run, which the constructor does.
     */
    public void setWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
        refreshLegends();
    }

    public ShutterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout must be inflated before bindViews, because findViewById only searches the
        // inflated children.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.shutter_view, this, true);

        attachTouchListener(this, ShutterState.ALL);

        ViewTreeObserver vto = getViewTreeObserver();
        // Runs once after the first layout, because it removes itself at once, and then collapses
        // the panel to 10dp.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
                updateHeight();

                    System.out.println("-=-=-=-=-=--=-=-=-=-=-=-=-=-=-=-=-=-=-=--=-=--=-=-");
                    // The cast requires the parent to be a RelativeLayout, otherwise it throws
                    // ClassCastException.
                    RelativeLayout.LayoutParams params = (LayoutParams) getLayoutParams();
                    int minHeight = Math.round(BaseWidget.dpToPx(getContext(), 10f));
                    System.out.println("-=-=-=-=-=--=-=-=-=-=-=-=-=-=-=-=-=-=-=--=-=--=-=-hh"+minHeight);
                    // This sets the height to the minimum whatever updateHeight computed above,
                    // including when updateHeight returned early because no container was set.
                    params.height = minHeight;
                    setLayoutParams(params);
            }

        });



        bindViews();

        // Records the field as enabled under its storage key plus "_enabled" for this widget id,
        // then forwards the selection to the outer listener.
        LegendField.OnSelectListener onSelectListener = new LegendField.OnSelectListener() {
            @Override
            public void onSelect(LegendField legendField) {
                if (ShutterView.this.onSelectListener != null) {
                    WidgetPrefs.setString(legendField.getStorageKey() + "_enabled", "true", getContext(), getAppWidgetId());
                    ShutterView.this.onSelectListener.onSelect(legendField);
                }
            }
        };

        currentField.setOnSelectListener(onSelectListener);
        comparisonField.setOnSelectListener(onSelectListener);
        movingAverageField.setOnSelectListener(onSelectListener);
        linearApproximationField.setOnSelectListener(onSelectListener);
        polynomialApproximationField.setOnSelectListener(onSelectListener);
    }


    // Height follows the drag offset, clamped between 10dp and the container height.
    private void updateHeight() {
        // Until setContainer is called, drags and animations leave the height unchanged.
        if (container==null)
        return;
        if (coordinateY==null)
            return;

        RelativeLayout.LayoutParams params = (LayoutParams) getLayoutParams();
        int minHeight = Math.round(BaseWidget.dpToPx(getContext(), 10f));
        // If the container has not been laid out yet, its height is 0, so the clamp below yields
        // 0.
        maxHeight=container.getHeight();
        // Height is the base plus the finger's Y, that is the height at touch-down plus the
        // distance dragged, clamped. Example: startHide=40, coordinateY=300, container 250 gives
        // min(max(340, minHeight), 250) = 250.
        params.height = Math.min(Math.max(startHide + coordinateY.intValue(), minHeight), maxHeight);
        System.out.println("draw: coordinateY.intValue()="+coordinateY.intValue()+"; startHide="+startHide+"; params.height"+params.height);
        setLayoutParams(params);
    }

    private LegendField currentField;
    private LegendField comparisonField;
    private LegendField movingAverageField;
    private LegendField linearApproximationField;
    private LegendField polynomialApproximationField;
    private RelativeLayout topHandle;
    private RelativeLayout bottomHandle;
    private View comparisonSeparator;


    /**
     * Each field restores its own state from its preference key. The first three default to "true"
     * and the last two to "false". The comparison field and its separator show only while
     * "comparisonMode" reads "true", which is also its default.
     */
    private void refreshLegends() {
        currentField.restoreState("details.currentData", appWidgetId, "true");
        comparisonField.restoreState("details.comparisonData", appWidgetId, "true");
        movingAverageField.restoreState("details.movingAverageData", appWidgetId, "true");
        linearApproximationField.restoreState("details.linearApproximationData", appWidgetId, "false");
        polynomialApproximationField.restoreState("details.polynomialApproximationData", appWidgetId, "false");
        boolean comparisonVisible = WidgetPrefs.getString("comparisonMode", "true", getContext(), appWidgetId).equals("true");
        comparisonField.setVisibility(comparisonVisible ? VISIBLE : GONE);
        comparisonSeparator.setVisibility(comparisonVisible ? VISIBLE : GONE);
    }

    /**
     * Opens the panel from code. coordinateY restarts at 0 and grows by 50 per tick on top of the
     * current startHide. About 100 ticks in one second push it far past any container height, so
     * the clamp holds the panel at full height.
     */
    public void open() {
        animTimer.cancel();
        animTimer = new Timer();
        showState = ShutterState.OPEN;
        coordinateY = 0d;
        topHandle.setBackgroundColor(getResources().getColor(R.color.colorGray));
        bottomHandle.setBackgroundColor(getResources().getColor(R.color.colorGrayDark));
        animTimer.schedule(new TimerTask() {
            public void run() {
                // Timer tasks run on the timer's own thread, so each step is posted to the main
                // looper, where changing the layout params is allowed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        coordinateY = coordinateY + 50;
                        updateHeight();
                        showState = ShutterState.OPEN;
                    }
                });
            }
        }, 10, 10);

        // Stops this animation after about one second, on its own timer, so a newer animation
        // started in the meantime runs on.
        final Timer endTimer = animTimer;
        endTimer.schedule(new TimerTask() {
            public void run() {
                endTimer.cancel();
            }
        }, 1000);
    }

    /**
     * The listener consumes every event it receives, including the ones it ignores because the
     * state does not match.
     */
    public void attachTouchListener(View v, ShutterState state) {
        v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println("===== showState="+String.valueOf(state) + " ShutterView.this.showState="+String.valueOf(ShutterView.this.showState));
                if (state.equals(ShutterState.ALL) || state.equals(ShutterView.this.showState)) {
                    // Example: with the last Y at 120 and this move at 135, dragDelta becomes 15,
                    // coordinateY becomes 135, and the height becomes startHide plus 135 before
                    // clamping.
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            // The sign of the last move step decides on release whether the
                            // shutter opens or closes. coordinateY is the finger's Y, from
                            // touch-down on.
                            dragDelta = event.getY() - coordinateY;
                            coordinateY = 0d + event.getY();
                            updateHeight();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        dragging = true;
                        topHandle.setBackgroundColor(getResources().getColor(R.color.colorGray));
                        bottomHandle.setBackgroundColor(getResources().getColor(R.color.colorGrayDark));
                        LayoutParams params = (LayoutParams) getLayoutParams();
                        // The height at touch-down less the finger's Y is kept as the base, so
                        // later MOVE events change the height by the distance dragged.
                        startHide = params.height - (int) event.getY();
                        coordinateY = 0d + event.getY();
                        dragDelta = 0d;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        topHandle.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
                        bottomHandle.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
                        dragging = false;
                        // Cancels any open or close animation still running, so two timers never
                        // step coordinateY at the same time.
                        animTimer.cancel();
                        animTimer = new Timer();
                        // A positive last move (finger moving down) animates open. Zero or
                        // negative, including a tap with no move, animates closed.
                        if (dragDelta>0) {
                            //Open
                            showState = ShutterState.OPEN;
                            System.out.println("OPEN >>>>>> event.getY()="+ event.getY() + " coordinateY="+String.valueOf(coordinateY));

                            topHandle.setBackgroundColor(getResources().getColor(R.color.colorGray));
                            bottomHandle.setBackgroundColor(getResources().getColor(R.color.colorGrayDark));


                            animTimer.schedule(new TimerTask() {
                                public void run() {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            coordinateY =coordinateY + 50;
                                            updateHeight();
                                            showState = ShutterState.OPEN;
                                        }
                                    });
                                }
                            }, 10, 10);

                        } else {
                            //Close
                            showState = ShutterState.CLOSE;
                            System.out.println("CLOSE <<<<<< event.getY()="+ event.getY() + " coordinateY="+String.valueOf(coordinateY));
                            animTimer.schedule(new TimerTask() {
                                public void run() {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Example: with startHide 170 and coordinateY 80, one
                                            // tick gives a height of 200 and four ticks give 50.
                                            // After that, the max against minHeight keeps the
                                            // panel at 10dp.
                                            coordinateY = coordinateY - 50;
                                            updateHeight();
                                            showState = ShutterState.CLOSE;
                                        }
                                    });
                                }
                            }, 10, 10);
                        }
                        // Each release schedules its own stop on the same timer, which ends the
                        // steps after 1000 ms.
                        final Timer endTimer = animTimer;
                        endTimer.schedule(new TimerTask() {
                            public void run() {
                                endTimer.cancel();
                            }
                        }, 1000);
                    }
                }

                return true;
            }
        });

    }

    /**
     * The casts require the inflated shutter_view layout to hold these ids with these view types.
     * The fields stay null if an id is absent.
     */
    protected void bindViews() {
        currentField = (LegendField) findViewById(R.id.l1);
        comparisonField = (LegendField) findViewById(R.id.l2);
        movingAverageField = (LegendField) findViewById(R.id.l3);
        linearApproximationField = (LegendField) findViewById(R.id.l4);
        polynomialApproximationField = (LegendField) findViewById(R.id.l5);
        topHandle = (RelativeLayout) findViewById(R.id.thoucher);
        bottomHandle = (RelativeLayout) findViewById(R.id.thoucher1);
        comparisonSeparator = findViewById(R.id.l2separator);
    }
    /**
     * OPEN and CLOSE are the panel's states. ALL is used only as a touch filter that matches
     * either state.
     */
    public static enum ShutterState {
        OPEN,
        CLOSE,
        ALL
    }
}
