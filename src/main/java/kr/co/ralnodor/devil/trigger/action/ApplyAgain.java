package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;
import android.view.View;

import kr.co.ralnodor.devil.ReplaceRule;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.Trigger;

/**
 * update(node): applies again, with this meta's data, the rules of the node and of every layer
 * inside it, so changed data shows there.
 */
public class ApplyAgain extends Action {

	String node;

	public ApplyAgain(Context context, WildCardMeta meta, String node){
		super(context, meta);
		this.node = node;
	}

	@Override
	public void act(Trigger trigger) {
		super.act(trigger);
		try {
			View nodeView = meta.generatedViews.get(node);
			for (ReplaceRule rule : meta.replaceRules) {
				// A rule belongs to the node when its view is the node or lies inside it.
				View v = rule.replaceView;
				while (v != null && v != nodeView) {
					v = v.getParent() instanceof View ? (View) v.getParent() : null;
				}
				if (v != null) {
					WildCardConstructor.applyRuleCore(context, meta, rule, meta.correspondData);
				}
			}
		}catch (Exception e){
			WildCardTrace.e(e);
		}
	}
}
