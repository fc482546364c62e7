/*
 * Fills a TextView, the layer's first child, with a mapped string, and can color the first
 * case-insensitive match of a second mapped keyword. construct reads the value key, highlight key
 * and color, line-break mode and font once. applyRule resolves the values on each call: it trims
 * and optionally translates the text, then applies the no-wrap handling before setting the text
 * and highlight.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.text.LineBreakConfig;
import android.graphics.text.LineBreaker;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleText extends ReplaceRule {
    boolean wordWrap = false;
    String textContentHighLightKey;
    int textContentHighLightColor;

    boolean font = false;

    @Override
    public void construct(Context context, WildCardMeta wildCardMeta, View parentView, WildCardFrameLayout replaceView, JSONObject replaceJsonLayer, int depth, Map<String, Object> localVariable) {
        super.construct(context, wildCardMeta, parentView, replaceView, replaceJsonLayer, depth, localVariable);
        // The layer's first child must be a TextView; applyRule casts it without checking.
        this.replaceView = replaceView.getChildAt(0);
        replaceJsonKey = replaceJsonLayer.optString("textContent");

        if(replaceJsonLayer.has("textContentHighLight")){
            textContentHighLightKey = replaceJsonLayer.optString("textContentHighLight");
        }

        String highLightColorStr = replaceJsonLayer.optString("textContentHighLightColor", null);
        if(highLightColorStr != null){
            // If no color is configured, the highlight color stays at 0, which is fully
            // transparent.
            textContentHighLightColor = Color.parseColor(highLightColorStr);
        }

        // "word_wrap" turns wrapping on, and any other given value turns it off; only when the key
        // is absent does the global default apply.
        if(replaceJsonLayer.has("lineBreak") && replaceJsonLayer.optString("lineBreak").equals("word_wrap")){
            wordWrap = true;
        }
        if(replaceJsonLayer.has("lineBreak") == false) {
            wordWrap = WildCardConstructor.defaultWordWrap;
        }

        if(replaceJsonLayer.has("font")){
            String fontName = replaceJsonLayer.optString("font");
            Typeface font = DynamicAsset.getInstance().getFont(context, fontName);
            if(font != null) {
                ((TextView) this.replaceView).setTypeface(font);
            }
            // Set even when the font lookup returned null; it disables the zero-width-space step
            // in applyRule.
            this.font = true;
        }
    }

    @Override
    public void applyRule(Context context, WildCardMeta wildCardMeta, NativeObject srcMappingObj) {
        String textContent = MappingSyntaxInterpreter.interpret(replaceJsonKey, srcMappingObj);
        TextView textView = ((TextView) this.replaceView);
        if (textContent != null) {
            if(WildCardConstructor.textTranslater != null) {
                // The translator receives the trimmed text together with this rule's node name.
                textContent = WildCardConstructor.textTranslater.trans(textContent.trim(), nodeName);
            }else{
                textContent = textContent.trim(); //공백 제거
            }
            // Without word wrap, the simple break strategy is used and, on API 33 and later,
            // line-break styles are turned off.
            if(!wordWrap){
                textView.setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE);
                if(Build.VERSION.SDK_INT >= 33) {
                    textView.setLineBreakStyle(LineBreakConfig.LINE_BREAK_STYLE_NONE);
                    textView.setLineBreakWordStyle(LineBreakConfig.LINE_BREAK_WORD_STYLE_NONE);
                }
                if(font == false) {
                    textContent = textContent.replaceAll(".(?!$)", "$0\u200B"); //글자 사이사이 ZERO_WIDTH_SPACE
                }
            }
            textView.setText(textContent);
        } else {
            // A null value clears the text view instead of leaving the old text.
            textView.setText("");
        }

        if(textContentHighLightKey != null ){
            String highLightKeyword = MappingSyntaxInterpreter.interpret(textContentHighLightKey, srcMappingObj);
            String transTextContent = "";
            if(textContent != null){
                transTextContent = textContent;
            }
            if(!(highLightKeyword == null || highLightKeyword.isEmpty())) {
                Spannable span = new SpannableString(transTextContent);
                ColorStateList csl = new ColorStateList(new int[][]{new int[]{}}, new int[]{this.textContentHighLightColor});
                // Keeps bold when the current typeface is bold; the null family and −1 size leave
                // those attributes unchanged and only the color changes.
                TextAppearanceSpan highlightSpan = new TextAppearanceSpan (null, textView.getTypeface().isBold() ? Typeface.BOLD : 0 , -1, csl, null);
                // Only the first match is colored; for example, the text "Hello World" with the
                // keyword "world" gives a start of 6 and an end of 11.
                int start = transTextContent.toLowerCase().indexOf(highLightKeyword.toLowerCase());
                int end = highLightKeyword.length() + start;
                // A start of −1 means no match, and the plain text set earlier stays.
                if(start >= 0 && end <= transTextContent.length()) {
                    span.setSpan(highlightSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(span);
                }
            }
        }
    }
}
