/*
 * Binds a named view event to an ordered list of actions and runs them. Actions come either from
 * callers through addAction or from a JSON array whose string entries are each parsed by
 * Action.parse. doAllActions then runs every action with this trigger as its argument.
 */
package kr.co.ralnodor.devil.trigger;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.action.Action;

import org.json.JSONArray;

public class Trigger {

	//Node Event Flag
	public static final String APPLY_RULE_ALL = "applyRuleAll";
	public static final String NODE_IMPRESSED = "nodeImpressed";
	public static final String NODE_CLICKED = "nodeClicked";
	public static final String VIEW_PAGER_CHANGED = "viewPagerChanged";
	public static final String NODE_NAME_ROOT = "NODE_NAME_ROOT";

	public String type;
	public String nodeName;
	public View node;

	List<Action> actions = new ArrayList<Action>();


	public Trigger(Context context, WildCardMeta meta , String type, String nodeName, View node){
		this.type = type;
		this.nodeName = nodeName;
		this.node = node;
	}
	public Trigger(Context context, WildCardMeta meta , String type, String nodeName, View node, JSONArray actions){
		this.type = type;
		this.nodeName = nodeName;
		this.node = node;
		// Each entry is read with optString and parsed as one action statement, keeping array
		// order.
		for(int i = 0;i<actions.length();i++){
			addAction(Action.parse(context,meta,actions.optString(i)));
		}
	}

	public void addAction(Action action){actions.add(action);}
	public void addAction(List<Action> actions){this.actions.addAll(actions);}

	public void doAllActions(){
		for(Action action : actions){
			try{
				// A failing action is logged and skipped, so the remaining actions still run.
				action.act(this);
			}catch (Exception e){
				WildCardTrace.e(e);
			}
		}
	}
	/**
	 * Returns the live list, so a caller's changes affect later doAllActions runs.
	 */
	public List<Action> getActions(){return actions; }

}
