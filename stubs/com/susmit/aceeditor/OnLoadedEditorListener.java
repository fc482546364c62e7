/*
 * Stand-in for AndroidAceEditor (com.susmit.aceeditor), which no registry here serves. Instead of
 * Ace in a WebView it is an EditText that keeps the text and carries out the Ace commands the app
 * sends ("editor.setValue(...)", "editor.find(...)", ...): each script runs on Rhino against a
 * small "editor" object. Ace page styling, key bindings (vim/emacs) and options are not here; a
 * script that needs them is logged and skipped.
 */
package com.susmit.aceeditor;

/** Told once the editor is ready for commands. */
public interface OnLoadedEditorListener {
    void onCreate();
}
