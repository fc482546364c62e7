/*
 * Scrolls a single-line TextView sideways like a marquee when its measured text is at least as
 * wide as the view. The first pass slides the text out to the left over 5 s. Each repeat then runs
 * 10 s and moves the text from the right across to the left. start() builds the animation and
 * launches it after a 2 s delay.
 */
package kr.co.ralnodor.devil.core.ani;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DevilTextSlidingAnimation extends Animation {
  private static final float SPEED = 0.3f;

  TextView textView;

  //  측정된 텍스트 너비
  int textWidth;

  boolean over = false;
  boolean first;

  public DevilTextSlidingAnimation(TextView textView) {
    this.textView = textView;
    setInterpolator(new LinearInterpolator());
    setDuration(5000);
    setRepeatCount(2000);

    // Text width is measured only on Android Q or later; on older releases textWidth stays 0.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
      Paint textPaint = new Paint();
      textPaint.setTypeface(this.textView.getTypeface());
      textPaint.setTextSize(textView.getTextSize());

      Rect bounds = new Rect();
      textPaint.getTextBounds(textView.getText(), 0, textView.getText().length(), bounds);

      textWidth = bounds.width();
    }
    first = true;
    setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        // The view is given left-aligned FrameLayout params at least 100 px wider than the text,
        // with the old margins kept, so the moving text is not clipped; the view must sit in a
        // FrameLayout.
        over = textWidth >= textView.getWidth();
        FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) textView.getLayoutParams();
        FrameLayout.LayoutParams nl = new FrameLayout.LayoutParams(Math.max(textView.getWidth(), textWidth + 100), textView.getLayoutParams().height, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        nl.leftMargin = l.leftMargin;
        nl.rightMargin = l.rightMargin;
        textView.setLayoutParams(nl);
      }

      @Override
      public void onAnimationEnd(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {
        first = false;
        // Later passes cover twice the distance, so their duration doubles to 10 s.
        setDuration(10000);
      }
    });
  }

  public static void start(TextView v) {
    DevilTextSlidingAnimation marqueeAnim = new DevilTextSlidingAnimation(v);
    marqueeAnim.setStartOffset(2000);
    v.startAnimation(marqueeAnim);
    v.setLines(1);
    v.setMaxLines(1);
    v.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    super.applyTransformation(interpolatedTime, t);

    if (over == false)
      return;

    float f;

    if (first == true) {
      f = -1 * Math.max(textView.getWidth(), textWidth) * (interpolatedTime);
    } else {
      int maxWidth = Math.max(textView.getWidth(), textWidth);
      // For maxWidth 300, the offset runs from 300 at time 0, through 0 at 0.5, to -300 at 1.
      f = -1 * (maxWidth * 2) * (interpolatedTime) + maxWidth;
    }

    textView.setTranslationX(f);
  }

}
