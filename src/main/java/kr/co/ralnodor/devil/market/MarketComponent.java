package kr.co.ralnodor.devil.market;

import android.content.Context;

import kr.co.ralnodor.devil.WildCardConstructorMarketComponent;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * Base of the components a layer's "market" JSON builds. MarketInstance creates one by the market
 * type and calls initialize, update gets the layer's bound data, and the lifecycle methods follow
 * the screen. The base holds the settings and the layer view; subclasses override the hooks they
 * need.
 */
public class MarketComponent implements WildCardConstructorMarketComponent {
    protected Context context;
    protected JSONObject marketJson;
    protected WildCardMeta meta;
    protected WildCardFrameLayout replaceView;

    public MarketComponent(Context context, JSONObject marketJson, WildCardMeta meta, WildCardFrameLayout replaceView) {
        this.context = context;
        this.marketJson = marketJson;
        this.meta = meta;
        this.replaceView = replaceView;
    }

    /**
     * Runs once right after construction, while the layer's child layers are not built yet, so
     * views added here come first in the layer.
     */
    public void initialize() {
    }

    public void update(Context context, NativeObject data) {
    }

    @Override
    public void created() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void destory() {
    }

    /**
     * Called when this component takes the place of an older one for the same layer.
     */
    public void migration(MarketComponent oldComponent) {
    }
}
