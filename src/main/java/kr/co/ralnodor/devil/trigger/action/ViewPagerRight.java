package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.Trigger;

/**
 * viewPagerRight(node): moves the pager of the node one page forward. The node is looked up like
 * in ViewPagerScroll: this meta first, then each ancestor.
 */
public class ViewPagerRight extends Action {

	String node;
	int step = 1;

	public ViewPagerRight(Context context, WildCardMeta meta, String node){
		super(context, meta);
		this.node = node;
	}

	@Override
	public void act(Trigger trigger) {
		super.act(trigger);
		try {
			WildCardFrameLayout nodeView = null;
			for (WildCardMeta m = meta; m != null && nodeView == null; m = m.parentMeta) {
				nodeView = (WildCardFrameLayout) m.generatedViews.get(node);
			}
			ViewPager pager = (ViewPager) nodeView.getChildAt(0);
			pager.setCurrentItem(pager.getCurrentItem() + step);
		}catch (Exception e){
			WildCardTrace.e(e);
		}
	}
}
