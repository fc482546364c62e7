// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only
// what DevilChartComponent calls, written from its calls; charts draw their data simply on a Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A line through the entries of each series (entries without a value left out), smoothed in
 * CUBIC_BEZIER mode, with a dot on every entry; a selected entry gets a ring.
 */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    private List<PointF> points(ILineDataSet set) {
        List<PointF> points = new ArrayList<>();
        for (Entry e : set.getEntries()) {
            if (!Float.isNaN(e.getY())) {
                points.add(new PointF(toPixelX(e.getX()), toPixelY(e.getY() * phaseY)));
            }
        }
        return points;
    }

    @Override
    protected void drawData(Canvas canvas) {
        List<ILineDataSet> sets = data.getDataSets();
        for (int k = 0; k < sets.size(); k++) {
            ILineDataSet set = sets.get(k);
            List<PointF> p = points(set);
            if (p.isEmpty()) {
                continue;
            }
            Path path = new Path();
            path.moveTo(p.get(0).x, p.get(0).y);
            for (int i = 1; i < p.size(); i++) {
                if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    // Control points follow the direction through the neighbouring points.
                    PointF before = p.get(Math.max(i - 2, 0));
                    PointF prev = p.get(i - 1);
                    PointF cur = p.get(i);
                    PointF next = p.get(Math.min(i + 1, p.size() - 1));
                    float intensity = set.getCubicIntensity();
                    path.cubicTo(prev.x + (cur.x - before.x) * intensity, prev.y + (cur.y - before.y) * intensity,
                            cur.x - (next.x - prev.x) * intensity, cur.y - (next.y - prev.y) * intensity, cur.x, cur.y);
                } else {
                    path.lineTo(p.get(i).x, p.get(i).y);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setColor(set.getColor(0));
            canvas.drawPath(path, paint);

            int index = 0;
            for (Entry e : set.getEntries()) {
                if (Float.isNaN(e.getY())) {
                    continue;
                }
                PointF point = p.get(index++);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getCircleColor());
                // The outer dot is always 4dp wide here, while the library sizes it from the data
                // set's circle radius.
                canvas.drawCircle(point.x, point.y, dp(4), paint);
                paint.setColor(set.getCircleHoleColor());
                canvas.drawCircle(point.x, point.y, dp(set.getCircleHoleRadius()), paint);
                // A selected entry gets a 7dp ring in this stub, whereas the library marks the
                // highlighted entry with highlight lines drawn across the chart through it.
                if (highlighted != null && highlighted[0].getDataSetIndex() == k && highlighted[0].getX() == e.getX()) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(point.x, point.y, dp(7), paint);
                }
                drawValue(canvas, e.getY(), point.x, point.y - dp(6));
            }
        }
    }

    /** The entry nearest to the point, within 20dp. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        if (content == null) {
            return null;
        }
        Highlight nearest = null;
        // Only entries within 20dp of the touch count here; the library's highlighter first
        // narrows the choice to the entries closest to the touch in x.
        double best = dp(20);
        List<ILineDataSet> sets = data.getDataSets();
        for (int k = 0; k < sets.size(); k++) {
            for (Entry e : sets.get(k).getEntries()) {
                double d = Math.hypot(toPixelX(e.getX()) - x, toPixelY(e.getY()) - y);
                if (!Float.isNaN(e.getY()) && d <= best) {
                    best = d;
                    nearest = new Highlight(e.getX(), e.getY(), k);
                }
            }
        }
        return nearest;
    }
}
