/*
 * Robolectric tests that start a project through Phone and drive the floating debug icon's select
 * dialog to run a dev-menu script, open DebugViewActivity and reload the screen. They check that
 * script log calls and request responses are added to DebugView.logList. They also check that the
 * log reaches the test server's device-log endpoint once the main looper is advanced past the
 * upload delay. A second test checks that a script navigation error only shows a dialog, while
 * exception reports sent from a context with another package name reach the abnormal-report
 * endpoint. Helpers build the project JSON, click rows of the latest select dialog and read the
 * server's stored log.
 */
package kr.co.ralnodor.devil.core;

import static kr.co.ralnodor.devil.core.JevilNavigationTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import host.Phone;
import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.debug.DebugView;
import kr.co.ralnodor.devil.core.debug.DebugViewActivity;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.view.DevilSelectDialog;

/** The floating debug icon, its menu, the request log and its upload, DebugViewActivity and error reports. */
@RunWith(RobolectricTestRunner.class)
public class DebugToolsTest {

    /**
     * ID is the project id used both to start the project and in the server log query; UDID is
     * written as the Android ID so this device matches the first entry of device_log_udid_list.
     */
    static final String ID = "1800000000005";
    static final String UDID = "abcdef123456";

    /**
     * Extends the splash project with one dev menu entry, whose script sets data.message to 'from
     * menu', and six devices with this device first; the debug view test relies on that order for
     * people1 and people5.
     */
    static String project() throws Exception {
        JSONObject project = new JSONObject(JevilNavigationTest.project("splash", ""));
        JSONArray devices = new JSONArray().put(new JSONObject().put("udid", UDID).put("os", "android").put("name", "Kit"));
        // Six devices: the screen has buttons for five.
        for (int i = 2; i <= 6; i++) {
            devices.put(new JSONObject().put("udid", "udid000" + i).put("os", "ios").put("name", "P" + i));
        }
        project.getJSONObject("project")
                .put("dev_menu_list", new JSONArray().put(new JSONObject().put("name", "Say").put("script", "data.message = 'from menu'; Jevil.update()")))
                .put("device_log_udid_list", devices);
        return project.toString();
    }

    /**
     * The adapter builds the row view so performItemClick receives a real view, and index serves
     * as both position and id.
     */
    static void pick(int index) {
        ListView list = ((DevilSelectDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
    }

    /** The device log the server holds for this project and device. */
    static JSONArray serverLog() throws Exception {
        // Opens a real connection to the test server, so it must run after Phone.settle has let
        // the upload finish.
        java.net.URLConnection c = new java.net.URL(Phone.server().url() + "/api/device/log/list?project_id=" + ID + "&udid=" + UDID).openConnection();
        return new JSONObject(new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getJSONArray("list");
    }

    @Test
    public void debugIconMenuLogAndDebugView() throws Exception {
        // Set before the project starts so this device's id equals UDID, the first listed device.
        Settings.Secure.putString(Phone.app().getContentResolver(), Settings.Secure.ANDROID_ID, UDID);
        Activity splash = Phone.startProject(ID, project());
        View icon = splash.findViewById(R.id.devil_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());

        icon.performClick();
        // As the later picks show, row 2 runs the dev menu script, row 1 opens the debug view and
        // row 0 reloads the screen.
        pick(2);
        Phone.settle();
        assertTrue(Phone.texts(splash).contains("from menu"));

        run(splash, "Jevil.log('note', {a: 1}); Jevil.log('bare', null)");
        run(splash, "Jevil.getThen('/echo/logged', function(r) { data.message = r.path; Jevil.update(); })");
        assertTrue(Phone.texts(splash).contains("/echo/logged"));
        // The getThen response is the newest log entry, with type RESPONSE and the request path as
        // its title.
        JSONObject last = DebugView.logList.get(DebugView.logList.size() - 1);
        assertEquals("RESPONSE", last.getString("type"));
        assertEquals("/echo/logged", last.getString("title"));
        // This device is listed: the log goes up 3 s after the last entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Phone.settle();
        JSONArray sent = serverLog();
        assertTrue(sent.toString(), sent.toString().contains("logged"));

        icon.performClick();
        pick(1);
        Activity debug = Phone.settle();
        assertEquals(DebugViewActivity.class, debug.getClass());
        assertTrue(Phone.texts(debug).toString(), Phone.texts(debug).contains("/echo/logged"));
        debug.findViewById(R.id.people1).performClick();
        Phone.settle();
        // Both expected labels follow name(first three letters of os, first four of udid):
        // "android" and "abcdef123456" give "Kit(and,abcd)", and "ios" and "udid0005" give
        // "P5(ios,udid)".
        assertEquals("Kit(and,abcd)", ((TextView) debug.findViewById(R.id.people1)).getText().toString());
        assertTrue(((DebugViewActivity) debug).logList.size() > 0);
        assertEquals("P5(ios,udid)", ((TextView) debug.findViewById(R.id.people5)).getText().toString());
        // Back to this device's log, where a row that showed a log object is reused for one without.
        debug.findViewById(R.id.yourdevice).performClick();
        Phone.settle();
        List<JSONObject> rows = ((DebugViewActivity) debug).logList;
        ListView list = debug.findViewById(R.id.list);
        // Each index ends at the last row with that title and stays 0 if no row has it.
        int note = 0, bare = 0;
        for (int i = 0; i < rows.size(); i++) {
            note = rows.get(i).optString("title").equals("note") ? i : note;
            bare = rows.get(i).optString("title").equals("bare") ? i : bare;
        }
        View row = list.getAdapter().getView(note, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.jsonViewer).getVisibility());
        // Passing the note row back as convertView checks that the adapter hides the JSON viewer
        // on reuse instead of leaving it visible.
        row = list.getAdapter().getView(bare, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.jsonViewer).getVisibility());
        debug.finish();
        splash = Phone.settle();

        // The debug activity has finished, so the icon is looked up again on the activity
        // Phone.settle returned.
        splash.findViewById(R.id.devil_icon).performClick();
        pick(0);
        Activity reloaded = Phone.settle();
        // A reload yields a new activity instance that still shows the splash screen.
        assertNotSame(splash, reloaded);
        assertEquals("splash", ((DevilActivity) reloaded).getScreenName());
    }

    @Test
    public void errorsAreReportedExceptFromTheViewer() throws Exception {
        Activity splash = Phone.startProject(ID, JevilNavigationTest.project("splash", ""));
        // An unknown tab name shows an error dialog, and the assertion below requires that no
        // report was posted for it.
        run(splash, "Jevil.tab('nowhere')");
        assertEquals("Screen Name does not exist. [nowhere]", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, Phone.server().received("/api/report/abnormal").length());

        // Only the package name is overridden; the report's package field must carry this name.
        ContextWrapper otherApp = new ContextWrapper(Phone.app()) {
            @Override
            public String getPackageName() {
                return "com.example.other";
            }
        };
        // Two exceptions sent in a row give one received report, and it holds the first one,
        // 'boom'.
        DevilExceptionHandler.sendExceptionLog(otherApp, new Exception("boom"));
        DevilExceptionHandler.sendExceptionLog(otherApp, new Exception("again"));
        Phone.settle();
        JSONArray reports = Phone.server().received("/api/report/abnormal");
        assertEquals(1, reports.length());
        assertTrue(reports.getJSONObject(0).getString("exception").contains("boom"));
        assertEquals("splash", reports.getJSONObject(0).getString("screen"));
        assertEquals("com.example.other", reports.getJSONObject(0).getString("package"));
    }
}
