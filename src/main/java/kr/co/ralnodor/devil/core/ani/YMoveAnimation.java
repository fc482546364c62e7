/*
 * Slides a view vertically over 200 ms by interpolating its FrameLayout top margin and requesting
 * layout every frame.
 */
package kr.co.ralnodor.devil.core.ani;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public class YMoveAnimation extends Animation {
  private static final float SPEED = 0.3f;

  private View view;

  private float mStart;
  private float mEnd;

  public YMoveAnimation(View v, float start, float end) {
    this.mStart = start;
    this.mEnd = end;
    this.view = v;

    setInterpolator(new DecelerateInterpolator());
    setDuration(200);
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    super.applyTransformation(interpolatedTime, t);
    // Going from 0 to 80 at an interpolated time of 0.5 gives a margin of 40; the int cast
    // truncates any fraction.
    float f = ((mEnd-mStart) * interpolatedTime + mStart);
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
    lp.topMargin = (int)f;
    view.requestLayout();
  }

}
