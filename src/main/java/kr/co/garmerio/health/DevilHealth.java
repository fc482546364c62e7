/*
 * Reads the last seven days of heart rate, steps, distance, sleep and exercise from Health Connect
 * and returns them as JSON, and checks that the five matching read permissions are held. init
 * stores a context in a static field that every collector uses, so init must run before
 * requestHealthData. Both public flows make their blocking HealthConnectManager calls on a new
 * thread and deliver results to the main looper through a Handler. The collectors run one after
 * another on that thread, and each appends one {type, unit, data} object to a shared array that is
 * already inside the result object.
 */
package kr.co.garmerio.health;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.records.DistanceRecord;
import androidx.health.connect.client.records.ExerciseSessionRecord;
import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.SleepSessionRecord;
import androidx.health.connect.client.records.StepsRecord;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevilHealth {

    private static String TAG = "DevilHealth";
    private static DevilHealth instance;
    /**
     * Set only by init, and read by every collector in place of the Context passed to
     * requestHealthData; it is null until init runs.
     */
    private static Context context;

    /**
     * Creates the instance on the first call and returns that same object afterwards; the static
     * context does not depend on it and comes only from init.
     */
    public static DevilHealth getInstance() {
        if (instance == null) {
            instance = new DevilHealth();
        }
        return instance;
    }

    /**
     * DevilHealthSdk.init calls this; the context is kept for as long as the class stays loaded.
     */
    public static void init(Context context) {
        DevilHealth.context = context;
    }
    /**
     * Turns epoch millis into 14-digit local-time strings with no separators. All collectors share
     * this one instance, and SimpleDateFormat must not be used from two threads at once, so the
     * collectors are synchronized.
     */
    SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Public API: Check permissions then request if needed
     */
    public void checkAndRequestPermissions(Context context, PermissionCallback callback) {
        // If building the manager throws, false is reported at once on the caller's thread;
        // otherwise the answer arrives later on the main thread.
        try {
            // Initialize HealthConnectManager
            HealthConnectManager healthConnectManager = new HealthConnectManager(context);

            // Get required permissions
            Set<String> permissions = getRequiredHealthPermissions();

            // Check permissions asynchronously
            checkPermissionsAsync(healthConnectManager, permissions, new PermissionCallback() {
                @Override
                public void onPermissionResult(boolean allPermissionsGranted) {
                    callback.onPermissionResult(allPermissionsGranted);
                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
            callback.onPermissionResult(false);
        }
    }

    /**
     * Return required permissions
     */
    private Set<String> getRequiredHealthPermissions() {
        // One read permission per collector below; a collector for a new record type needs its
        // permission added here, or the check will not cover it.
        Set<String> permissions = new HashSet<>();

        permissions.add("android.permission.health.READ_HEART_RATE");
        permissions.add("android.permission.health.READ_STEPS");
        permissions.add("android.permission.health.READ_DISTANCE");
        permissions.add("android.permission.health.READ_SLEEP");
        permissions.add("android.permission.health.READ_EXERCISE");

        return permissions;
    }

    /**
     * Check permissions asynchronously
     */
    private void checkPermissionsAsync(HealthConnectManager healthConnectManager, Set<String> permissions, PermissionCallback callback) {
        // Run on background thread since hasAllPermissionsBlocking() blocks
        new Thread(() -> {
            // Any exception from the blocking check is reported as false rather than propagated,
            // so the callback is called once either way.
            try {
                boolean allPermissionsGranted = HealthConnectManager.hasAllPermissionsBlocking(healthConnectManager, permissions);

                // Return result to main thread
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Posting to the main looper lets the callback work with UI directly.
                    callback.onPermissionResult(allPermissionsGranted);
                });

            } catch (Exception e) {
                // Return false on error
                new Handler(Looper.getMainLooper()).post(() -> {
                    callback.onPermissionResult(false);
                });
            }
        }).start();
    }

    /**
     * Public API: Get health data directly
     */
    public void requestHealthData(Context context, DevilHealthCallback callback) {
        try {
            // Result shape is {"r": true, "list": [...]}; r turns false and "error" is added if a
            // collector throws.
            final JSONObject result = new JSONObject();
            result.put("r", true);
            final JSONArray healthDataArray = new JSONArray();
            // The array is stored before it is filled, and the collectors append to this same
            // object, so the result already holds their output when it is sent.
            result.put("list", healthDataArray);

            // Calculate time range (7 days ago to now)
            long endTime = System.currentTimeMillis();
            // 604800000 ms = 7 × 24 × 60 × 60 × 1000, one week back from now; both bounds are
            // fixed before the thread starts.
            long startTime = endTime - 604800000L;

            // Initialize HealthConnectManager
            new HealthConnectManager(context);

            // Run on background thread
            new Thread(() -> {
                // A full success yields five entries in list, HeartRate first. Heart rate catches
                // its own errors and is then simply absent; if any later collector throws, the
                // collectors after it are skipped and control jumps to the catch.
                try {
                    // Get each data type using existing methods
                    collectHeartRateDataSync(startTime, endTime, healthDataArray);
                    collectStepsData(startTime, endTime, healthDataArray);
                    collectDistanceData(startTime, endTime, healthDataArray);
                    collectSleepData(startTime, endTime, healthDataArray);
                    collectExerciseData(startTime, endTime, healthDataArray);

                    // Return result to main thread
                    callOnMainThread(callback, result);
                } catch (Exception e) {
                    // On failure the result is sent with r false and the exception message, and
                    // its list still holds the entries added before the throw.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DevilExceptionHandler.handle(e);
                                result.put("r", false);
                                result.put("error", e.getMessage());
                                callOnMainThread(callback, result);
                            } catch (Exception ex) {
                                DevilExceptionHandler.handle(ex);
                            }
                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            // Unlike the thread's paths, this path calls onComplete on the caller's thread, with a
            // new object rather than result.
            DevilExceptionHandler.handle(e);
            try {
                JSONObject errorResult = new JSONObject();
                errorResult.put("r", false);
                errorResult.put("error", e.getMessage());
                callback.onComplete(errorResult);
            } catch (Exception ex) {
                DevilExceptionHandler.handle(ex);
            }
        }
    }

    /**
     * Collect heart rate data and add to array (for API)
     */
    private synchronized void collectHeartRateDataSync(long startTime, long endTime, JSONArray healthDataArray) {
        // Errors here are printed and swallowed, so a heart-rate failure leaves no HeartRate entry
        // but still lets the other four collectors run.
        try {
            // Read heart rate records using HealthConnectManager
            List<HeartRateRecord> heartRateRecords = HealthConnectManager.readHeartRateRecordsBlocking(
                    new HealthConnectManager(context),
                    Instant.ofEpochMilli(startTime),
                    Instant.ofEpochMilli(endTime)
            );

            // Create JSONObject for each record type
            JSONObject heartRateRecord = new JSONObject();
            heartRateRecord.put("type", "HeartRate");
            heartRateRecord.put("unit", "bpm");

            // Create data array for heart rate values
            JSONArray dataArray = new JSONArray();
            for (HeartRateRecord record : heartRateRecords) {
                // Each sample is a single instant, so s and e hold the same timestamp and v is the
                // beats per minute at that instant; a record with 3 samples yields 3 data points.
                for (HeartRateRecord.Sample sample : record.getSamples()) {
                    JSONObject dataPoint = new JSONObject();
                    dataPoint.put("s", sf.format(sample.getTime().toEpochMilli()));
                    dataPoint.put("e", sf.format(sample.getTime().toEpochMilli()));
                    dataPoint.put("v", sample.getBeatsPerMinute());
                    dataArray.put(dataPoint);
                }
            }

            heartRateRecord.put("data", dataArray);
            healthDataArray.put(heartRateRecord);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collect steps data and add to array
     */
    private synchronized void collectStepsData(long startTime, long endTime, JSONArray healthDataArray) throws Exception {
        List<StepsRecord> records = HealthConnectManager.readStepsRecordsBlocking(
                new HealthConnectManager(context),
                Instant.ofEpochMilli(startTime),
                Instant.ofEpochMilli(endTime)
        );

        JSONObject stepsRecord = new JSONObject();
        stepsRecord.put("type", "Steps");
        stepsRecord.put("unit", "count");

        JSONArray dataArray = new JSONArray();
        // One data point per record, with v the step count over that record's interval.
        for (StepsRecord record : records) {
            JSONObject dataPoint = new JSONObject();
            dataPoint.put("s", sf.format(record.getStartTime().toEpochMilli()));
            dataPoint.put("e", sf.format(record.getEndTime().toEpochMilli()));
            dataPoint.put("v", record.getCount());
            dataArray.put(dataPoint);
        }

        stepsRecord.put("data", dataArray);
        healthDataArray.put(stepsRecord);
    }

    /**
     * Collect distance data and add to array
     */
    private synchronized void collectDistanceData(long startTime, long endTime, JSONArray healthDataArray) throws Exception {
        List<DistanceRecord> records = HealthConnectManager.readDistanceRecordsBlocking(
                new HealthConnectManager(context),
                Instant.ofEpochMilli(startTime),
                Instant.ofEpochMilli(endTime)
        );

        JSONObject distanceRecord = new JSONObject();
        distanceRecord.put("type", "Distance");
        distanceRecord.put("unit", "m");

        JSONArray dataArray = new JSONArray();
        for (DistanceRecord record : records) {
            JSONObject dataPoint = new JSONObject();
            dataPoint.put("s", sf.format(record.getStartTime().toEpochMilli()));
            dataPoint.put("e", sf.format(record.getEndTime().toEpochMilli()));
            // Stored in meters to match the unit field.
            dataPoint.put("v", record.getDistance().getMeters());
            dataArray.put(dataPoint);
        }

        distanceRecord.put("data", dataArray);
        healthDataArray.put(distanceRecord);
    }

    /**
     * Collect sleep data and add to array
     */
    private synchronized void collectSleepData(long startTime, long endTime, JSONArray healthDataArray) throws Exception {
        List<SleepSessionRecord> records = HealthConnectManager.readSleepSessionRecordsBlocking(
                new HealthConnectManager(context),
                Instant.ofEpochMilli(startTime),
                Instant.ofEpochMilli(endTime)
        );

        JSONObject sleepRecord = new JSONObject();
        sleepRecord.put("type", "Sleep");
        sleepRecord.put("unit", "hours");

        JSONArray dataArray = new JSONArray();
        for (SleepSessionRecord record : records) {
            JSONObject dataPoint = new JSONObject();
            dataPoint.put("s", sf.format(record.getStartTime().toEpochMilli()));
            dataPoint.put("e", sf.format(record.getEndTime().toEpochMilli()));

            // Elapsed millis divided by 3,600,000; a session from 23:00 to 06:30 lasts 27,000,000
            // ms, which gives 7.5.
            double durationHours = (record.getEndTime().toEpochMilli() - record.getStartTime().toEpochMilli()) / (1000.0 * 60 * 60);

            dataPoint.put("v", durationHours);
            dataArray.put(dataPoint);
        }

        sleepRecord.put("data", dataArray);
        healthDataArray.put(sleepRecord);
    }

    /**
     * Collect exercise data and add to array
     */
    private synchronized void collectExerciseData(long startTime, long endTime, JSONArray healthDataArray) throws Exception {
        List<ExerciseSessionRecord> records = HealthConnectManager.readExerciseSessionRecordsBlocking(
                new HealthConnectManager(context),
                Instant.ofEpochMilli(startTime),
                Instant.ofEpochMilli(endTime)
        );

        JSONObject exerciseRecord = new JSONObject();
        exerciseRecord.put("type", "Exercise");
        exerciseRecord.put("unit", "minutes");

        JSONArray dataArray = new JSONArray();
        for (ExerciseSessionRecord record : records) {
            JSONObject dataPoint = new JSONObject();
            dataPoint.put("s", sf.format(record.getStartTime().toEpochMilli()));
            dataPoint.put("e", sf.format(record.getEndTime().toEpochMilli()));

            // A 45-minute session lasts 2,700,000 ms, which gives 45.0 after division by 60,000.
            long durationMillis = record.getEndTime().toEpochMilli() - record.getStartTime().toEpochMilli();
            double durationMinutes = durationMillis / (1000.0 * 60);

            dataPoint.put("v", durationMinutes);
            dataArray.put(dataPoint);
        }

        exerciseRecord.put("data", dataArray);
        healthDataArray.put(exerciseRecord);
    }

    /**
     * Call callback on main thread
     */
    public void callOnMainThread(final DevilHealthCallback callback, final JSONObject result) {
        // A new main-looper Handler per call; onComplete runs later on the main thread, never
        // inside this method.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(result);
            }
        });
    }

    /**
     * Callback interface for permission checking
     */
    interface PermissionCallback {
        /**
         * Receives true only when every permission in the set is granted; errors also arrive as
         * false.
         */
        void onPermissionResult(boolean allPermissionsGranted);
    }

    /**
     * Complete callback interface for API
     */
    interface DevilHealthCallback {
        /**
         * Receives the result object, whose r field says whether collection succeeded.
         */
        void onComplete(JSONObject result);
    }

    /**
     * Check if Health Connect is available on the device
     */
    public static boolean isHealthConnectAvailable(Context context) {
        try {
            // Any exception from getOrCreate counts as Health Connect being unavailable; the
            // client it creates is not kept.
            HealthConnectClient.getOrCreate(context);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
