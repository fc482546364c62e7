package kr.co.ralnodor.devil.ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Phone;
import kr.co.ralnodor.devil.core.DevilActivity;

/** Ads (J21) run from a screen script and a screen's ads layer, over the Google Mobile Ads stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {

    /** A project whose one screen has an ads market layer for the given unit. */
    static String project(String unitId) throws Exception {
        JSONObject cloud = new JSONObject("{'name':'splash','_class':'group','frame':{'x':0,'y':0,'w':360,'h':640},'backgroundColor':'#FFFFFF','layers':["
                + "{'name':'banner','_class':'group','frame':{'x':0,'y':590,'w':360,'h':50},'market':{'type':'kr.co.ralnodor.ads','select3':'" + unitId + "'}}]}");
        return new JSONObject().put("project", new JSONObject().put("name", "Ads project").put("host", Phone.server().url()).put("declared", new JSONObject()))
                .put("block", new JSONObject().put("1920000000101", new JSONObject().put("name", "splash").put("fit_to_screen", true)))
                .put("cloudJsonMap", new JSONObject().put("1920000000101", cloud)).put("tabletCloudJsonMap", new JSONObject())
                .put("landscapeCloudJsonMap", new JSONObject()).put("tabletLandscapeCloudJsonMap", new JSONObject())
                .put("screenMap", new JSONObject().put("1920000000201", new JSONObject().put("name", "splash").put("splash", true)
                        .put("list", new JSONArray().put(new JSONObject().put("block_id", "1920000000101"))).put("javascript_on_create", ""))).toString();
    }

    /** Runs the script in the screen, lets the app settle and returns what its callbacks put in data.res. */
    static String run(Activity screen, String script) throws Exception {
        DevilActivity a = (DevilActivity) screen;
        a.data.put("res", a.data, "none");
        Phone.run(a, script);
        Phone.settle();
        return String.valueOf(a.data.get("res"));
    }

    static AdView find(View view) {
        if (view instanceof AdView) {
            return (AdView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static final String SHOW = "function(r) { data.res = JSON.stringify(r); }";

    @Test
    public void noAdFillsAndTheLayersBannerKeepsItsSpace() throws Exception {
        Activity screen = Phone.startProject("1920000000001", project("ca-app-pub-1/2"));
        // The ads layer holds the banner the app's DevilSdk ads listener makes (DevilAds.createBanner).
        AdView banner = find(screen.getWindow().getDecorView());
        assertEquals(50, banner.getMinimumHeight());

        // Not installed from a store, so the code asks for Google's test units.
        assertEquals("{\"r\":false,\"msg\":\"No fill for ad unit ca-app-pub-3940256099942544/1033173712: no ad service is available\"}",
                run(screen, "JevilAds.loadAds({type: 'interstitial', adUnitId: 'ca-app-pub-1/3'}, " + SHOW + ")"));
        assertEquals("{\"r\":false,\"msg\":\"No fill for ad unit ca-app-pub-3940256099942544/5224354917: no ad service is available\"}",
                run(screen, "JevilAds.loadAds({adUnitId: 'ca-app-pub-1/4'}, " + SHOW + ")"));
        assertEquals("{\"r\":false}", run(screen, "JevilAds.showAds({}, " + SHOW + ")"));
    }
}
