package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Paint;
import android.widget.TextView;

/**
 * TextView of a "text" layer. With textSpec "stroke" its glyphs are drawn as outlines in the text
 * color instead of filled.
 */
public class WildCardTextView extends TextView {

    public WildCardTextView(Context context) {
        super(context);
    }

    public void setStroke(boolean stroke) {
        getPaint().setStyle(stroke ? Paint.Style.STROKE : Paint.Style.FILL);
        getPaint().setStrokeWidth(stroke ? getResources().getDisplayMetrics().density : 0);
        invalidate();
    }
}
