/*
 * Read-only JavaScript viewer built on MyAceEditor with the terminal theme. Once the editor
 * reports it has loaded, it turns on wrap mode, disables dragging, always shows the vertical
 * scrollbar, injects a pan-y touch-action style, sets read-only and applies any script stored by
 * updateView.
 */
package kr.co.ralnodor.cloudjsonviewer.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.susmit.aceeditor.AceEditor;
import com.susmit.aceeditor.OnLoadedEditorListener;

import kr.co.ralnodor.cloudjsonviewer.myaceeditor.MyAceEditor;

public class ScriptViewer extends FrameLayout{
    Context context;
    MyAceEditor editor;
    // script applied once the editor has finished loading
    private String currentScript = null;

    public static ScriptViewer createView(Context context){
        return new ScriptViewer(context);
    }

    public ScriptViewer(Context context) {
        super(context);
        this.context = context;
        MyAceEditor e = new MyAceEditor(context);
        addView(e, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.editor = e;
        e.setTheme(AceEditor.Theme.TERMINAL);
        e.setMode(AceEditor.Mode.JavaScript);
        e.setOnLoadedEditorListener(new OnLoadedEditorListener() {
            @Override
            public void onCreate() {
                editor.setTheme(AceEditor.Theme.TERMINAL);
                editor.setMode(AceEditor.Mode.JavaScript);
                editor.script("editor.getSession().setUseWrapMode(true)");
                editor.script("editor.setOption('dragEnabled', false)");
                editor.script("editor.renderer.setOption('vScrollBarAlwaysVisible', true)");
                String js = "var style = document.createElement('style'); " +
                    "style.innerHTML = " +
                    "'.ace_editor, .ace_editor * { " +
                    "touch-action: pan-y !important; " +
                    "}'; " +
                    "document.getElementsByTagName('head')[0].appendChild(style);";
                editor.script(js);
                editor.script("editor.on('focus', function() { " +
                    "editor.setOption('dragEnabled', false); " +
                "});");
                editor.setReadOnly(true);

                // Returning true consumes every touch in this listener, so the editor's own touch
                // handling never receives them.
                editor.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });

                // The pending script is cleared after it is applied, so it is set only once here.
                if(currentScript != null){
                    editor.setText(currentScript);
                    currentScript = null;
                }
            }
        });
    }

    /**
     * Text is set only when the script differs from the stored one. Because onCreate clears the
     * stored value, updateView("a") after loading sets "a" again, since the previous value
     * compared against is null.
     */
    public void updateView(String script){
        String previous = this.currentScript;
        this.currentScript = script;
        if(!script.equals(previous)){
            editor.setText(script);
        }
    }
}
