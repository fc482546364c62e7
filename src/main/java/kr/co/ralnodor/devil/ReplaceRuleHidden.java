package kr.co.ralnodor.devil;

import org.json.JSONObject;

/**
 * Rule of a layer with "hiddenCondition" or "showCondition". The condition is kept as the key and
 * WildCardConstructor.applyRuleCore evaluates it to hide or show the layer.
 */
public class ReplaceRuleHidden extends ReplaceRule {

    public ReplaceRuleHidden(String nodeName, WildCardFrameLayout replaceView, JSONObject rule, String condition) {
        super(nodeName, replaceView, RULE_TYPE_HIDDEN, rule, condition);
    }
}
