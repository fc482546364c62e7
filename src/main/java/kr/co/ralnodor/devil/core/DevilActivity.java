package kr.co.ralnodor.devil.core;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.DefaultTextSizeChange;
import kr.co.ralnodor.devil.DefaultTextSizeChangeForPhoneLandscape;
import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.camera.DevilRecord;
import kr.co.ralnodor.devil.core.debug.DebugView;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * One screen of the project. The intent gives "screen_id" and optionally "data" (JSON text). The
 * screen's javascript_on_create runs first on the screen's data, then the header, the blocks of
 * the screen and the footer are built and bound to that data.
 */
public class DevilActivity extends DevilBaseActivity implements WildCardMeta.WildCardConstructorInstanceCallback {
    public NativeObject data;
    /**
     * Root of the screen's block when the screen has exactly one; null before the first load.
     */
    public View mainWc;
    public DevilBar devilHeader;
    DevilBar devilFooter;
    JevilCtx jevil;
    Map<WildCardMeta, View> thisMetas = new LinkedHashMap<>();
    boolean preventReconstructWhenConfigurationChanged = false;

    /**
     * A header or footer block: its root view and meta.
     */
    public static class DevilBar {
        View view;
        WildCardMeta meta;

        DevilBar(View view) {
            this.view = view;
            this.meta = (WildCardMeta) view.getTag(R.id.wcMeta);
        }

        public WildCardMeta getMeta() {
            return meta;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devil_sdk_activity);
        WildCardConstructor.HARDWARE_ACCELERATION = WildCardUtil.hasHardwareAcceleration(this);
        projectId = WildCardConstructor.defaultProjectId;
        screenId = getIntent().getStringExtra("screen_id");
        jevil = new JevilCtx(this);
        bindCurrentInstance();
        // Without the project (or with an unknown screen) nothing is built; onResume then sends
        // the app back to DevilSdk.get_class().
        if (WildCardConstructor.getInstance().getScreen(screenId) == null) {
            return;
        }
        try {
            String json = getIntent().getStringExtra("data");
            data = RhinoUtil.toNativeObject(new JSONObject(json != null ? json : "{}"));
            construct();
        } catch (Exception e) {
            DevilExceptionHandler.handle(this, data, e);
        }
        debugViewIf();
    }

    /**
     * Makes this screen the one scripts and rules act on.
     */
    void bindCurrentInstance() {
        JevilInstance.getCurrentInstance().setActivity(this);
        JevilInstance.getCurrentInstance().setJevilCtx(jevil);
        JevilInstance.getCurrentInstance().setData(data);
        JevilInstance.getCurrentInstance().setMeta(mainWc != null ? (WildCardMeta) mainWc.getTag(R.id.wcMeta) : null);
        WildCardConstructor.getInstance().setCurrentActivity(this);
    }

    /**
     * Runs the screen's javascript_on_create, then builds its views.
     */
    void construct() throws Exception {
        JSONObject screen = WildCardConstructor.getInstance().getScreen(screenId);
        screenName = screen.optString("name");
        jevil.code(this, screen.optString("javascript_on_create"), data, null, new JevilCtx.CodeComplete() {
            @Override
            public void complete(boolean isSuccess, String message) {
            }
        });
        constructViews();
    }

    /**
     * Builds header, blocks and footer for the current orientation. A screen whose first block is
     * fit_to_screen fills the space between header and footer; other screens scroll.
     */
    void constructViews() throws Exception {
        for (WildCardMeta meta : allMetas()) {
            meta.destroy();
        }
        thisMetas.clear();
        mainWc = null;
        devilHeader = null;
        devilFooter = null;
        ViewGroup header = findViewById(R.id.header);
        ViewGroup content = findViewById(R.id.contentView);
        ViewGroup footer = findViewById(R.id.footer);
        header.removeAllViews();
        content.removeAllViews();
        footer.removeAllViews();
        ((ViewGroup) findViewById(R.id.devil_fix_layer)).removeAllViews();

        boolean landscape = isLandscape();
        if (!WildCardConstructor.IS_TABLET) {
            WildCardConstructor.setTextProcessCallback(landscape ? new DefaultTextSizeChangeForPhoneLandscape() : new DefaultTextSizeChange());
        }
        WildCardConstructor wc = WildCardConstructor.getInstance();
        JSONArray list = wc.getScreenIfList(screenId);
        JSONObject headerBlock = wc.getHeaderBlock(screenId, landscape);
        JSONObject footerBlock = wc.getFooterBlock(screenId, landscape);
        if (list.length() > 0) {
            WildCardConstructor.updateSketchWidth(this, wc.getBlockJson(list.optJSONObject(0).optString("block_id"), landscape));
        }
        if (headerBlock != null) {
            devilHeader = new DevilBar(constructBlock(header, headerBlock));
        }
        if (footerBlock != null) {
            devilFooter = new DevilBar(WildCardConstructor.constructLayer(this, footer, footerBlock, this));
            devilFooter.meta.jevil = jevil;
        }

        float barsHeight = WildCardUtil.SKETCH_STATUS_BAR_HEIGHT
                + (headerBlock != null ? (float) headerBlock.optJSONObject("frame").optDouble("h") : 0)
                + (footerBlock != null ? (float) footerBlock.optJSONObject("frame").optDouble("h") : 0);
        ViewGroup blocks = content;
        if (!wc.firstBlockFitScreenIfTrue(this, screenId, -barsHeight, landscape)) {
            ScrollView scrollView = new ScrollView(this);
            blocks = new LinearLayout(this);
            ((LinearLayout) blocks).setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(blocks, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            content.addView(scrollView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        for (int i = 0; i < list.length(); i++) {
            View v = constructBlock(blocks, wc.getBlockJson(list.optJSONObject(i).optString("block_id"), landscape));
            if (list.length() == 1) {
                mainWc = v;
            }
        }

        bindCurrentInstance();
        updateMeta();
        for (WildCardMeta meta : allMetas()) {
            meta.created();
        }
    }

    /**
     * The screen's metas and the footer's.
     */
    List<WildCardMeta> allMetas() {
        List<WildCardMeta> metas = new ArrayList<>(thisMetas.keySet());
        if (devilFooter != null) {
            metas.add(devilFooter.meta);
        }
        return metas;
    }

    View constructBlock(ViewGroup parent, JSONObject block) {
        View v = WildCardConstructor.constructLayer(this, parent, block, this);
        WildCardMeta meta = (WildCardMeta) v.getTag(R.id.wcMeta);
        meta.jevil = jevil;
        thisMetas.put(meta, v);
        return v;
    }

    /**
     * Places a layer marked "fix" above the screen content, so it does not scroll with it; x and y
     * move it from its sketch position.
     */
    public void addFixedView(JSONObject layer, int x, int y, View fixView) {
        View v = constructBlock((ViewGroup) findViewById(R.id.devil_fix_layer), layer);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        lp.leftMargin += x;
        lp.topMargin += y;
        v.setLayoutParams(lp);
    }

    /**
     * Binds data again to every block of the screen, header and footer included.
     */
    public void updateMeta() {
        for (Map.Entry<WildCardMeta, View> e : thisMetas.entrySet()) {
            WildCardConstructor.applyRule(this, e.getValue(), data);
        }
        if (devilFooter != null) {
            WildCardConstructor.applyRule(this, devilFooter.view, data);
        }
    }

    /**
     * Shows another screen in place of this one (tab bar). Given data replaces the screen's data.
     */
    public void tab(String pScreenId, NativeObject pData) {
        try {
            screenId = pScreenId;
            if (pData != null) {
                data = pData;
                jevil.putData(pData);
            }
            construct();
        } catch (Exception e) {
            DevilExceptionHandler.handle(this, data, e);
        }
    }

    public void debugViewIf() {
        DebugView.updateDebugViewCondition(this);
        if (DevilSdk.debug) {
            DebugView.construct(this);
        }
    }

    public JevilCtx getJevil() {
        return jevil;
    }

    public String getScreenId() {
        return screenId;
    }

    public String getScreenName() {
        return screenName;
    }

    public View getMainWc() {
        return mainWc;
    }

    public DevilBar getDevilFooter() {
        return devilFooter;
    }

    public Map<WildCardMeta, View> getThisMetas() {
        return thisMetas;
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void changeScreenOrientation() {
        setRequestedOrientation(isLandscape() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * While true, a configuration change (e.g. rotation) keeps the built views instead of building
     * the screen again for the new orientation.
     */
    public void setPreventReconstructWhenConfigurationChanged(boolean prevent) {
        preventReconstructWhenConfigurationChanged = prevent;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!preventReconstructWhenConfigurationChanged) {
            try {
                constructViews();
            } catch (Exception e) {
                DevilExceptionHandler.handle(this, data, e);
            }
        }
    }

    /**
     * Custom actions of this screen's blocks. "Jevil.go('name')" style actions are run here;
     * subclasses handle their own and call super for the rest. Returns true when handled.
     */
    @Override
    public boolean onInstanceCustomAction(Context context, WildCardMeta meta, String action, List<String> params, View view) {
        if (action.startsWith("Jevil.")) {
            try {
                JevilAction.act(action, params, this, meta);
            } catch (Exception e) {
                DevilExceptionHandler.handle(this, data, e);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        WildCardConstructor.setDefaultProjectId(projectId);
        bindCurrentInstance();
        super.onResume();
        JevilInstance instance = JevilInstance.getCurrentInstance();
        // Jevil.backToMarkScreen: screens above the marked one close one after another.
        if (instance.isMarkFinish()) {
            if (instance.getMarkActivity() == this) {
                instance.setMarkFinish(false);
            } else {
                finish();
            }
        }
        if (isFinishing()) {
            return;
        }
        for (WildCardMeta meta : allMetas()) {
            meta.resumed();
        }
        // Jevil.finish(result): the screen returned to takes the result's keys into its data.
        JSONObject result = JevilInstance.getGlobalInstance().getCallbackData();
        if (result != null && data != null) {
            JevilInstance.getGlobalInstance().setCallbackData(null);
            NativeObject values = RhinoUtil.toNativeObject(result);
            for (Object key : values.getIds()) {
                data.put(key.toString(), data, values.get(key.toString(), values));
            }
            updateMeta();
        }
        // Jevil.finishThen: the screen returned to calls the named function.
        String function = JevilInstance.getGlobalInstance().getCallbackfunction();
        if (function != null) {
            JevilInstance.getGlobalInstance().setCallbackfunction(null);
            try {
                jevil.code(this, function + "()", data, instance.getMeta(), new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean isSuccess, String message) {
                    }
                });
            } catch (Exception e) {
                DevilExceptionHandler.handle(this, data, e);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (WildCardMeta meta : allMetas()) {
            meta.paused();
        }
    }

    @Override
    public void onBackPressed() {
        if (getOnBackPressCallback() != null && getOnBackPressCallback().onBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        for (WildCardMeta meta : allMetas()) {
            meta.destroy();
        }
        for (DevilSdk.OnActivityDestory callback : DevilSdk.activityDestoryCallbacks) {
            callback.onDestory(this);
        }
        DevilRecord.getInstance().cancel();
        jevil.release();
        super.onDestroy();
    }
}
