/*
 * Puts a drawing surface over the market layer and turns finger strokes into a PNG file.
 * initialize adds a full-size PaintView to replaceView, so it must run before saveImage, isEmpty
 * or clear, which all use that view. Touches append Path objects to the view's stroke list and
 * onDraw strokes every one. saveImage renders the view into a bitmap, writes it to the app's
 * external pictures directory and reports the outcome to the listener as JSON. isEmpty and clear
 * read and reset the same stroke list.
 */
package kr.co.ralnodor.devil.market.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.market.MarketComponent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signature pad of a market layer: finger strokes are drawn in black over the layer, and
 * saveImage writes them as a PNG file (transparent where nothing was drawn).
 */
public class DevilPaintMarketComponent extends MarketComponent {

    /**
     * Receives the JSON object built by saveImage, synchronously on the thread that called
     * saveImage.
     */
    public interface DevilPaintMarketComponentListener {
        void onSave(JSONObject data);
    }

    /**
     * Null until initialize runs.
     */
    PaintView paintView;

    public DevilPaintMarketComponent(Context context, JSONObject marketJson, WildCardMeta meta, WildCardFrameLayout replaceView) {
        super(context, marketJson, meta, replaceView);
    }

    @Override
    public void initialize() {
        super.initialize();
        paintView = new PaintView(context);
        // MATCH_PARENT makes the surface cover the whole layer, so the saved image has the layer's
        // size.
        replaceView.addView(paintView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Calls back with r (whether the file was written) and url, the path of the PNG.
     */
    public void saveImage(DevilPaintMarketComponentListener listener) {
        // ARGB_8888 keeps an alpha channel, so pixels no stroke touched stay transparent in the
        // PNG.
        Bitmap bitmap = Bitmap.createBitmap(paintView.getWidth(), paintView.getHeight(), Bitmap.Config.ARGB_8888);
        paintView.draw(new Canvas(bitmap));
        // The millisecond timestamp gives each save its own name, such as paint_1700000000000.png,
        // so an earlier file is not overwritten.
        String path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/paint_" + System.currentTimeMillis() + ".png";
        boolean saved;
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value has no effect; a false return from compress is
            // reported as r false.
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            DevilExceptionHandler.handle(e);
            saved = false;
        }
        try {
            JSONObject result = new JSONObject().put("r", saved);
            if (saved) {
                result.put("url", path);
            }
            // A JSONException skips the callback, so the listener is not called in that case.
            listener.onSave(result);
        } catch (JSONException e) {
            DevilExceptionHandler.handle(e);
        }
    }

    public boolean isEmpty() {
        // A single tap already adds a stroke, so it makes the pad non-empty.
        return paintView.strokes.isEmpty();
    }

    public void clear() {
        paintView.strokes.clear();
        // Without invalidate the old strokes would stay on screen until the next redraw.
        paintView.invalidate();
    }

    /**
     * Each touch from down to up is one stroke; a tap leaves a dot.
     */
    static class PaintView extends View {
        /**
         * Strokes in the order they were started; onDraw paints them in this order.
         */
        List<Path> strokes = new ArrayList<>();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PaintView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The width is 3 dp, so on a density 2.0 screen strokes are 6 px wide.
            paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Keeps a scrolling parent from taking the stroke.
                getParent().requestDisallowInterceptTouchEvent(true);
                Path path = new Path();
                path.moveTo(x, y);
                // The zero-length segment is what the round cap turns into a dot.
                path.lineTo(x, y);
                strokes.add(path);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Extends the stroke begun by the last ACTION_DOWN.
                strokes.get(strokes.size() - 1).lineTo(x, y);
            }
            invalidate();
            // Returning true claims the gesture, so the view keeps getting the MOVE events that
            // follow DOWN.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Path path : strokes) {
                canvas.drawPath(path, paint);
            }
        }
    }
}
