package kr.co.ralnodor.devil.market.imagemap;

import android.content.Context;

import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.market.MarketComponent;

import org.json.JSONObject;

/**
 * Image map market layer: puts a DevilImageMap as the layer's first child, where the Jevil
 * imageMap* functions find it; the script sets it up with imageMapConfig.
 */
public class DevilImageMapMarketComponent extends MarketComponent {

    public DevilImageMapMarketComponent(Context context, JSONObject marketJson, WildCardMeta meta, WildCardFrameLayout replaceView) {
        super(context, marketJson, meta, replaceView);
    }

    @Override
    public void initialize() {
        super.initialize();
        replaceView.addView(new DevilImageMap(context), 0);
    }
}
