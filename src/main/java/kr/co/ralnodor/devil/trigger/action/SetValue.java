/*
 * Writes an interpreted value into the meta's bound data at a path whose segments are separated by
 * '>'.
 */
package kr.co.ralnodor.devil.trigger.action;

import android.content.Context;

import kr.co.ralnodor.devil.MappingSyntaxInterpreter;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.trigger.Trigger;

import org.mozilla.javascript.NativeObject;

public class SetValue extends Action {

	String toJsonPath;
	String value;

	public SetValue(Context context, WildCardMeta meta, String toJsonPath, String value ){
		super(context,meta);
		this.toJsonPath = toJsonPath;
		this.value = value;
	}

	@Override
	public void act(Trigger trigger) {
		super.act(trigger);
		// The value is interpreted first, so it can be a data expression; the resulting string is
		// what gets stored.
		String value = MappingSyntaxInterpreter.interpret(this.value, meta.correspondData);
		String jsonPath = this.toJsonPath;
		NativeObject json = meta.correspondData;
		// For "user>profile>name" the parent "user>profile" is resolved and "name" is the key
		// written. With no '>', the whole path is a key on the root data.
		int lastSeparator = toJsonPath.lastIndexOf(">");
		if(lastSeparator!=-1){
			String parentPath = this.toJsonPath.substring(0, lastSeparator);
			jsonPath = this.toJsonPath.substring(lastSeparator + 1);
			json = (NativeObject) MappingSyntaxInterpreter.getJsonWithPath(meta.correspondData, parentPath);
		}
		try {
			JevilUtil.put(json, jsonPath, value);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

}
