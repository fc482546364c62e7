/*
 * Builds and refreshes a horizontal tab strip from a layout layer. construct takes the off node,
 * the on node and the underline, which the layer's "strip" spec names among its child layers, and
 * copies their text colors, text sizes, margin and underline look onto a WildCardStrip added to
 * the frame. update runs later with a data scope: it resolves the spec's listJson path to an
 * array, hands it to the strip with the textJson key, and shows or hides the strip's parent
 * depending on whether the array is empty.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import kr.co.ralnodor.devil.core.javascript.RhinoUtil;
import kr.co.ralnodor.devil.view.WildCardStrip;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class WildCardConstructorStripMaker {

    public static WildCardStrip construct(Context context, JSONObject currJsonLayer, WildCardFrameLayout currViewGroup) {

        WildCardStrip strip = new WildCardStrip(context);

        JSONObject stripSpec = currJsonLayer.optJSONObject("strip");
        currViewGroup.addView(strip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        String offNodeName = stripSpec.optString("offnode");
        String onNodeName = stripSpec.optString("onnode");
        String underlineName = stripSpec.optString("underline");

        // The off node's first text child gives the normal text color and size. Missing layers
        // or text specs leave the strip's defaults.
        JSONObject offNodeLayer = getChildLayer(currJsonLayer, offNodeName);
        // Each of these lookups tolerates a missing layer: a null result skips that styling and
        // leaves the strip's own defaults.
        if (offNodeLayer != null) {
            JSONObject baseTextLayer = getChildLayerByClass(offNodeLayer, "text");
            if (baseTextLayer != null && baseTextLayer.has("textSpec")) {
                JSONObject spec = baseTextLayer.optJSONObject("textSpec");
                float textSizeDip = WildCardConstructor.getTextProcessCallback().getTextSizeDip(spec.optInt("textSize"));
                strip.setTextColor(Color.parseColor(spec.optString("textColor")));
                strip.setTextSize(textSizeDip);
            }
        }
        JSONObject onNodeLayer = getChildLayer(currJsonLayer, onNodeName);
        if (onNodeLayer != null) {
            JSONObject onTextNodeLayer = getChildLayerByClass(onNodeLayer, "text");
            if (onTextNodeLayer != null && onTextNodeLayer.has("textSpec")) {
                JSONObject spec = onTextNodeLayer.optJSONObject("textSpec");
                float textSizeDip = WildCardConstructor.getTextProcessCallback().getTextSizeDip(spec.optInt("textSize"));
                strip.setSelectedTextColor(Color.parseColor(spec.optString("textColor")));
                strip.setSelectedTextSize(textSizeDip);
            }
            FrameLayout.LayoutParams params = WildCardConstructor.getLayoutParam(context, onNodeLayer);
            // The on node's left margin is used for both sides, so a leftMargin of 16 gives
            // padding (16, 0, 16, 0). Turning clipping off lets tabs scroll through that padding
            // instead of being cut at its edge.
            strip.setPadding(params.leftMargin, 0, params.leftMargin, 0);
            strip.setClipToPadding(false);
        }
        if (onNodeLayer != null) {
            // The underline is looked up among the on node's children, not the strip layer's, and
            // its height becomes the indicator thickness.
            JSONObject underline = getChildLayer(onNodeLayer, underlineName);
            if (underline != null) {
                int color = Color.parseColor(underline.optString("backgroundColor"));
                FrameLayout.LayoutParams params = WildCardConstructor.getLayoutParam(context, underline);

                strip.setIndicatorColor(color);
                strip.setIndicatorHeight(params.height);
            }
        }

        return strip;
    }

    /**
     * Returns the first direct child, without searching deeper, whose name equals the given one,
     * or null if there is no layers array or no match. Because optString gives "" both for a
     * missing name and an empty one, an empty name matches the first unnamed child.
     */
    private static JSONObject getChildLayer(JSONObject currJsonLayer, String name) {

        JSONArray layers = currJsonLayer.optJSONArray("layers");
        for (int i=0; layers != null && i < layers.length(); i++) {
            JSONObject child = layers.optJSONObject(i);
            if (child.optString("name").equals(name)) {
                return child;
            }
        }

        return null;
    }

    /**
     * Same single-level search as getChildLayer, but matched on the child's "_class" value, so
     * only the first text child of a node is used.
     */
    private static JSONObject getChildLayerByClass(JSONObject currJsonLayer, String klass) {

        JSONArray layers = currJsonLayer.optJSONArray("layers");
        for (int i=0; layers != null && i < layers.length(); i++) {
            JSONObject child = layers.optJSONObject(i);
            if (klass.equals(child.optString("_class"))) {
                return child;
            }
        }

        return null;
    }

    public static void update(Context context, ReplaceRuleStrip replaceRuleStrip, NativeObject scope) {

        JSONObject stripSpec = replaceRuleStrip.replaceJsonLayer.optJSONObject("strip");
        String textJson = stripSpec.optString("textJson");

        WildCardStrip strip = (WildCardStrip) replaceRuleStrip.replaceView;
        // Raised above its siblings so the tabs are drawn on top of anything else in the same
        // frame.
        strip.bringToFront();

        // The listJson path must resolve to a script array in the scope, since the result is cast
        // to NativeArray before being converted to JSON.
        JSONArray jsonArray = RhinoUtil.toJsonArray((NativeArray) MappingSyntaxInterpreter.getJsonWithPath(scope, stripSpec.optString("listJson")));
        strip.setData(jsonArray, textJson);

        // The parent, not the strip itself, is hidden, so an empty list also removes the
        // surrounding frame from the layout.
        if (jsonArray.length() == 0) {
            ((View)strip.getParent()).setVisibility(View.GONE);
        } else {
            ((View)strip.getParent()).setVisibility(View.VISIBLE);
        }

        strip.notifyDataSetChanged();
    }
}
