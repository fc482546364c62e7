package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;

import com.airbnb.lottie.LottieAnimationView;

import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.Trigger;

/**
 * startAnimation(node): plays the Lottie animation of the node (its first child), as built by a
 * "lottie" or "icon" layer.
 */
public class LottieAnimationStart extends Action {

	String node;

	public LottieAnimationStart(Context context, WildCardMeta meta, String node){
		super(context, meta);
		this.node = node;
	}

	@Override
	public void act(Trigger trigger) {
		super.act(trigger);
		try {
			WildCardFrameLayout nodeView = (WildCardFrameLayout) meta.generatedViews.get(node);
			((LottieAnimationView) nodeView.getChildAt(0)).playAnimation();
		}catch (Exception e){
			WildCardTrace.e(e);
		}
	}
}
