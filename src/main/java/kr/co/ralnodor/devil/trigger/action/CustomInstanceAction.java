package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;

import java.util.List;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.trigger.Trigger;

/**
 * A custom action of a layout built with an instance callback (a screen): the screen's
 * onInstanceCustomAction gets it first, and an action the screen does not handle (returns false)
 * goes on to the app's handler like CustomAction.
 */
public class CustomInstanceAction extends CustomAction {

	public CustomInstanceAction(Context context, WildCardMeta meta, String action, List<String> params){
		super(context, meta, action, params);
	}

	@Override
	public void act(Trigger trigger) {
		if (!meta.wildCardConstructorInstanceCallback.onInstanceCustomAction(context, meta, action, params, trigger.node)) {
			super.act(trigger);
		}
	}
}
