/*
 * A ViewPager that reports each page selection, with a stored name, to a single callback. The
 * three-argument setCurrentItem can suppress that report for one change. It also tracks whether a
 * scroll is underway, reduces the current item modulo the adapter's real count, and can advance
 * itself every 3000ms.
 */
package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.util.Log;

import androidx.viewpager.widget.ViewPager;

import kr.co.ralnodor.devil.RepeatRuleViewPagerAdapter;

public class WildCardViewPager extends ViewPager {
    static final String TAG = "DEVIL_VIEW_PAGER";

    /**
     * Cleared by the three-argument setCurrentItem to skip the callback for the selection that
     * change causes. onPageSelected sets it back to true.
     */
    boolean shouldViewPagerSelectedCallback = true;
    String name;

    public WildCardViewPager(Context context) {
        super(context);

        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected");

                if (selectedCallback != null && shouldViewPagerSelectedCallback) {
                    selectedCallback.onSelected(name, position);
                }

                shouldViewPagerSelectedCallback = true;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Dragging and settling both count as scrolling.
                if(state != SCROLL_STATE_IDLE) {
                    scrolling = true;
                } else {
                    scrolling = false;
                }
            }
        });
    }

    boolean scrolling = false;

    public boolean isScrolling() {
        return scrolling;
    }

    @Override
    public int getCurrentItem() {
        int count = ((RepeatRuleViewPagerAdapter)getAdapter()).getRealCount();
        if(count > 0) {
            return super.getCurrentItem() % count;
        }

        return super.getCurrentItem();
    }

    boolean autoSwipe = false;

    /**
     * Turning auto swipe on starts the chain. Turning it off lets the pending 3000ms callback end
     * the chain.
     */
    public void setAutoSwipe(boolean autoSwipe) {
        this.autoSwipe = autoSwipe;
        if(autoSwipe) {
            swipeChain();
        }
    }

    public boolean isAutoSwipe() {
        return autoSwipe;
    }

    /**
     * Unreduced position, which swipeChain uses.
     */
    public int getRawCurrentItem() {
        return super.getCurrentItem();
    }

    boolean swipeChainWaiting = false;

    /**
     * Advances one page every 3000ms and wraps to 0 at the adapter's count. The waiting flag keeps
     * repeated calls from starting a second chain. The timer keeps rescheduling while hidden but
     * only moves the page when shown, and stops once auto swipe is turned off.
     */
    public void swipeChain() {
        try {
            if(!swipeChainWaiting) {
                swipeChainWaiting = true;

                // Uses the raw index and the adapter's full getCount, not the real count. With a
                // count of 5, raw item 4 moves to 0.
                int toItem = getRawCurrentItem() + 1;
                if(toItem >= getAdapter().getCount()) {
                    toItem = 0;
                }

                if(isShown()) {
                    setCurrentItem(toItem);
                }

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeChainWaiting = false;
                        if(autoSwipe) {
                            swipeChain();
                        }
                    }
                }, 3000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void triggerImpression() {
    }

    /////////////////////////////////////////////////
    // Listener
    /////////////////////////////////////////////////
    public interface ViewPagerSelectedCallback {
        public void onSelected(String name, int idx);
    }

    ViewPagerSelectedCallback selectedCallback;

    /**
     * A later call replaces both the callback and the name.
     */
    public void setOnViewPagerCallback(String name, ViewPagerSelectedCallback callback) {
        selectedCallback = callback;
        this.name = name;
    }

    public void setCurrentItem(int item, boolean smoothScroll, boolean shouldViewPagerSelectedCallback) {
        // Set before the super call because ViewPager dispatches onPageSelected during
        // setCurrentItem, and the listener must already see the new flag.
        this.shouldViewPagerSelectedCallback = shouldViewPagerSelectedCallback;
        super.setCurrentItem(item, smoothScroll);
    }
}
