/*
 * Shows a horizontally scrolling row of text tabs that follows a ViewPager. setData stores the
 * items, and notifyDataSetChanged builds one TextView per item in the inner tabs row. setViewPager
 * registers a page listener that calls select, which sets the selected index and the drag offset.
 * updateTabStyles colours and sizes the tabs from the selected index, and dispatchDraw paints the
 * underline from that index and the offset. The style setters only store values, so they show on
 * the next rebuild or selection change; set them before notifyDataSetChanged.
 */
package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;

/**
 * Scrollable tab strip of a "strip" layer. Each item of the data gives one tab label; the tabs
 * follow the bound ViewPager, with an underline under the selected tab, and a tap selects its page.
 * With an infinite pager the page position is taken modulo the tab count.
 */
public class WildCardStrip extends HorizontalScrollView {

    /**
     * The scroll view's only child; it holds the tabs in data order.
     */
    LinearLayout tabs;
    JSONArray data = new JSONArray();
    String textJson;
    int textColor = 0xff888888;
    int selectedTextColor = 0xff000000;
    float textSize = 14;
    float selectedTextSize = 14;
    Paint indicatorPaint = new Paint();
    /**
     * Height in pixels, not dip.
     */
    int indicatorHeight;
    ViewPager viewPager;
    /**
     * Index of the selected tab: the pager position taken modulo the tab count.
     */
    int selected = 0;
    /**
     * How far, from 0 to 1, the pager is dragged from the selected page toward the next.
     */
    float selectedOffset = 0;

    public WildCardStrip(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the tab row to at least the strip's width when the tabs are
        // narrower than the strip.
        setFillViewport(true);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        indicatorPaint.setColor(0xff000000);
        indicatorHeight = dp(2);
    }

    int dp(float value) {
        // The result is truncated to an int; for example at density 3, dp(10) gives 30 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setTextColor(int color) { textColor = color; }

    public void setTextSize(float sizeDip) { textSize = sizeDip; }

    public void setSelectedTextColor(int color) { selectedTextColor = color; }

    public void setSelectedTextSize(float sizeDip) { selectedTextSize = sizeDip; }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setIndicatorHeight(int heightPx) {
        indicatorHeight = heightPx;
        invalidate();
    }

    /**
     * Each item's label is its value under the key textJson. Call notifyDataSetChanged to rebuild.
     */
    public void setData(JSONArray data, String textJson) {
        this.data = data;
        this.textJson = textJson;
    }

    public void notifyDataSetChanged() {
        tabs.removeAllViews();
        for (int i = 0; i < data.length(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(data.optJSONObject(i).optString(textJson));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(10), 0, dp(10), 0);
            // Copied to a final variable so the click listener can capture it.
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager != null) {
                        int current = viewPager.getCurrentItem();
                        // Moves to the same tab within the pager's current round. For example,
                        // with 3 tabs, page 7 and index 2, the target is 7 - 1 + 2 = 8. With a
                        // finite pager whose pages match the tabs, the result is just the index.
                        viewPager.setCurrentItem(current - current % tabs.getChildCount() + index);
                    }
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        int count = tabs.getChildCount();
        // Keeps the selection in step with the pager after a rebuild; with no pager or no tabs it
        // falls back to 0.
        selected = viewPager != null && count > 0 ? viewPager.getCurrentItem() % count : 0;
        updateTabStyles();
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Syncs the selection with the pager's current page before any scrolling happens.
        select(pager.getCurrentItem(), 0);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page on the left of the pair being shown, so the underline
                // follows the drag.
                select(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                select(position, 0);
                View tab = tabs.getChildAt(selected);
                if (tab != null) {
                    // Centers the tab: for example, a strip 400 px wide and a tab 100 px wide at
                    // left 500 scrolls to 500 - 150 = 350.
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    void select(int position, float offset) {
        int count = tabs.getChildCount();
        // With no tabs the index falls back to 0, which avoids a modulo by zero.
        int newSelected = count > 0 ? position % count : 0;
        selectedOffset = offset;
        // Styles are reapplied only when the index changes, but invalidate always runs because the
        // offset may have changed.
        if (newSelected != selected) {
            selected = newSelected;
            updateTabStyles();
        }
        invalidate();
    }

    void updateTabStyles() {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            tab.setTextColor(i == selected ? selectedTextColor : textColor);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, i == selected ? selectedTextSize : textSize);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The underline is drawn after the children so it lies on top of the tabs.
        super.dispatchDraw(canvas);
        View tab = tabs.getChildAt(selected);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        // While the pager is dragged, the underline slides toward the next tab.
        View next = tabs.getChildAt(selected + 1);
        // On the last tab there is no next tab, so the underline stays under it even when the
        // pager moves on to the first page.
        if (next != null && selectedOffset > 0) {
            // Linear interpolation: with left 0, a next left of 100 and an offset of 0.25, the
            // underline starts at 25.
            left += (next.getLeft() - left) * selectedOffset;
            right += (next.getRight() - right) * selectedOffset;
        }
        // tabs.getLeft() shifts from the row's coordinates into the strip's; the bar is
        // indicatorHeight px tall at the bottom edge.
        canvas.drawRect(tabs.getLeft() + left, getHeight() - indicatorHeight, tabs.getLeft() + right, getHeight(), indicatorPaint);
    }
}
