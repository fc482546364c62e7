package kr.co.ralnodor.devil.gyroscope;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import kr.co.ralnodor.devil.core.ZipUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * Records the gyroscope (angular speed around x, y and z in rad/s) while started. Every sample is
 * kept as {x, y, z, time} with time in epoch milliseconds, handed to the start callback, and can
 * be read back as a list or as gzip-compressed JSON.
 */
public class DevilGyroscope implements SensorEventListener {

    public interface DevilGyroscopeCallback {
        void onCallback(JSONObject result);
    }

    private static DevilGyroscope instance;

    SensorManager sensorManager;
    DevilGyroscopeCallback callback;
    JSONArray data = new JSONArray();

    public static DevilGyroscope getInstance() {
        if (instance == null) {
            instance = new DevilGyroscope();
        }
        return instance;
    }

    /**
     * param "interval" is the sampling period in milliseconds (default 100). A new start clears
     * the samples of the previous one.
     */
    public void startGyroscope(Activity activity, NativeObject param, DevilGyroscopeCallback callback) {
        JSONObject option = RhinoUtil.toJsonObject(param);
        int interval = option == null ? 100 : option.optInt("interval", 100);
        stopGyroscope();
        this.callback = callback;
        data = new JSONArray();
        sensorManager = (SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (sensor == null) {
            DevilExceptionHandler.handle(new Exception("Gyroscope is not available"));
            return;
        }
        sensorManager.registerListener(this, sensor, interval * 1000);
    }

    public void stopGyroscope() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // event.timestamp counts from boot in nanoseconds; it is moved onto the wall clock.
            long time = System.currentTimeMillis() + (event.timestamp - SystemClock.elapsedRealtimeNanos()) / 1000000;
            JSONObject sample = new JSONObject()
                    .put("x", (double) event.values[0])
                    .put("y", (double) event.values[1])
                    .put("z", (double) event.values[2])
                    .put("time", time);
            data.put(sample);
            if (callback != null) {
                callback.onCallback(sample);
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The recorded samples, limited to params "from" and "to" (epoch milliseconds, both
     * inclusive) when they are given.
     */
    public JSONArray getData(NativeObject params) {
        JSONObject option = RhinoUtil.toJsonObject(params);
        long from = option == null ? Long.MIN_VALUE : option.optLong("from", Long.MIN_VALUE);
        long to = option == null ? Long.MAX_VALUE : option.optLong("to", Long.MAX_VALUE);
        JSONArray result = new JSONArray();
        for (int i = 0; i < data.length(); i++) {
            JSONObject sample = data.optJSONObject(i);
            long time = sample.optLong("time");
            if (time >= from && time <= to) {
                result.put(sample);
            }
        }
        return result;
    }

    /**
     * The samples of getData as a JSON array text, gzip-compressed and Base64-encoded, delivered
     * on the main thread as {r:true, count, data}.
     */
    public void getZipData(NativeObject params, DevilGyroscopeCallback callback) {
        JSONArray list = getData(params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String zipped = Base64.encodeToString(ZipUtil.compress(list.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onCallback(new JSONObject().put("r", true).put("count", list.length()).put("data", zipped));
                        } catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                });
            }
        }).start();
    }
}
