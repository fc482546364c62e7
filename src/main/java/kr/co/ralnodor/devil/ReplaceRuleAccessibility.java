/*
 * Sets a node's screen-reader content description from its layout JSON. construct takes the
 * "accessibility" mapping expression and targets the node's frame, and applyRule evaluates that
 * expression against each data object.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;

import java.util.Map;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleAccessibility extends ReplaceRule {

    @Override
    public void construct(final Context context, final WildCardMeta meta, View view, WildCardFrameLayout replaceLayout, JSONObject replaceLayer, int depth, Map<String, Object> param) {

        super.construct(context, meta, view, replaceLayout, replaceLayer, depth, param);

        replaceJsonKey = replaceLayer.optString("accessibility");

        this.replaceView = replaceLayout;
    }


    @Override
    public void applyRule(Context context, WildCardMeta meta, NativeObject correspondData) {

        String accessibilityContent = MappingSyntaxInterpreter.interpret(replaceJsonKey, correspondData);

        // When the expression yields null, the node's name is used instead.
        if (accessibilityContent != null) {
            replaceView.setContentDescription(accessibilityContent);
        } else {
            replaceView.setContentDescription(replaceJsonLayer.optString("name"));
        }
    }
}
