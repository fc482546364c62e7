/*
 * Exercises the Jevil storage, config, language, clipboard, log, http and hashing calls from a
 * splash screen script. got is the shared helper: it resets data.got, runs the script with run so
 * any async callbacks finish during settle, then evaluates JSON.stringify(data.got) on the screen
 * and parses it. Values are checked both through the script's own reads and directly in the "pref"
 * SharedPreferences, the clipboard, DebugView.logList and the server Phone.server() returns.
 * JevilWebViewTest and LinkPushReviewTest reuse got.
 */
package kr.co.ralnodor.devil.core;

import static kr.co.ralnodor.devil.core.JevilNavigationTest.project;
import static kr.co.ralnodor.devil.core.JevilNavigationTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import host.Phone;
import kr.co.ralnodor.devil.core.debug.DebugView;

/** Storage, config, language, http and the utilities called from a screen script. */
@RunWith(RobolectricTestRunner.class)
public class JevilStorageHttpTest {

    /**
     * Project id for these screens; Jevil.save appends it to keys, as the pref lookups of "k_" +
     * ID show.
     */
    static final String ID = "1800000000003";

    /** Runs script in the screen, lets the app settle, then reads data.got as JSON. */
    static JSONObject got(Activity screen, String script) throws Exception {
        // Resetting data.got first keeps values of an earlier call out of this result.
        run(screen, "data.got = {}; " + script);
        // code returns the script's value, here the JSON text of data.got after every callback of
        // the first script has run.
        Object text = ((DevilActivity) screen).getJevil().code(screen, "JSON.stringify(data.got)", ((DevilActivity) screen).data, null, JevilNavigationTest.NOTHING);
        return new JSONObject(text.toString());
    }

    static String languageProject() throws Exception {
        // Adds a language table mapping one key to its "en" text, for languageTrans below.
        return new JSONObject(JevilNavigationTest.project("splash", "")).put("language", new JSONObject().put("확인", new JSONObject().put("en", "OK"))).toString();
    }

    @Test
    public void storageConfigAndLanguage() throws Exception {
        Activity splash = Phone.startProject(ID, languageProject());
        // The preference file both save and _save write to.
        SharedPreferences pref = Phone.app().getSharedPreferences("pref", Context.MODE_PRIVATE);

        // One script covers save and its raw variant, host config, language, clipboard and log;
        // each value is copied into data.got for checking.
        JSONObject g = got(splash, "Jevil.save('k', 'v1'); Jevil._save('raw', 'v2'); data.got.k = Jevil.get('k'); data.got.raw = Jevil._get('raw');"
                + "Jevil.configHost('https://other.example'); data.got.host = Jevil.getConfigHost();"
                + "Jevil.setLanguage('en'); data.got.lang = Jevil.getLanguage(); data.got.ok = Jevil.languageTrans('확인');"
                + "Jevil.clipboard('copied'); Jevil.log('note', {a: 1});");
        assertEquals("v1", g.getString("k"));
        // save stores under the key plus "_" and the project id, so other projects' values with
        // the same key stay apart.
        assertEquals("v1", pref.getString("k_" + ID, null));
        // _save stores under the key exactly as given.
        assertEquals("v2", pref.getString("raw", null));
        assertEquals("v2", g.getString("raw"));
        assertEquals("https://other.example", g.getString("host"));
        assertEquals("en", g.getString("lang"));
        // After setLanguage('en'), languageTrans looks the key up in the language table and
        // returns its English text.
        assertEquals("OK", g.getString("ok"));
        ClipboardManager clipboard = (ClipboardManager) Phone.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The log entry lands at the end of the debug log list.
        JSONObject last = DebugView.logList.get(DebugView.logList.size() - 1);
        assertTrue(last.toString(), last.toString().contains("note"));

        g = got(splash, "Jevil.remove('k'); Jevil._remove('raw'); data.got.k = Jevil.get('k'); data.got.raw = Jevil._get('raw')");
        // After removal both getters yield null, which JSON serialises as null.
        assertTrue(g.toString(), g.isNull("k") && g.isNull("raw"));
        // remove deletes the project-suffixed preference, not just a cached copy.
        assertNull(pref.getString("k_" + ID, null));
    }

    @Test
    public void httpAgainstTheServer() throws Exception {
        Activity splash = Phone.startProject(ID, project("splash", ""));
        // A small file in the cache dir, used as the body for the upload, file and multipart
        // calls.
        File file = new File(Phone.app().getCacheDir(), "note.txt");
        Files.write(file.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
        // sendPushKeyWithDevilServer reads this FCM token and posts it; the received body is
        // checked below.
        Phone.app().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("FCM", "push-token").commit();

        // Each callback stores its response in data.got; the /echo paths answer with the request's
        // method, headers, query and body.
        JSONObject g = got(splash, "var path = '" + file.getPath() + "';"
                + "Jevil.http('POST', '/echo/http', {'x-one': '1'}, {a: 1}, function(r) { data.got.http = r; });"
                + "Jevil.getThen('/echo/get?q=1', function(r) { data.got.get = r; });"
                + "Jevil.postThen('/echo/post', {b: 2}, function(r) { data.got.post = r; });"
                + "Jevil.putThen('/echo/put', '{\"c\":3}', function(r) { data.got.put = r; });"
                + "Jevil.getManyThen(['/echo/1', '/echo/2'], function(r) { data.got.many = r; });"
                + "Jevil.getThenWithHeader('/echo/h', {'x-key': 'v'}, function(r) { data.got.header = r; });"
                + "Jevil.postThenWithHeader('/echo/form', {'content-type': 'application/x-www-form-urlencoded'}, {a: 'x y'}, function(r) { data.got.form = r; });"
                + "Jevil.uploadS3([path], function(r) { data.got.s3 = r; });"
                + "Jevil.httpWithPath('PUT', '/echo/file', {}, path, function(r) { data.got.file = r; });"
                + "Jevil.httpWithMultipartPost('/echo/multi', {}, {name: 'f', filename: 'note.txt', path: path}, function(p) {}, function(r) { data.got.multi = r; });"
                + "Jevil.sendPushKeyWithDevilServer();");
        assertEquals("POST", g.getJSONObject("http").getString("method"));
        assertEquals("1", g.getJSONObject("http").getJSONObject("headers").getString("x-one"));
        // The echo returns the body as a string, so JSON bodies are parsed again to read their
        // fields.
        assertEquals(1, new JSONObject(g.getJSONObject("http").getString("body")).getInt("a"));
        assertEquals("q=1", g.getJSONObject("get").getString("query"));
        assertEquals(2, new JSONObject(g.getJSONObject("post").getString("body")).getInt("b"));
        assertEquals("PUT", g.getJSONObject("put").getString("method"));
        assertEquals(3, new JSONObject(g.getJSONObject("put").getString("body")).getInt("c"));
        JSONObject many = g.getJSONObject("many");
        // r is true only when every request of the batch succeeded, and res keeps the order of the
        // paths.
        assertTrue(many.getBoolean("r"));
        assertEquals("/echo/2", many.getJSONArray("res").getJSONObject(1).getString("path"));
        assertEquals("v", g.getJSONObject("header").getJSONObject("headers").getString("x-key"));
        // A form content-type makes the object body URL-encoded, turning 'x y' into 'x+y'.
        assertEquals("a=x+y", g.getJSONObject("form").getString("body"));
        assertEquals("file body", g.getJSONObject("file").getString("body"));
        // The multipart part carries the filename given in the part object.
        assertTrue(g.getJSONObject("multi").getString("body").contains("filename=\"note.txt\""));
        JSONObject s3 = g.getJSONObject("s3");
        assertTrue(s3.toString(), s3.getBoolean("r"));
        String key = s3.getJSONArray("uploadedFile").getJSONObject(0).getString("key");
        // The key returned by uploadS3 fetches the same bytes back from the server's /upload/
        // path.
        HttpURLConnection c = (HttpURLConnection) new URL(Phone.server().url() + "/upload/" + key).openConnection();
        assertEquals("file body", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        JSONArray keys = Phone.server().received("/push/key");
        // The first posted push key carries the token saved under "FCM".
        assertEquals("push-token", keys.getJSONObject(0).getString("fcm"));

        // One request that gets no answer makes the whole getManyThen fail, its slot null.
        // (An upload batch runs alone: a new one takes over the shared upload count.)
        g = got(splash, "Jevil.getManyThen(['/echo/1', 'http://127.0.0.1:9/none'], function(r) { data.got.many = r; });"
                + "Jevil.uploadS3Secure(['" + file.getPath() + "'], function(r) { data.got.secure = r; });"
                + "Jevil.postThen('/echo/list', {list: [1, 2.5, true, null]}, function(r) { data.got.list = r; })");
        // Integers, doubles, booleans and null inside an array survive the conversion into the
        // posted JSON unchanged.
        assertEquals("[1,2.5,true,null]", new JSONObject(g.getJSONObject("list").getString("body")).getJSONArray("list").toString());
        // uploadS3Secure stores its files under keys with the "secure/" prefix.
        assertTrue(g.getJSONObject("secure").getJSONArray("uploadedFile").getJSONObject(0).getString("key").startsWith("secure/"));
        many = g.getJSONObject("many");
        // Nothing answers on port 9 of the loopback address, so the batch reports failure and the
        // second slot stays null.
        assertFalse(many.getBoolean("r"));
        assertTrue(many.getJSONArray("res").isNull(1));
    }

    @Test
    public void utilities() throws Exception {
        Activity splash = Phone.startProject(ID, project("splash", ""));
        List<String> events = new ArrayList<>();
        // The listener set before this test, kept so the wrapper below forwards every call to it.
        DevilSdk.DevilSdkGAListener app = DevilSdk.devilSdkGAListener;
        DevilSdk.setDevilSdkGAListener(new DevilSdk.DevilSdkGAListener() {
            @Override
            public void onScreen(String groupId, String screenId, String template) {
                app.onScreen(groupId, screenId, template);
            }

            @Override
            public void onEvent(String groupId, String actionId, String template, JSONObject data) {
                // Records each event as group id, action id and template, for the last assertion.
                events.add(groupId + " " + actionId + " " + template);
                app.onEvent(groupId, actionId, template, data);
            }
        });
        // The script parses a URL query, hashes "abc" in four forms, round-trips text through hex
        // bytes and sends an analytics event.
        JSONObject g = got(splash, "data.got.url = Jevil.parseUrl('https://a.example/p?x=1&y=a%20b');"
                + "data.got.sha = Jevil.sha256('abc'); data.got.hex = Jevil.sha256ToHex('abc'); data.got.hash = Jevil.sha256ToHash('abc');"
                + "data.got.hash512 = Jevil.sha512ToHash('abc'); data.got.bytes = Jevil.getByte('가a'); data.got.text = Jevil.getTextFromHex(data.got.bytes);"
                + "Jevil.gaEvent({event: 'bought'})");
        assertEquals("1", g.getJSONObject("url").getString("x"));
        // parseUrl percent-decodes query values, so a%20b reads as "a b".
        assertEquals("a b", g.getJSONObject("url").getString("y"));
        // Computed here independently so the Base64 forms can be compared with the script's
        // output.
        byte[] sha = MessageDigest.getInstance("SHA-256").digest("abc".getBytes(StandardCharsets.UTF_8));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", g.getString("sha"));
        // sha256ToHex gives the same digest as sha256, in upper case.
        assertEquals(g.getString("sha").toUpperCase(), g.getString("hex"));
        // sha256ToHash is the Base64 of the raw digest, without line breaks.
        assertEquals(Base64.encodeToString(sha, Base64.NO_WRAP), g.getString("hash"));
        assertEquals(Base64.encodeToString(MessageDigest.getInstance("SHA-512").digest("abc".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP), g.getString("hash512"));
        assertEquals("EAB080" + "61", g.getString("bytes"));
        // getTextFromHex turns getByte's hex back into the original text, mixed scripts included.
        assertEquals("가a", g.getString("text"));
        // gaEvent reports the project id as group, "custom" as action and the event name as
        // template.
        assertEquals(ID + " custom bought", events.get(0));
    }
}
