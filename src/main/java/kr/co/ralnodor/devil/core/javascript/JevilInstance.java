/*
 * Holds the mutable state shared between script calls and the host classes: the activity, meta,
 * data and JevilCtx set by JevilCtx.code, plus named objects, open block dialogs and view-pager
 * callbacks. Three lazily created singletons are kept, and every lookup in these classes goes
 * through getCurrentInstance. findViewWithMeta resolves script view ids by searching the
 * activity's metas, then the current meta and its parent, then the footer.
 */
package kr.co.ralnodor.devil.core.javascript;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.camera.DevilQrCameraActivity;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.view.DevilBlockDialog;
import kr.co.ralnodor.devil.market.MarketComponent;
import kr.co.ralnodor.devil.market.MarketInstance;
import kr.co.ralnodor.devil.view.WildCardViewPager;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class JevilInstance {

    /**
     * Created on first request; the global, screen and current getters each return a different
     * object, so state set on one is not seen through another.
     */
    private static JevilInstance globalInstance;
    private static JevilInstance screenInstance;
    private static JevilInstance currentInstance;
    Activity activity;
    WildCardMeta meta;
    NativeObject data;
    JevilCtx jevilCtx;
    JSONObject callbackData;
    String callbackfunction;
    /**
     * The dialog most recently added; removeDialog does not reset it.
     */
    DevilBlockDialog dialog;
    /**
     * Open dialogs in the order they were added; the last one is treated as the top.
     */
    List<DevilBlockDialog> dialogList = new ArrayList<>();
    Map<String, Object> objects = new HashMap<>();
    Activity markActivity = null;
    boolean markFinish;
    Map<String, WildCardViewPager.ViewPagerSelectedCallback> viewPagerSelectedCallbackMap = new HashMap<>();
    /**
     * Public map of pending selected indexes by view-pager id, read and written outside this
     * class.
     */
    public Map<String, Integer> viewPagerReserveSelectedIndex = new HashMap<>();

    public static JevilInstance getGlobalInstance() {
        if (globalInstance == null) {
            globalInstance = new JevilInstance();
        }
        return globalInstance;
    }

    public static JevilInstance getScreenInstance() {
        if (screenInstance == null) {
            screenInstance = new JevilInstance();
        }
        return screenInstance;
    }

    public static JevilInstance getCurrentInstance() {
        if (currentInstance == null) {
            currentInstance = new JevilInstance();
        }
        return currentInstance;
    }

    public Activity getActivity() {
        // While a QR camera activity instance exists, its getDevilParent() result is returned
        // instead of the stored activity.
        if (DevilQrCameraActivity.instance != null) {
            return DevilQrCameraActivity.instance.getDevilParent();
        }
        return activity;
    }

    public WildCardMeta getMeta() {
        return meta;
    }

    public NativeObject getData() {
        return data;
    }

    public JevilCtx getJevilCtx() {
        return jevilCtx;
    }

    public JSONObject getCallbackData() {
        return callbackData;
    }

    public void setActivity(Activity pActivity) {
        activity = pActivity;
    }

    public void setMeta(WildCardMeta pMeta) {
        meta = pMeta;
    }

    public void setData(NativeObject pData) {
        data = pData;
    }

    public void setCallbackData(JSONObject pJSONObject) {
        callbackData = pJSONObject;
    }

    public void setJevilCtx(JevilCtx pJevilCtx) {
        jevilCtx = pJevilCtx;
    }

    public void setCallbackfunction(String pFunc) {
        callbackfunction = pFunc;
    }

    public String getCallbackfunction() {
        return callbackfunction;
    }

    public Object getObject(String pId) {
        return objects.get(pId);
    }

    public void putObject(String pId, Object pObject) {
        objects.put(pId, pObject);
    }

    /**
     * Never returns null; a missing id throws from findViewWithMeta.
     */
    public WildCardFrameLayout findView(String pId) {
        return findViewWithMeta(pId).view;
    }

    public MarketComponent findViewMarketComponent(String pId) {
        // Assumes the current activity is a DevilActivity; any other activity throws
        // ClassCastException.
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        WildCardFrameLayout frameLayout = JevilInstance.getCurrentInstance().findView(pId);
        return MarketInstance.getInstance().findMarketComponent((WildCardMeta) activity.mainWc.getTag(R.id.wcMeta), frameLayout);
    }

    /**
     * Looks through the activity's metas first, where the first match in keySet order wins. It
     * then tries the current meta, that meta's parentMeta and the footer's meta, and returns the
     * view together with the meta that held it. Throws a RuntimeException naming the id when none
     * has it, so callers never get a null view.
     */
    public MetaAndView findViewWithMeta(String pId) {
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        WildCardFrameLayout view = null;
        WildCardMeta meta = null;
        for (WildCardMeta m : activity.getThisMetas().keySet()) {
            view = (WildCardFrameLayout) m.getView(pId);
            if (view != null) {
                meta = m;
                break;
            }
        }
        // Skipped when no meta is set, for example before any code() call that passed a meta.
        if (view == null && JevilInstance.getCurrentInstance().getMeta() != null) {
            view = (WildCardFrameLayout) JevilInstance.getCurrentInstance().getMeta().getView(pId);
            meta = JevilInstance.getCurrentInstance().getMeta();
            if (view == null && JevilInstance.getCurrentInstance().getMeta().parentMeta != null) {
                view = (WildCardFrameLayout) JevilInstance.getCurrentInstance().getMeta().parentMeta.getView(pId);
                meta = JevilInstance.getCurrentInstance().getMeta().parentMeta;
            }
        }
        if (view == null && activity.getDevilFooter() != null) {
            view = (WildCardFrameLayout) activity.getDevilFooter().getMeta().getView(pId);
            meta = activity.getDevilFooter().getMeta();
        }
        if (view == null) {
            throw new RuntimeException(String.format("(findView)'%s' not found", pId));
        }
        MetaAndView metaAndView = new MetaAndView();
        metaAndView.view = view;
        metaAndView.meta = meta;
        return metaAndView;
    }

    public class MetaAndView {
        public WildCardFrameLayout view;
        public WildCardMeta meta;
    }

    public void addDialog(DevilBlockDialog pDevilBlockDialog) {
        dialog = pDevilBlockDialog;
        dialogList.add(dialog);
    }

    /**
     * Removes only the first entry identical to the argument; a dialog not in the list is ignored.
     */
    public void removeDialog(DevilBlockDialog pDevilBlockDialog) {
        for (int i = 0 ; i < dialogList.size() ; i++) {
            if (pDevilBlockDialog == dialogList.get(i)) {
                dialogList.remove(i);
                return;
            }
        }
    }

    public void updateDialogs() {
        for (DevilBlockDialog dialog : dialogList) {
            dialog.update();
        }
    }

    /**
     * Does nothing when no dialogs are open. A null result dismisses the top dialog plainly, while
     * true or false is passed to dismissWithCallback.
     */
    public void closeTopDialog(Boolean pResult) {
        if (dialogList.size() > 0) {
            if (pResult == null) dialogList.get(dialogList.size()-1).dismiss();
            else dialogList.get(dialogList.size()-1).dismissWithCallback(pResult);
        }
    }

    public void setMarkActivity(Activity pActivity) {
        markActivity = pActivity;
    }

    public Activity getMarkActivity() {
        return markActivity;
    }

    public void setMarkFinish(boolean pMarkFinish) {
        markFinish = pMarkFinish;
    }

    public boolean isMarkFinish() {
        return markFinish;
    }

    /**
     * Keeps one callback per id; registering again replaces the earlier one.
     */
    public void reserveViewPagerSelected(String pId, WildCardViewPager.ViewPagerSelectedCallback pSelectedCallback) {
        viewPagerSelectedCallbackMap.put(pId, pSelectedCallback);
    }

    public WildCardViewPager.ViewPagerSelectedCallback getReserveViewPagerSelectedCallback(String pId) {
        return viewPagerSelectedCallbackMap.get(pId);
    }
}
