/*
 * Builds project JSON with one full-screen block per screen, starts it through Phone and drives
 * each Jevil navigation call from screen scripts, checking which Activity is current afterwards.
 * project and projectWith produce the project string. run executes a script on the screen's own
 * Jevil and returns whatever Phone.settle reports as current. Steps in scriptsMoveBetweenScreens
 * build on each other: most start from the splash kept by markScreen, so reordering them changes
 * the screen each run begins on. The other test classes reuse project, projectWith, run and
 * NOTHING.
 */
package kr.co.ralnodor.devil.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import host.Phone;
import kr.co.ralnodor.cloudjsonviewer.MyDevilActivity;
import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;

/** Jevil navigation run from screen scripts of a project served by the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class JevilNavigationTest {

    /** A project whose screens (name, javascript_on_create) each show data.message in one block. */
    static String project(String... screens) throws Exception {
        // An empty prefix means each block holds only the message text layer.
        return projectWith("", screens);
    }

    /** The same, with more layers (JSON, each followed by a comma) in every block. */
    static String projectWith(String layers, String... screens) throws Exception {
        // Precondition: screens alternates name and script, so it needs an even length, or
        // screens[i + 1] runs past the end for the last name.
        JSONObject blocks = new JSONObject(), cloud = new JSONObject(), screenMap = new JSONObject();
        for (int i = 0; i < screens.length; i += 2) {
            // Ids come from string concatenation: i = 0 gives block 1800000000100 and screen
            // 1800000000500, i = 2 gives 1800000000102 and 1800000000502, so every pair gets
            // distinct ids.
            String blockId = "1800000000" + (100 + i), screenId = "1800000000" + (500 + i);
            blocks.put(blockId, new JSONObject().put("name", screens[i]).put("fit_to_screen", true));
            // layers are pasted in front of the message layer inside the array, which is why each
            // must end with a comma; the single-quoted JSON is accepted by org.json's lenient
            // parser.
            cloud.put(blockId, new JSONObject("{'_class':'group','frame':{'x':0,'y':0,'w':360,'h':640},'backgroundColor':'#FFFFFF','layers':["
                    + layers + "{'name':'message','_class':'text','frame':{'x':20,'y':300,'w':320,'h':40},'textSpec':{'text':'message','textColor':'#222222','textSize':18,'alignment':17},'textContent':'message'}]}").put("name", screens[i]));
            // Only the first pair (i == 0) is marked splash, so the first name is the screen
            // startProject opens.
            screenMap.put(screenId, new JSONObject().put("name", screens[i]).put("splash", i == 0)
                    .put("list", new JSONArray().put(new JSONObject().put("block_id", blockId))).put("javascript_on_create", screens[i + 1]));
        }
        // The tablet and landscape maps are empty, so every screen lays out from cloudJsonMap;
        // web_host is the base that relative web paths join, as JevilWebViewTest's start.html URL
        // shows.
        return new JSONObject().put("project", new JSONObject().put("name", "Script project").put("host", "https://script-api.example").put("web_host", "https://script-web.example").put("declared", new JSONObject()))
                .put("block", blocks).put("cloudJsonMap", cloud).put("tabletCloudJsonMap", new JSONObject()).put("landscapeCloudJsonMap", new JSONObject())
                .put("tabletLandscapeCloudJsonMap", new JSONObject()).put("screenMap", screenMap).toString();
    }

    /**
     * Completion callback that ignores the result, for calls whose success the tests read from the
     * screen instead.
     */
    static final JevilCtx.CodeComplete NOTHING = new JevilCtx.CodeComplete() {
        @Override
        public void complete(boolean isSuccess, String message) {
        }
    };

    /** Runs a script in the screen as a click on its block would, then lets the app settle. */
    static Activity run(Activity screen, String script) throws Exception {
        DevilActivity a = (DevilActivity) screen;
        // The meta comes from the main wildcard view's tag when the screen has one, else null,
        // matching the context a block click would supply.
        WildCardMeta meta = a.mainWc == null ? null : (WildCardMeta) a.mainWc.getTag(R.id.wcMeta);
        a.getJevil().code(a, script, a.data, meta, NOTHING);
        // Returns the activity current after Phone.settle, which may be a newly started screen
        // rather than the one passed in.
        return Phone.settle();
    }

    static String screenName(Activity a) {
        return ((DevilActivity) a).getScreenName();
    }

    @Test
    public void scriptsMoveBetweenScreens() throws Exception {
        // Four screens with empty start scripts; splash, the first, opens.
        Activity splash = Phone.startProject("1800000000001", project("splash", "", "second", "", "view", "", "third", ""));
        assertEquals("splash", screenName(splash));

        // markScreen records splash so the later backToMarkScreen calls return to this same
        // instance.
        Activity second = run(splash, "Jevil.markScreen(); Jevil.go('second', {message: 'to second'})");
        assertEquals("second", screenName(second));
        assertTrue(Phone.texts(second).contains("to second"));

        Activity view = run(second, "Jevil.go('view', {message: 'in view'})");
        // Unlike the other names, 'view' opens as MyDevilActivity.
        assertEquals(MyDevilActivity.class, view.getClass());
        assertTrue(Phone.texts(view).contains("in view"));

        assertSame(splash, run(view, "Jevil.backToMarkScreen()"));

        second = run(splash, "Jevil.go('second')");
        // finish hands its object to the screen below, whose message text then shows it.
        assertSame(splash, run(second, "Jevil.finish({message: 'result'})"));
        assertTrue(Phone.texts(splash).contains("result"));

        // welcome is defined in splash's script context; finishThen on second names it, and it
        // runs back on splash, changing the message and redrawing with update.
        second = run(splash, "function welcome() { data.message = 'called back'; Jevil.update(); } Jevil.go('second')");
        assertSame(splash, run(second, "Jevil.finishThen('welcome')"));
        assertTrue(Phone.texts(splash).contains("called back"));

        second = run(splash, "Jevil.go('second')");
        Activity third = run(second, "Jevil.replaceScreen('third', {message: 'replaced'})");
        assertEquals("third", screenName(third));
        // replaceScreen finishes the screen it was called from.
        assertTrue(second.isFinishing());
        // A back callback returning false lets the normal back proceed, so third closes onto
        // splash.
        assertSame(splash, run(third, "Jevil.setOnBackPressedCallback(function() { return false; }); Jevil.back()"));

        // Returning true consumes the back press: splash stays and only the callback's own change
        // shows.
        assertSame(splash, run(splash, "Jevil.setOnBackPressedCallback(function() { data.message = 'stay'; Jevil.update(); return true; }); Jevil.back()"));
        assertFalse(splash.isFinishing());
        assertTrue(Phone.texts(splash).contains("stay"));

        assertSame(splash, run(splash, "Jevil.tab('third', {message: 'tab'})"));
        // tab swaps the screen inside the same activity, so the instance stays but its screen name
        // changes.
        assertEquals("third", screenName(splash));
        assertTrue(Phone.texts(splash).contains("tab"));

        Activity root = run(splash, "Jevil.rootScreen('second', {message: 'root'})");
        assertEquals("second", screenName(root));
        // rootScreen starts its screen on a cleared task.
        assertTrue((root.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        assertSame(splash, run(root, "Jevil.backToMarkScreenAndGo('view', {message: 'again'})"));
        // go() follows 100 ms after the marked screen is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Activity viewAgain = Phone.settle();
        assertEquals(MyDevilActivity.class, viewAgain.getClass());

        // Clears earlier starts so the next assertion reads the intent exit itself starts.
        shadowOf(Phone.app()).clearNextStartedActivities();
        ((DevilActivity) viewAgain).getJevil().code(viewAgain, "Jevil.exit()", ((DevilActivity) viewAgain).data, null, NOTHING);
        assertTrue(shadowOf(Phone.app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // A custom action the screen handles itself (the Jevil.* actions of its blocks).
        second = run(viewAgain, "Jevil.custom(\"Jevil.go('second')\")");
        assertEquals("second", screenName(second));
        root = run(second, "Jevil.custom(\"Jevil.rootScreen('third')\")");
        assertEquals("third", screenName(root));
        assertTrue((root.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void unknownScreenNamesStartNothing() throws Exception {
        Activity splash = Phone.startProject("1800000000001", project("splash", ""));
        // An unknown name leaves the same activity current and shows an alert with this message.
        assertSame(splash, run(splash, "Jevil.go('nowhere', {message: 'x'})"));
        assertEquals("Screen name 'nowhere' is not exists", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Dismissed so the next calls' dialogs are not confused with this one.
        ShadowDialog.getLatestDialog().dismiss();
        assertSame(splash, run(splash, "Jevil.replaceScreen('nowhere')"));
        // replaceScreen to an unknown name must not finish the calling screen either.
        assertFalse(splash.isFinishing());
        assertSame(splash, run(splash, "Jevil.tab('nowhere')"));
        // tab to an unknown name keeps the screen name unchanged.
        assertEquals("splash", screenName(splash));
    }
}
