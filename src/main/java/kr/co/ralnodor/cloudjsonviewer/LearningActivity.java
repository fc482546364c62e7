/*
 * Adds nothing to DevilActivity except creating a DebugLearningView for itself when debugViewIf is
 * called; creation and custom actions pass straight to the superclass.
 */
package kr.co.ralnodor.cloudjsonviewer;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.List;

import kr.co.ralnodor.cloudjsonviewer.view.DebugLearningView;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilActivity;

public class LearningActivity extends DevilActivity {
    public DebugLearningView debugLearningView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onInstanceCustomAction(final Context context, final WildCardMeta meta, final String action, final List<String> params, final View triggerView) {


        return super.onInstanceCustomAction(context, meta, action, params, triggerView);
    }

    @Override
    public void debugViewIf() {
        // Keeps the constructed view in the public field so other code can reach it.
        debugLearningView = DebugLearningView.construct(LearningActivity.this);
    }
}
