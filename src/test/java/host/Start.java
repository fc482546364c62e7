package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): opens the app as a phone does, from the manifest's launcher,
 * with the stand-in server running, then prints what the screen shows and saves a screenshot.
 * -Dstart.token=T starts as a user whose login token T was saved before;
 * -Dstart.uri=U opens the link U (e.g. cloudjsonviewer://project/start/1700000000001) instead of
 * the launcher; -Dstart.png=F names the screenshot (default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Phone.server();
        String token = System.getProperty("start.token");
        if (token != null) {
            Phone.app().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("x-access-token_1605234988599", token).commit();
        }
        String uri = System.getProperty("start.uri");
        Intent intent = uri == null ? Phone.launcher()
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(Phone.app().getPackageName());
        if (intent.getComponent() == null) {
            ResolveInfo info = Phone.app().getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Activity screen = Phone.launch(intent);
        System.out.println("[start] screen: " + screen.getClass().getName());
        for (String text : Phone.texts(screen)) {
            System.out.println("[start] text: " + text);
        }
        File png = new File(System.getProperty("start.png", "target/start.png"));
        Phone.screenshot(screen, png);
        System.out.println("[start] screenshot: " + png.getAbsolutePath());
    }
}
