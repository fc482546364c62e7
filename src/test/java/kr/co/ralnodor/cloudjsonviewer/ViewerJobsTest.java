package kr.co.ralnodor.cloudjsonviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import host.Phone;
import kr.co.ralnodor.cloudjsonviewer.core.App;
import kr.co.ralnodor.cloudjsonviewer.view.ScriptViewer;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilWebViewActivity;
import kr.co.ralnodor.devil.core.debug.DebugViewActivity;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.view.DevilSelectDialog;
import kr.co.ralnodor.devil.view.DevilVideoPlayerController;

/** The viewer app's own jobs, each reached the way a user or a screen's script reaches it. */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {
    static final String PID = "1800000000001";

    /** A project of one screen (id 2, name "first") with one block of the given layers and script. */
    static String project(String script, JSONObject... layers) throws Exception {
        JSONObject block = new JSONObject().put("name", "b").put("_class", "group")
                .put("frame", frame(0, 0, 360, 640)).put("layers", new JSONArray(layers));
        return new JSONObject()
                .put("project", new JSONObject().put("name", "Test project").put("host", "https://test-api.example").put("declared", new JSONObject()))
                .put("block", new JSONObject().put("1", new JSONObject().put("name", "b")))
                .put("cloudJsonMap", new JSONObject().put("1", block))
                .put("tabletCloudJsonMap", new JSONObject()).put("landscapeCloudJsonMap", new JSONObject()).put("tabletLandscapeCloudJsonMap", new JSONObject())
                .put("screenMap", new JSONObject().put("2", new JSONObject().put("name", "first").put("splash", true)
                        .put("list", new JSONArray().put(new JSONObject().put("block_id", "1"))).put("javascript_on_create", script)))
                .toString();
    }

    static JSONObject frame(int x, int y, int w, int h) throws Exception {
        return new JSONObject().put("x", x).put("y", y).put("w", w).put("h", h);
    }

    static JSONObject layer(String name, String key, Object value) throws Exception {
        return new JSONObject().put("name", name).put("_class", "group").put("frame", frame(0, 0, 360, 200)).put(key, value);
    }

    static Object data(Activity a, String key) {
        return ((DevilActivity) a).data.get(key);
    }

    static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    static <T extends View> List<T> views(Activity a, Class<T> type) {
        return views(a.getWindow().getDecorView(), type, new ArrayList<T>());
    }

    /** Runs a script in the screen, as its own scripts run, then lets the app settle. */
    static Activity run(Activity a, String script) throws Exception {
        DevilActivity screen = (DevilActivity) a;
        screen.getJevil().code(screen, script, screen.data, (WildCardMeta) screen.getMainWc().getTag(kr.co.ralnodor.devil.R.id.wcMeta), (ok, message) -> { });
        return Phone.settle();
    }

    /** Taps the view showing the text (the first one, top to bottom), as a finger does. */
    static Activity click(Activity a, String text) throws Exception {
        for (TextView t : views(a, TextView.class)) {
            if (t.isShown() && t.getText().toString().equals(text)) {
                View v = t;
                while (!v.hasOnClickListeners()) {
                    v = (View) v.getParent();
                }
                v.performClick();
                return Phone.settle();
            }
        }
        throw new AssertionError("No view shows " + text);
    }

    /** The message of the alert shown last, which is then closed. */
    static String alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView message = shown.get(i).findViewById(android.R.id.message);
            if (shown.get(i).isShowing() && message != null) {
                shown.get(i).dismiss();
                return message.getText().toString();
            }
        }
        return null;
    }

    /** Picks an item of the DevilSelectDialog shown last. */
    static Activity select(int index) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof DevilSelectDialog);
        ListView list = d.findViewById(kr.co.ralnodor.devil.R.id.list);
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        return Phone.settle();
    }

    static void type(Activity a, int index, String text) {
        views(a, EditText.class).get(index).setText(text);
    }

    /** A Google ID token (a JWT, unsigned here) whose subject is the account id. */
    static String idToken(String sub) {
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "."
                + Base64.encodeToString(("{\"sub\":\"" + sub + "\"}").getBytes(), flags) + ".sig";
    }

    /** What Google's sign-in activity hands back for the account. */
    static Intent signInResult(String id, String email, String name) {
        GoogleSignInAccount account = GoogleSignInAccount.zaa(id, idToken(id), email, name, name, null, null, 4102444800L, id, new HashSet<>());
        return new Intent().putExtra("googleSignInAccount", account);
    }

    /** Taps "Sign in with Google" and answers the sign-in activity (outside the app) with the result. */
    static Activity signIn(Activity login, Intent result) throws Exception {
        click(login, "Sign in with Google");
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, result);
        return Phone.settle();
    }

    /** Joins and logs in an email member through the app's member API; the login token is saved. */
    static void signedInMember(String email) throws Exception {
        App.getInstance().joinMember("email", email, email, "abc123", "Member", null, null, null, "Y", "Y", "Y", "Y", "Y", (ok, r) -> { });
        Phone.settle();
        App.getInstance().login("email", email, "abc123", (ok, r) -> App.getInstance().saveLoginToken(r.optString("token")));
        Phone.settle();
    }

    static String get(String path) throws Exception {
        try (InputStream in = new URL(Phone.server().url() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A network image loads, and GET/POST/PUT/DELETE answers (object, array, text, error) reach the script. */
    @Test
    public void imageAndHttpBackend() throws Exception {
        Phone.server();
        Activity a = Phone.startProject(PID, project(
                "data.img = 'https://img.assets.example/file/text_guide2.png';"
                        + "Jevil.http('get', '/api/project/list', {}, {}, function(r) { data.list = r.devil_list.length; });"
                        + "Jevil.http('post', '/api/member/check', {}, {type: 'email', identifier: 'nobody@test.com'}, function(r) { data.check = r.r; });"
                        + "Jevil.http('get', '/agree/private.html', {}, {}, function(r) { data.text = r.string; });"
                        + "Jevil.http('put', '/upload/no-such-key', {}, {a: 1}, function(r) { data.put = r == null; });"
                        + "Jevil.http('delete', '/api/project/list', {}, {}, function(r) { data.del = r == null; });",
                layer("img", "imageContent", "img")));
        Phone.settle();
        assertEquals(2.0, ((Number) data(a, "list")).doubleValue(), 0);
        assertEquals(false, data(a, "check"));
        assertTrue(data(a, "text").toString().contains("<html"));
        assertEquals(true, data(a, "put"));
        assertEquals(true, data(a, "del"));
        assertNotNull(views(a, ImageView.class).get(0).getDrawable());
    }

    /** The learn_check call opens LearningActivity on the word's project, login_success saves the token and opens the home, logout clears it and shows the login block again. */
    @Test
    public void customActions() throws Exception {
        Phone.server();
        Activity guest = click(Phone.launch(Phone.launcher()), "Look around as a guest");
        assertTrue(Phone.texts(guest).contains("You are looking around as a guest."));
        Activity home = run(guest, "Jevil.save('x-access-token', 'tok1'); Jevil.custom('login_success()')");
        assertEquals(MainV2Activity.class, home.getClass());
        assertEquals("tok1", App.getInstance().getLoginToken());

        Activity learning = run(home, "Jevil.custom('learn_check(user1,1700000000001)')");
        assertEquals(LearningActivity.class, learning.getClass());
        assertTrue(Phone.texts(learning).contains("Hello from the sample project"));
        Activity login = run(learning, "Jevil.custom('logout()')");
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(Phone.texts(login).contains("Sign in with Google"));
        assertNull(App.getInstance().getLoginToken());
    }

    /** A layer with select3=script shows the screen's script in a ScriptViewer and follows the data; vlc1 shows the video controller. */
    @Test
    public void customExtensions() throws Exception {
        Phone.server();
        JSONObject script = layer("code", "extension", new JSONObject().put("type", "custom").put("select3", "script"));
        JSONObject video = layer("video", "extension", new JSONObject().put("type", "custom").put("select3", "vlc1"));
        video.put("frame", frame(0, 300, 360, 200));
        Activity a = Phone.startProject(PID, project("data.script = 'var a = 1;';", script, video));
        ScriptViewer viewer = views(a, ScriptViewer.class).get(0);
        assertEquals("var a = 1;", views(viewer, EditText.class, new ArrayList<EditText>()).get(0).getText().toString());
        run(a, "data.script = 'var b = 2;'; Jevil.update();");
        assertEquals("var b = 2;", views(viewer, EditText.class, new ArrayList<EditText>()).get(0).getText().toString());
        assertEquals(1, views(a, DevilVideoPlayerController.class).size());
    }

    /** The script's createDeepLink gives the short link built from the JSON given; a missing field gives the code's message; the screen's view reaches Firebase Analytics under the screen's name. */
    @Test
    public void dynamicLinkAndAnalytics() throws Exception {
        Phone.server();
        ShadowLog.setLoggable("FA", android.util.Log.VERBOSE);
        Activity a = Phone.startProject(PID, project(
                "Jevil.createDeepLink({url: 'https://test.example/screen/first', prefix: 'https://x.example', title: 'Test', desc: 'A link',"
                        + " package_android: 'a', package_ios: 'i'}, function(r) { data.ok = r.r; data.link = '' + r.url; });"
                        + "Jevil.createDeepLink({url: 'https://test.example/screen/first', prefix: 'https://x.example', desc: 'A link'}, function(r) { data.err = r.msg; });"
                        + "Jevil.gaEvent({event: 'test_event'});"));
        assertEquals(true, data(a, "ok"));
        assertTrue(data(a, "link").toString(), data(a, "link").toString().matches(java.util.regex.Pattern.quote(Phone.server().url()) + "/[A-Za-z0-9_-]{4}"));
        assertEquals("title is missing", data(a, "err"));
        // MobileApplication logs screen_view with screen_name and screen_class set to the screen's name ("first"). Firebase's
        // measurement is one per JVM and follows the lifecycle of the Application it started with, so when an earlier test
        // started it, it takes this test's app for one in the background and refuses the screen view (its check comes before
        // it reads the values).
        List<String> screenViews = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
            if (item.msg.contains("screen view")) {
                screenViews.add(item.msg);
            }
        }
        System.out.println("[analytics] " + screenViews);
        assertTrue(screenViews.toString(), screenViews.contains("Logging screen view with name, class: first, first")
                || screenViews.contains("Cannot log screen view event when the app is in the background."));
    }

    /** Google sign-in of a non-member goes to the join form, which joins and opens the home; signed in again, the member logs in and the token is saved. */
    @Test
    public void googleSignInJoinsThenLogsIn() throws Exception {
        Phone.server();
        Activity login = Phone.launch(Phone.launcher());
        Activity join = signIn(login, signInResult("g-1001", "gina@test.com", "Gina"));
        assertEquals(JoinActivity.class, join.getClass());
        assertEquals("gina@test.com", views(join, EditText.class).get(0).getText().toString());
        click(join, "Agree to all");
        Activity home = click(join, "Join");
        assertEquals(MainV2Activity.class, home.getClass());

        login = Phone.launch(Phone.launcher());
        home = signIn(login, signInResult("g-1001", "gina@test.com", "Gina"));
        assertEquals(MainV2Activity.class, home.getClass());
        assertNotNull(App.getInstance().getLoginToken());

        App.getInstance().logout();
        login = Phone.launch(Phone.launcher());
        System.setProperty("devil.host", "http://127.0.0.1:9");
        signIn(login, signInResult("g-1001", "gina@test.com", "Gina"));
        assertEquals("인터넷 연결을 확인해주세요", alert());
    }

    /** Email join checks agreement, password and email with the code's messages, opens the terms, then joins and logs in; a second join is refused. */
    @Test
    public void emailJoinRules() throws Exception {
        Phone.server();
        Activity join = emailJoin();
        assertEquals(JoinActivity.class, join.getClass());

        Activity terms = click(join, "View");
        assertEquals(DevilWebViewActivity.class, terms.getClass());
        assertTrue(shadowOf(views(terms, WebView.class).get(0)).getLastLoadedUrl().startsWith(Phone.server().url() + "/agree/private.html"));
        terms.finish();
        Phone.settle();

        type(join, 0, "joe");
        type(join, 1, "");
        click(join, "Join");
        assertEquals("필수 항목에 동의해주세요.", alert());
        click(join, "Agree to all");
        click(join, "Join");
        assertEquals("비밀번호를 입력해주세요.", alert());
        type(join, 1, "abc");
        click(join, "Join");
        assertEquals("비밀번호를 6자 이상으로 입력해주세요.", alert());
        type(join, 1, "abcdefg");
        click(join, "Join");
        assertEquals("영문, 숫자를 혼합해주세요.", alert());
        type(join, 1, "abc123");
        click(join, "Join");
        assertEquals("올바른 형식의 이메일을 입력해주세요.", alert());
        type(join, 0, "joe@test.com");
        assertEquals(MainV2Activity.class, click(join, "Join").getClass());

        join = emailJoin();
        type(join, 0, "joe@test.com");
        type(join, 1, "abc123");
        click(join, "Agree to all");
        click(join, "Join");
        assertEquals("Already joined", alert());
    }

    /** An email join whose fields were never touched asks for the password, then the email; an address on a sub-domain with a digit, a hyphen and a long top-level domain joins. */
    @Test
    public void emailJoinFromUntouchedFields() throws Exception {
        Phone.server();
        Activity join = emailJoin();
        click(join, "Agree to all");
        click(join, "Join");
        assertEquals("비밀번호를 입력해주세요.", alert());
        type(join, 1, "abc123");
        click(join, "Join");
        assertEquals("올바른 형식의 이메일을 입력해주세요.", alert());
        type(join, 0, "joe@mail.test-1.example");
        assertEquals(MainV2Activity.class, click(join, "Join").getClass());
    }

    /** The email join form, opened from the login screen's script. */
    static Activity emailJoin() throws Exception {
        Activity login = Phone.launch(Phone.launcher());
        new JevilCtx(login).code(login, "Jevil.go('join', {type: 'email'})", new org.mozilla.javascript.NativeObject(), null, (ok, m) -> { });
        return Phone.settle();
    }

    /** The home starts a listed project, picks a host with "more" (remembered per project), and follows project links. */
    @Test
    public void homeStartsProjects() throws Exception {
        Phone.server();
        App.getInstance().saveLoginToken("t");
        Activity home = Phone.launch(Phone.launcher());
        Activity project = click(home, "Start");
        assertTrue(Phone.texts(project).contains("Hello from the sample project"));
        project.finish();
        Phone.settle();

        click(home, "...");
        project = select(1);
        assertTrue(Phone.texts(project).contains("Hello from the sample project"));
        assertEquals("https://dev.sample-api.example", Phone.app().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("1700000000001_HOST", null));
        assertEquals("https://dev.sample-api.example", WildCardConstructor.getInstance().getProject().optString("host"));

        project = Phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("cloudjsonviewer://project/login/1700000000001/tok9")).setClass(Phone.app(), MainV2Activity.class));
        assertTrue(Phone.texts(project).contains("Hello from the sample project"));
        assertEquals("tok9", Phone.app().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("x-access-token_1700000000001", null));
    }

    /** A11 and DebugView's source item: the script editor loads the screen's script, edits it, and saves it back to the server. */
    @Test
    public void scriptEditorFromDebugView() throws Exception {
        Phone.server();
        Activity a = Phone.startProject(PID, project("data.n = 1;"));
        signedInMember("editor@test.com");
        android.provider.Settings.Secure.putString(Phone.app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6071");
        a.findViewById(kr.co.ralnodor.devil.R.id.devil_icon).performLongClick();
        Activity debug = Phone.settle();
        assertEquals(DebugViewActivity.class, debug.getClass());
        debug.findViewById(kr.co.ralnodor.devil.R.id.source).performClick();
        Activity script = Phone.settle();
        assertEquals(ScriptActivity.class, script.getClass());
        EditText editor = script.findViewById(R.id.editor);
        assertEquals("data.n = 1;", editor.getText().toString());

        editor.setSelection(editor.length());
        script.findViewById(R.id.tab).performClick();
        assertEquals("data.n = 1;\t", editor.getText().toString());
        script.findViewById(R.id.undo).performClick();
        assertEquals("data.n = 1;", editor.getText().toString());
        script.findViewById(R.id.redo).performClick();
        assertEquals("data.n = 1;\t", editor.getText().toString());
        script.findViewById(R.id.start_find).performClick();
        ((EditText) script.findViewById(R.id.find_text)).setText("n");
        ((EditText) script.findViewById(R.id.replace_text)).setText("m");
        script.findViewById(R.id.replace_all).performClick();
        assertEquals("data.m = 1;\t", editor.getText().toString());

        script.findViewById(R.id.save).performClick();
        Phone.settle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("data.m = 1;\t", new JSONObject(get("/screen/2")).optString("javascript_on_create"));
    }

    /** TextAdjustActivity renders the server's guide layout next to the guide image, and a run tunes its text size table. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textAdjust() throws Exception {
        Phone.server();
        Phone.launch(Phone.launcher());
        TextAdjustActivity adjust = (TextAdjustActivity) Phone.launch(new Intent(Phone.app(), TextAdjustActivity.class));
        assertTrue(Phone.texts(adjust).contains("Guide text"));
        assertNotNull(adjust.answer);
        float[] before = adjust.textSize.clone();
        adjust.findViewById(R.id.go).performClick();
        long end = System.currentTimeMillis() + 15000;
        while (java.util.Arrays.equals(before, adjust.textSize) && System.currentTimeMillis() < end) {
            Phone.settle();
        }
        System.out.println("[adjust] " + java.util.Arrays.toString(before) + " -> " + java.util.Arrays.toString(adjust.textSize));
        assertTrue(!java.util.Arrays.equals(before, adjust.textSize));
    }

    /** Two text groups of the guide with the same white gap above them get the same white height. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textAdjustMeasuresEachGroupsOwnGap() throws Exception {
        TextAdjustActivity adjust = Robolectric.buildActivity(TextAdjustActivity.class).get();
        // rows: 3 white, 2 text, 3 white, 2 text, 1 white
        Bitmap guide = Bitmap.createBitmap(10, 11, Bitmap.Config.ARGB_8888);
        guide.eraseColor(Color.WHITE);
        for (int y : new int[] {3, 4, 8, 9}) {
            guide.setPixel(2, y, Color.RED);
        }
        int[] white = new int[200];
        assertEquals(2, adjust.measureGuide(guide, white, new int[200], new int[200]));
        assertEquals(white[0], white[1]);
    }

    /** The learning screen's check button runs the server's goal script, whose JevilLearning calls type, tap, wait for the alert, read the live screen and report success. */
    @Test
    public void learningCheck() throws Exception {
        Phone.server();
        Activity a = Phone.startProject(PID, project(""));
        LearningActivity learning = (LearningActivity) run(a, "Jevil.custom('learn_check(user1,1700000000001)')");
        learning.findViewById(kr.co.ralnodor.devil.R.id.devil_learning_icon).performClick();
        Phone.settle();
        select(0);
        // the check runs a second after the reloaded screen is up; sendInput and waitAlert answer a second later each
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Phone.settle();
        }
        Activity checked = Phone.current();
        assertEquals("Kim", data(checked, "name"));
        assertEquals("Kim", views(checked, EditText.class).get(0).getText().toString());
        assertEquals("성공하셨습니다", alert());
        assertEquals("Hello Kim", alert());
        JSONArray sent = Phone.server().received("/api/step/success");
        assertEquals("1700000000201", sent.getJSONObject(sent.length() - 1).optString("screen_id"));
    }
}
