/*
 * Records microphone audio into an AAC-encoded MP4 file in the app's external Movies directory,
 * usually through one shared instance. start requests permissions and, once they are granted,
 * builds and starts a MediaRecorder and sets status to "recording". stop and cancel both stop and
 * release that recorder and set status back to "none": stop reports the file path to its callback,
 * while cancel calls a one-shot cancel listener. During a recording, a tick callback receives
 * elapsed seconds on the main thread about once a second.
 */
package kr.co.ralnodor.devil.camera;

import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONObject;

public class DevilRecord {
    /**
     * Shared instance created on the first getInstance call; the public constructor can still make
     * separate instances that do not share its state.
     */
    private static DevilRecord instance;
    /**
     * Non-null only between a granted start and the next stop or cancel; both of those use null to
     * mean nothing is recording.
     */
    MediaRecorder recorder;
    /**
     * Holds "none" or "recording"; the tick chain and setTickCallback count only while it is
     * "recording".
     */
    private String status = "none";
    /**
     * File of the current or latest recording, set in start and reported by stop.
     */
    private String targetPath;
    DevilRecordCancelCallback devilRecordCancelCallback;
    public static DevilRecord getInstance(){
        if(instance == null){
            instance = new DevilRecord();
        }
        return instance;
    }

    public String getStatus() {
        return status;
    }

    public DevilRecord() {

    }

    public void beep(Context context){
        try {
            DevilUtil.playSound(context,R.raw.devil_camera_record);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Seconds passed to the tick callback. start resets it to 0 and each tick reports it and then
     * increments it, so the first report is 0, about one second after ticking begins.
     */
    int tickSec = 0;
    public void start(Activity activity, JSONObject data, DevilRecordCallback callback){
        tickSec = 0;
        String[] perm = new String[]{
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // On API 33 and above the media-read permissions take the storage permissions' place.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perm = new String[]{
                    android.Manifest.permission.RECORD_AUDIO,
                    android.Manifest.permission.READ_MEDIA_VIDEO,
                    android.Manifest.permission.READ_MEDIA_AUDIO,
                    android.Manifest.permission.READ_MEDIA_IMAGES,
            };
        }
        // The recorder is set up only inside the permission result. On denial the callback gets
        // {"r":false} and no recorder is created.
        DevilPermission.getInstance().request(activity, perm, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean result) {
                try {
                    JSONObject resultJson = new JSONObject();
                    if(result){
                        // MediaRecorder needs this order: audio source, then output format, then
                        // output file and encoder settings, then prepare and start.
                        recorder = new MediaRecorder();
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        // The name is "temp" plus the current time in milliseconds, so each start
                        // writes a new file instead of overwriting the previous one.
                        targetPath = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/temp"+System.currentTimeMillis()+".mp4";
                        recorder.setOutputFile(targetPath);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        // 16*8000 = 128000 bits per second.
                        recorder.setAudioEncodingBitRate(16*8000);
                        recorder.setAudioSamplingRate(44100);
                        try {
                            recorder.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        recorder.start();
                        status = "recording";
                        // {"r":true} is sent once recording has begun; the file path is given
                        // later by stop.
                        resultJson.put("r",true);
                        callback.onComplete(resultJson);
                    }else{
                        resultJson.put("r",false);
                        callback.onComplete(resultJson);
                    }
                } catch (Exception e) {
                    // An exception during setup goes to DevilExceptionHandler instead of being
                    // passed to the callback.
                    DevilExceptionHandler.handle(e);
                }
            }
        });

    }
    /**
     * When nothing is recording this does nothing and never calls back. Otherwise it returns the
     * written file's path under "url", or {"r":false} when the recorder could not stop (as when
     * stopped before any audio was captured) and so wrote no valid file.
     */
    public void stop(Context context, DevilRecordCallback callback){
        if(recorder != null) {
            boolean stopped = true;
            try {
                // stop throws a RuntimeException when no valid recording exists. The recorder is
                // released and the state is reset in either case, so a later start begins fresh.
                recorder.stop();
            } catch (RuntimeException e) {
                stopped = false;
            }
            recorder.release();
            recorder = null;
            status = "none";
            try {
                callback.onComplete(stopped ? new JSONObject().put("url",targetPath) : new JSONObject().put("r",false));

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void setDevilRecordCancelCallback(DevilRecordCancelCallback devilRecordCancelCallback) {
        this.devilRecordCancelCallback = devilRecordCancelCallback;
    }

    /**
     * Works like stop but sends no result. A stop failure is only logged, and the cancel listener
     * runs once and is then cleared, so it must be set again before the next cancel.
     */
    public void cancel(){
        if(recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
            status = "none";
            try{
                if(devilRecordCancelCallback != null){
                    devilRecordCancelCallback.onCancel();
                    devilRecordCancelCallback = null;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    Handler tickHandler = new Handler(Looper.getMainLooper());
    DevilRecordTickCallback tickCallback;
    public void setTickCallback(DevilRecordTickCallback tickCallback){
        this.tickCallback = tickCallback;
        if(this.tickCallback != null) {
            if("recording".equals(status)) {
                tick();
            }
        }
    }

    /**
     * Posts one run on the main looper after 1000 ms. That run reports and reposts only while a
     * callback is set and status is "recording", so stop, cancel or clearing the callback ends the
     * chain at the next tick.
     */
    public void tick() {
        tickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tickCallback != null) {
                        if("recording".equals(status)) {
                            tickCallback.onTick(tickSec++);
                            tick();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Receives the JSON replies of start and stop.
     */
    public interface DevilRecordCallback{
        void onComplete(JSONObject resp);
    }
    public interface DevilRecordTickCallback{
        void onTick(int secs);
    }
    public interface DevilRecordCancelCallback{
        void onCancel();
    }
}
