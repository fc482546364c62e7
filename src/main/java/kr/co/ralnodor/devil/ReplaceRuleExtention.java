package kr.co.ralnodor.devil;

import org.json.JSONObject;

/**
 * Rule of a layer with an "extension". ExtensionConstructor.update refreshes it from data and
 * keeps its per-layer state here.
 */
public class ReplaceRuleExtention extends ReplaceRule {

    // set once the one-time listeners of the extension are attached
    public boolean constructed = false;

    // views or listener the extension keeps between updates
    public Object extensionHolder;

    // pointer id of a running progress bar drag, -1 when none
    public int extraInt = -1;

    public ReplaceRuleExtention(String nodeName, WildCardFrameLayout replaceView, JSONObject rule, String replaceContent) {
        super(nodeName, replaceView, RULE_TYPE_EXTENSION, rule, replaceContent);
    }
}
