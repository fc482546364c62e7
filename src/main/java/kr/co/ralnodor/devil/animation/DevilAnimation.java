/*
 * Runs a one-shot view animation chosen by option.type. fadein and fadeout first make the view and
 * its parents visible, then animate alpha. pulse, move and morphing hand the whole option object
 * to their animation classes. An unknown or missing type starts nothing.
 */
package kr.co.ralnodor.devil.animation;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.ani.DevilAlphaAnimation;
import kr.co.ralnodor.devil.core.ani.DevilMorphingAnimation;
import kr.co.ralnodor.devil.core.ani.DevilMoveAnimation;
import kr.co.ralnodor.devil.core.ani.DevilPulseAnimation;

import org.json.JSONObject;

public class DevilAnimation {
    public static void animate(Context context, final View view, JSONObject option) {
        String type = option.optString("type");
        // Defaults to 300 ms; only the two fades receive it directly from here.
        int duration = option.optInt("duration", 300);
        Animation ani = null;
        if("fadein".equals(type)) {
            view.setVisibility(View.VISIBLE);
            WildCardConstructor.parentVisible(view, true);
            ani = new DevilAlphaAnimation(view, 0, 1, duration);
        }
        else if("fadeout".equals(type)) {
            // Visibility is forced even for fadeout, so a hidden view fades from fully opaque
            // rather than starting invisible.
            view.setVisibility(View.VISIBLE);
            WildCardConstructor.parentVisible(view, true);
            ani = new DevilAlphaAnimation(view, 1, 0, duration);
        }
        else if("pulse".equals(type)) {
            ani =  new DevilPulseAnimation(view, option);
        }
        else if("move".equals(type)){
            ani =  new DevilMoveAnimation(context, view, option);
        }
        else if("morphing".equals(type)){
            // Built through a factory rather than a constructor, so ani may still be null here,
            // and then nothing runs.
            ani =  DevilMorphingAnimation.construct(context, view, option);
        }

        if(ani != null) {
            // A delay in ms, applied only when the key is present; it postpones the start of any
            // animation type.
            if(option.has("delay")) {
                ani.setStartOffset(option.optInt("delay"));
            }
            ani.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            view.startAnimation(ani);
        }
    }
}
