package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import io.moquette.broker.Server;
import kr.co.ralnodor.cloudjsonviewer.MainV2Activity;
import kr.co.ralnodor.devil.core.DevilActivity;
import standin.StandInServer;

/**
 * Plays the phone's part for the start command and the tests, with Robolectric as the host: it
 * starts the stand-in server and points the app's host setting at it, starts activities from
 * their intents as the system would, runs the main looper until the screen settles, and reads
 * what the screen shows.
 */
public class Phone {
    static StandInServer server;
    static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    static {
        // Robolectric's native runtime fills its table of JNI classes at its first use of a file
        // descriptor, and two threads that come to it at once (two local images decoded together)
        // abort the JVM; one use here, before any screen, fills it first.
        try (FileInputStream in = new FileInputStream("/dev/null")) {
            BitmapFactory.decodeFileDescriptor(in.getFD());
        } catch (IOException ignored) {
        }
    }

    /** Starts the stand-in server once per JVM and points "devil.host" at it. */
    public static StandInServer server() {
        if (server == null) {
            server = StandInServer.start(new File("stubs/standin/data"), 0);
        }
        System.setProperty("devil.host", server.url());
        return server;
    }

    /**
     * Serves the given project (its JSON as a project file of the stand-in server, next to the
     * viewer's own data), then starts it the way a signed-in user does: the launcher opens the
     * home screen, which starts the project by id. Returns the project's first screen.
     */
    public static Activity startProject(String id, String projectJson) throws Exception {
        File dir = Files.createTempDirectory("standin").toFile();
        for (File file : new File("stubs/standin/data").listFiles()) {
            copy(file, new File(dir, file.getName()));
        }
        Files.write(new File(dir, "projects/" + id + ".json").toPath(), projectJson.getBytes(StandardCharsets.UTF_8));
        if (server != null) {
            server.stop();
        }
        server = StandInServer.start(dir, 0);
        System.setProperty("devil.host", server.url());
        app().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("x-access-token_1605234988599", "t").commit();
        MainV2Activity home = (MainV2Activity) launch(launcher());
        home.startProject(id);
        return settle();
    }

    /**
     * A project of one screen showing one block, the cloud JSON given, both under the name given,
     * with the script on create; its host is the stand-in server.
     */
    public static String project(String projectName, String screen, JSONObject cloud, String script) throws Exception {
        return new JSONObject().put("project", new JSONObject().put("name", projectName).put("host", server().url()).put("declared", new JSONObject()))
                .put("block", new JSONObject().put("b1", new JSONObject().put("name", screen).put("fit_to_screen", true)))
                .put("cloudJsonMap", new JSONObject().put("b1", cloud)).put("tabletCloudJsonMap", new JSONObject())
                .put("landscapeCloudJsonMap", new JSONObject()).put("tabletLandscapeCloudJsonMap", new JSONObject())
                .put("screenMap", new JSONObject().put("s1", new JSONObject().put("name", screen).put("splash", true)
                        .put("list", new JSONArray().put(new JSONObject().put("block_id", "b1"))).put("javascript_on_create", script))).toString();
    }

    /** An MQTT broker in this JVM on 127.0.0.1 at the port given, open to anyone, keeping nothing. */
    public static Server mqttBroker(int port) throws Exception {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        Server broker = new Server();
        broker.startServer(p);
        return broker;
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File file : from.listFiles()) {
                copy(file, new File(to, file.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher intent of the manifest, as a phone's home screen sends it. */
    public static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Starts the activity the intent names, then lets the app run until it settles. */
    public static Activity launch(Intent intent) throws Exception {
        stack.clear();
        open(intent);
        return settle();
    }

    @SuppressWarnings("unchecked")
    static void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /**
     * Runs the main looper, starts the activities the app asks for and closes the finished ones,
     * until nothing has changed for a second (at most 20 s).
     */
    public static Activity settle() throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 1000) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                    open(next);
                    changed = true;
                } else {
                    System.out.println("[phone] started outside the app: " + next);
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    boolean top = i == stack.size() - 1;
                    stack.remove(i).pause().stop().destroy();
                    if (top && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                    changed = true;
                }
            }
            if (changed) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
        return current();
    }

    /** Runs the script in the screen, with the screen's data, as a click script would. */
    public static void run(Activity screen, String script) throws Exception {
        DevilActivity a = (DevilActivity) screen;
        a.getJevil().code(a, script, a.data, null, (ok, log) -> { });
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** A script callback that puts what it is given, as JSON, in data.res. */
    public static final String ANSWER = "function(r) { data.res = JSON.stringify(r); }";

    /** Runs the script in the screen, lets the app settle and returns what its callbacks put in data.res. */
    public static String answer(Activity screen, String script) throws Exception {
        DevilActivity a = (DevilActivity) screen;
        a.data.put("res", a.data, "none");
        run(a, script);
        settle();
        return String.valueOf(a.data.get("res"));
    }

    /** What the screen's scripts put in its data under the key, once there (null if not within 2 s). */
    public static Object waitFor(Activity screen, String key) throws Exception {
        NativeObject data = ((DevilActivity) screen).data;
        for (int i = 0; i < 100 && data.get(key) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return data.get(key);
    }

    public static Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The texts the screen shows, top to bottom as the view tree holds them. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().replace("\u200B", "").trim();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the window as the screen shows it into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = app().getResources().getDisplayMetrics().widthPixels;
        int h = app().getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
