/*
 * Draws a row of page dots centred in this frame and keeps the highlighted dot in step with a
 * ViewPager. setDot stores the count and moves the highlight. The first time it sees a given
 * pager, it also hooks a page-change listener that calls select. PageIndicator measures its own
 * width from the count and draws every dot in onDraw, filling the current one and outlining the
 * rest.
 */
package kr.co.ralnodor.devil.extension;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import kr.co.ralnodor.devil.WildCardUtil;

/**
 * Dot page control of a billboard pager: one circle per page, centred, the current page filled in
 * the active color. setDot sets the count and follows the pager's page changes; with an infinite
 * pager the page position is taken modulo the count.
 */
public class BillBoardPagerControl extends FrameLayout {

    /**
     * Centred in this frame by the gravity given when it is added.
     */
    PageIndicator pageIndicator;
    /**
     * The pager last hooked, compared in setDot so that a second listener is not added.
     */
    ViewPager pager;

    public BillBoardPagerControl(Context context) {
        super(context);
        pageIndicator = new PageIndicator(context);
        addView(pageIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public PageIndicator getPageIndicator() {
        return pageIndicator;
    }

    public void setDot(int current, int count, ViewPager viewPager) {
        // The count is set before select so the modulo uses the new count, and requestLayout
        // follows because the measured width depends on it.
        pageIndicator.count = count;
        pageIndicator.select(current);
        pageIndicator.requestLayout();
        // Listens once per pager, as this runs on every apply of the rules.
        if (pager != viewPager) {
            pager = viewPager;
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // With an infinite pager the position grows past the count; select folds it
                    // back.
                    pageIndicator.select(position);
                }
            });
        }
    }

    /**
     * The dots. Radius and padding are given in sketch units like the layers' frames.
     */
    public static class PageIndicator extends View {

        /**
         * Pixel size, converted from sketch units in the constructor and in the setters.
         */
        int radius;
        int padding;
        int activeColor = 0xff333333;
        /**
         * Fully transparent by default, so inactive dots show only their border.
         */
        int inactiveInnerColor = 0x00000000;
        int inactiveBorderColor = 0xff999999;
        int count = 0;
        int current = 0;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public PageIndicator(Context context) {
            super(context);
            // Defaults are a radius of 3, a gap of 6 and a stroke of 1, all in sketch units.
            radius = WildCardUtil.convertSketchToPixel(context, 3);
            padding = WildCardUtil.convertSketchToPixel(context, 6);
            paint.setStrokeWidth(WildCardUtil.convertSketchToPixel(context, 1));
        }

        /**
         * The argument is in sketch units; size changes need a new layout, while the color setters
         * only redraw.
         */
        public void setCircleRadius(int radius) {
            this.radius = WildCardUtil.convertSketchToPixel(getContext(), radius);
            requestLayout();
        }

        public void setCirclePadding(int padding) {
            this.padding = WildCardUtil.convertSketchToPixel(getContext(), padding);
            requestLayout();
        }

        public void setActiveColor(int color) {
            activeColor = color;
            invalidate();
        }

        public void setInactiveInnerColor(int color) {
            inactiveInnerColor = color;
            invalidate();
        }

        public void setInactiveBorderColor(int color) {
            inactiveBorderColor = color;
            invalidate();
        }

        void select(int position) {
            // Example: position 7 with 3 pages selects dot 1; with no pages the current dot stays
            // 0.
            current = count > 0 ? position % count : 0;
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int stroke = (int) Math.ceil(paint.getStrokeWidth());
            // Example: 3 dots with radius 6, padding 12 and stroke 2 pixels measure 3*12 + 2*12 +
            // 2 = 62 wide and 14 high; with no dots the width is 0.
            int width = count > 0 ? count * radius * 2 + (count - 1) * padding + stroke : 0;
            setMeasuredDimension(width, radius * 2 + stroke);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Half the stroke is added to each centre so the borders of the first and last dots
            // stay inside the view.
            float half = paint.getStrokeWidth() / 2;
            for (int i = 0; i < count; i++) {
                // Continuing the measure example, the centres fall at 7, 31 and 55, and the last
                // dot's border ends at 62.
                float cx = half + radius + i * (radius * 2 + padding);
                float cy = half + radius;
                if (i == current) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(activeColor);
                    canvas.drawCircle(cx, cy, radius, paint);
                } else {
                    // The inner fill is drawn first and the border is stroked over it with the
                    // same paint, whose style and color are reset for every dot.
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(inactiveInnerColor);
                    canvas.drawCircle(cx, cy, radius, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(inactiveBorderColor);
                    canvas.drawCircle(cx, cy, radius, paint);
                }
            }
        }
    }
}
