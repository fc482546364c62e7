package kr.co.ralnodor.devil;

import kr.co.ralnodor.devil.view.WildCardStrip;

import org.json.JSONObject;

/**
 * Rule of a "strip" layer; WildCardConstructorStripMaker.update refills the strip from data.
 */
public class ReplaceRuleStrip extends ReplaceRule {

    public ReplaceRuleStrip(String nodeName, WildCardStrip replaceView, JSONObject rule) {
        super(nodeName, replaceView, RULE_TYPE_STRIP, rule, null);
    }
}
