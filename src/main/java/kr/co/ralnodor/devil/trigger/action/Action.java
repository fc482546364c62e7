/*
 * Base class for trigger actions, plus the parser that turns a statement such as name(arg1, arg2)
 * into one. parse splits off the name and arguments, picks a built-in subclass by prefix, and
 * otherwise falls back to a custom action. parseAndConducts and conduct parse and run statements
 * at once, while script hands the raw text to ScriptAction.
 */
package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.trigger.Trigger;

public abstract class Action {

	protected Context context;
	protected WildCardMeta meta;

	public Action(Context context, WildCardMeta meta){
		this.context = context;
		this.meta = meta;
	}

	/**
	 * Does nothing by default; subclasses override it and call it first.
	 */
	public void act(Trigger trigger){}

	public static Action parse(Context context, WildCardMeta meta, String statment){
		// For "setText(title, $.name)" the name is "setText" and the parameters are "title" and
		// "$.name". Arguments are split at every comma, so no single argument can contain one.
		int index = statment.indexOf("(");
		String action = statment;
		if(index >= 0){
			action = statment.substring(0,index);
		}
		List<String> params = new ArrayList<String>();
		String parameters = statment.substring(index + 1, statment.lastIndexOf(")"));
		String[] split = parameters.split(",");
		for(String parameter : split){
			params.add(parameter.trim());
		}
		// Prefixes are tested on the whole statement in this order. viewPagerScroll, setText and
		// setValue read two arguments, the other built-ins one, and those arguments must be
		// present.
		if(statment.startsWith("viewPagerRight")){
			return new ViewPagerRight(context, meta, params.get(0));
		}else if(statment.startsWith("viewPagerLeft")){
			return new ViewPagerLeft(context, meta, params.get(0));
		}else if(statment.startsWith("viewPagerScroll")){
			return new ViewPagerScroll(context, meta, params.get(0), params.get(1));
		}else if(statment.startsWith("update")){
			return new ApplyAgain(context, meta, params.get(0));
		}else if(statment.startsWith("setText")){
			return new SetTextAction(context, meta, params.get(0), params.get(1));
		}else if(statment.startsWith("startAnimation")){
			return new LottieAnimationStart(context, meta, params.get(0));
		}else if(statment.startsWith("setValue")){
			return new SetValue(context, meta, params.get(0), params.get(1));
		}else{
			// Unknown names become CustomInstanceAction when the meta has a constructor callback,
			// otherwise CustomAction; both get the bare name and every argument.
			if(meta.wildCardConstructorInstanceCallback!=null){
				return new CustomInstanceAction(context, meta, action, params);
			}else {
				return new CustomAction(context, meta, action, params);
			}
		}
	}

	public static void parseAndConducts(Trigger trigger, String statements, Context context, WildCardMeta meta){
		// Statements are separated by a pipe and each is parsed and run at once, in order; an
		// exception in one stops the rest.
		String[] split = statements.split("\\|");
		for(String statement : split){
			conduct(trigger, statement, context, meta);
		}
	}

	public static void conduct(Trigger trigger, String statement, Context context, WildCardMeta meta){
		Action action = parse(context, meta, statement);
		action.act(trigger);
	}

	public static void script(Trigger trigger, String statement, Context context, WildCardMeta meta){
		ScriptAction action = new ScriptAction(context, meta, statement);
		action.act(trigger);
	}

}
