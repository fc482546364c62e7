/*
 * Feeds a grid with cells built from per-position cloud JSON layouts and filled from the rows of a
 * Rhino NativeArray. setCloudJsonGetter and setTargetDataJson must both be called before the grid
 * asks for views. The getter supplies each position's view type and layout JSON, and the array
 * supplies the count and the row data. Because the grid reuses views only within one view type,
 * getView builds a layer only when no view is offered and otherwise just reapplies the row.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * Builds each grid cell from the cloud JSON of its position and binds that row of targetDataJson.
 * Cells are built with repeat type REPEAT_TYPE_GRID.
 */
public class RepeatRuleGridViewAdapter extends BaseAdapter {

    Context context;
    NativeArray targetDataJson;
    CloudJsonGetter cloudJsonGetter;
    WildCardMeta parentMeta;

    public RepeatRuleGridViewAdapter(Context context, WildCardMeta parentMeta) {
        this.context = context;
        this.parentMeta = parentMeta;
    }

    @Override
    public Object getItem(int i) {
        return targetDataJson.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * The grid recycles views by type, so every value getCloudJsonType returns must lie between 0
     * and 99.
     */
    @Override
    public int getViewTypeCount() {
        return 100;
    }

    public void setCloudJsonGetter(CloudJsonGetter cloudJsonGetter) {
        this.cloudJsonGetter = cloudJsonGetter;
    }

    public void setTargetDataJson(NativeArray targetDataJson) {
        this.targetDataJson = targetDataJson;
    }

    @Override
    public int getItemViewType(int i) {
        return cloudJsonGetter.getCloudJsonType(i);
    }

    /**
     * Only width and height are taken from the FrameLayout params derived from the position's
     * cloud JSON; margins and gravity are not carried into the LinearLayout params.
     */
    public LinearLayout.LayoutParams getLinearLayoutParam(int position) {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, 0);
        JSONObject cloudJson = cloudJsonGetter.getCloudJson(position);

        FrameLayout.LayoutParams layoutParam =
                WildCardConstructor.getLayoutParam(context, cloudJson);

        param.width = layoutParam.width;
        param.height = layoutParam.height;
        return param;
    }

    @Override
    public int getCount() {
        // With no data set yet, the grid is empty.
        if (this.targetDataJson == null) {
            return 0;
        }
        return (int) this.targetDataJson.getLength();
    }

    @Override

    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            // A row that is not a NativeObject throws here and falls to the catch, where a reused
            // convertView is returned unchanged.
            NativeObject data = (NativeObject) this.targetDataJson.get(position);

            if (convertView == null) {
                FrameLayout frameLayout = (FrameLayout) WildCardConstructor.constructLayer(this.context, null, cloudJsonGetter.getCloudJson(position), parentMeta, ReplaceRuleRepeat.REPEAT_TYPE_GRID, parentMeta.wildCardConstructorInstanceCallback);
                convertView = frameLayout;
            }
            WildCardConstructor.applyRule(this.context, convertView, data);
        } catch (Exception e) {
            e.printStackTrace();
            // The grid needs a cell view at every position, so a cell that failed stays empty.
            if (convertView == null) convertView = new WildCardFrameLayout(this.context);
        }
        return convertView;

    }
}
