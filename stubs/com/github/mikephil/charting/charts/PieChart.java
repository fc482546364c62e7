// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only
// what DevilChartComponent calls, written from its calls; charts draw their data simply on a Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

/**
 * Pie (a ring while the hole is on) with a slice per entry, clockwise from rotationAngle degrees
 * (0 = 3 o'clock). Each slice shows its value (or percent) and label; a tapped slice stands out
 * by the data set's selectionShift. Dragging turns the pie while rotation is enabled.
 */
public class PieChart extends Chart<PieData> {
    private boolean usePercentValues = false;
    private CharSequence centerText = "";
    private boolean drawCenterText = true;
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private float transparentCircleRadius = 55f;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private int entryLabelColor = Color.WHITE;
    private float entryLabelTextSize = 13f;
    private float dragDecelerationFrictionCoef = 0.9f;
    private float touchAngle;

    public PieChart(Context context) {
        super(context);
    }

    /** Slices then show their share of the total in percent. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public boolean isUsePercentValuesEnabled() {
        return usePercentValues;
    }

    /** The pie stops turning as soon as the finger lifts; the coefficient is only kept. */
    public void setDragDecelerationFrictionCoef(float coef) {
        dragDecelerationFrictionCoef = coef;
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /** In percent of the pie radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    /** Half-transparent ring around the hole, in percent of the pie radius. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
        invalidate();
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
    }

    private RectF pieRect() {
        RectF content = contentRect();
        float shift = data == null ? 0 : dp(data.getDataSet().getSelectionShift());
        float radius = Math.min(content.width(), content.height()) / 2 - shift;
        return new RectF(content.centerX() - radius, content.centerY() - radius, content.centerX() + radius, content.centerY() + radius);
    }

    private float total() {
        float total = 0;
        for (PieEntry e : data.getDataSet().getEntries()) {
            total += Math.abs(e.getY());
        }
        return total;
    }

    /** Sweep of each slice in degrees, scaled by the animation phase. */
    private float sweep(PieEntry e, float total) {
        return total == 0 ? 0 : Math.abs(e.getY()) / total * 360f * phaseY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        RectF pie = pieRect();
        float radius = pie.width() / 2;
        float total = total();
        float start = rotationAngle;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < entries.size(); i++) {
            float sweep = sweep(entries.get(i), total);
            RectF rect = new RectF(pie);
            if (highlighted != null && (int) highlighted[0].getX() == i) {
                float shift = dp(set.getSelectionShift());
                rect.inset(-shift, -shift);
            }
            paint.setColor(set.getColor(i));
            canvas.drawArc(rect, start, sweep, true, paint);
            start += sweep;
        }
        if (set.getSliceSpace() > 0) {
            // Gaps between slices, drawn in the hole colour.
            paint.setStyle(Paint.Style.STROKE);
            // The library cuts each gap out of the slices' own shapes, so behind its gaps the
            // background shows; these lines instead paint the gap in the hole colour.
            paint.setStrokeWidth(dp(set.getSliceSpace()));
            paint.setColor(holeColor);
            start = rotationAngle;
            for (PieEntry e : entries) {
                double a = Math.toRadians(start);
                canvas.drawLine(pie.centerX(), pie.centerY(), pie.centerX() + (float) Math.cos(a) * (radius + dp(set.getSelectionShift())),
                        pie.centerY() + (float) Math.sin(a) * (radius + dp(set.getSelectionShift())), paint);
                start += sweep(e, total);
            }
            paint.setStyle(Paint.Style.FILL);
        }
        if (drawHole) {
            paint.setColor(transparentCircleColor);
            paint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(pie.centerX(), pie.centerY(), radius * transparentCircleRadius / 100f, paint);
            paint.setColor(holeColor);
            canvas.drawCircle(pie.centerX(), pie.centerY(), radius * holeRadius / 100f, paint);
        }
        if (drawCenterText && centerText != null && centerText.length() > 0) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(dp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            // The centre text is drawn as one line here, so any line breaks in it are not
            // honoured, while the library lays it out over several lines within the hole.
            canvas.drawText(centerText.toString(), pie.centerX(), pie.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
        }

        // Value and label in the middle of each slice's ring.
        float textRadius = drawHole ? radius * (1 + holeRadius / 100f) / 2 : radius * 0.6f;
        start = rotationAngle;
        paint.setTextAlign(Paint.Align.CENTER);
        for (PieEntry e : entries) {
            float sweep = sweep(e, total);
            double mid = Math.toRadians(start + sweep / 2);
            float x = pie.centerX() + (float) Math.cos(mid) * textRadius;
            float y = pie.centerY() + (float) Math.sin(mid) * textRadius;
            float value = usePercentValues ? (total == 0 ? 0 : Math.abs(e.getY()) / total * 100f) : e.getY();
            paint.setColor(data.getValueTextColor());
            paint.setTextSize(dp(data.getValueTextSize()));
            canvas.drawText(data.getValueFormatter().getFormattedValue(value), x, y, paint);
            if (e.getLabel() != null) {
                paint.setColor(entryLabelColor);
                paint.setTextSize(dp(entryLabelTextSize));
                canvas.drawText(e.getLabel(), x, y + paint.getTextSize() + dp(2), paint);
            }
            start += sweep;
        }

        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            labels.add(entries.get(i).getLabel());
            colors.add(set.getColor(i));
        }
        drawLegend(canvas, labels, colors);
    }

    /** Angle of a view point around the pie centre, 0 to 360 clockwise from 3 o'clock. */
    private float angleOf(float x, float y) {
        RectF pie = pieRect();
        double angle = Math.toDegrees(Math.atan2(y - pie.centerY(), x - pie.centerX()));
        return (float) ((angle + 360) % 360);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (rotationEnabled && data != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchAngle = angleOf(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float angle = angleOf(event.getX(), event.getY());
                setRotationAngle(rotationAngle + angle - touchAngle);
                touchAngle = angle;
            }
        }
        return super.onTouchEvent(event);
    }

    /** The slice under the point, between the hole and the outer edge. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        RectF pie = pieRect();
        float radius = pie.width() / 2;
        double distance = Math.hypot(x - pie.centerX(), y - pie.centerY());
        if (distance > radius || (drawHole && distance < radius * holeRadius / 100f)) {
            return null;
        }
        float angle = ((angleOf(x, y) - rotationAngle) % 360 + 360) % 360;
        float total = total();
        float start = 0;
        List<PieEntry> entries = data.getDataSet().getEntries();
        for (int i = 0; i < entries.size(); i++) {
            float sweep = sweep(entries.get(i), total);
            if (angle >= start && angle < start + sweep) {
                return new Highlight(i, entries.get(i).getY(), 0);
            }
            start += sweep;
        }
        return null;
    }
}
