// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only
// what DevilChartComponent calls, written from its calls; charts draw their data simply on a Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Chart on an x axis and a left and a right y axis: draws the grid, the axis labels, the data
 * (drawData, plotted on the left axis, values scaled by the animation phase) with their values,
 * and the legend.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected final XAxis xAxis = new XAxis();
    protected final YAxis axisLeft = new YAxis();
    protected final YAxis axisRight = new YAxis();
    protected int maxVisibleValueCount = 100;
    protected boolean pinchZoom = false;
    protected boolean drawGridBackground = false;
    /** Data area and ranges of the current draw. */
    protected RectF content;
    protected float xMin, xMax, yMin, yMax;

    public BarLineChartBase(Context context) {
        super(context);
        axisRight.setDrawGridLines(false);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Values are written only while the chart has at most this many entries. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    /** The chart is not zoomable here; the setting is only kept. */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    /** Fills the data area light grey. */
    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** Room beside the outermost entries on the x axis. */
    protected float xPadding() {
        return 0f;
    }

    protected abstract void drawData(Canvas canvas);

    protected float toPixelX(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    protected float toPixelY(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    /** min and max of an axis: its fixed values, else 0 or the data minimum up to the data maximum plus spaceTop. */
    private float[] yRange(YAxis axis) {
        float min = Float.isNaN(axis.getAxisMinimum()) ? Math.min(0f, data.getYMin()) : axis.getAxisMinimum();
        float max = Float.isNaN(axis.getAxisMaximum()) ? data.getYMax() + (data.getYMax() - min) * axis.getSpaceTop() / 100f : axis.getAxisMaximum();
        if (max <= min) {
            max = min + 1;
        }
        return new float[]{min, max};
    }

    /**
     * Label values of a y axis: with force, count values from min to max; else multiples of a
     * round step (1, 2 or 5 times a power of ten, at least the granularity) giving at most count.
     */
    private List<Float> yLabels(YAxis axis, float min, float max) {
        List<Float> values = new ArrayList<>();
        int count = Math.max(2, axis.getLabelCount());
        float step = (max - min) / (count - 1);
        float first = min;
        if (!axis.isForceLabelsEnabled()) {
            double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
            double normalized = step / magnitude;
            step = (float) ((normalized <= 1 ? 1 : normalized <= 2 ? 2 : normalized <= 5 ? 5 : 10) * magnitude);
            step = Math.max(step, axis.getGranularity());
            first = (float) Math.ceil(min / step) * step;
        }
        for (int i = 0; first + i * step <= max + step / 1000; i++) {
            values.add(first + i * step);
        }
        return values;
    }

    private float labelWidth(AxisBase axis, List<Float> values) {
        float width = 0;
        for (float v : values) {
            width = Math.max(width, paint.measureText(axis.getValueFormatter().getFormattedValue(v)));
        }
        return width == 0 ? 0 : width + dp(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || !data.hasValues()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        float[] left = yRange(axisLeft);
        float[] right = yRange(axisRight);
        paint.setTextSize(dp(axisLeft.getTextSize()));
        List<Float> leftLabels = yLabels(axisLeft, left[0], left[1]);
        List<Float> rightLabels = yLabels(axisRight, right[0], right[1]);
        yMin = left[0];
        yMax = left[1];
        xMin = Float.isNaN(xAxis.getAxisMinimum()) ? data.getXMin() - xPadding() : xAxis.getAxisMinimum();
        xMax = Float.isNaN(xAxis.getAxisMaximum()) ? data.getXMax() + xPadding() : xAxis.getAxisMaximum();
        if (xMax <= xMin) {
            xMin -= 0.5f;
            xMax += 0.5f;
        }
        content = contentRect();
        content.left += labelWidth(axisLeft, leftLabels);
        content.right -= labelWidth(axisRight, rightLabels);
        content.top += paint.getTextSize() / 2;
        List<float[]> xLabels = xLabels();
        List<Float> xValues = new ArrayList<>();
        for (float[] label : xLabels) {
            xValues.add(label[0]);
        }
        paint.setTextSize(dp(xAxis.getTextSize()));
        // Half of the widest x label stays inside the view on either side.
        float halfLabel = labelWidth(xAxis, xValues) / 2;
        content.left = Math.max(content.left, dp(extraOffsets[0]) + halfLabel);
        content.right = Math.min(content.right, getWidth() - dp(extraOffsets[2]) - halfLabel);
        content.bottom -= paint.getTextSize() + dp(4);

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xfff0f0f0);
            canvas.drawRect(content, paint);
        }
        paint.setStrokeWidth(dp(1));
        paint.setColor(0xff808080);
        paint.setTextSize(dp(axisLeft.getTextSize()));
        paint.setTextAlign(Paint.Align.RIGHT);
        for (float v : leftLabels) {
            float y = toPixelY(v);
            if (axisLeft.isDrawGridLinesEnabled()) {
                paint.setColor(0xffe0e0e0);
                canvas.drawLine(content.left, y, content.right, y, paint);
                paint.setColor(0xff808080);
            }
            canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(v), content.left - dp(2), y + paint.getTextSize() / 3, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
        for (float v : rightLabels) {
            float y = content.bottom - (v - right[0]) / (right[1] - right[0]) * content.height();
            canvas.drawText(axisRight.getValueFormatter().getFormattedValue(v), content.right + dp(2), y + paint.getTextSize() / 3, paint);
        }
        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);
        drawXLabels(canvas, xLabels);

        canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        canvas.restore();

        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (IDataSet<? extends Entry> set : data.getDataSets()) {
            labels.add(set.getLabel());
            colors.add(set.getColor(0));
        }
        drawLegend(canvas, labels, colors);
    }

    /**
     * Grouped bars get one label per group, at its centre, for axis value i (the group index).
     * Otherwise a label for every granularity step (1 when unset) in the range, put halfway to the
     * next step when labels are centred.
     */
    private List<float[]> xLabels() {
        List<float[]> labels = new ArrayList<>();
        if (data instanceof BarData && ((BarData) data).isGrouped()) {
            BarData barData = (BarData) data;
            for (int i = 0; i < barData.getGroupCount(); i++) {
                labels.add(new float[]{i, barData.getGroupCenter(i)});
            }
        } else {
            float step = xAxis.getGranularity() > 0 ? xAxis.getGranularity() : 1f;
            float offset = xAxis.isCenterAxisLabelsEnabled() ? step / 2 : 0;
            for (float v = (float) Math.ceil(xMin / step) * step; v + offset <= xMax; v += step) {
                labels.add(new float[]{v, v + offset});
            }
        }
        return labels;
    }

    /** Each label is {axis value, position}. */
    private void drawXLabels(Canvas canvas, List<float[]> labels) {
        paint.setTextSize(dp(xAxis.getTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        float y = content.bottom + dp(2) + paint.getTextSize();
        for (float[] label : labels) {
            float x = toPixelX(label[1]);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(0xffe0e0e0);
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            paint.setColor(0xff808080);
            canvas.drawText(xAxis.getValueFormatter().getFormattedValue(label[0]), x, y, paint);
        }
    }

    /** Writes an entry's value with the data's formatter, if the chart has few enough entries. */
    protected void drawValue(Canvas canvas, float value, float x, float y) {
        int count = 0;
        for (IDataSet<? extends Entry> set : data.getDataSets()) {
            count += set.getEntries().size();
        }
        String text = data.getValueFormatter().getFormattedValue(value);
        if (count > maxVisibleValueCount || text.isEmpty()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(data.getValueTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(data.getValueTextColor());
        canvas.drawText(text, x, y, paint);
    }
}
