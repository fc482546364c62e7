package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;

import java.util.Map;

import kr.co.ralnodor.devil.market.MarketComponent;
import kr.co.ralnodor.devil.market.MarketInstance;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * Rule of a layer with a "market" key: builds the market component of that type inside the layer
 * and hands it the bound data on every applyRule.
 */
public class ReplaceRuleMarket extends ReplaceRule {

    public MarketComponent marketComponent;

    @Override
    public void construct(Context context, WildCardMeta meta, View view, WildCardFrameLayout wcfl, JSONObject replaceLayer, int depth, Map<String, Object> param) {
        super.construct(context, meta, view, wcfl, replaceLayer, depth, param);
        this.replaceView = wcfl;
        marketComponent = MarketInstance.getInstance().createMarketComponent(context, replaceLayer.optJSONObject("market"), meta, wcfl);
    }

    @Override
    public void applyRule(Context context, WildCardMeta meta, NativeObject correspondData) {
        marketComponent.update(context, correspondData);
    }
}
