package kr.co.ralnodor.cloudjsonviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.Phone;

/** The start chain: launcher, project load from the stand-in server, then login or home. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    @Test
    public void newUserSeesTheLoginBlock() throws Exception {
        Phone.server();
        Activity screen = Phone.launch(Phone.launcher());
        assertEquals(LoginActivity.class, screen.getClass());
        assertTrue(Phone.texts(screen).contains("Sign in with Google"));
    }

    @Test
    public void savedTokenOpensTheHomeWithTheUsersProjects() throws Exception {
        Phone.server();
        Phone.app().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("x-access-token_1605234988599", "t").commit();
        Activity screen = Phone.launch(Phone.launcher());
        assertEquals(MainV2Activity.class, screen.getClass());
        assertTrue(Phone.texts(screen).contains("Sample project"));
    }

    @Test
    public void serverDownShowsTheLoadErrorAlert() throws Exception {
        Phone.server();
        System.setProperty("devil.host", "http://127.0.0.1:9");
        Activity screen = Phone.launch(Phone.launcher());
        assertEquals(FirstActivity.class, screen.getClass());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("인터넷 연결을 확인해주세요", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }
}
