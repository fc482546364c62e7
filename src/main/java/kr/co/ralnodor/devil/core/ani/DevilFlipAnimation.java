/*
 * Crossfades two views while sliding them sideways: the outgoing one fades and moves left by a
 * quarter of its width, and the incoming one fades in from a quarter width to the right. The showA
 * flag sets the direction of the swap and must be set, directly or via updateShowA, before the
 * animation starts.
 */
package kr.co.ralnodor.devil.core.ani;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class DevilFlipAnimation extends Animation {
  private static final float SPEED = 0.3f;

  View viewA;
  View viewB;

  boolean showA = true;

  public void setShowA(boolean showA) {
    this.showA = showA;
  }

  public DevilFlipAnimation(View a, View b) {
    this.viewA = a;
    this.viewB = b;
    setInterpolator(new DecelerateInterpolator());
    setDuration(1000);
  }

  public void updateShowA() {
    // An alpha above 0.99 means A is showing, so the next run hides it.
    if(viewA.getAlpha() > 0.99) {
      showA = true;
    } else {

      showA = false;
    }
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    super.applyTransformation(interpolatedTime, t);
    if(showA) {
      viewA.setAlpha(1 - interpolatedTime);
      viewB.setAlpha(interpolatedTime);

      // getWidth() / 4 is integer division, so a 402 px view moves at most 100 px.
      viewA.setTranslationX(-viewA.getWidth() / 4 * interpolatedTime);
      viewB.setTranslationX(viewB.getWidth() / 4 * (1 - interpolatedTime));
    } else {
      viewA.setAlpha(interpolatedTime);

      viewB.setAlpha(1 - interpolatedTime);
      viewA.setTranslationX(-viewA.getWidth() / 4 * (1 - interpolatedTime));
      viewB.setTranslationX(viewB.getWidth() / 4 * interpolatedTime);
    }
  }
}
