/*
 * Moves a named view pager to the page given by an expression over the bound data.
 */
package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import kr.co.ralnodor.devil.MappingSyntaxInterpreter;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.Trigger;

public class ViewPagerScroll extends Action{

	String node;
	String scrollToExpression;

	public ViewPagerScroll(Context context, WildCardMeta meta, String node, String scrollToExpression){
		super(context, meta);
		this.node = node;
		this.scrollToExpression = scrollToExpression;
	}

	@Override
	public void act(Trigger trigger) {
		super.act(trigger);
		try {
			WildCardFrameLayout nodeView = (WildCardFrameLayout) meta.generatedViews.get(node);
			// not found here: search the parent metas
			if (nodeView == null) {
				// The nearest ancestor meta holding the name wins, so an inner node shadows an
				// outer node with the same name.
				WildCardMeta parentMeta = meta.parentMeta;
				while (parentMeta != null) {
					nodeView = (WildCardFrameLayout) parentMeta.generatedViews.get(node);
					if (nodeView != null) {
						break;
					}
					parentMeta = parentMeta.parentMeta;
				}
			}
			ViewPager pager = (ViewPager) nodeView.getChildAt(0);
			// The expression must resolve to an integer string: for "2" the pager shows its third
			// page. Non-numeric text or a node never found is only logged.
			int index = Integer.parseInt(MappingSyntaxInterpreter.interpret(scrollToExpression, meta.correspondData));
			pager.setCurrentItem(index);
		}catch (Exception e){
			WildCardTrace.e(e);
		}
	}
}
