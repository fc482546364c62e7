package kr.co.ralnodor.devil;

import android.widget.ImageView;

import org.json.JSONObject;

/**
 * Rule of an "imageContentResource" layer. The key maps to a drawable resource id that
 * WildCardConstructor.applyRuleCore sets on the image view.
 */
public class ReplaceRuleImageResource extends ReplaceRule {

    public ReplaceRuleImageResource(String nodeName, ImageView replaceView, JSONObject rule, String resourceKey) {
        super(nodeName, replaceView, RULE_TYPE_RESOURCE_IMAGE, rule, resourceKey);
    }
}
