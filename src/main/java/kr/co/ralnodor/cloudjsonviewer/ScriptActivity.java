/*
 * Loads a screen's on-create JavaScript from the server into an Ace editor, offers toolbar and
 * find/replace buttons for editing it, and posts the edited text back. onCreate reads screen_id
 * from the intent, wires the editor and buttons, and fetches "/screen/<id>"; onClick dispatches on
 * the clicked view id and mostly sends Ace commands as JavaScript strings through editor.script.
 * save asks the editor for its text, which arrives asynchronously through a result listener, and
 * then posts it. The caseSensitive flag is shared by the find, replace and replace-all commands.
 */
package kr.co.ralnodor.cloudjsonviewer;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.susmit.aceeditor.AceEditor;
import com.susmit.aceeditor.OnLoadedEditorListener;
import com.susmit.aceeditor.ResultReceivedListener;

import java.util.HashMap;

import kr.co.ralnodor.cloudjsonviewer.core.App;
import kr.co.ralnodor.cloudjsonviewer.myaceeditor.MyAceEditor;
import kr.co.ralnodor.devil.core.javascript.Jevil;

import org.json.JSONObject;

public class ScriptActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Read once in onCreate and concatenated into both the load URL and the save URL.
     */
    String screen_id = null;
    MyAceEditor editor = null;

    /**
     * Flipped only by the case_sensitive button; it is spliced into the option object of every
     * find, replace and replaceAll command.
     */
    boolean caseSensitive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screen_id = getIntent().getStringExtra("screen_id");

        try {
            setContentView(R.layout.activity_script);

            editor = findViewById(R.id.editor);

            final View activityRootView = findViewById(R.id.view);
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Rect r = new Rect();

                            activityRootView.getWindowVisibleDisplayFrame(r);
                            int screenHeight = activityRootView.getRootView().getHeight();

                            // Height hidden from the visible frame, taken as the keyboard height;
                            // e.g. root 2000 px with a visible frame 1200 px tall gives 800, while
                            // a frame 1950 px tall gives 50.
                            int keypadHeight = screenHeight - (r.bottom - r.top);

                            // keyboard hidden: drop editor focus
                            if (keypadHeight < screenHeight * 0.15) {
                                // The threshold is 15% of the root height, so with a 2000 px root
                                // anything under 300 px counts as no keyboard and the editor is
                                // blurred.
                                editor.script("editor.blur();");
                            }
                        }
                    });

            // Theme, mode and wrap mode are applied in this callback, which runs once the Ace
            // editor reports it has loaded.
            editor.setOnLoadedEditorListener(new OnLoadedEditorListener() {
                @Override
                public void onCreate() {
                    editor.setTheme(AceEditor.Theme.TERMINAL);
                    editor.setMode(AceEditor.Mode.JavaScript);
                    editor.script("editor.getSession().setUseWrapMode(true)");
                }
            });

            findViewById(R.id.ctrl).setOnClickListener(this);
            findViewById(R.id.tab).setOnClickListener(this);
            findViewById(R.id.shift).setOnClickListener(this);
            findViewById(R.id.undo).setOnClickListener(this);
            findViewById(R.id.redo).setOnClickListener(this);
            findViewById(R.id.save).setOnClickListener(this);

            findViewById(R.id.start_find).setOnClickListener(this);
            findViewById(R.id.find).setOnClickListener(this);
            findViewById(R.id.prev).setOnClickListener(this);
            findViewById(R.id.next).setOnClickListener(this);
            findViewById(R.id.case_sensitive).setOnClickListener(this);
            findViewById(R.id.replace).setOnClickListener(this);
            findViewById(R.id.replace_all).setOnClickListener(this);
            findViewById(R.id.close).setOnClickListener(this);

            showIndicator();

            final String url = "/screen/" + screen_id;

            App.getInstance().request(url, null, new App.HttpCallback() {
                @Override
                public void onComplete(boolean success, JSONObject obj) {
                    hideIndicator();

                    // On failure the indicator is hidden and the editor is left as is, with no
                    // message; a missing key gives optString's empty string, so the editor is set
                    // to empty text.
                    if(success){
                        try {
                            final String javascript = obj.optString("javascript_on_create");

                            editor.setText(javascript);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Any exception during setup is only printed, and the activity stays open with
            // whatever was wired before the throw.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.save){
            save();
        }else if(v.getId() == R.id.ctrl){
            // The ctrl button switches Ace to the vim key handler, and the shift button below
            // switches it to emacs.
            editor.script("editor.setKeyboardHandler('ace/keyboard/vim')");
        }else if(v.getId() == R.id.tab){
            editor.insertTextAtCursor("\t");
        }else if(v.getId() == R.id.shift){
            editor.script("editor.setKeyboardHandler('ace/keyboard/emacs')");
        }else if(v.getId() == R.id.undo){
            editor.script("editor.undo()");
        }else if(v.getId() == R.id.redo){
            editor.script("editor.redo()");
        }else if(v.getId() == R.id.start_find){
            findViewById(R.id.find_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.replace_layout).setVisibility(View.VISIBLE);
            // Opening search shows the find and replace rows and hides the control row; close
            // reverses this.
            findViewById(R.id.control_layout).setVisibility(View.GONE);
        }else if(v.getId() == R.id.close){
            findViewById(R.id.find_layout).setVisibility(View.GONE);
            findViewById(R.id.replace_layout).setVisibility(View.GONE);
            findViewById(R.id.control_layout).setVisibility(View.VISIBLE);

            editor.script("editor.focus()");
            // Runs a find with an empty needle and all options false after returning focus to the
            // editor.
            editor.script("editor.find('', {backwards: false, wrap: false, caseSensitive: false, wholeWord: false, regExp: false})");

        }else if(v.getId() == R.id.case_sensitive){
            // The button's selected state is the source of the flag, and the current find text is
            // searched again right away with the new setting.
            v.setSelected(!v.isSelected());
            caseSensitive = v.isSelected();

            // Input is escaped because it is spliced into a single-quoted JavaScript literal; an
            // unescaped quote or newline would break the script.
            String q = escapeJsString(((EditText)findViewById(R.id.find_text)).getText().toString());

            editor.script("editor.find('" + q + "', {backwards: false, wrap: false, caseSensitive: " + caseSensitive + ", wholeWord: false, regExp: false})");
        }else if(v.getId() == R.id.replace){
            String q = escapeJsString(((EditText)findViewById(R.id.find_text)).getText().toString());
            String r = escapeJsString(((EditText)findViewById(R.id.replace_text)).getText().toString());

            editor.script("editor.replace('" + q + "', '" + r + "', {backwards: false, wrap: false, caseSensitive: " + caseSensitive + ", wholeWord: false, regExp: false})");
        }else if(v.getId() == R.id.replace_all){
            String q = escapeJsString(((EditText)findViewById(R.id.find_text)).getText().toString());
            String r = escapeJsString(((EditText)findViewById(R.id.replace_text)).getText().toString());

            editor.script("editor.replaceAll('" + q + "', '" + r + "', {backwards: false, wrap: false, caseSensitive: " + caseSensitive + ", wholeWord: false, regExp: false})");
        }else if(v.getId() == R.id.prev){
            // Ace's findPrevious and findNext reuse the needle and options from the last find
            // call.
            editor.script("editor.findPrevious();");
        }else if(v.getId() == R.id.next){
            editor.script("editor.findNext();");
        }else if(v.getId() == R.id.find){
            String q = escapeJsString(((EditText)findViewById(R.id.find_text)).getText().toString());

            editor.script("editor.find('" + q + "', {backwards: false, wrap: false, caseSensitive: " + caseSensitive + ", wholeWord: false, regExp: false})");
        }
    }

    // makes text safe to embed inside a single-quoted JavaScript string literal
    private static String escapeJsString(String s) {
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again; e.g. a'b becomes a\'b and a real newline becomes the two characters \n.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }

    public void save(){
        final String url = "/api/screen/script/" + screen_id;

        // The text is not returned here; it is delivered to the listener registered below.
        editor.requestText();

        editor.setResultReceivedListener(new ResultReceivedListener() {
            @Override
            public void onReceived(int requestCode, String... strings) {
                showIndicator();

                // The listener is cleared on first delivery so a later text result does not
                // trigger another upload.
                editor.setResultReceivedListener(null);

                // The first result string holds the editor text; the request body has the single
                // key javascript_on_create.
                final String script = strings[0];
                App.getInstance().request(url, new HashMap<String, String>() {{
                    put("javascript_on_create", script);
                }}, new App.HttpCallback() {
                    @Override
                    public void onComplete(boolean success, JSONObject obj) {
                        hideIndicator();

                        if(success){
                            try{
                                // Only success shows a toast; a failed save just hides the
                                // indicator.
                                Jevil.toast("Saved");
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Scans the text one character at a time, tracking whether it is inside a single- or
     * double-quoted literal or a backtick template, and writes each character to the output,
     * turning raw newlines into the two characters \n. The escape flag is shared by both literal
     * kinds and is set by a backslash inside either.
     */
    public static String escapeRealNewlines(String s) {
        StringBuilder out = new StringBuilder();
        // 문자열 리터럴 상태
        boolean inQuote = false;
        boolean inTemplate = false;
        char quoteChar = '\0';
        boolean escape = false;

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            // Outside any literal, an opening quote or backtick only switches state; the character
            // itself is always copied.
            if (!inQuote && !inTemplate) {
                // 리터럴 바깥
                if (c == '"' || c == '\'') {
                    inQuote = true;
                    quoteChar = c;
                } else if (c == '`') {
                    inTemplate = true;
                }
                out.append(c);
                continue;
            }

            // 안쪽 리터럴 처리
            if (inQuote) {
                // After a backslash the next character is copied as is, so an escaped quote such
                // as \' does not end the literal.
                if (escape) {
                    // 이전 글자가 역슬래시였다 → 이미 이스케이프 상태
                    out.append(c);
                    escape = false;
                } else if (c == '\\') {
                    out.append(c);
                    escape = true;
                } else if (c == quoteChar) {
                    out.append(c);
                    inQuote = false;
                } else {
                    out.append(c);
                }
            } else if (inTemplate) {
                // 템플릿 리터럴(백틱) 안쪽
                if (c == '`' && !escape) {
                    out.append(c);
                    inTemplate = false;
                    continue;
                }

                if (escape) {
                    out.append(c);
                    escape = false;
                } else if (c == '\\') {
                    out.append(c);
                    escape = true;
                } else if (c == '\n') {
                    // 실제 개행만 \n로 바꿈
                    out.append("\\n");
                } else {
                    out.append(c);
                }
            }
        }

        // 순수 실제 개행 문자만 치환
        // (이미 escape된 "\n" 두글자짜리는 보존됨)
        return out.toString().replace("\n", "\\n");
    }
}
