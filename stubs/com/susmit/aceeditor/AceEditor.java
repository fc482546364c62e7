/*
 * Stand-in for AndroidAceEditor (com.susmit.aceeditor), which no registry here serves. Instead of
 * Ace in a WebView it is an EditText that keeps the text and carries out the Ace commands the app
 * sends ("editor.setValue(...)", "editor.find(...)", ...): each script runs on Rhino against a
 * small "editor" object. Ace page styling, key bindings (vim/emacs) and options are not here; a
 * script that needs them is logged and skipped.
 */
package com.susmit.aceeditor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.webkit.ValueCallback;
import android.widget.EditText;

import org.json.JSONObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/** Code editor view: plain monospace text, wrapped unless wrap mode is switched off. */
public class AceEditor extends EditText {
    /** Colour scheme: background and text colour. */
    public enum Theme {
        TERMINAL(Color.BLACK, 0xFFDEDEDE);

        final int background;
        final int text;

        Theme(int background, int text) {
            this.background = background;
            this.text = text;
        }
    }

    /** Language of the text. Code is edited as plain text, without spelling suggestions. */
    public enum Mode {
        JavaScript
    }

    /** requestCode passed to the ResultReceivedListener for requestText. */
    private static final int TEXT_REQUEST = 0;

    private final KeyListener keyListener;
    private final Commands commands = new Commands();
    private OnLoadedEditorListener loadedListener;
    private ResultReceivedListener resultListener;
    /** Rhino scope holding "editor"; made on the first script. */
    private Scriptable scope;

    public AceEditor(Context context) {
        super(context);
        keyListener = getKeyListener();
        setUp();
    }

    public AceEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        keyListener = getKeyListener();
        setUp();
    }

    private void setUp() {
        setGravity(Gravity.TOP | Gravity.START);
        setTypeface(Typeface.MONOSPACE);
    }

    public void setTheme(Theme theme) {
        setBackgroundColor(theme.background);
        setTextColor(theme.text);
    }

    public void setMode(Mode mode) {
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    /** The listener is called once the view is attached and can take commands. */
    public void setOnLoadedEditorListener(OnLoadedEditorListener listener) {
        loadedListener = listener;
        post(new Runnable() {
            @Override
            public void run() {
                if (loadedListener != null) {
                    loadedListener.onCreate();
                }
            }
        });
    }

    public void setResultReceivedListener(ResultReceivedListener listener) {
        resultListener = listener;
    }

    /** Replaces the whole text; the cursor goes to the start. */
    public void setText(String text) {
        commands.setValue(text, -1);
    }

    /** Replaces the selection (or inserts at the cursor) with text. */
    public void insertTextAtCursor(String text) {
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());
        getText().replace(Math.max(start, 0), Math.max(end, 0), text);
    }

    /** The whole text reaches the ResultReceivedListener set at the time of delivery. */
    public void requestText() {
        post(new Runnable() {
            @Override
            public void run() {
                if (resultListener != null) {
                    resultListener.onReceived(TEXT_REQUEST, getText().toString());
                }
            }
        });
    }

    /**
     * Runs an Ace script against this editor; the result, as JSON, goes to resultCallback when one
     * is given.
     */
    public void evaluateJavascript(String script, final ValueCallback<String> resultCallback) {
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            if (scope == null) {
                scope = cx.initStandardObjects();
                ScriptableObject.putProperty(scope, "editor", org.mozilla.javascript.Context.javaToJS(commands, scope));
            }
            Object result = cx.evaluateString(scope, script, "AceEditor", 1, null);
            if (resultCallback != null) {
                final String json = result == null || result instanceof Undefined ? "null"
                        : result instanceof String ? JSONObject.quote((String) result) : org.mozilla.javascript.Context.toString(result);
                post(new Runnable() {
                    @Override
                    public void run() {
                        resultCallback.onReceiveValue(json);
                    }
                });
            }
        } catch (RhinoException e) {
            Log.w("AceEditor", "skipped script " + script + ": " + e.getMessage());
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    /** The "editor" object scripts talk to. */
    public class Commands {
        private final Session session = new Session();
        private String needle = "";
        private boolean caseSensitive;

        /** cursorPos -1 puts the cursor at the start, 1 at the end, anything else selects all. */
        public void setValue(String value, int cursorPos) {
            AceEditor.this.setText(value, BufferType.EDITABLE);
            if (cursorPos == -1) {
                setSelection(0);
            } else if (cursorPos == 1) {
                setSelection(value.length());
            } else {
                setSelection(0, value.length());
            }
        }

        public void setReadOnly(boolean readOnly) {
            setKeyListener(readOnly ? null : keyListener);
        }

        public void focus() {
            requestFocus();
        }

        public void blur() {
            clearFocus();
        }

        public void undo() {
            onTextContextMenuItem(android.R.id.undo);
        }

        public void redo() {
            onTextContextMenuItem(android.R.id.redo);
        }

        public Session getSession() {
            return session;
        }

        /** Selects the first match at or after the cursor; an empty needle just drops the selection. */
        public boolean find(String needle, Scriptable options) {
            this.needle = needle;
            this.caseSensitive = Boolean.TRUE.equals(ScriptableObject.getProperty(options, "caseSensitive"));
            if (needle.isEmpty()) {
                setSelection(getSelectionStart());
                return false;
            }
            return select(indexOf(getSelectionStart(), false));
        }

        public boolean findNext() {
            return !needle.isEmpty() && select(indexOf(getSelectionEnd(), false));
        }

        public boolean findPrevious() {
            return !needle.isEmpty() && select(indexOf(getSelectionStart() - 1, true));
        }

        /** Replaces the match at or after the cursor, then selects the next match. */
        public void replace(String needle, String replacement, Scriptable options) {
            if (find(needle, options)) {
                int start = getSelectionStart();
                getText().replace(start, getSelectionEnd(), replacement);
                setSelection(start + replacement.length());
                findNext();
            }
        }

        public void replaceAll(String needle, String replacement, Scriptable options) {
            this.needle = needle;
            this.caseSensitive = Boolean.TRUE.equals(ScriptableObject.getProperty(options, "caseSensitive"));
            if (needle.isEmpty()) {
                return;
            }
            Editable text = getText();
            for (int at = indexOf(0, false); at >= 0; at = indexOf(at + replacement.length(), false)) {
                text.replace(at, at + needle.length(), replacement);
            }
        }

        /** Position of the needle searching forward from, or backward from, the given index; -1 if none. */
        private int indexOf(int from, boolean backwards) {
            String text = getText().toString();
            int last = text.length() - needle.length();
            for (int i = backwards ? Math.min(from, last) : Math.max(from, 0); backwards ? i >= 0 : i <= last; i += backwards ? -1 : 1) {
                if (text.regionMatches(!caseSensitive, i, needle, 0, needle.length())) {
                    return i;
                }
            }
            return -1;
        }

        private boolean select(int at) {
            if (at < 0) {
                return false;
            }
            setSelection(at, at + needle.length());
            return true;
        }
    }

    /** The "editor.getSession()" object. */
    public class Session {
        public void setUseWrapMode(boolean wrap) {
            setHorizontallyScrolling(!wrap);
        }
    }
}
