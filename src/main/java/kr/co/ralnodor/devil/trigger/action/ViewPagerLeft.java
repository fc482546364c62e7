package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;

import kr.co.ralnodor.devil.WildCardMeta;

/**
 * viewPagerLeft(node): moves the pager of the node one page back.
 */
public class ViewPagerLeft extends ViewPagerRight {

	public ViewPagerLeft(Context context, WildCardMeta meta, String node){
		super(context, meta, node);
		this.step = -1;
	}
}
