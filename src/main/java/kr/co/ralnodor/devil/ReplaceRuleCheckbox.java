/*
 * Turns a node into a two-state toggle. The view named by the checkbox JSON's "select3" is shown
 * when the toggle is on and the one named by "select4" when it is off, and the state is stored as
 * a boolean in meta.correspondData under the "select5" key. construct installs the click handler,
 * but applyRule must run first, because only applyRule looks up the two views from
 * meta.generatedViews. Each click flips the stored value, swaps visibility and the "On"/"Off"
 * content description, and runs the node's triggers and script when "select8" is set.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;

import java.util.Map;

import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.trigger.action.Action;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleCheckbox extends ReplaceRule{

    /**
     * Both views stay null until the first applyRule fills them.
     */
    View onNodeView;
    View offNodeView;
    @Override
    public void construct(final Context context, final WildCardMeta meta, View view, final WildCardFrameLayout wildCardFrameLayout, JSONObject replaceLayer, int depth, Map<String, Object> param) {

        super.construct(context, meta, view, wildCardFrameLayout, replaceLayer, depth, param);

        try {

            JSONObject checkboxObject = replaceLayer.optJSONObject("checkbox");

            final String frameName = wildCardFrameLayout.getName();

            final String watchKey = checkboxObject.optString("select5");
            final String onAction = checkboxObject.optString("select8");
            final String defaultWatch = checkboxObject.optString("select7");

            final String layerName = replaceLayer.optString("name");

            // The toggle acts on the whole node frame, with the press effect turned off.
            replaceView = wildCardFrameLayout;

            ((WildCardFrameLayout)replaceView).setEffect(false);

            replaceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        // The click reads the value that applyRule already wrote, so the false
                        // default matters only if that key was removed later.
                        boolean isOn = JevilUtil.getBoolean(meta.correspondData, watchKey, false);

                        if (!isOn) {

                            onNodeView.setVisibility(View.VISIBLE);
                            offNodeView.setVisibility(View.GONE);

                            // The new state is written back so later applyRule calls and scripts
                            // see it.
                            JevilUtil.put(meta.correspondData, watchKey, true);

                            replaceView.setContentDescription(((WildCardFrameLayout)replaceView).getName() + " On");

                        } else {

                            onNodeView.setVisibility(View.GONE);
                            offNodeView.setVisibility(View.VISIBLE);

                            JevilUtil.put(meta.correspondData, watchKey, false);

                            replaceView.setContentDescription(((WildCardFrameLayout)replaceView).getName() + " Off");
                        }

                        // Triggers and the script run only when an action script is configured,
                        // and they run after the state change, so they see the new value.
                        if (!WildCardUtil.isEmpty(onAction)) {

                            // 2) 해당하는 플로팅 레이어에게 소속된 모든 onAction 을 다 수행 한다
                            meta.doAllActionOfTrigger(layerName, "nodeClicked");


                            // 2) 동작 실행
                            Action.script(new Trigger(context, meta, "nodeClicked", layerName, wildCardFrameLayout), onAction, context, meta);
                        }

                    } catch (Exception e) {
                        WildCardTrace.e(e);
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void applyRule(Context context, WildCardMeta meta, NativeObject correspondData) {

        JSONObject checkboxObject = replaceJsonLayer.optJSONObject("checkbox");

        String onNodeName = checkboxObject.optString("select3");
        String offNodeName = checkboxObject.optString("select4");
        String watchKey = checkboxObject.optString("select5");
        String defaultWatch = checkboxObject.optString("select7");


        // The two views are looked up once and cached for later calls.
        if (onNodeView == null) {
            onNodeView  = meta.generatedViews.get(onNodeName);
            offNodeView = meta.generatedViews.get(offNodeName);
        }

        // "select7" decides the state while the key is unset: with "Y" and no stored value the
        // toggle starts on, and true is then written.
        boolean isOn = JevilUtil.getBoolean(meta.correspondData, watchKey, defaultWatch.equals("Y"));

        if (isOn) {
            onNodeView.setVisibility(View.VISIBLE);
            offNodeView.setVisibility(View.GONE);

            // The state is stored even when it came from the default, so the click handler and
            // this method agree.
            JevilUtil.put(meta.correspondData, watchKey, true);

            replaceView.setContentDescription(((WildCardFrameLayout) replaceView).getName() + " On");

        } else {
            onNodeView.setVisibility(View.GONE);
            offNodeView.setVisibility(View.VISIBLE);

            JevilUtil.put(meta.correspondData, watchKey, false);

            replaceView.setContentDescription(((WildCardFrameLayout) replaceView).getName() + " Off");
        }
    }
}
