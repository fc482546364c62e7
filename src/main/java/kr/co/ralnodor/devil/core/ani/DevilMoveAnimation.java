/*
 * Animates a view inside a FrameLayout by interpolating its left and top margins, width and height
 * on every frame and requesting layout. It can be built from a JSON option or from explicit start
 * and end values, the form the morphing builder uses.
 */
package kr.co.ralnodor.devil.core.ani;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import kr.co.ralnodor.devil.WildCardUtil;

import org.json.JSONObject;

public class DevilMoveAnimation extends Animation {

  float fromX;
  float fromY;
  float fromW;
  float fromH;

  float toX;
  float toY;
  float toW;
  float toH;
  /**
   * -1 keeps the view's current gravity; any value of 0 or more is written on every frame.
   */
  int toGravity = -1;

  private View view;

  public DevilMoveAnimation(Context context, View view, JSONObject option) {
    FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) view.getLayoutParams();

    this.view = view;

    fromX = fl.leftMargin;
    // An absent key keeps the current param, and a present one is converted with
    // WildCardUtil.convertSketchToPixel. A non-integer value reads as 0 before conversion.
    toX = option.opt("x") == null ? fl.leftMargin : WildCardUtil.convertSketchToPixel(context, option.optInt("x", 0));
    fromY = fl.topMargin;
    toY = option.opt("y") == null ? fl.topMargin : WildCardUtil.convertSketchToPixel(context, option.optInt("y", 0));
    fromW = fl.width;
    toW = option.opt("w") == null ? fl.width : WildCardUtil.convertSketchToPixel(context, option.optInt("w", 0));
    fromH = fl.height;
    toH = option.opt("h") == null ? fl.height : WildCardUtil.convertSketchToPixel(context, option.optInt("h", 0));

    // Duration defaults to 300 ms.
    long duration = option.optLong("duration", 300);

    setInterpolator(new DecelerateInterpolator());
    setDuration(duration);
  }

  public DevilMoveAnimation(View v, float fromX, float toX, float fromY, float toY, float fromW, float toW, float fromH, float toH, int toGravity, long duration){
    this.fromX = fromX;
    this.toX = toX;
    this.fromY = fromY;
    this.toY = toY;
    this.fromW = fromW;
    this.toW = toW;
    this.fromH = fromH;
    this.toH = toH;
    this.toGravity = toGravity;
    this.view = v;
    setInterpolator(new DecelerateInterpolator());
    setDuration(duration);
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    super.applyTransformation(interpolatedTime, t);

    FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams) view.getLayoutParams();

    // Each value is the start plus the decelerated fraction of the change, truncated to int: for
    // fromX 0 and toX 100 at an interpolated time of 0.5, the left margin becomes 50.
    layoutParam.leftMargin = (int) ((toX - fromX) * interpolatedTime + fromX);
    layoutParam.topMargin = (int) ((toY - fromY) * interpolatedTime + fromY);

    layoutParam.width = (int) ((toW - fromW) * interpolatedTime + fromW);
    layoutParam.height = (int) ((toH - fromH) * interpolatedTime + fromH);

    if(toGravity >= 0) {
      layoutParam.gravity = toGravity;
    }
    view.requestLayout();
  }

}
