/*
 * Lets scripts start and stop view animations through two static functions of a Rhino host class,
 * each resolving a view id through the current JevilInstance.
 */
package kr.co.ralnodor.devil.core.javascript;

import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.animation.DevilAnimation;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class JevilAnimation extends ScriptableObject {

    @Override
    public String getClassName() {
        return "JevilAnimation";
    }

    @JSStaticFunction
    public static void stop(String id) {
        WildCardFrameLayout view = JevilInstance.getCurrentInstance().findView(id);
        view.clearAnimation();
    }

    @JSStaticFunction
    public static void start(String id, NativeObject option) {
        WildCardFrameLayout view = JevilInstance.getCurrentInstance().findView(id);
        // The option object is converted to JSON for DevilAnimation.animate, using the current
        // activity's application context; an unknown id throws from findView before any animation
        // starts.
        DevilAnimation.animate(JevilInstance.getCurrentInstance().getActivity().getApplicationContext(), view, RhinoUtil.toJsonObject(option));
    }
}
