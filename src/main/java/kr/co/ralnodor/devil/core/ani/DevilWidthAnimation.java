/*
 * Animates a view's layout width from a start to an end value over 200 ms. Each frame writes the
 * interpolated width into the view's FrameLayout params and requests layout.
 */
package kr.co.ralnodor.devil.core.ani;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public class DevilWidthAnimation extends Animation {
  private static final float SPEED = 0.3f;

  private View view;

  private float mStart;
  private float mEnd;

  public DevilWidthAnimation(View v, float start, float end) {
    this.mStart = start;
    this.mEnd = end;
    this.view = v;

    setInterpolator(new DecelerateInterpolator());
    setDuration(200);
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    super.applyTransformation(interpolatedTime, t);
    float f = ((mEnd - mStart) * interpolatedTime + mStart);
    Log.i("DevilWidthAnimation", f + "");

    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
    // The value is truncated to int: going from 100 to 200, the width at time 0.25 is 125.
    lp.width = (int) f;
    view.requestLayout();
  }

}
