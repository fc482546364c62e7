/*
 * Static helpers for layouts written in sketch units, a coordinate space that is
 * WildCardConstructor.SKETCH_WIDTH wide and as tall as the screen's aspect ratio makes it.
 * fitToScreen walks a layer JSON tree and shrinks frame heights that would run past that height,
 * saving the original so the fit can be redone. convertSketchToPixel and convertPixelToSketch
 * scale by the ratio of screen width to sketch width. createTextView builds a styled
 * WildCardTextView from a layer's textSpec. The rest are small checks for screen size class,
 * hardware acceleration and colour darkness, plus a static cache of image pixel heights.
 */
package kr.co.ralnodor.devil;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 공통유틸리티 클래스
 */
public class WildCardUtil {
    public static float SKETCH_STATUS_BAR_HEIGHT;

	public static void fitToScreen(JSONObject layer) throws Exception {
		fitToScreenRecur(layer, 0, getSketchHeight());
	}
	/**
	 * marginBottom is added to the height limit, so a positive value lets layers reach that much
	 * further down before they are cut.
	 */
	public static void fitToScreen(JSONObject layer, float marginBottom) throws Exception {
		fitToScreenRecur(layer, 0, getSketchHeight() + marginBottom);
	}

	/**
	 * parentTop accumulates each ancestor's y, because a child's y is relative to its parent.
	 * Every visited layer must have a "frame" object, or frame.optInt throws.
	 */
	private static void fitToScreenRecur(JSONObject layer, float parentTop, float maxHeight) throws Exception {

		JSONObject frame = layer.optJSONObject("frame");
		int alignment = frame.optInt("alignment");

		//alignment가 하단정렬일경우는 하단에 붙어서 가야함
		if (alignment == Gravity.BOTTOM || alignment == (Gravity.BOTTOM | Gravity.LEFT)|| alignment == (Gravity.BOTTOM | Gravity.RIGHT)|| alignment == (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)) {
			return;
		}

		//blockdrawer 마켓 컴포넌트는 건드리지 않는다.
		if (layer.has("market") && "kr.co.ralnodor.blockdrawer".equals(layer.optJSONObject("market").optString("type"))) {
			return;
		}


		float h = (float)frame.optDouble("h");
		float y = (float)frame.optDouble("y");
		// Example: parent at 100 and y 20 give startY 120.
		float startY = parentTop + y;

        //화면 높이를 넘으면 원래 높이를 보관하고 높이를 줄인다
        {
            // Recomputing from the saved original height means repeated fits never shrink an
            // already shrunk value, and a fit where it fits again gets it back. A layer that
            // starts below maxHeight gets height 0.
            if (frame.has("beforeFitH")) {
                h = (float)frame.optDouble("beforeFitH");
            }
            float endY = startY + h;

            if (endY > maxHeight) {
                frame.put("beforeFitH", h);
                // Example: startY 120, h 600, maxHeight 640 give endY 720, so 600 is saved and h
                // becomes 520.
                frame.put("h", Math.max(0, h - (endY - maxHeight)));
            } else if (frame.has("beforeFitH")) {
                frame.put("h", h);
            }
        }


		JSONArray layers = layer.optJSONArray("layers");
		// Layers marked with arrayContent are themselves fitted, but their children are not.
		if (layers != null && layer.opt("arrayContent") == null) {
			for (int i = 0; i < layers.length(); i++) {
				JSONObject o = layers.optJSONObject(i);
				fitToScreenRecur(o, startY, maxHeight);
			}
		}

	}

	public static float getSketchHeight() {
		int screenWidth = FlexScreen.getInstance().getScreenWidth();
		int screenHeight = FlexScreen.getInstance().getScreenHeight();
		// Example: a 1080x1920 screen gives SKETCH_WIDTH * 1920 / 1080, keeping the sketch at the
		// screen's aspect ratio.
		float sketchHeight = ((float)WildCardConstructor.SKETCH_WIDTH * screenHeight / screenWidth);
		return sketchHeight;
	}


	public static boolean isEmpty(String s) {
		return s == null || "".equals(s);
	}

	public static Rect locateView(View v) {
		Rect loc = new Rect();
		int[] location = new int[2];

		if (v == null) {
			return loc;
		}
		v.getLocationOnScreen(location);

		loc.left = location[0];
		loc.top = location[1];
		loc.right = loc.left + v.getWidth();
		loc.bottom = loc.top + v.getHeight();

		return loc;
	}

	public static int convertSketchToPixel(Context ctx, float sketchNumber) {
		int screenWidth = FlexScreen.getInstance().getScreenWidth();

		float ratio = (float)screenWidth / WildCardConstructor.SKETCH_WIDTH;
		// The result is truncated toward zero: with a ratio of 3, a sketch value of 10.5 gives 31.
		float result = sketchNumber * ratio;

		return (int)result;
	}

	public static float convertPixelToSketch(Context ctx, float pixelNumber) {
		int screenWidth = FlexScreen.getInstance().getScreenWidth();
		return pixelNumber * ((float)WildCardConstructor.SKETCH_WIDTH/ screenWidth);
	}

    public static boolean isTablet(Context context) {

        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

        // The large and xlarge screen size buckets count as tablet; normal and small do not.
        return (xlarge || large);
    }


    /**
     * Checks the window flag first, then the activity's manifest flag; if the activity cannot be
     * found, the result is false.
     */
    public static boolean hasHardwareAcceleration(Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0) {
                return true;
            }
        }

        try {
            PackageManager pm = activity.getPackageManager();
            ActivityInfo info = pm.getActivityInfo(activity.getComponentName(), 0);

            if ((info.flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;
    }



    public static WildCardTextView createTextView(Context ctx, View v, JSONObject layer, String txt, WildCardMeta meta, WildCardConstructor.TextTranslater translater, Typeface fontType, WildCardConstructor.TextProcessCallback textProcessCallback) {
        WildCardTextView tv = new WildCardTextView(ctx);
        if ("Y".equals(layer.optString("textSelection"))) {
            tv.setTextIsSelectable(true);
        }
        tv.setMinimumHeight(v.getMinimumHeight());


        JSONObject textSpec = layer.optJSONObject("textSpec");

        // The callback runs before text and style are applied and receives the raw txt, so
        // anything it sets on gravity, colour, size or typeface is replaced below.
        if (WildCardConstructor.textViewCreatedCallback != null) {
            WildCardConstructor.textViewCreatedCallback.textCreated(tv, txt, meta);
        }

        if (textSpec == null) {
            // Without a textSpec the text is centred, black, size 12 in the default unit (sp),
            // with no padding; only the translator is applied.
            tv.setGravity(Gravity.CENTER | Gravity.CENTER);
            tv.setTextColor(0xFF000000);
            tv.setTextSize(12);
            tv.setPadding(0, 0, 0, 0);
            txt = translater != null ? translater.trans(txt) : txt;
            tv.setText(txt);

        } else {
            // A "text" value in textSpec replaces txt. Each U+2028 line separator becomes a
            // newline before translation.
            txt = textSpec.optString("text", txt);
            txt = txt.replaceAll(String.valueOf((char)0x2028), "\n");
            txt = translater != null ? translater.trans(txt) : txt;
            tv.setText(txt);

            if (textSpec.optBoolean("bold") == true) {
                // Bold with no font uses the default typeface in bold.
                tv.setTypeface(fontType == null ? null : fontType, Typeface.BOLD);
            } else {
                if (fontType != null) {
                    tv.setTypeface(fontType);
                }
            }

            if (textSpec.optBoolean("stroke") == true) {
                tv.setStroke(true);
            }


            int valignment = textSpec.optInt("valignment", 1); //top 0 Center 1 bottom 2
            int align = textSpec.optInt("alignment", 1); //Left 3 Center 17 right 5
            // 3 and 5 already equal Gravity.LEFT and Gravity.RIGHT. 17 equals Gravity.CENTER and
            // is narrowed to horizontal centring, so valignment alone sets the vertical part.
            // Example: alignment 17 with valignment 2 gives CENTER_HORIZONTAL | BOTTOM. Codes
            // outside these lists pass through as raw gravity bits.
            if (align == 3) { //R L calign
                align = Gravity.LEFT;
            } else if (align == 17) {
                align = Gravity.CENTER_HORIZONTAL;
            } else if (align == 5) {
                align = Gravity.RIGHT;
            }

            if (valignment == 0) { //U M D valign
                valignment = Gravity.TOP;
            } else if (valignment == 1) {
                valignment = Gravity.CENTER_VERTICAL;
            } else if (valignment == 2) {
                valignment = Gravity.BOTTOM;
            }

            tv.setGravity(align | valignment);
            // A missing or malformed textColor makes Color.parseColor throw. textProcessCallback
            // must be non-null whenever textSpec exists, and its result is applied in dip.
            tv.setTextColor(Color.parseColor(textSpec.optString("textColor")));
            float textSize = textProcessCallback.getTextSizeDip(textSpec.optInt("textSize"));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        }
        return tv;
    }




	/**
	 * Shared across all callers for the life of the process; nothing here removes entries.
	 */
	static Map<String, Integer> cachedImagePixelHeight = new HashMap<String, Integer>();

	static void cachedImagePixelHeight(String key, int value) {
		cachedImagePixelHeight.put(key, value);
	}

	static Integer getCachedImagePixelHeight(String key) {
		return cachedImagePixelHeight.get(key);
	}

	public static boolean isColorDark(int color) {
		// Weighted luminance from 0 to 1: pure red gives 0.299 and counts as dark, pure green
		// gives 0.587 and does not, and anything below 0.3 is dark.
		double brightness = 0.299 * Color.red(color) / 255 + 0.587 * Color.green(color) / 255 + 0.114 * Color.blue(color) / 255;
		if(brightness<0.3){
			return true;
		}else{
			return false;
		}
	}

}
