/*
 * createMarketComponent chooses the component class by an exact match on the market type and calls
 * initialize before returning it, so the caller gets a component that is already set up.
 * findMarketComponent runs the other way: starting from a screen's meta, it finds the component
 * that owns a given layer view. The singleton is created on the first getInstance call and keeps
 * no state between calls.
 */
package kr.co.ralnodor.devil.market;

import android.content.Context;

import kr.co.ralnodor.devil.ReplaceRule;
import kr.co.ralnodor.devil.ReplaceRuleMarket;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.ads.DevilAdsMarketComponent;
import kr.co.ralnodor.devil.market.blockdrawer.DevilBlockDrawerMarketComponent;
import kr.co.ralnodor.devil.market.chart.DevilChartComponent;
import kr.co.ralnodor.devil.market.chat.DevilChat;
import kr.co.ralnodor.devil.market.imagemap.DevilImageMapMarketComponent;
import kr.co.ralnodor.devil.market.map.DevilGoogleMapMarketComponent;
import kr.co.ralnodor.devil.market.paint.DevilPaintMarketComponent;

import org.json.JSONObject;

/**
 * Creates the market component of a layer by its market "type" and finds the component a layer
 * of a screen holds.
 */
public class MarketInstance {
    private static MarketInstance instance;

    public static MarketInstance getInstance() {
        if (instance == null) {
            instance = new MarketInstance();
        }
        return instance;
    }

    /**
     * An unknown type gets a bare MarketComponent, which shows nothing.
     */
    public MarketComponent createMarketComponent(Context context, JSONObject marketJson, WildCardMeta meta, WildCardFrameLayout view) {
        // optString gives "" when "type" is missing, which matches no branch and falls through to
        // the bare component.
        String type = marketJson.optString("type");
        MarketComponent component;
        // The match is exact and case-sensitive, so "kr.co.ralnodor.Chart" would also get the bare
        // component.
        if ("kr.co.ralnodor.chart".equals(type)) {
            component = new DevilChartComponent(context, marketJson, meta, view);
        } else if ("kr.co.ralnodor.chat".equals(type)) {
            component = new DevilChat(context, marketJson, meta, view);
        } else if ("kr.co.ralnodor.ads".equals(type)) {
            component = new DevilAdsMarketComponent(context, marketJson, meta, view);
        } else if ("kr.co.ralnodor.map".equals(type)) {
            component = new DevilGoogleMapMarketComponent(context, marketJson, meta, view);
        } else if ("kr.co.ralnodor.paint".equals(type)) {
            component = new DevilPaintMarketComponent(context, marketJson, meta, view);
        } else if ("kr.co.ralnodor.blockdrawer".equals(type)) {
            component = new DevilBlockDrawerMarketComponent(context, marketJson, meta, view);
        } else if ("kr.co.ralnodor.imagemap".equals(type)) {
            component = new DevilImageMapMarketComponent(context, marketJson, meta, view);
        } else {
            component = new MarketComponent(context, marketJson, meta, view);
        }
        // initialize runs here, once per component, before the caller sees it. For
        // "kr.co.ralnodor.map", for example, the map view is added to the layer at this point.
        component.initialize();
        return component;
    }

    /**
     * Looks through the market rules of meta and then of its child metas (list rows and nested
     * blocks); null when no market layer is that view.
     */
    public MarketComponent findMarketComponent(WildCardMeta meta, WildCardFrameLayout view) {
        for (ReplaceRule rule : meta.replaceRules) {
            // The view is compared by identity (==), and only ReplaceRuleMarket rules can match,
            // even if a rule of another kind points at the same view.
            if (rule instanceof ReplaceRuleMarket && rule.replaceView == view) {
                return ((ReplaceRuleMarket) rule).marketComponent;
            }
        }
        // The search is depth first: meta's own rules come before any child, and children are
        // searched in list order, so the first match in that order wins.
        if (meta.childMetas != null) {
            for (WildCardMeta child : meta.childMetas) {
                MarketComponent component = findMarketComponent(child, view);
                if (component != null) {
                    return component;
                }
            }
        }
        // A meta whose childMetas is null counts as having no children and ends the search here.
        return null;
    }
}
