/*
 * Checks that a screen's web layer becomes a WebView that scripts can load, navigate and run
 * scripts in, and that DevilWebViewActivity opens its url extra. The project gets one extra web
 * layer through projectWith; the WebView is found through the current JevilInstance and inspected
 * with Robolectric's ShadowWebView, whose client callbacks are invoked directly to act as page
 * navigation and a file input. Relative paths are joined with the project's web_host.
 */
package kr.co.ralnodor.devil.core;

import static kr.co.ralnodor.devil.core.JevilNavigationTest.projectWith;
import static kr.co.ralnodor.devil.core.JevilNavigationTest.run;
import static kr.co.ralnodor.devil.core.JevilStorageHttpTest.got;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import host.Phone;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

/** Web view control on a screen's web node, and DevilWebViewActivity. */
@RunWith(RobolectricTestRunner.class)
public class JevilWebViewTest {

    /**
     * A web layer whose url comes from the data key 'page'; the trailing comma is needed because
     * projectWith pastes it before the message layer.
     */
    static final String WEB = "{'name':'web','_class':'group','frame':{'x':0,'y':360,'w':360,'h':240},'web':{'url':'page'}},";

    @Test
    public void scriptsDriveTheWebNode() throws Exception {
        // The splash script sets data.page before layout, so the web node's first load uses it.
        Activity splash = Phone.startProject("1800000000006", projectWith(WEB, "splash", "data.page = '/start.html';"));
        // The web node's wildcard layout holds the WebView as its first child.
        WebView web = (WebView) ((WildCardFrameLayout) JevilInstance.getCurrentInstance().findView("web")).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://script-web.example/start.html", shadow.getLastLoadedUrl());

        // The callback's return becomes shouldOverrideUrlLoading's result: true for a URL without
        // 'stay', false otherwise, and it leaves the last asked URL in data.asked.
        run(splash, "Jevil.webLoad('web', function(url) { data.asked = url; return url.indexOf('stay') < 0; })");
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://a.example/go"));
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://a.example/stay"));
        assertEquals("https://a.example/stay", ((DevilActivity) splash).data.get("asked"));
        // No app here handles a store or payment link.
        shadowOf(Phone.app()).checkActivities(true);
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=kr.example.pay"));
        shadowOf(Phone.app()).checkActivities(false);

        // A file input accepting two image types.
        assertTrue(shadow.getWebChromeClient().onShowFileChooser(web, uris -> { }, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{".png,.jpg"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        }));
        Intent pick = shadowOf(splash).getNextStartedActivity();
        assertEquals("*/*", pick.getType());
        assertEquals(Arrays.asList("image/png", "image/jpeg"), Arrays.asList(pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));

        // webLoadUrl joins the relative path with web_host, and webCurrentUrl reports the loaded
        // URL.
        assertEquals("https://script-web.example/next.html", got(splash, "Jevil.webLoadUrl('web', '/next.html'); data.got.url = Jevil.webCurrentUrl('web')").getString("url"));
        // The page went on to another, then the user went back.
        shadow.pushEntryToHistory("https://script-web.example/next.html");
        shadow.pushEntryToHistory("https://script-web.example/other.html");
        // Going back leaves a forward entry, so webForward below has somewhere to go.
        web.goBack();
        run(splash, "Jevil.webForward('web'); Jevil.webRefresh('web'); Jevil.webScript('web', 'javascript:go()', function() { data.scripted = true; })");
        assertEquals(1, shadow.getGoForwardInvocations());
        assertEquals(1, shadow.getReloadInvocations());
        // webScript loads the script as a URL, and its callback then runs in the screen's data
        // context.
        assertEquals("javascript:go()", shadow.getLastLoadedUrl());
        assertEquals(true, ((DevilActivity) splash).data.get("scripted"));

        Activity page = Phone.launch(new Intent(Phone.app(), DevilWebViewActivity.class).putExtra("url", Phone.server().url() + "/terms.html"));
        // The activity adds a token query parameter to the URL; with no token it reads null.
        assertEquals(Phone.server().url() + "/terms.html?token=null", shadowOf(((DevilWebViewActivity) page).webview).getLastLoadedUrl());
        page.onBackPressed();
        // Back with nothing to go back to finishes the activity.
        assertTrue(page.isFinishing());
        Activity part = Phone.launch(new Intent(Phone.app(), DevilWebViewActivity.class).putExtra("url", Phone.server().url() + "/terms.html#top"));
        // The token is inserted before the fragment, so #top stays at the end.
        assertEquals(Phone.server().url() + "/terms.html?token=null#top", shadowOf(((DevilWebViewActivity) part).webview).getLastLoadedUrl());
    }
}
