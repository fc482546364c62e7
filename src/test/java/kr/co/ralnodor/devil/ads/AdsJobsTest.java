package kr.co.ralnodor.devil.ads;

import static host.Phone.ANSWER;
import static host.Phone.answer;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Phone;

/** Ads run from a screen script and a screen's ads layer, over the Google Mobile Ads stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {

    /** A project whose one screen has an ads market layer for the given unit. */
    static String project(String unitId) throws Exception {
        JSONObject cloud = new JSONObject("{'name':'splash','_class':'group','frame':{'x':0,'y':0,'w':360,'h':640},'backgroundColor':'#FFFFFF','layers':["
                + "{'name':'banner','_class':'group','frame':{'x':0,'y':590,'w':360,'h':50},'market':{'type':'kr.co.ralnodor.ads','select3':'" + unitId + "'}}]}");
        return Phone.project("Ads project", "splash", cloud, "");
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

    @Test
    public void noAdFillsAndTheLayersBannerKeepsItsSpace() throws Exception {
        Activity screen = Phone.startProject("1920000000001", project("ca-app-pub-1/2"));
        // The ads layer holds the banner the app's DevilSdk ads listener makes (DevilAds.createBanner).
        AdView banner = find(screen.getWindow().getDecorView());
        assertEquals(50, banner.getMinimumHeight());

        // Not installed from a store, so the code asks for Google's test units.
        assertEquals("{\"r\":false,\"msg\":\"No fill for ad unit ca-app-pub-3940256099942544/1033173712: no ad service is available\"}",
                answer(screen, "JevilAds.loadAds({type: 'interstitial', adUnitId: 'ca-app-pub-1/3'}, " + ANSWER + ")"));
        assertEquals("{\"r\":false,\"msg\":\"No fill for ad unit ca-app-pub-3940256099942544/5224354917: no ad service is available\"}",
                answer(screen, "JevilAds.loadAds({adUnitId: 'ca-app-pub-1/4'}, " + ANSWER + ")"));
        assertEquals("{\"r\":false}", answer(screen, "JevilAds.showAds({}, " + ANSWER + ")"));
    }
}
