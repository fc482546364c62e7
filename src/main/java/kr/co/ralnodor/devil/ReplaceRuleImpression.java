package kr.co.ralnodor.devil;

import android.content.Context;

import kr.co.ralnodor.devil.trigger.Trigger;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * Rule of a layer with a "nodeImpressed" trigger: each time data is bound to the layer, the
 * actions of that trigger run.
 */
public class ReplaceRuleImpression extends ReplaceRule {

    public ReplaceRuleImpression(String nodeName, WildCardFrameLayout replaceView, JSONObject rule, String replaceContent) {
        super(nodeName, replaceView, RULE_TYPE_IMPRESSION, rule, replaceContent);
    }

    @Override
    public void applyRule(Context context, WildCardMeta meta, NativeObject correspondData) {
        meta.doAllActionOfTrigger(nodeName, Trigger.NODE_IMPRESSED);
    }
}
