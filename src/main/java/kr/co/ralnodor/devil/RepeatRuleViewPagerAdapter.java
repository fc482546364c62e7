/*
 * Fills a ViewPager with pages built from a layout template, one page per entry of a Rhino data
 * array, optionally as an endless loop. setTargetDataJson installs the data and notifies the
 * pager. instantiateItem then reuses or creates a FrameLayout tagged with its pager position,
 * builds the template into it with the JSON that CloudJsonGetter returns for the data index, and
 * applies that entry's data. In infinite mode getCount reports 2,000 positions and each position
 * maps to position modulo the data length. notifyDataSetChanged records the length it announced in
 * notifiedLength, and setTargetDataJson compares against that value.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class RepeatRuleViewPagerAdapter extends PagerAdapter {

    NativeArray targetDataJson;
    CloudJsonGetter cloudJsonGetter;
    WildCardMeta parentMeta;
    ViewPager lastvp;
    Context context;
    boolean infinite = false;
    ViewPager container;

    Map<String, List<View>> cache = new HashMap<>();

    float contentWidth = 0.0F;

    // The item count the pager was last notified of; an array grown in place keeps its identity.
    long notifiedLength = 0;

    public RepeatRuleViewPagerAdapter(Context context, ViewPager c, WildCardMeta meta) {
        this.context = context;
        parentMeta = meta;
        this.container = c;
    }

    public void setCloudJsonGetter(CloudJsonGetter cloudJsonGetter) {
        this.cloudJsonGetter = cloudJsonGetter;
    }

    public void setTargetDataJson(NativeArray targetDataJson) {
        // Only the first data set or a change from the length last notified notifies the pager. A
        // same-length array is just swapped in.
        if (this.targetDataJson == null || targetDataJson.getLength() != notifiedLength) {

            // The pager reads the new count when notified.
            this.targetDataJson = targetDataJson;
            notifyDataSetChanged();

            // The jump happens only if infinite was set before this call, so setInfinite must come
            // first.
            if (infinite) {
                if (targetDataJson != null && targetDataJson.getLength() > 0) {
                    int totalCount = (int) targetDataJson.getLength(); // 현재 데이터 카운트
                    // Starting at ten times the length leaves room to scroll left and lands on
                    // entry 0. For example, a length of 3 gives item 30, and 30 % 3 = 0.
                    container.setCurrentItem(totalCount * 10);
                }
            }
        }
        this.targetDataJson = targetDataJson;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

        FrameLayout layer = null;
        View wc = null;

        try {

            ViewPager pager = ((ViewPager) container);
            lastvp = pager;
            // Pager positions wrap onto data indices: with 3 entries, position 7 shows entry 1.
            // With an empty array the modulo throws ArithmeticException, which the catch swallows,
            // so null is returned.
            int dstIdx = position % (int) targetDataJson.getLength();
            // An already attached page tagged with this position is reused instead of adding a
            // duplicate; if several match, the last one wins.
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (((Integer) pager.getChildAt(i).getTag(StaticConfig.RidwcVpPosition)) == position) {
                    layer = (FrameLayout) pager.getChildAt(i);
                }
            }

            if (layer != null) {
                // The built template is the layer's first child; when it exists, construction is
                // skipped and only the data is reapplied.
                wc = layer.getChildAt(0);
            } else {

                layer = new FrameLayout(context);
                layer.setTag(StaticConfig.RidwcVpPosition, position);
                container.addView(layer);
            }

            if (wc == null) {

                // The template JSON is fetched per data index, so different entries can use
                // different layouts.
                JSONObject targetLayerJson = cloudJsonGetter.getCloudJson(dstIdx);

                wc = WildCardConstructor.constructLayer(context, layer, targetLayerJson, parentMeta, ReplaceRuleRepeat.REPEAT_TYPE_VIEWPAGER, parentMeta.wildCardConstructorInstanceCallback);
            }

            Object data = targetDataJson.get(dstIdx);

            if (data instanceof NativeObject) {
                // Object entries are applied as they are, string entries are wrapped under the key
                // "stump", and entries of any other type get no data applied.
                WildCardConstructor.applyRule(context, wc, (NativeObject) data);
            } else if (data instanceof String) {
                // 문자열 항목은 "stump" 키로 감싸서 적용
                NativeObject correspondData = new NativeObject();
                correspondData.put("stump", (String) data);
                WildCardConstructor.applyRule(context, wc, correspondData);
            }

            ((FrameLayout.LayoutParams) wc.getLayoutParams()).leftMargin = 0;
            ((FrameLayout.LayoutParams) wc.getLayoutParams()).topMargin = 0;

        } catch (Exception e) {

            e.printStackTrace();
        }

        return layer;
    }

    @Override
    public void notifyDataSetChanged() {

        // The length is recorded before the pager is told, so setTargetDataJson compares against
        // what the pager was last given.
        notifiedLength = getRealCount();
        super.notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        if (container == null) return;
        if (object == null) return;
        // Returning early on an empty array avoids the modulo by zero below.
        if (targetDataJson.getLength() == 0) return;

        ViewPager vp = (ViewPager) container;

        int dstIdx = position % (int) targetDataJson.getLength();

        // Converts the data index into an offset from the current item and removes the page only
        // outside the window 0..2. For example, with 5 entries and current item 2, position 4
        // gives 4-2+1=3 and is removed, while position 1 gives 0 and is kept.
        if (vp.getCurrentItem() == 0 && vp.getChildCount() > 0) {
            /* nothing */
        } else if (vp.getCurrentItem() > 0) {
            dstIdx = dstIdx - vp.getCurrentItem() + 1;
        } else {
            dstIdx = 0;
        }

        if (dstIdx < 0 || dstIdx > 2) {

            container.removeView((FrameLayout) object);
        }

        // With a single entry, a page whose offset is 0 is also removed.
        if (targetDataJson.getLength() == 1 && dstIdx ==0) {

            container.removeView((FrameLayout) object);
        }
    }

    // #################### Constants ####################

    static final String TYPE_FIRST = "1";
    static final String TYPE_LAST = "2";
    static final String TYPE_BASE = "0";

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page's FrameLayout itself, so identity is the match.
        return view == object;
    }

    @Override
    public int getCount() {

        int count = 0;

        if (infinite) {

            count = 2_000;

        } else {

            // The count is the data length, or 0 with no data. The pager is hidden when empty and
            // shown otherwise, but only once lastvp has been set by a first instantiateItem.
            count = targetDataJson == null ? 0 : targetDataJson.getLength() == 1 ? 1 : (int) targetDataJson.getLength(); // 현재 데이터 카운트

            if (count == 0 && lastvp != null) lastvp.setVisibility(View.GONE);

            if (count > 0 && lastvp != null) lastvp.setVisibility(View.VISIBLE);
        }

        return count;
    }

    public int getRealCount() {

        return targetDataJson == null ? 0 : (int) targetDataJson.getLength();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and re-create every page on each notify, so the
        // new data is redrawn.
        return POSITION_NONE;
    }


    @Override
    public float getPageWidth(int position) {
        // Every page takes the same fraction of the pager width (1.0 is full width); the value is
        // 0.0 until setContentWidth is called.
        return contentWidth;
    }

    public void setContentWidth(float contentWidth) {
        this.contentWidth = contentWidth;
    }


    public void setInfinite(boolean infinite) {
        this.infinite = infinite;
    }
}
