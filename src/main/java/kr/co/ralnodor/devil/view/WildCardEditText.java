/*
 * EditText that copies every edit into the meta's data object under the watch key and notifies a
 * change callback only when the text differs from the value last reported. With auto comma on, the
 * stored value is the bare number while the field shows it grouped by thousands. For integer-only
 * numeric input, setText truncates decimals to a whole number. Touches inside the field keep the
 * parent from intercepting the gesture until the finger lifts.
 */
package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.extra.WildCardTrace;

public class WildCardEditText extends EditText {
    public interface TextChangeCallback {
        void onChange(String text);
    }
    public interface TextFocusCallback {
        void onFocus(boolean bFocus);
    }
    TextChangeCallback textChangeCallback;
    TextFocusCallback textFocusCallback;

    /**
     * Last value passed to the change callback; it starts empty, so an edit that leaves the text
     * empty is not reported.
     */
    String lastText = "";
    WildCardMeta meta;
    String watch;
    boolean variableHeight = false;
    boolean autoComma = false;
    boolean isMultiline = false;
    int maxLine = 1;
    int originalHeight = 0;

    public WildCardEditText(Context context, WildCardMeta meta, String watch) {
        super(context);

        this.meta = meta;
        this.watch = watch;

        setFocusable(true);
        setFocusableInTouchMode(true);
        setPadding(0, 0, 0, WildCardUtil.convertSketchToPixel(context, 3));
        // Asks the parent not to intercept from the first touch event until ACTION_UP, so a
        // scrolling container does not take a drag inside the field; returning false leaves normal
        // EditText handling in place.
        setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String v = s.toString();
                if (autoComma) {
                    // The listener is removed while the text is rewritten, since setText below
                    // would otherwise call afterTextChanged again; it is added back at the end.
                    removeTextChangedListener(this);
                    v = v.replaceAll(",", "");
                    // Commas and leading zeros are stripped so the stored value is the plain
                    // number. Example: "01,234" is stored as "1234" and shown as "1,234"; a
                    // lone "0" (or "000") stays "0".
                    v = v.replaceFirst("^0+(?=.)", "");
                }
                // With auto comma on, this receives the plain number, so the data object and
                // callback never see the commas.
                updateText(v);
                if (autoComma) {
                    v = comma(v);
                    setText(v);
                    // Keeps the cursor at the end after the text is replaced.
                    setSelection(v.length());
                    addTextChangedListener(this);
                }
            }
        });
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Only for number input without the decimal flag: the text is parsed as a double and
        // truncated, so "12.7" becomes "12"; empty text, or text that does not parse such as
        // "1,234", passes through unchanged.
        if ((getInputType() & InputType.TYPE_CLASS_NUMBER) != 0
                && (getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) == 0) {
            try {
                if (text.toString().isEmpty() == false) {
                    text = "" + (int)Double.parseDouble(text.toString());
                }
            } catch (Exception e) {

            }
        }
        super.setText(text, type);
    }

    /**
     * Strips existing commas before regrouping, so reapplying is stable: "1,234" gives "1234" and
     * then "1,234" again.
     */
    public static String comma(String number) {
        number = number.replaceAll(",", "");
        return addCommas(number, 3);
    }

    /**
     * Builds the result from the right in segments of segmentSize, adding a comma before each
     * segment that does not start at index 0. Example with "1234567" and 3: "567" gives ",567",
     * then "234" gives ",234,567", then "1" gives "1,234,567". An empty string gives an empty
     * result.
     */
    public static String addCommas(String string, int segmentSize) {
        final StringBuilder result = new StringBuilder();
        int endIndex = string.length();

        while(endIndex > 0) {
            int startIndex = endIndex - segmentSize;
            if (startIndex < 0) {
                startIndex = 0;
            }

            String segment = string.substring(startIndex, endIndex);
            result.insert(0, segment);

            if (startIndex > 0) {
                result.insert(0, ",");
            }

            endIndex = endIndex - segmentSize;
        }
        return result.toString();
    }

    public void setAutoComma(boolean c) {
        autoComma = c;
    }


    /**
     * Writes the value into meta.correspondData under the watch key when that object exists, then
     * makes this meta current on the JevilInstance just before the change callback; any exception
     * is caught and passed to WildCardTrace.
     */
    public void updateText(String value) {
        try {
            if (meta.correspondData != null) {
                JevilUtil.put(meta.correspondData, watch, value);
            }

            if (isMultiline) {
                int line = value.split("\n").length;
            }

            if (textChangeCallback != null && lastText.equals(value) == false) {
                lastText = value;
                JevilInstance.getCurrentInstance().setMeta(meta);
                textChangeCallback.onChange(value);
            }
        } catch (Exception e) {
            WildCardTrace.e(e);
        }
    }

    public void setTextChangeCallback(TextChangeCallback c) {
        textChangeCallback = c;
    }

    /**
     * The focus listener reads the callback field when focus changes, so the callback can be
     * replaced later; the meta is made current before each call.
     */
    public void setTextFocusCallback(TextFocusCallback c) {
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (textFocusCallback != null) {
                    JevilInstance.getCurrentInstance().setMeta(meta);
                    textFocusCallback.onFocus(hasFocus);
                }
            }
        });
        textFocusCallback = c;
    }

    /**
     * Replaces any existing input filters with this single length limit.
     */
    public void setMaxLength(int maxLength) {
        setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * Also removes the bottom padding the constructor set.
     */
    public void setMultiline(int l) {
        isMultiline = true;
        setLines(l);
        maxLine = l;
        setPadding(0, 0, 0,0);
    }

    public boolean isMultiline() {
        return isMultiline;
    }

    public void setVariableHeight(boolean f) {
        variableHeight = f;
    }

    public boolean isVariableHeight() {
        return variableHeight;
    }

    /**
     * The height is also applied as the view's minimum height.
     */
    public void setOriginalHeight(int height) {
        originalHeight = height;
        setMinHeight(height);
    }
}
