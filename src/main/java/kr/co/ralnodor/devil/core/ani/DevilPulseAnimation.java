/*
 * Pulses a view by scaling it up and back, writing scaleX and scaleY directly. The animation
 * repeats in reverse mode, so each cycle grows and then shrinks. Scale and repeat count come from
 * the optional "scale" and "count" JSON keys, with defaults of 1.1 and 10000.
 */
package kr.co.ralnodor.devil.core.ani;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import org.json.JSONObject;

public class DevilPulseAnimation extends Animation {
  private static final float SPEED = 0.3f;

  View view;

  float scale = 1.1f;
  int count = 10000;

  public DevilPulseAnimation(View v, JSONObject animoBlockJson) {
    this.view = v;

    if(animoBlockJson.has("scale")) this.scale = (float) animoBlockJson.optDouble("scale");
    if(animoBlockJson.has("count")) this.count = animoBlockJson.optInt("count");

    setInterpolator(new DecelerateInterpolator());
    setDuration(300);
    setStartOffset(200);

    // Shrink down to normal size
    setAnimationListener(new AnimationListener() {
      // Called when the animation starts
      public void onAnimationStart(Animation animation) {
      }

      // Resume to original size when animation completes
      public void onAnimationEnd(Animation animation) {
        // Setting the scale back to 1 on end undoes whatever scale the last frame left.
        view.setScaleX(1f);
        view.setScaleY(1f);
      }

      public void onAnimationRepeat(Animation animation) {
      }
    });


    setRepeatCount(count);
    setRepeatMode(Animation.REVERSE);
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    super.applyTransformation(interpolatedTime, t);
    // Scale up to pulse size
    float scaleFactor = 1 + (scale - 1f) * (interpolatedTime);
    view.setScaleX(scaleFactor);
    view.setScaleY(scaleFactor);
  }

}
