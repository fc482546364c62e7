/*
 * Base class for rules that bind one layout-JSON node to live data. construct records the node's
 * name and JSON when the view is built. applyRule is the hook that subclasses override to push a
 * data object into their view; here applyRule and migration do nothing. The five-argument
 * constructor sets every field directly, and replaceType holds one of the RULE_TYPE constants.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;

import java.util.Map;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRule {


    /**
     * Holds a subclass-specific string taken from the node JSON, such as a mapping expression or
     * an action script.
     */
    public String replaceJsonKey;

    public JSONObject replaceJsonLayer = null;

    public String nodeName;

    public int replaceType;

    public View replaceView;

    public void construct(Context context, WildCardMeta meta, View view, WildCardFrameLayout wcfl, JSONObject replaceLayer, int depth, Map<String, Object> param) {

        // optString yields an empty string when the node has no "name".
        nodeName = replaceLayer.optString("name");

        replaceJsonLayer = replaceLayer; // 치환 규칙 JSON
    }

    public ReplaceRule() { }

    public ReplaceRule(String nodeName, View replaceView, int ruleType, JSONObject rule, String replaceContent) {
        this.nodeName = nodeName;
        this.replaceView = replaceView;
        this.replaceType = ruleType;
        this.replaceJsonLayer = rule;
        this.replaceJsonKey = replaceContent;
    }


    public void applyRule(Context context, WildCardMeta meta, NativeObject correspondData) {

    }

    public void migration(Context context, ReplaceRule replaceRuleInstance) { }

    // ####################### Constants #################################

    public static final int RULE_TYPE_EXTENSION				= 10;
    public static final int RULE_TYPE_STRIP					= 14;
    public static final int RULE_TYPE_ICON                  = 15;
    public static final int RULE_TYPE_REPLACE_URL           = 9;
    public static final int RULE_TYPE_RESOURCE_IMAGE		= 12;
    public static final int RULE_TYPE_LOCAL_IMAGE			    = 5;
    public static final int RULE_TYPE_HIDDEN                = 7;
    public static final int RULE_TYPE_IMPRESSION            = 6;
    public static final int RULE_TYPE_REPEAT               = 4;
}
