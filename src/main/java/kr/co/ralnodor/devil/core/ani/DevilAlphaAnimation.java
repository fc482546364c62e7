/*
 * Fades a view's alpha linearly between two values, writing the alpha straight to the view on each
 * frame rather than through the Transformation.
 */
package kr.co.ralnodor.devil.core.ani;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class DevilAlphaAnimation extends Animation {
  private static final float SPEED = 0.3f;

  private View view;

  private float mStart;
  private float mEnd;

  public DevilAlphaAnimation(View v, float start, float end) {
    this(v, start, end, -1);
  }

  public DevilAlphaAnimation(View v, float start, float end, long duration) {
    this.mStart = start;
    this.mEnd = end;
    this.view = v;

    setInterpolator(new DecelerateInterpolator());
    // The view jumps to the start alpha as soon as the animation is built, even before it starts.
    v.setAlpha(start);
    // A duration of -1 selects the 200 ms default, which the three-argument constructor always
    // passes.
    if (duration == -1) {
      setDuration(200);
    } else {
      setDuration(duration);
    }
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    super.applyTransformation(interpolatedTime, t);
    float f = ((mEnd - mStart) * interpolatedTime + mStart);
    view.setAlpha(f);
    view.invalidate();
  }

}
