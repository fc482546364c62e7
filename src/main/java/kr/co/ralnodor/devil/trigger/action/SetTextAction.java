/*
 * Writes a value from the bound data into a named text node. The node is looked up in the meta's
 * generated views and must be a frame layout whose first child is the text view. Its text comes
 * from interpreting jsonPath against meta.correspondData.
 */
package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;

import kr.co.ralnodor.devil.MappingSyntaxInterpreter;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.WildCardTextView;
import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.Trigger;

public class SetTextAction extends Action {

	String node;
	String jsonPath;

	public SetTextAction(Context context, WildCardMeta meta, String node, String jsonPath){
		super(context, meta);
		this.node = node;
		this.jsonPath = jsonPath;
	}


	@Override
	public void act(Trigger trigger) {
		super.act(trigger);
		try{
			WildCardFrameLayout nodeView = (WildCardFrameLayout) meta.generatedViews.get(node);
			WildCardTextView textView = (WildCardTextView) nodeView.getChildAt(0);
			textView.setText(MappingSyntaxInterpreter.interpret(jsonPath, meta.correspondData));
		}catch (Exception e){
			// A missing node or a different view layout is only logged.
			WildCardTrace.e(e);
		}
	}

}
