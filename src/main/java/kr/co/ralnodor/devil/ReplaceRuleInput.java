/*
 * Builds an editable text field for a layer and keeps its text equal to a value in a script scope.
 * construct creates the field with createEditText, sizes it from the layer's layout params, adds
 * it to the frame, and reads the password flags and scope key from the "input" object. applyRule
 * copies the scope value into the field on each call. On its first call only, it turns the node
 * named by "select15" into a show or hide password toggle. createEditText maps the layer's
 * "textSpec" and the numbered "select" keys of "extension" or "input" onto gravity, input type,
 * IME action, length and script-running listeners.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.TextView;

import java.util.Map;

import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.trigger.action.Action;
import kr.co.ralnodor.devil.view.WildCardEditText;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleInput extends ReplaceRule {

    /**
     * Cleared by the first applyRule call, so the password toggle is wired once per rule.
     */
    boolean firstUpdate = true;
    /**
     * True when "select4" of "input" is "Y"; the toggle is wired only then.
     */
    boolean password = false;
    /**
     * Current visibility of the password. It starts false, meaning hidden, and flips on each
     * toggle click.
     */
    boolean showPasswordSwitch = false;
    /**
     * Name of the node that toggles password visibility, from "select15"; null when the key is
     * absent.
     */
    String showPasswordNodeName;

    @Override
    public void construct(Context context, final WildCardMeta wildCardMeta, View parentView, WildCardFrameLayout wildCardFrameLayout, JSONObject rDef, int depth, Map<String, Object> param) {
        super.construct(context, wildCardMeta, parentView, wildCardFrameLayout, rDef, depth, param);

        try {
            replaceView = createEditText(context, wildCardMeta, rDef, parentView);

            // wcParam is the frame's own params, changed below only for variable height.
            FrameLayout.LayoutParams wcParam = (FrameLayout.LayoutParams)wildCardFrameLayout.getLayoutParams();
            FrameLayout.LayoutParams editParam = WildCardConstructor.getLayoutParam(context, rDef);
            // Margins are zeroed so the field starts at the frame's top-left corner.
            editParam.leftMargin = 0;
            editParam.topMargin = 0;

            WildCardEditText wildCardEditText = (WildCardEditText)replaceView;

            // A variable-height field (set from "select10" in multiline mode) wraps both itself
            // and the frame, so the frame grows with the text.
            if (wildCardEditText.isVariableHeight()) {
                editParam.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                wcParam.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            }

            wildCardFrameLayout.addView(replaceView, editParam);

            wildCardFrameLayout.setFocusable(true);
            wildCardFrameLayout.setFocusableInTouchMode(true);

            // These reads use "input" even when createEditText took its settings from "extension".
            // If "input" is missing, the exception comes after the field was already added and is
            // printed by the catch below.
            password = "Y".equals(rDef.optJSONObject("input").optString("select4"));
            showPasswordNodeName = rDef.optJSONObject("input").optString("select15", null);
            // replaceJsonKey is the scope key applyRule reads on each call.
            replaceJsonKey = rDef.optJSONObject("input").optString("select3");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void applyRule(Context context, WildCardMeta wildCardMeta, NativeObject scopedContext) {
        EditText editText = (EditText) replaceView;
        // An absent key yields an empty string, which clears the field.
        String text = JevilUtil.getString(scopedContext, replaceJsonKey, "");

        // Setting the text only when it differs keeps an unchanged value from resetting the cursor
        // or firing the field's text-change listeners.
        if (!editText.getText().toString().equals(text)) {
            editText.setText(text);
        }

        if (firstUpdate) {
            firstUpdate = false;

            if (showPasswordNodeName != null && password) {
                // The node is looked up once. If it is not found now, firstUpdate is already
                // false, so the lookup is never retried.
                View findView = JevilInstance.getCurrentInstance().findView(showPasswordNodeName);
                if (findView != null) {
                    findView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The first click shows the password using the visible-password
                            // variation; the next click hides it again.
                            showPasswordSwitch = !showPasswordSwitch;

                            if (showPasswordSwitch) {
                                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            }
                            else {
                                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            }
                        }
                    });
                }
            }

        }
    }

    /**
     * Creates and configures the WildCardEditText without adding it to any layout. "extension"
     * wins over "input" for the "select" settings; if both are missing, the first optString
     * throws. extensionContainer and the layer "name" go into each Trigger built by the listeners.
     */
    public static View createEditText(final Context context, final WildCardMeta wildCardMeta, JSONObject rDef, View extensionContainer) {
        final JSONObject extension = rDef.optJSONObject("extension");

        JSONObject inputObject = extension != null ? extension :rDef.optJSONObject("input");
        String idName = inputObject.optString("select3");
        WildCardEditText editText = new WildCardEditText(context, wildCardMeta, idName);
        final String nodeName = rDef.optString("name");

        JSONObject textSpec = rDef.optJSONObject("textSpec");
        if (textSpec != null) {
            // defaultTextSize is used only when no text process callback is set; otherwise the
            // callback converts the same "textSize".
            float defaultTextSize = textSpec.optInt("textSize");
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    WildCardConstructor.getTextProcessCallback() != null ? WildCardConstructor.getTextProcessCallback().getTextSizeDip(textSpec.optInt("textSize")) : defaultTextSize
            );
            // parseColor throws on an empty or malformed "textColor"; the hint color uses the same
            // call.
            editText.setTextColor(Color.parseColor(textSpec.optString("textColor")));

            // The "text" value becomes the hint, passed through textTranslater when one is set.
            String hintMapping = textSpec.optString("text");
            editText.setHint(WildCardConstructor.textTranslater != null ? WildCardConstructor.textTranslater.trans(hintMapping) : hintMapping);

            // Horizontal codes 3, 17 and 5 become LEFT, CENTER_HORIZONTAL and RIGHT; vertical
            // codes 0, 1 and 2 become TOP, CENTER_VERTICAL and BOTTOM. Other values pass through
            // unchanged. Example: alignment 17 with valignment 0 gives CENTER_HORIZONTAL | TOP.
            // Missing keys default to 1 each.
            int vAlignment = textSpec.optInt("valignment", 1);
            int alignment = textSpec.optInt("alignment", 1);

            if (alignment == 3) {
                alignment = Gravity.LEFT;
            }
            else if (alignment == 17) {
                alignment = Gravity.CENTER_HORIZONTAL;
            }
            else if (alignment == 5) {
                alignment = Gravity.RIGHT;
            }

            if (vAlignment == 0) {
                vAlignment = Gravity.TOP;
            }
            else if (vAlignment == 1) {
                vAlignment = Gravity.CENTER_VERTICAL;
            }
            else if (vAlignment == 2) {
                vAlignment = Gravity.BOTTOM;
            }

            editText.setGravity(alignment | vAlignment);
        }
        // A null background removes the default EditText underline.
        editText.setBackground(null);


        String password = inputObject.optString("select4");
        String actionScript = inputObject.optString("select5");
        String imeOption = inputObject.optString("select6");
        String inputType = inputObject.optString("select7");

        // Without "select9", the hint color falls back to a fixed gray.
        String hintTextColor = inputObject.optString("select9", null);
        if (hintTextColor == null) {
            editText.setHintTextColor(Color.parseColor("#8D8D8D"));
        }
        else {
            editText.setHintTextColor(Color.parseColor(hintTextColor));
        }

        // On focus loss, reports the field to the constructor's text edit change listener when one
        // is registered.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    if (WildCardConstructor.getInstance().getTextEditChangeLinstener() != null) {
                        WildCardConstructor.getInstance().getTextEditChangeLinstener().textChanged(wildCardMeta,editText);
                    }
                }
            }
        });

        // Password takes precedence over "select7". "number" gives the phone input class,
        // "number_comma" a number class with auto comma, and any unlisted value plain text.
        if (password != null && password.equals("Y")) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        else if ("number".equals(inputType)) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        else if ("number_decimal".equals(inputType)) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        else if ("number_comma".equals(inputType)) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setAutoComma(true);
        }
        else if ("multiline".equals(inputType)) {
            editText.setSingleLine(false);

            editText.setMaxLines(100);
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            editText.setVerticalScrollBarEnabled(true);
            editText.setMovementMethod(new ScrollingMovementMethod());
            editText.setScroller(new Scroller(context));
            editText.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            String stringLineCount = inputObject.optString("select8", null);
            // A missing or empty "select8" gives 15 lines; a non-numeric value throws
            // NumberFormatException.
            int lineCount = (stringLineCount == null || stringLineCount.isEmpty()) ? 15 : Integer.parseInt(stringLineCount);
            // Only "select10" equal to "Y" makes the height variable, which construct reads back
            // through isVariableHeight.
            editText.setVariableHeight(inputObject.optString("select10", "N").equals("Y"));

            editText.setMultiline(lineCount);

            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // The original height is the frame "h" converted to pixels.
        editText.setOriginalHeight(WildCardUtil.convertSketchToPixel(context, (float) rDef.optJSONObject("frame").optDouble("h")));
        // This runs after the input-type block, so it replaces the IME options set for multiline;
        // only "enter" keeps IME_FLAG_NO_ENTER_ACTION. Any value other than "search", "next" or
        // "enter" gives DONE.
        if ("search".equals(imeOption)) {
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        }
        else if ("next".equals(imeOption)) {
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        else if ("enter".equals(imeOption)) {
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        }
        else {
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        // Without "select5", no editor action listener is set and the IME action keeps its default
        // behaviour.
        if (actionScript != null && !actionScript.isEmpty()) {
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                    // Next, done, search or an Enter key event runs the script. Returning true
                    // marks the action handled, so the default action, such as moving focus on
                    // next, does not happen.
                    if (actionId == EditorInfo.IME_ACTION_NEXT ||
                            actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_SEARCH ||
                            (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                        if (!WildCardUtil.isEmpty(actionScript)) {
                            // Scripts starting with "Jevil.script(" go through
                            // Action.parseAndConducts; any other text is run by Action.script.
                            if (actionScript.startsWith("Jevil.script(")) {
                                Action.parseAndConducts(new Trigger(context, wildCardMeta, "nodeClicked", nodeName, extensionContainer), actionScript, context, wildCardMeta);
                            }
                            else {
                                Action.script(new Trigger(context, wildCardMeta, "nodeClicked", nodeName, extensionContainer), actionScript, context, wildCardMeta);
                            }
                        }

                        return true;
                    }
                    return false;
                }


            });
        }

        // "select12" must be an integer when present; otherwise parseInt throws.
        String maxByteLimitCount = inputObject.optString("select12");
        if (maxByteLimitCount != null && !maxByteLimitCount.isEmpty()) {
            editText.setMaxLength(Integer.parseInt(maxByteLimitCount));
        }

        String onChangeScript = inputObject.optString("select13");

        if (onChangeScript != null && !onChangeScript.isEmpty()) {
            // The script runs on every change the field reports. changedText is not passed to it,
            // and the trigger is labelled "nodeClicked" like the others.
            editText.setTextChangeCallback(new WildCardEditText.TextChangeCallback() {
                @Override
                public void onChange(String changedText) {
                    Action.script(new Trigger(context, wildCardMeta, "nodeClicked", nodeName, extensionContainer), onChangeScript, context, wildCardMeta);
                }
            });
        }


        String onFocusChangeScript = inputObject.optString("select14");

        if (onFocusChangeScript != null && !onFocusChangeScript.isEmpty()) {
            // setOnFocusChangeListener keeps a single listener, so this replaces the earlier one.
            // With "select14" set, focus loss no longer reaches the text edit change listener, and
            // the script runs on both gaining and losing focus.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    Action.script(new Trigger(context, wildCardMeta, "nodeClicked", nodeName, extensionContainer), onFocusChangeScript, context, wildCardMeta);
                }
            });
        }

        return editText;
    }
}
