package kr.co.ralnodor.devil.market.blockdrawer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import kr.co.ralnodor.devil.StaticConfig;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.market.MarketComponent;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * Drawer made of a block: the block named in "select3" is built inside the market layer, and the
 * layer slides up from where the sketch puts it (usually just below the screen, which is why
 * WildCardUtil.fitToScreen leaves blockdrawer layers alone). naviUp brings its bottom to the
 * bottom of its parent, naviUpPreview raises it by some pixels, naviDown puts it back. The "open"
 * and "close" callbacks run when those moves end.
 */
public class DevilBlockDrawerMarketComponent extends MarketComponent {

    public interface DevilBlockDrawerCallback {
        void onComplete(JSONObject data);
    }

    Map<String, DevilBlockDrawerCallback> callbacks = new HashMap<>();
    View blockView;

    public DevilBlockDrawerMarketComponent(Context context, JSONObject marketJson, WildCardMeta meta, WildCardFrameLayout replaceView) {
        super(context, marketJson, meta, replaceView);
    }

    @Override
    public void initialize() {
        super.initialize();
        String blockId = WildCardConstructor.getInstance().getBlockIdByName(marketJson.optString("select3"));
        if (blockId != null) {
            blockView = WildCardConstructor.constructLayer(context, replaceView, WildCardConstructor.getInstance().getBlockJson(blockId));
        }
    }

    @Override
    public void update(Context context, NativeObject data) {
        super.update(context, data);
        if (blockView != null) {
            WildCardConstructor.applyRule(context, blockView, data);
        }
    }

    @Override
    public void created() {
        super.created();
        if (blockView != null) {
            // The block's scripts run in the screen's Jevil context, as in DevilBlockDialog.
            WildCardMeta blockMeta = (WildCardMeta) blockView.getTag(StaticConfig.RidwcMeta);
            blockMeta.jevil = JevilInstance.getCurrentInstance().getJevilCtx();
            blockMeta.created();
        }
    }

    public void naviUp() {
        int parentHeight = ((ViewGroup) replaceView.getParent()).getHeight();
        move(parentHeight - replaceView.getBottom(), "open");
    }

    public void naviDown() {
        move(0, "close");
    }

    public void naviUpPreview(int pixel) {
        move(-pixel, null);
    }

    public void setCallback(String type, DevilBlockDrawerCallback callback) {
        callbacks.put(type, callback);
    }

    void move(float translationY, final String callbackType) {
        replaceView.animate().translationY(translationY).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                DevilBlockDrawerCallback callback = callbacks.get(callbackType);
                if (callback != null) {
                    callback.onComplete(new JSONObject());
                }
            }
        });
    }
}
