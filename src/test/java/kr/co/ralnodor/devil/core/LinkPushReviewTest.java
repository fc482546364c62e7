/*
 * Covers deep links, local and remote pushes, the reserve URL that links leave for screens, the
 * in-app review and runtime permission results. Notifications are read through the shadow
 * NotificationManager and their saved intents replayed through DevilLink.parseIntent, as a tap
 * would. In-app pushes carry a script and a show mode that picks toast, alert, confirm or a block
 * dialog. The review test relies on ShadowReviewManagerFactory, and the permission test answers
 * the request itself through onRequestPermissionsResult.
 */
package kr.co.ralnodor.devil.core;

import static kr.co.ralnodor.devil.core.JevilNavigationTest.project;
import static kr.co.ralnodor.devil.core.JevilNavigationTest.run;
import static kr.co.ralnodor.devil.core.JevilStorageHttpTest.got;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import host.Phone;
import host.ShadowReviewManagerFactory;
import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.link.DevilLink;
import kr.co.ralnodor.devil.core.permission.DevilPermission;
import kr.co.ralnodor.devil.core.view.DevilBlockDialog;

/** Links and pushes, the in-app review and runtime permissions. */
@RunWith(RobolectricTestRunner.class)
public class LinkPushReviewTest {

    static final String ID = "1800000000004";

    @Test
    public void deepLinkLocalPushAndReserveUrl() throws Exception {
        Activity splash = Phone.startProject(ID, project("splash", "", "item", "", "sheet", ""));

        // The first link has every option; the second lacks the prefix; each localPush uses its
        // msgId as the notification id.
        JSONObject g = got(splash, "Jevil.createDeepLink({url: '/item?id=3', prefix: 'p', title: 'T', desc: 'D', package_android: 'a', package_ios: 'i'}, function(r) { data.got.link = r; });"
                + "Jevil.createDeepLink({url: '/item'}, function(r) { data.got.missing = r; });"
                + "Jevil.localPush({title: 'Hi', msg: 'Body', msgId: 7, url: 'https://x.example/screen/item?id=3'});"
                + "Jevil.localPush({title: 'Later', msg: 'Other', msgId: 8, url: 'https://x.example/screen/sheet'})");
        // Without a prefix the callback gets this message instead of a link.
        assertEquals("dynamicLinksDomainURIPrefix is missing", g.getJSONObject("missing").getString("msg"));
        assertTrue(g.toString(), g.getJSONObject("link").getBoolean("r"));
        // The created link's url is built on the server Phone.server() returns.
        assertTrue(g.getJSONObject("link").getString("url").startsWith(Phone.server().url()));

        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();

        // The user taps the first notification (the later one keeps its own link): the app is
        // started with its intent, whose link every screen keeps as the reserve url when it
        // resumes (DevilBaseActivity.onResume).
        assertEquals(DevilSdk.getFirstActivity().getName(), tap.getComponent().getClassName());
        assertEquals(ID, tap.getStringExtra("project_id"));
        DevilLink.getInstance().parseIntent(splash, tap);
        g = got(splash, "data.got.reserved = Jevil.getReserveUrl()");
        // parseIntent keeps the tapped notification's url as the reserve url.
        assertEquals("https://x.example/screen/item?id=3", g.getString("reserved"));
        // consume opens the screen named after /screen/ and puts the query, id=3, into its data.
        Activity item = run(splash, "Jevil.consumeStandardReserveUrl()");
        assertEquals("item", ((DevilActivity) item).getScreenName());
        assertTrue(Phone.texts(item).toString(), ((DevilActivity) item).data.get("id").equals("3"));
        // After consume the reserve url is gone, so pop returns null.
        assertTrue(got(item, "data.got.reserved = Jevil.popReserveUrl()").isNull("reserved"));
        // A replaceScreen link goes back to splash and passes the message query into its data.
        assertEquals("splash", ((DevilActivity) run(item, "Jevil.standardUrlProcess('https://x.example/replaceScreen/splash?message=link')")).getScreenName());
        assertTrue(Phone.texts(Phone.current()).contains("link"));
    }

    /**
     * In-app push data whose script changes the message; show picks how the push is presented.
     */
    static Map<String, String> push(String show) {
        Map<String, String> data = new HashMap<>();
        data.put("inapp", "true");
        data.put("show", show);
        data.put("project_id", ID);
        data.put("script", "data.message = 'pushed'; Jevil.update()");
        return data;
    }

    @Test
    public void remotePushShowsAsNotificationOrInApp() throws Exception {
        Activity splash = Phone.startProject(ID, project("splash", "", "sheet", ""));
        Map<String, String> data = new HashMap<>();
        data.put("project_id", ID);
        data.put("messageId", "11");
        data.put("url", "https://x.example/screen/one");
        // Without inapp, the push becomes a notification whose intent keeps the push's url.
        DevilLink.getInstance().remotePush(Phone.app(), 11, "Title", "Body", null, null, null, null, data);
        Map<String, String> later = new HashMap<>(data);
        later.put("messageId", "21");
        later.put("url", "https://x.example/screen/two");
        DevilLink.getInstance().remotePush(Phone.app(), 21, "Later", "Body", null, null, null, null, later);
        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Title", shadowOf(nm).getNotification(11).extras.getString(Notification.EXTRA_TITLE));
        // The later push with its own id leaves the first notification's url unchanged.
        assertEquals("https://x.example/screen/one", shadowOf(shadowOf(nm).getNotification(11).contentIntent).getSavedIntent().getStringExtra("url"));

        DevilLink.getInstance().remotePush(Phone.app(), 12, "Title", "toast body", null, null, null, null, push("toast"));
        Phone.settle();
        // The toast shows the push body as text on the current screen.
        assertTrue(Phone.texts(splash).contains("toast body"));

        DevilLink.getInstance().remotePush(Phone.app(), 13, "Title", "alert body", null, null, null, null, push("alert"));
        Phone.settle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("alert body", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.dismiss();

        DevilLink.getInstance().remotePush(Phone.app(), 14, "Title", "confirm body", null, null, null, null, push("confirm"));
        Phone.settle();
        alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("confirm body", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Pressing the positive button answers the confirm.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Map<String, String> custom = push("custom");
        // A custom push opens the named screen, sheet, as a block dialog on top of the current
        // one.
        custom.put("block", "sheet");
        custom.put("message", "in block");
        DevilLink.getInstance().remotePush(Phone.app(), 15, "Title", "custom body", null, null, null, null, custom);
        Phone.settle();
        DevilBlockDialog block = (DevilBlockDialog) ShadowDialog.getLatestDialog();
        assertTrue(block.isShowing());
        // The dialog has laid out its content view.
        assertNotNull(block.findViewById(R.id.content));
    }

    @Test
    @Config(shadows = ShadowReviewManagerFactory.class, instrumentedPackages = {"com.google.android.play.core.review"})
    public void reviewAfterFiveUsageDaysOnce() throws Exception {
        Activity splash = Phone.startProject(ID, project("splash", ""));
        JSONObject days = new JSONObject();
        for (int d = 1; d <= 4; d++) {
            // Four day entries with keys built from the same prefix plus d.
            days.put("2020010" + d, true);
        }
        // Without a usage record the review is not requested.
        assertFalse(got(splash, "data.got.r = Jevil.review(false)").getBoolean("r"));
        run(splash, "Jevil.save('REVIEW_RECORD_DATE', '" + days + "')");
        // Saving the record alone launches no review.
        assertTrue(ShadowReviewManagerFactory.launched.isEmpty());
        // The fifth day: the flow is requested from the fake store, and the review it hands back
        // is launched (the fake fails a launch with any other ReviewInfo).
        assertTrue(got(splash, "data.got.r = Jevil.review(false)").getBoolean("r"));
        assertEquals(1, ShadowReviewManagerFactory.launched.size());
        assertTrue(ShadowReviewManagerFactory.launched.get(0).isSuccessful());
        // A second call without force returns false, so the review is shown once.
        assertFalse(got(splash, "data.got.r = Jevil.review(false)").getBoolean("r"));
        // review(true) ignores that and launches again.
        assertTrue(got(splash, "data.got.r = Jevil.review(true)").getBoolean("r"));
        assertEquals(2, ShadowReviewManagerFactory.launched.size());
    }

    @Test
    public void permissionsGrantedAndRefused() throws Exception {
        Activity splash = Phone.startProject(ID, project("splash", ""));
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        run(splash, "data.got = 'none'; Jevil.getCurrentLocation({}, function(r) { data.got = r; })");
        Object request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(location[0], shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // Both location permissions are denied through the request code DevilPermission uses.
        splash.onRequestPermissionsResult(DevilPermission.DEVIL_REQUEST, location, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // After the refusal data.got no longer holds 'none' and reads as null.
        assertNull(((DevilActivity) splash).data.get("got"));

        shadowOf(Phone.app()).grantPermissions(location);
        run(splash, "data.got = 'none'; Jevil.getCurrentLocation({}, function(r) { data.got = r; })");
        // With both permissions granted no new request is made, and the callback replaces 'none'
        // with a result.
        assertSame(request, shadowOf(splash).getLastRequestedPermission());
        assertFalse("none".equals(((DevilActivity) splash).data.get("got")));
    }
}
