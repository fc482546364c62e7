// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only
// what DevilChartComponent calls, written from its calls; charts draw their data simply on a Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** Bars from 0 to each value, barWidth wide around the entry's x; a selected bar is darkened. */
public class BarChart extends BarLineChartBase<BarData> {
    private boolean drawBarShadow = false;
    private boolean drawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarData getBarData() {
        return data;
    }

    /** A grey bar the full height behind each bar. */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    /** Values above the bar tops, else just inside them. */
    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    @Override
    protected float xPadding() {
        return data.getBarWidth() / 2;
    }

    private RectF barRect(BarEntry e) {
        float half = data.getBarWidth() / 2;
        float top = toPixelY(Math.max(0, e.getY() * phaseY));
        float bottom = toPixelY(Math.min(0, e.getY() * phaseY));
        return new RectF(toPixelX(e.getX() - half), top, toPixelX(e.getX() + half), bottom);
    }

    @Override
    protected void drawData(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        List<IBarDataSet> sets = data.getDataSets();
        for (int k = 0; k < sets.size(); k++) {
            List<BarEntry> entries = sets.get(k).getEntries();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry e = entries.get(i);
                if (Float.isNaN(e.getY())) {
                    continue;
                }
                RectF bar = barRect(e);
                if (drawBarShadow) {
                    paint.setColor(0xffd7d7d7);
                    canvas.drawRect(bar.left, content.top, bar.right, content.bottom, paint);
                }
                paint.setColor(sets.get(k).getColor(i));
                canvas.drawRect(bar, paint);
                if (isHighlighted(k, e)) {
                    paint.setColor(0x78000000);
                    canvas.drawRect(bar, paint);
                }
                // For a negative value the text still goes at the bar top, which here is the zero
                // line; MPAndroidChart instead puts the value of a negative bar by its lower end.
                float valueY = drawValueAboveBar ? bar.top - dp(3) : bar.top + dp(data.getValueTextSize()) + dp(2);
                drawValue(canvas, e.getY(), bar.centerX(), valueY);
            }
        }
    }

    private boolean isHighlighted(int dataSetIndex, BarEntry e) {
        if (highlighted == null) {
            return false;
        }
        for (Highlight h : highlighted) {
            if (h.getDataSetIndex() == dataSetIndex && h.getX() == e.getX()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        if (content == null) {
            return null;
        }
        List<IBarDataSet> sets = data.getDataSets();
        for (int k = 0; k < sets.size(); k++) {
            for (BarEntry e : sets.get(k).getEntries()) {
                // Only a tap inside a bar's rectangle selects it here, unlike MPAndroidChart,
                // which picks the entry nearest the tapped x even when the tap lands above a short
                // bar.
                if (!Float.isNaN(e.getY()) && barRect(e).contains(x, y)) {
                    return new Highlight(e.getX(), e.getY(), k);
                }
            }
        }
        return null;
    }
}
