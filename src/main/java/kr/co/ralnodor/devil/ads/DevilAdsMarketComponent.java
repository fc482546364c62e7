package kr.co.ralnodor.devil.ads;

import android.content.Context;

import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.market.MarketComponent;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * Market component whose ad unit id is read from the select3 field of marketJson during
 * initialize; it shows that unit's banner, made by the app's DevilSdk ads listener, in its layer.
 */
public class DevilAdsMarketComponent extends MarketComponent {
    public DevilAdsMarketComponent(Context context, JSONObject json, WildCardMeta meta, WildCardFrameLayout parent) {
        super(context, json, meta, parent);
    }

    private String inventoryId;

    @Override
    public void initialize() {
        super.initialize();
        // optString gives an empty string when select3 is absent.
        inventoryId = marketJson.optString("select3");
        replaceView.addView(DevilSdk.getDevilSdkGoogleAdsListener().createBanner(inventoryId));

        createAndLoadRewardedAd(inventoryId);

        createAndLoadRewardedAd(inventoryId);
    }

    public void createAndLoadRewardedAd(final String unitId) {

    }

    @Override
    public void created() {
        super.created();
    }

    @Override
    public void update(Context context, NativeObject data) {
        super.update(context, data);
    }
}
