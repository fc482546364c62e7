/*
 * Builds, opens and closes slide-in menus kept as LeftMenuView children of the activity's content
 * frame, each found again by the node name stored as its tag. menuReady must run before menuOpen
 * for the same name, since menuOpen looks the menu up and calls it directly. menuClose needs no
 * name and shuts every open menu.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;

/**
 * Side menu for Jevil.menuReady/menuOpen/menuClose. menuReady moves a node of the current screen
 * into a LeftMenuView laid over the screen (tagged with the node name); option "direction" is
 * left (default), right, top or bottom.
 */
public class DevilDrawer {

    public static void menuReady(String nodeName, JSONObject options) throws Exception {
        Activity activity = JevilInstance.getCurrentInstance().getActivity();
        View node = JevilInstance.getCurrentInstance().findView(nodeName);
        // Only the first call for a name detaches the node and creates the menu; later calls reuse
        // the tagged menu and go straight to setContentView.
        LeftMenuView menu = findMenu(activity, nodeName);
        if (menu == null) {
            ((ViewGroup) node.getParent()).removeView(node);
            // The node's place on the screen no longer applies inside the menu.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) node.getLayoutParams();
            lp.leftMargin = lp.topMargin = 0;

            menu = new LeftMenuView(activity);
            // The tag is what findMenu compares against, so it ties this menu to the node name.
            menu.setTag(nodeName);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(menu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The node's own width and height become the size of the menu panel.
        ViewGroup.LayoutParams lp = node.getLayoutParams();
        menu.setContentView(activity, node, lp.width, lp.height, options.optString("direction", "left"), 0);
    }

    public static void menuOpen(String nodeName) {
        // findMenu returns null when no menu carries this name, so menuReady has to come first.
        findMenu(JevilInstance.getCurrentInstance().getActivity(), nodeName).uiUp();
    }

    public static void menuClose() {
        ViewGroup content = JevilInstance.getCurrentInstance().getActivity().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            // Every open menu in the content frame is closed, whichever node it holds.
            if (v instanceof LeftMenuView && ((LeftMenuView) v).isOpen()) {
                ((LeftMenuView) v).uiDown();
            }
        }
    }

    /**
     * Scans the direct children of the content frame and returns the first LeftMenuView whose tag
     * equals the name, or null when there is none.
     */
    static LeftMenuView findMenu(Activity activity, String nodeName) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            if (v instanceof LeftMenuView && nodeName.equals(v.getTag())) {
                return (LeftMenuView) v;
            }
        }
        return null;
    }
}
