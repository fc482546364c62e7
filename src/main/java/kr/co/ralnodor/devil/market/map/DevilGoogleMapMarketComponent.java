/*
 * Component methods called from script change the shared state: the marker and circle maps and the
 * camera fields. The inner MapView reads that state in onDraw and onTouchEvent. Every change calls
 * mapView.invalidate, so the next frame shows it. mapView is set only in initialize, so the other
 * methods depend on it having run first, which MarketInstance.createMarketComponent does. The view
 * places longitude linearly and latitude with the Mercator formula, scales both by the world size
 * and shifts them so the camera point sits at the view's centre.
 */
package kr.co.ralnodor.devil.market.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;
import kr.co.ralnodor.devil.market.MarketComponent;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * Map of a market layer. A plain view draws, around the camera (lat, lng, zoom) in the Web
 * Mercator projection, the markers and circles the script puts on it, each kept by its "id". A tap
 * on a marker hands the marker to the "click" listener.
 */
public class DevilGoogleMapMarketComponent extends MarketComponent {

    /**
     * onEvent receives the stored marker object itself, not a copy, so changes the listener makes
     * to it also change the marker on the map.
     */
    public interface MapViewListener {
        void onEvent(JSONObject data);
    }

    /**
     * LinkedHashMap keeps insertion order, which is also drawing order and therefore stacking
     * order. Putting an existing id again keeps that id's original position.
     */
    Map<String, JSONObject> markers = new LinkedHashMap<>();
    Map<String, JSONObject> circles = new LinkedHashMap<>();
    /**
     * Keyed by event name; only "click" is read, in MapView.onTouchEvent. Setting a listener for
     * the same event again replaces the earlier one.
     */
    Map<String, MapViewListener> listeners = new HashMap<>();
    /**
     * Until camera() is called, the view is centred on lat 0, lng 0 at zoom 15.
     */
    double cameraLat = 0, cameraLng = 0, cameraZoom = 15;
    MapView mapView;

    public DevilGoogleMapMarketComponent(Context context, JSONObject marketJson, WildCardMeta meta, WildCardFrameLayout replaceView) {
        super(context, marketJson, meta, replaceView);
    }

    /**
     * The map is added while the layer has no other children yet, so the layer's child layers are
     * drawn over it.
     */
    @Override
    public void initialize() {
        super.initialize();
        mapView = new MapView(context);
        replaceView.addView(mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * param: id, lat, lng, and optional title and color. A marker with the same id is replaced.
     */
    public void addMarker(NativeObject param) {
        JSONObject marker = RhinoUtil.toJsonObject(param);
        // A marker without "id" is stored under "", so such markers replace one another.
        markers.put(marker.optString("id"), marker);
        mapView.invalidate();
    }

    /**
     * Overwrites the given keys of the marker with that id; other keys stay.
     */
    public void updateMarker(NativeObject param) {
        JSONObject change = RhinoUtil.toJsonObject(param);
        JSONObject marker = markers.get(change.optString("id"));
        // An unknown id is ignored without error.
        if (marker == null) {
            return;
        }
        try {
            // The change's own "id" is written back with the same value. New lat or lng values
            // move the marker on the next draw.
            Iterator<String> keys = change.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                marker.put(key, change.opt(key));
            }
        } catch (JSONException e) {
            DevilExceptionHandler.handle(e);
        }
        mapView.invalidate();
    }

    public void removeMarker(String id) {
        markers.remove(id);
        mapView.invalidate();
    }

    /**
     * param: id, lat, lng, radius in metres, and optional color (outline) and fillColor.
     */
    public void addCircle(NativeObject param) {
        JSONObject circle = RhinoUtil.toJsonObject(param);
        circles.put(circle.optString("id"), circle);
        mapView.invalidate();
    }

    public void removeCircle(String id) {
        circles.remove(id);
        mapView.invalidate();
    }

    /**
     * param: lat, lng, zoom; a missing key keeps its current value.
     */
    public void camera(NativeObject param) {
        JSONObject camera = RhinoUtil.toJsonObject(param);
        // Each value falls back to the current one; camera({zoom: 10}), for example, changes only
        // the zoom.
        cameraLat = camera.optDouble("lat", cameraLat);
        cameraLng = camera.optDouble("lng", cameraLng);
        cameraZoom = camera.optDouble("zoom", cameraZoom);
        mapView.invalidate();
    }

    public void setMapViewListener(String event, MapViewListener listener) {
        listeners.put(event, listener);
    }

    /**
     * Draws the map state in view pixels; world size is 256dp times 2^zoom.
     */
    class MapView extends View {
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        float density;

        MapView(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(2 * density);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(12 * density);
            text.setColor(Color.BLACK);
        }

        /**
         * Example: density 2 and zoom 15 give 256 × 2 × 32768 = 16,777,216 pixels across the
         * world.
         */
        double worldSize() {
            return 256 * density * Math.pow(2, cameraZoom);
        }

        float screenX(double lng) {
            // 360 degrees of longitude span one world width, and the camera's longitude lands at
            // half the view width. With the world size above and a 1080px-wide view, a point 0.01°
            // east of the camera is about 466px right of centre, at x ≈ 1006.
            return (float) (((lng - cameraLng) / 360d) * worldSize() + getWidth() / 2d);
        }

        float screenY(double lat) {
            // mercatorY grows toward the south, so places north of the camera get a smaller y and
            // appear higher on screen.
            return (float) ((mercatorY(lat) - mercatorY(cameraLat)) * worldSize() + getHeight() / 2d);
        }

        /** 0 at the top of the world, 1 at the bottom. */
        double mercatorY(double lat) {
            double sin = Math.sin(Math.toRadians(lat));
            // At lat 0, sin is 0 and the log is 0, giving 0.5, the middle of the world. Toward
            // ±90° the value grows without bound.
            return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The background is a plain colour with no tiles, and the whole map is redrawn from
            // the maps on every frame.
            canvas.drawColor(Color.parseColor("#EAE6DF"));
            for (JSONObject circle : circles.values()) {
                double lat = circle.optDouble("lat");
                // Metres per pixel at this latitude and zoom.
                double metersPerPixel = 40075016.686 * Math.cos(Math.toRadians(lat)) / worldSize();
                // Example: at the equator with a world size of 16,777,216, one pixel is about
                // 2.389 m, so a radius of 100 draws at about 41.9px.
                float r = (float) (circle.optDouble("radius") / metersPerPixel);
                float x = screenX(circle.optDouble("lng"));
                float y = screenY(lat);
                // Circles are drawn before markers, so markers sit above them. Each circle is a
                // fill and then an outline around the same centre.
                fill.setColor(Color.parseColor(circle.optString("fillColor", "#330000FF")));
                canvas.drawCircle(x, y, r, fill);
                stroke.setColor(Color.parseColor(circle.optString("color", "#0000FF")));
                canvas.drawCircle(x, y, r, stroke);
            }
            // pin is the head radius. The head's centre sits 2·pin above the point, on a stem from
            // the point, so the head's top is at y − 3·pin.
            float pin = 8 * density;
            for (JSONObject marker : markers.values()) {
                float x = screenX(marker.optDouble("lng"));
                float y = screenY(marker.optDouble("lat"));
                fill.setColor(Color.parseColor(marker.optString("color", "#E14835")));
                stroke.setColor(Color.DKGRAY);
                canvas.drawLine(x, y, x, y - pin * 2, stroke);
                canvas.drawCircle(x, y - pin * 2, pin, fill);
                String title = marker.optString("title");
                if (!title.isEmpty()) {
                    // Raising the baseline by the descent makes the text's bottom end exactly at
                    // the head's top.
                    canvas.drawText(title, x, y - pin * 3 - text.descent(), text);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the finger lift is tested, with no check of where the gesture started.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                JSONObject hit = null;
                float pin = 8 * density;
                // The last drawn marker lies on top, so it wins.
                List<JSONObject> list = new ArrayList<>(markers.values());
                for (int i = list.size() - 1; i >= 0 && hit == null; i--) {
                    JSONObject marker = list.get(i);
                    float dx = event.getX() - screenX(marker.optDouble("lng"));
                    // The hit circle is centred on the head, 2·pin above the point, with radius
                    // 2·pin, twice the drawn head's radius.
                    float dy = event.getY() - (screenY(marker.optDouble("lat")) - pin * 2);
                    if (Math.sqrt(dx * dx + dy * dy) <= pin * 2) {
                        hit = marker;
                    }
                }
                MapViewListener listener = listeners.get("click");
                // A tap that hits no marker, or a tap with no "click" listener set, calls nothing.
                if (hit != null && listener != null) {
                    listener.onEvent(hit);
                }
            }
            // Consuming every event, ACTION_DOWN included, is what makes Android deliver the rest
            // of the gesture, so ACTION_UP reaches this method.
            return true;
        }
    }
}
