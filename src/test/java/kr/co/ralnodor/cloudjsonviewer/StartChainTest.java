package kr.co.ralnodor.cloudjsonviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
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
        // A token saved under this key before launch sends the start chain to the home screen
        // instead of the login.
        Phone.app().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("x-access-token_1605234988599", "t").commit();
        Activity screen = Phone.launch(Phone.launcher());
        assertEquals(MainV2Activity.class, screen.getClass());
        assertTrue(Phone.texts(screen).contains("Sample project"));
    }

    @Test
    public void aMissingAssetIsFetchedAgainAtTheNextStart() throws Exception {
        String project = new JSONObject(Phone.project("Assets", "assets", new JSONObject().put("name", "assets").put("_class", "group")
                .put("frame", new JSONObject("{x: 0, y: 0, w: 360, h: 100}")), "")).put("resource_list", new JSONArray().put("art/missing.png")).toString();
        MainV2Activity home = (MainV2Activity) Phone.startProject("1700000000651", project);
        // The server has no such file, so nothing is written and the project does not open.
        assertFalse(new File(Phone.app().getFilesDir(), "art/missing.png").exists());
        // the second start fails as the first did, rather than open the project without its asset
        home.startProject("1700000000651");
        assertEquals(MainV2Activity.class, Phone.settle().getClass());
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
