/*
 * Makes a node clickable and wires the actions declared in its JSON. "clickContent" takes
 * precedence over "clickJavascript", and "longClickJavascript" adds a long-press handler
 * independently of both. The click action text is kept in replaceJsonKey, and applyRule puts it on
 * the view's tag, where the click handlers read it at click time. Each handler fires the node's
 * "nodeClicked" triggers through the meta, runs the action, then reports a click event under the
 * "ga" name, or the node name when that is empty. The node is also made focusable and clickable,
 * labelled with its name, and given a press effect unless "disableEffect" is "Y".
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;

import java.util.Map;

import kr.co.ralnodor.devil.core.debug.DebugView;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.trigger.action.Action;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleClick extends ReplaceRule {

    String longClickJavascript;

    @Override
    public void construct(final Context context, final WildCardMeta wcMeta, View view, final WildCardFrameLayout replaceLayout, JSONObject replaceLayer, int depth, final Map<String, Object> param) {

        super.construct(context, wcMeta, view, replaceLayout, replaceLayer, depth, param);

        final String name = replaceLayer.optString("name");

        this.replaceView = replaceLayout;

        final String eventName = replaceLayer.optString("ga");
        final String gaDataPath = replaceLayer.optString("gaData");

        if (replaceLayer.has("clickContent")) {

            this.replaceJsonKey = replaceLayer.optString("clickContent", name);

            replaceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        // The action comes from the tag set by the latest applyRule, not from the
                        // field.
                        String actionContent = (String) v.getTag();

                        wcMeta.doAllActionOfTrigger(name, "nodeClicked");

                        // Content of "clickContent" is parsed as action syntax, while
                        // "clickJavascript" below is run as a script.
                        Action.parseAndConducts(new Trigger(context, wcMeta, "nodeClicked", name, replaceLayout), actionContent, context, wcMeta);

                        WildCardEventTracker.getInstance().onClickEvent(eventName.isEmpty() ? name : eventName, null);

                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });


        } else if (replaceLayer.has("clickJavascript")){

            this.replaceJsonKey = replaceLayer.optString("clickJavascript");

            replaceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        DebugView.timeStamp("Click Start");

                        String actionContent = (String) v.getTag();

                        wcMeta.doAllActionOfTrigger(name, "nodeClicked");

                        // 2. 클릭 동작 수행
                        Action.script(new Trigger(context, wcMeta, "nodeClicked", name, replaceLayout), actionContent, context, wcMeta);

                        // 3. 로깅
                        NativeObject gaRule = null;
                        // With "gaData" set, the object at that path in the node's data is sent
                        // with the event; the cast requires the path to hold an object. Without
                        // it, null is converted.
                        if (gaDataPath != null && !gaDataPath.equals("")) {
                            gaRule = (NativeObject) MappingSyntaxInterpreter.getJsonWithPath(wcMeta.correspondData, gaDataPath);
                        }

                        WildCardEventTracker.getInstance().onClickEvent(eventName.isEmpty() ? name : eventName, RhinoUtil.toJsonObject(gaRule));

                        DebugView.timeStamp("Click End");

                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }

                }
            });
        }


        if (replaceLayer.has("longClickJavascript")) {

            this.longClickJavascript = replaceLayer.optString("longClickJavascript");

            replaceLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    try {

                        // The long-press script is read from the field, so it does not depend on
                        // applyRule having set a tag.
                        String actionContent = ReplaceRuleClick.this.longClickJavascript;

                        // A long press fires the same "nodeClicked" triggers as a click.
                        wcMeta.doAllActionOfTrigger(name, "nodeClicked");

                        // 2. 클릭 동작 수행
                        Action.script(new Trigger(context, wcMeta, "nodeClicked", name, replaceLayout), actionContent, context, wcMeta);

                        NativeObject gaRule = null;
                        if (gaDataPath != null && !gaDataPath.equals("")) {
                            gaRule = (NativeObject) MappingSyntaxInterpreter.getJsonWithPath(wcMeta.correspondData, gaDataPath);
                        }

                        WildCardEventTracker.getInstance().onClickEvent(eventName.isEmpty() ? name : eventName, RhinoUtil.toJsonObject(gaRule));

                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }

                    // Returning true consumes the long press, so no regular click follows, even
                    // when an exception was handled.
                    return true;
                }
            });
        }

        replaceLayout.setFocusable(true);

        replaceLayout.setContentDescription(name);

        String disableEffect = replaceLayer.optString("disableEffect");

        // Any value other than "Y", including a missing key, turns the press effect on.
        if (!"Y".equals(disableEffect)) {
            replaceLayout.setEffect(true);
        } else {
            replaceLayout.setEffect(false);
        }

        replaceLayout.setClickable(true);
    }

    @Override
    public void applyRule(Context context, WildCardMeta meta, NativeObject correspondData) {

        // The tag is refreshed on every data application.
        this.replaceView.setTag(this.replaceJsonKey);
    }
}
