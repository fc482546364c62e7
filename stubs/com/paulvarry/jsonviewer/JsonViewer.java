/*
 * Stand-in for android-json-viewer (com.paulvarry.jsonviewer), which no registry here serves: a
 * TextView that shows a JSON object or array as indented text, collapsed to its first level or
 * fully expanded.
 */
package com.paulvarry.jsonviewer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class JsonViewer extends TextView {
    private Object json;
    private boolean expanded;

    public JsonViewer(Context context) {
        super(context);
        setTypeface(Typeface.MONOSPACE);
    }

    public JsonViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.MONOSPACE);
    }

    /** json is a JSONObject or a JSONArray; it is shown in the current collapsed/expanded state. */
    public void setJson(Object json) {
        this.json = json;
        show();
    }

    /** Shows only the first level; nested objects and arrays appear as {…} and […]. */
    public void collapseJson() {
        expanded = false;
        show();
    }

    public void expandJson() {
        expanded = true;
        show();
    }

    private void show() {
        if (json == null) {
            setText("");
        } else if (expanded) {
            try {
                setText(json instanceof JSONObject ? ((JSONObject) json).toString(2) : ((JSONArray) json).toString(2));
            } catch (JSONException e) {
                // only a non-finite number cannot be written indented; show the compact form then
                setText(json.toString());
            }
        } else {
            StringBuilder out = new StringBuilder();
            if (json instanceof JSONObject) {
                JSONObject object = (JSONObject) json;
                out.append("{");
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    out.append("\n  ").append(JSONObject.quote(key)).append(": ").append(brief(object.opt(key))).append(keys.hasNext() ? "," : "");
                }
                out.append(object.length() > 0 ? "\n}" : "}");
            } else {
                JSONArray array = (JSONArray) json;
                out.append("[");
                for (int i = 0; i < array.length(); i++) {
                    out.append("\n  ").append(brief(array.opt(i))).append(i < array.length() - 1 ? "," : "");
                }
                out.append(array.length() > 0 ? "\n]" : "]");
            }
            setText(out);
        }
    }

    private static String brief(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).length() == 0 ? "{}" : "{…}";
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).length() == 0 ? "[]" : "[…]";
        }
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }
}
