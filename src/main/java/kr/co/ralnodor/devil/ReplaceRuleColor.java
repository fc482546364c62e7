/*
 * Recolors a node from its "colorMapping" JSON, where "b" is a background color expression and "f"
 * a foreground one, each evaluated against the data object on every applyRule. construct replaces
 * replaceJsonLayer with that mapping, so applyRule reads its keys directly. The background goes to
 * the frame's fill paint when it has one, otherwise to the view background. The foreground goes,
 * in that order, to a sole text child, a sole image child, a border, or the background.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import java.util.Map;

import kr.co.ralnodor.devil.core.debug.DevilException;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleColor extends ReplaceRule {

    @Override
    public void construct(final Context context, final WildCardMeta meta, View view, WildCardFrameLayout replaceLayout, JSONObject replaceLayer, int depth, Map<String, Object> param) {

        super.construct(context, meta, view, replaceLayout, replaceLayer, depth, param);

        try{

            this.replaceView = replaceLayout;

            this.replaceJsonLayer = replaceLayer.optJSONObject("colorMapping");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void applyRule(Context context, WildCardMeta meta, NativeObject correspondData) {

        JSONObject ruleJson = this.replaceJsonLayer;

        if (ruleJson.has("b")) {

            String bgColor = MappingSyntaxInterpreter.interpret(ruleJson.optString("b"), correspondData);

            // An empty result leaves the color unchanged, and parse failures are caught and only
            // printed.
            if (null != bgColor) {

                try{

                    if (bgColor.length() > 0) {

                        int color = Color.parseColor(bgColor);

                        WildCardFrameLayout wcfl = (WildCardFrameLayout) this.replaceView;

                        if (wcfl.fillpaint != null) {
                            wcfl.setFillColor(color);
                            wcfl.invalidate();

                            // With no "f" key, a visible border follows the fill color.
                            if (ruleJson.optString("f").length() == 0) {

                                if (wcfl.borderWidth > 0) {
                                    wcfl.setBorderColor(color, wcfl.borderWidth);
                                }
                            }


                        } else {
                            this.replaceView.setBackgroundColor(color);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        if (ruleJson.has("f")) {

            String fgColor = MappingSyntaxInterpreter.interpret(ruleJson.optString("f"), correspondData);

            if (null != fgColor && fgColor.length() > 0) {

                // The foreground must be exactly seven characters starting with "#"; a value such
                // as "#fff" throws DevilException, which is not caught here. The background
                // accepts anything Color.parseColor accepts.
                if (fgColor.length() != 7 || !fgColor.startsWith("#")) {
                    throw new DevilException("Color should be likes #ffffff. bad case (" + fgColor + ")");
                }

                int color = Color.parseColor(fgColor);

                if (this.replaceView instanceof WildCardFrameLayout) {

                    WildCardFrameLayout wcfl = (WildCardFrameLayout)this.replaceView;

                    if (wcfl.getChildCount() == 1 && wcfl.getChildAt(0) instanceof WildCardTextView) {
                        ((WildCardTextView)wcfl.getChildAt(0)).setTextColor(color);
                    } else if (wcfl.getChildCount() == 1 && wcfl.getChildAt(0) instanceof ImageView) {
                        ((ImageView)wcfl.getChildAt(0)).setColorFilter(color);
                    } else if (wcfl.borderColor != -1){
                        // A frame whose borderColor is anything but -1 takes the color as its
                        // border, keeping its width.
                        wcfl.setBorderColor(color, wcfl.borderWidth);
                    } else {
                        this.replaceView.setBackgroundColor(color);
                    }

                } else {

                    // Views other than WildCardFrameLayout always get the foreground color as
                    // their background.
                    this.replaceView.setBackgroundColor(color);
                }
            }
        }
    }
}
