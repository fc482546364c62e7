/*
 * Makes this screen the script engine's current activity and loads the viewer's project online
 * behind a loading indicator. When loading ends it hides the indicator, then either stops with an
 * alert or picks the next screen by the saved token. It starts that screen and finishes itself.
 */
package kr.co.ralnodor.cloudjsonviewer;

import android.content.Intent;
import android.os.Bundle;

import kr.co.ralnodor.cloudjsonviewer.core.App;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

/**
 * Launcher. Loads the viewer's own project, then opens the login screen, or the viewer home when
 * a login token is saved.
 */
public class FirstActivity extends DevilBaseActivity {
    static final String PROJECT_ID = "1605234988599";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        // Set before loading, so script-facing code that asks JevilInstance for an activity finds
        // this screen.
        JevilInstance.getCurrentInstance().setActivity(this);

        showIndicator();
        WildCardConstructor.getInstance(PROJECT_ID).initWithOnLine(this, PROJECT_ID, new WildCardConstructor.InitComplete() {
            @Override
            public void onComplete(boolean success) {
                hideIndicator();
                // On failure no next screen is started; the alert ends this screen.
                if (!success) {
                    showAlertWithFinish("인터넷 연결을 확인해주세요");
                    return;
                }
                Intent it;
                // The token comes from App's preferences; null means no login yet or a logout.
                if (App.getInstance().getLoginToken() == null) {
                    it = new Intent(FirstActivity.this, LoginActivity.class);
                } else {
                    it = new Intent(FirstActivity.this, MainV2Activity.class);
                    it.putExtra("screen_id", "56553391");
                }
                startActivity(it);
                // Finishing leaves only the next screen in the back stack.
                finish();
            }
        });
    }
}
