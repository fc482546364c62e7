package kr.co.ralnodor.devil.market.imagemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zoomable image with areas marked by pins (DevilSSIV). Each area has an "id", a position "x"/"y"
 * in image pixels, "text", "color", an arrow "direction" in degrees (0 up) or a target
 * "toX"/"toY", "arrowType" ("round" or arrow) and "hideDirection".
 * In normal mode a tap on a pin calls "click". In "new" mode (setMode) a tap places the area given
 * with the mode, and in relocation a tap moves the chosen area; a 완료/취소 popup beside the pin
 * then ends the edit, calling "complete" or "cancel" with the area.
 */
public class DevilImageMap extends DevilSSIV {

    public interface DevilImageMapCallback {
        void onComplete(JSONObject data);
    }

    static final String MODE_NORMAL = "normal";
    static final String MODE_NEW = "new";
    static final String MODE_RELOCATION = "relocation";
    static final String[] POPUP = new String[]{"완료", "취소"};

    Map<String, DevilImageMapCallback> callbacks = new HashMap<>();
    String mode = MODE_NORMAL;
    JSONObject newAreaData;
    Pin editingPin;
    PointF editingFrom;
    int editingFromDirection;
    GestureDetector gestureDetector;

    public DevilImageMap(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public void setCallback(String type, DevilImageMapCallback callback) {
        callbacks.put(type, callback);
    }

    /**
     * "image": url or file path of the picture; "list": the areas, replacing the current ones.
     */
    public void config(JSONObject config) {
        if (config.has("image")) {
            Glide.with(getContext().getApplicationContext()).asBitmap().load(DevilSdk.url(config.optString("image"))).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    // Glide owns the bitmap, so the view must not recycle it.
                    setImage(ImageSource.cachedBitmap(resource));
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }
            });
        }
        JSONArray list = config.optJSONArray("list");
        if (list != null) {
            getPinList().clear();
            for (int i = 0; i < list.length(); i++) {
                addPin(toPin(list.optJSONObject(i)));
            }
        }
        invalidate();
    }

    /**
     * mode "new" with the area to place (id, text, color...), or "normal" to only watch taps.
     */
    public void setMode(String mode, JSONObject data) {
        endEdit();
        this.mode = mode;
        newAreaData = data;
    }

    /**
     * The next taps move this area until 완료 or 취소.
     */
    public void relocation(String areaId) {
        endEdit();
        mode = MODE_RELOCATION;
        editingPin = findPin(areaId);
        editingFrom = new PointF(editingPin.location.x, editingPin.location.y);
        editingFromDirection = editingPin.arrowDirectionDegree;
        editingPin.selected = true;
        invalidate();
    }

    /**
     * Highlights the area and pans the image to centre it.
     */
    public void focus(String areaId) {
        highlight(areaId);
        animateCenter(findPin(areaId).location).start();
        invalidate();
    }

    void onTap(float x, float y) {
        if (isPopupShow()) {
            String key = getPopupClickKey(x, y);
            if (key != null) {
                finishEdit("완료".equals(key));
                return;
            }
        }
        PointF source = viewToSourceCoord(x, y);
        if (MODE_NEW.equals(mode) && editingPin == null) {
            editingPin = toPin(newAreaData);
            editingPin.location = source;
            editingPin.selected = true;
            addPin(editingPin);
            showPopup(source, POPUP);
        } else if (MODE_NEW.equals(mode) || MODE_RELOCATION.equals(mode)) {
            syncPinWithAnimation(editingPin.key, source);
            showPopup(source, POPUP);
        } else {
            Pin pin = pinAt(x, y);
            if (pin != null) {
                call("click", toJson(pin));
            }
        }
    }

    /**
     * 완료 keeps the area where it is now; 취소 takes a new area away, or puts a moved one back.
     */
    void finishEdit(boolean complete) {
        Pin pin = editingPin;
        if (!complete) {
            if (MODE_NEW.equals(mode)) {
                getPinList().remove(pin);
            } else {
                pin.location = editingFrom;
                pin.arrowDirectionDegree = editingFromDirection;
            }
        }
        endEdit();
        mode = MODE_NORMAL;
        call(complete ? "complete" : "cancel", toJson(pin));
    }

    void endEdit() {
        if (editingPin != null) {
            editingPin.selected = false;
        }
        editingPin = null;
        hidePopup();
    }

    Pin findPin(String id) {
        for (Pin pin : getPinList()) {
            if (pin.key.equals(id)) {
                return pin;
            }
        }
        return null;
    }

    /**
     * The topmost (last drawn) pin whose circle holds the view point.
     */
    Pin pinAt(float x, float y) {
        List<Pin> pins = getPinList();
        for (int i = pins.size() - 1; i >= 0; i--) {
            PointF v = sourceToViewCoord(pins.get(i).location);
            if (distance(v.x, v.y, x, y) <= getRoundSize() * 1.5) {
                return pins.get(i);
            }
        }
        return null;
    }

    void call(String type, JSONObject data) {
        DevilImageMapCallback callback = callbacks.get(type);
        if (callback != null) {
            callback.onComplete(data);
        }
    }

    static Pin toPin(JSONObject area) {
        Pin pin = new Pin();
        pin.key = area.optString("id");
        pin.location = new PointF((float) area.optDouble("x", 0), (float) area.optDouble("y", 0));
        if (area.has("toX")) {
            pin.toLocation = new PointF((float) area.optDouble("toX"), (float) area.optDouble("toY"));
            pin.arrowDirectionDegree = (int) (Math.atan2(pin.toLocation.y - pin.location.y, pin.toLocation.x - pin.location.x) * 180 / Math.PI) + 90;
        } else {
            pin.arrowDirectionDegree = area.optInt("direction");
        }
        pin.text = area.optString("text");
        pin.roundColor = Color.parseColor(area.optString("color", "#E14835"));
        pin.arrowType = "round".equals(area.optString("arrowType")) ? ARROW_TYPE_ROUND : ARROW_TYPE_ARROW;
        pin.hideDirection = area.optBoolean("hideDirection");
        return pin;
    }

    static JSONObject toJson(Pin pin) {
        JSONObject area = new JSONObject();
        try {
            area.put("id", pin.key).put("x", pin.location.x).put("y", pin.location.y)
                    .put("text", pin.text).put("direction", pin.arrowDirectionDegree);
        } catch (JSONException e) {
            DevilExceptionHandler.handle(e);
        }
        return area;
    }
}
