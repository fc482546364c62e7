/*
 * Builds one AnimationSet that morphs a laid-out block into the layout of another block. The
 * target block is built from its JSON and filled with the current activity's data.
 * compareViewRecur then walks both trees, matching children by name. Matched pairs get move and
 * alpha animations, origin-only children fade out, and target-only children are moved into the
 * origin tree and fade in. Every child animation shares the set's duration.
 */
package kr.co.ralnodor.devil.core.ani;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;

public class DevilMorphingAnimation {


  /**
   * The view must be a WildCardFrameLayout with FrameLayout params. "block" is a block id, or a
   * "#name" reference to a block by name.
   */
  public static Animation construct(Context context, View view, JSONObject animoBlockJson) {

    FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) view.getLayoutParams();
    String blockId = animoBlockJson.optString("block");

    WildCardFrameLayout originView = (WildCardFrameLayout) view;
    WildCardFrameLayout targetView = null;

    // A "#name" value is resolved to a block id by name before the JSON is looked up.
    if(blockId.startsWith("#")) {
      String blockName = blockId.replace("#", "");
      blockId = WildCardConstructor.getInstance().getBlockIdByName(blockName);
    }

    JSONObject jsonObject = WildCardConstructor.getInstance().getBlockJson(blockId);
    // 페이지에 적용된 데이터를 적용한다.
    DevilActivity act = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
    targetView = (WildCardFrameLayout) WildCardConstructor.constructLayer(context, null, jsonObject, act);
    // applyRule fills the freshly built target with the activity's data, so the comparison sees
    // the values the page would show.
    WildCardConstructor.applyRule(context, targetView, act.data);

    // 여기서 두개의 뷰를 비교한다.
    AnimationSet animationSet = new AnimationSet(true);

    // Duration defaults to 300 ms and is read back through getDuration() for each child animation,
    // so it must be set before compareViewRecur runs.
    long duration = animoBlockJson.optLong("duration", 300);
    animationSet.setInterpolator(new DecelerateInterpolator());
    animationSet.setDuration(duration);

    compareViewRecur(originView, targetView, animationSet, 0);
    return animationSet;
  }

  public static void compareViewRecur(WildCardFrameLayout originView, WildCardFrameLayout targetView, AnimationSet animationSet, int depth) {
    // The root pair at depth 0 only leads to its children; its own position, size and alpha are
    // not animated.
    if(depth > 0) {
      // origin view에 대한 조작을 해야 함.
      FrameLayout.LayoutParams originPara = (FrameLayout.LayoutParams) originView.getLayoutParams();
      FrameLayout.LayoutParams targetPara = (FrameLayout.LayoutParams) targetView.getLayoutParams();

      // The origin's laid-out left and top are compared with the target's margins, so a view is
      // animated when its place or its size params differ.
      if (originView.getLeft() != targetPara.leftMargin || originView.getTop() != targetPara.topMargin || originPara.width != targetPara.width || originPara.height != targetPara.height) {
        DevilMoveAnimation move = new DevilMoveAnimation(originView, originView.getLeft(), targetPara.leftMargin, originView.getTop(), targetPara.topMargin, originPara.width, targetPara.width, originPara.height, targetPara.height, targetPara.gravity, animationSet.getDuration());
        animationSet.addAnimation(move);
      }

      if (originView.getAlpha() != targetView.getAlpha()) {
        DevilAlphaAnimation alpha = new DevilAlphaAnimation(originView, originView.getAlpha(), targetView.getAlpha(), animationSet.getDuration());
        animationSet.addAnimation(alpha);
      }
    }

    // Target children are indexed by name; if two share a name, the later one replaces the
    // earlier. Children that are not WildCardFrameLayout are ignored on both sides.
    Map<String, WildCardFrameLayout> targetViewChildren = new HashMap<>();
    for(int i = 0; i < targetView.getChildCount(); i++) {
      View c = targetView.getChildAt(i);
      if(c instanceof WildCardFrameLayout) {
        targetViewChildren.put(((WildCardFrameLayout) c).getName(), (WildCardFrameLayout) c);
      }
    }

    for(int i = 0; i < originView.getChildCount(); i++) {
      View c = originView.getChildAt(i);
      if(c instanceof WildCardFrameLayout) {
        WildCardFrameLayout ch = (WildCardFrameLayout) c;
        WildCardFrameLayout targetChild = targetViewChildren.get(ch.getName());
        if(targetChild != null) {
          targetViewChildren.remove(ch.getName());
          compareViewRecur(ch, targetChild, animationSet, depth + 1);
        } else {
          // Origin-only children fade out but stay in the tree; DevilAlphaAnimation sets their
          // alpha to 1 at once.
          DevilAlphaAnimation alpha = new DevilAlphaAnimation(ch, 1.0f, 0.0f, animationSet.getDuration());
          animationSet.addAnimation(alpha);
        }
      }
    }

    Object[] keys = targetViewChildren.keySet().toArray();

    for(Object key : keys) {
      WildCardFrameLayout tagetChild = targetViewChildren.get(key);
      // A view can have only one parent, so the new child is detached from the target before it is
      // added to the origin, where it starts fully transparent.
      targetView.removeView(tagetChild);
      originView.addView(tagetChild);
      // 추가되었으니 alpha 체크.
      DevilAlphaAnimation alpha = new DevilAlphaAnimation(tagetChild, 0.0f, 1.0f, animationSet.getDuration());
      animationSet.addAnimation(alpha);
    }
  }

}
