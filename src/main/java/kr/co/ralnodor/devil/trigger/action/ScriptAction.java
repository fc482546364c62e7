package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.trigger.Trigger;

/**
 * Runs a script (clickJavascript, longClickJavascript) in the current Jevil context, with this
 * meta's data as thisData. The trigger's view becomes the meta's last clicked view, which popups
 * such as popupSelect anchor to.
 */
public class ScriptAction extends Action {

	String script;

	public ScriptAction(Context context, WildCardMeta meta, String script){
		super(context, meta);
		this.script = script;
	}

	@Override
	public void act(Trigger trigger) {
		super.act(trigger);
		meta.lastClick = trigger.node;
		try {
			JevilInstance instance = JevilInstance.getCurrentInstance();
			instance.getJevilCtx().code(instance.getActivity(), script, meta.correspondData, meta, new JevilCtx.CodeComplete() {
				@Override
				public void complete(boolean isSuccess, String message) {
				}
			});
		}catch (Exception e){
			DevilExceptionHandler.handle(e);
		}
	}
}
