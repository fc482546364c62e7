package kr.co.ralnodor.devil.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;

import java.time.Duration;

import kr.co.ralnodor.devil.core.DevilActivity;

/**
 * Builds the small projects the market component tests serve: block "main" (360 x 640 sketch)
 * holds the given layers, the screen's javascript_on_create is the given script; more blocks come
 * as name / layers pairs. Layer JSON is written with ' for ".
 */
public class MarketScreen {

    public static String project(String script, String layers, String... blocks) throws Exception {
        String[] all = new String[blocks.length + 2];
        all[0] = "main";
        all[1] = layers;
        System.arraycopy(blocks, 0, all, 2, blocks.length);
        JSONObject cloud = new JSONObject();
        JSONObject blockMap = new JSONObject();
        for (int i = 0; i < all.length; i += 2) {
            String id = "b" + i / 2;
            cloud.put(id, new JSONObject(("{'name':'" + all[i] + "','_class':'group','frame':{'x':0,'y':0,'w':360,'h':640},'layers':[" + all[i + 1] + "]}").replace('\'', '"')));
            blockMap.put(id, new JSONObject().put("name", all[i]));
        }
        return new JSONObject()
                .put("project", new JSONObject("{\"name\":\"Market\",\"host\":\"https://api.market.example\",\"declared\":{}}"))
                .put("cloudJsonMap", cloud).put("block", blockMap)
                .put("tabletCloudJsonMap", new JSONObject()).put("landscapeCloudJsonMap", new JSONObject()).put("tabletLandscapeCloudJsonMap", new JSONObject())
                .put("screenMap", new JSONObject().put("s1", new JSONObject().put("name", "main").put("splash", true)
                        .put("list", new org.json.JSONArray().put(new JSONObject().put("block_id", "b0")))
                        .put("javascript_on_create", script)))
                .toString();
    }

    public static String market(String name, int x, int y, int w, int h, String market) {
        return "{'name':'" + name + "','_class':'group','frame':{'x':" + x + ",'y':" + y + ",'w':" + w + ",'h':" + h + "},'market':" + market + "}";
    }

    public static String text(String name, String key, int y) {
        return "{'name':'" + name + "','_class':'text','frame':{'x':0,'y':" + y + ",'w':360,'h':30},"
                + "'textSpec':{'text':'x','textColor':'#000000','textSize':12},'textContent':'" + key + "'}";
    }

    /** Runs script in the screen as its own scripts run, then lets the app settle. */
    public static Object run(Activity screen, String script) throws Exception {
        DevilActivity a = (DevilActivity) screen;
        Object result = a.getJevil().code(a, script, a.data, null, (ok, message) -> { });
        host.Phone.settle();
        return result;
    }

    /** Lays the window out (and draws it) as the screen shows it. */
    public static void draw(Activity screen) throws Exception {
        host.Phone.screenshot(screen, new java.io.File(System.getProperty("java.io.tmpdir"), "market-draw.png"));
    }

    /** Lets the main looper's clock run on by ms. */
    public static void runClock(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger going down at the first point, through the others, and up at the last (view coordinates). */
    public static void touch(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        int n = xy.length / 2;
        for (int i = 0; i < n; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, xy[2 * i], xy[2 * i + 1], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        if (n == 1) {
            MotionEvent e = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, xy[0], xy[1], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }
}
