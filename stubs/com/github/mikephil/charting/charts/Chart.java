// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only
// what DevilChartComponent calls, written from its calls; charts draw their data simply on a Canvas.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Base of the charts: holds the data, legend and selection, draws the legend, and turns a tap
 * into a selection reported to the listener. Sizes given by callers are in dp.
 */
public abstract class Chart<T extends ChartData<?>> extends View {
    protected T data;
    protected final Description description = new Description();
    protected final Legend legend = new Legend();
    protected OnChartValueSelectedListener selectionListener;
    protected float[] extraOffsets = new float[4];
    protected boolean highlightPerTap = true;
    protected Highlight[] highlighted;
    /** Share of each value drawn; animateY runs it from 0 to 1. */
    protected float phaseY = 1f;
    protected final float density;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY;

    public Chart(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    /** Room kept free around the chart: left, top, right, bottom. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets = new float[]{left, top, right, bottom};
    }

    public void setData(T data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTap = enabled;
    }

    /** null clears the selection. */
    public void highlightValues(Highlight[] highs) {
        highlighted = highs;
        invalidate();
    }

    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    protected float dp(float value) {
        return value * density;
    }

    /** The area left for the data: the view minus the extra offsets and the legend row. */
    protected RectF contentRect() {
        RectF rect = new RectF(dp(extraOffsets[0]), dp(extraOffsets[1]),
                getWidth() - dp(extraOffsets[2]), getHeight() - dp(extraOffsets[3]));
        if (legend.isEnabled() && !legend.isDrawInsideEnabled()) {
            rect.bottom -= legendHeight();
        }
        return rect;
    }

    protected float legendHeight() {
        return dp(legend.getYEntrySpace() + Math.max(legend.getFormSize(), legend.getTextSize()) + legend.getYOffset());
    }

    /** One square and label per entry, in a row at the bottom, from the left or centred. */
    protected void drawLegend(Canvas canvas, List<String> labels, List<Integer> colors) {
        if (!legend.isEnabled()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(legend.getTextSize()));
        paint.setTextAlign(Paint.Align.LEFT);
        float form = dp(legend.getFormSize());
        float gap = dp(legend.getXEntrySpace());
        float width = 0;
        for (String label : labels) {
            width += form + gap / 2 + paint.measureText(label) + gap;
        }
        float x = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.CENTER
                ? (getWidth() - width) / 2 : dp(extraOffsets[0]);
        float rowBottom = getHeight() - dp(extraOffsets[3]) - dp(legend.getYOffset());
        float centerY = rowBottom - dp(Math.max(legend.getFormSize(), legend.getTextSize())) / 2;
        for (int i = 0; i < labels.size(); i++) {
            paint.setColor(colors.get(i));
            canvas.drawRect(x, centerY - form / 2, x + form, centerY + form / 2, paint);
            x += form + gap / 2;
            paint.setColor(0xff000000);
            canvas.drawText(labels.get(i), x, centerY - (paint.descent() + paint.ascent()) / 2, paint);
            x += paint.measureText(labels.get(i)) + gap;
        }
    }

    /** The selection under a view point, or null. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && highlightPerTap && data != null
                && Math.hypot(event.getX() - downX, event.getY() - downY) < dp(10)) {
            Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
            highlighted = h == null ? null : new Highlight[]{h};
            invalidate();
            if (selectionListener != null) {
                if (h == null) {
                    selectionListener.onNothingSelected();
                } else {
                    selectionListener.onValueSelected(data.getEntryForHighlight(h), h);
                }
            }
        }
        return true;
    }
}
