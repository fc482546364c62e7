/*
 * Ace editor subclass that drives the embedded editor by evaluating JavaScript against its editor
 * object.
 */
package kr.co.ralnodor.cloudjsonviewer.myaceeditor;

import android.content.Context;
import android.util.AttributeSet;

import com.susmit.aceeditor.AceEditor;

import org.json.JSONObject;

public class MyAceEditor extends AceEditor {
    public MyAceEditor(Context context) {
        super(context);
    }
    public MyAceEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public void script(String script){
        evaluateJavascript(script, null);
    }
    public void setReadOnly(boolean readOnly){
        script("editor.setReadOnly("+readOnly+")");
    }
    @Override
    public void setText(String text){
        // JSONObject.quote turns the text into a safely escaped JavaScript string literal, and -1
        // puts the cursor at the document start.
        evaluateJavascript("editor.setValue(" + JSONObject.quote(text) + ", -1)", null);
    }
}
