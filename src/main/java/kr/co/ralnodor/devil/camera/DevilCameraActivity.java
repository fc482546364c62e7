/*
 * Reads its options from the "param" extra, then opens the camera only once the preview surface
 * exists and releases it when the surface goes away. camera, recorder and outputRotation are
 * shared. A non-null recorder marks a running recording and gates the buttons. outputRotation sets
 * the orientation of both photos and videos. A photo is written, turned upright, cropped to ratio
 * and rewritten. A video hands the camera to MediaRecorder until stopped, with a per-second
 * counter. Both end in complete, which returns the result and finishes.
 */
package kr.co.ralnodor.devil.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONObject;

/**
 * Camera screen opened by DevilCamera.camera. It takes one photo (shutter) or one video (record,
 * then record again to stop) and returns it under DevilCamera.RESULT_COMPLETE as the "result"
 * extra: {r, type:"image", image} or {r, type:"video", video, preview}. param options: hasPicture
 * (default true), hasVideo (default false), minSec/maxSec of a video (3/10), startFront, and ratio
 * (width / height) that photos are center-cropped to and the preview is masked to.
 */
public class DevilCameraActivity extends DevilBaseActivity implements SurfaceHolder.Callback, View.OnClickListener {
    /**
     * These defaults are replaced in onCreate by any option the "param" extra gives.
     */
    boolean hasPicture = true;
    boolean hasVideo = false;
    int minSec = 3;
    int maxSec = 10;
    boolean front = false;
    /**
     * 0 or below means no crop and no preview mask; e.g. 1 gives square photos.
     */
    float ratio = 0;

    SurfaceView previewView;
    TextView recording;
    /**
     * Non-null from a successful open until releaseCamera; photo and video clicks need it.
     */
    Camera camera;
    int cameraId;
    /**
     * Degrees the sensor image must turn to stand upright on the screen as it is held.
     */
    int outputRotation;
    /**
     * Non-null exactly while recording; onClick, tick and surfaceDestroyed use it as that flag.
     */
    MediaRecorder recorder;
    String videoPath;
    /**
     * elapsedRealtime when recording began; the counter and the minSec check measure from it.
     */
    long recordStart;
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devil_sdk_camera_activity);

        try {
            // A missing or non-JSON extra throws here; the handler then leaves the remaining
            // defaults in place.
            JSONObject param = new JSONObject(getIntent().getStringExtra("param"));
            hasPicture = param.optBoolean("hasPicture", hasPicture);
            hasVideo = param.optBoolean("hasVideo", hasVideo);
            minSec = param.optInt("minSec", minSec);
            maxSec = param.optInt("maxSec", maxSec);
            front = param.optBoolean("startFront", front);
            ratio = (float) param.optDouble("ratio", ratio);
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }

        previewView = findViewById(R.id.previewView);
        // The camera opens from surfaceCreated, since the preview needs a ready holder.
        previewView.getHolder().addCallback(this);
        recording = findViewById(R.id.recording);
        findViewById(R.id.picture).setVisibility(hasPicture ? View.VISIBLE : View.GONE);
        findViewById(R.id.video).setVisibility(hasVideo ? View.VISIBLE : View.GONE);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.front).setOnClickListener(this);
        findViewById(R.id.picture).setOnClickListener(this);
        findViewById(R.id.video).setOnClickListener(this);

        // Posting waits for layout, so the preview's width and height are no longer 0.
        if (ratio > 0) {
            // The bars above and below leave the area a photo is cropped to.
            previewView.post(new Runnable() {
                @Override
                public void run() {
                    // E.g. a 1080x1920 preview with ratio 1 gives (1920 - 1080) / 2 = 420 px per
                    // bar; a preview shorter than width / ratio gives 0.
                    int bar = Math.max(0, (int) (previewView.getHeight() - previewView.getWidth() / ratio) / 2);
                    findViewById(R.id.capTop).getLayoutParams().height = bar;
                    findViewById(R.id.capBottom).getLayoutParams().height = bar;
                    findViewById(R.id.capTop).requestLayout();
                    findViewById(R.id.capBottom).requestLayout();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.close) {
                // A cancel returns no intent.
                setResult(DevilCamera.RESULT_CANCEL);
                finish();
            } else if (v.getId() == R.id.front && recorder == null) {
                releaseCamera();
                front = !front;
                openCamera();
            } else if (v.getId() == R.id.picture && recorder == null && camera != null) {
                takePicture();
            } else if (v.getId() == R.id.video && camera != null) {
                // The same button starts and stops a recording.
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // This also reopens the camera after a return to the screen, since surfaceDestroyed
        // released it.
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * The surface goes away when the screen is left; a video being recorded is then dropped.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (recorder != null) {
            releaseRecorder();
            // The partly written file is removed.
            new File(videoPath).delete();
        }
        releaseCamera();
    }

    /**
     * The id of the first camera facing the asked way (else camera 0); info is filled with its
     * details.
     */
    public static int findCamera(boolean front, Camera.CameraInfo info) {
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int cameraId = 0;
        // With no camera facing the asked way, cameraId stays 0; e.g. asking for the front camera
        // on a device with only a back one gives camera 0.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        // Re-read for the chosen id, since after a loop with no match info holds the last camera
        // checked.
        Camera.getCameraInfo(cameraId, info);
        return cameraId;
    }

    void openCamera() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            cameraId = findCamera(front, info);
            camera = Camera.open(cameraId);

            // getRotation returns 0 to 3 quarter turns; e.g. 1 gives 90 degrees.
            int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // E.g. sensor orientation 270 at rotation 0 gives 270, and a display orientation
                // of (360 - 270) % 360 = 90.
                outputRotation = (info.orientation + degrees) % 360;
                // The front preview is mirrored, which turns the rotation the other way.
                camera.setDisplayOrientation((360 - outputRotation) % 360);
            } else {
                // E.g. sensor orientation 90 at 90 degrees gives (90 - 90 + 360) % 360 = 0.
                outputRotation = (info.orientation - degrees + 360) % 360;
                camera.setDisplayOrientation(outputRotation);
            }
            Camera.Parameters parameters = camera.getParameters();
            // JPEGs then come out turned, or with EXIF orientation set, by this angle.
            parameters.setRotation(outputRotation);
            // The mode is set only when listed, since an unsupported value would make
            // setParameters fail.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            // If a step fails, the exception is handled and camera may stay open without a
            // preview.
            camera.setPreviewDisplay(previewView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    void releaseCamera() {
        if (camera != null) {
            // The preview is stopped before the camera is released.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    void takePicture() {
        DevilUtil.playSound(this, R.raw.devil_camera_shutter);
        // Only the JPEG callback is given; data holds the compressed image.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                try {
                    // The time in the name gives each shot its own file in the app's pictures
                    // folder.
                    String path = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/temp" + System.currentTimeMillis() + ".jpg";
                    FileOutputStream out = new FileOutputStream(path);
                    out.write(data);
                    out.close();
                    // The camera either turned the pixels or only wrote the EXIF orientation;
                    // modifyOrientation applies the latter, so the file is rewritten upright.
                    Bitmap bitmap = DevilUtil.modifyOrientation(path);
                    // E.g. a 4000x3000 photo with ratio 1: 4000 / 3000 > 1, so cw = 3000 and the
                    // crop starts at x = 500. A 3000x4000 photo takes the other branch: ch = 3000,
                    // starting at y = 500.
                    if (ratio > 0) {
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();
                        if ((float) w / h > ratio) {
                            int cw = Math.round(h * ratio);
                            bitmap = Bitmap.createBitmap(bitmap, (w - cw) / 2, 0, cw, h);
                        } else {
                            int ch = Math.round(w / ratio);
                            bitmap = Bitmap.createBitmap(bitmap, 0, (h - ch) / 2, w, ch);
                        }
                    }
                    // The same path is overwritten with the upright, cropped image at JPEG quality
                    // 90.
                    out = new FileOutputStream(path);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    complete(new JSONObject().put("r", true).put("type", "image").put("image", path));
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }

    /**
     * Sound is recorded only when RECORD_AUDIO is granted (DevilCamera asks for it below Android
     * 13 when hasVideo is set). Recording stops by itself at maxSec.
     */
    void startRecording() throws Exception {
        videoPath = getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/video" + System.currentTimeMillis() + ".mp4";
        // The best profile this camera offers sets the video format, size, frame rate and bit
        // rate.
        CamcorderProfile profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
        boolean audio = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        // MediaRecorder can use the camera only after unlock; releaseRecorder locks it again.
        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        if (audio) {
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        }
        // MediaRecorder needs the sources set before the format; setProfile also sets audio, so
        // without an audio source the video settings are applied one by one.
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        if (audio) {
            recorder.setProfile(profile);
        } else {
            recorder.setOutputFormat(profile.fileFormat);
            recorder.setVideoFrameRate(profile.videoFrameRate);
            recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
            recorder.setVideoEncodingBitRate(profile.videoBitRate);
            recorder.setVideoEncoder(profile.videoCodec);
        }
        recorder.setOutputFile(videoPath);
        // Players turn the video upright by this hint, as the photos are turned by setRotation.
        recorder.setOrientationHint(outputRotation);
        // E.g. maxSec 10 gives 10000 ms; the info listener then calls stopRecording.
        recorder.setMaxDuration(maxSec * 1000);
        recorder.setPreviewDisplay(previewView.getHolder().getSurface());
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecording();
                }
            }
        });
        // prepare must come before start.
        recorder.prepare();
        recorder.start();
        recordStart = SystemClock.elapsedRealtime();
        DevilUtil.playSound(this, R.raw.devil_record_start);
        ((ImageView) findViewById(R.id.video)).setImageResource(R.drawable.devil_camera_recording);
        recording.setVisibility(View.VISIBLE);
        // tick starts the counter, which repeats once a second.
        tick();
    }

    void tick() {
        if (recorder != null) {
            // Whole seconds by integer division; e.g. 4500 ms with maxSec 10 shows "4 / 10".
            recording.setText(String.format("%d / %d", (SystemClock.elapsedRealtime() - recordStart) / 1000, maxSec));
            // It reschedules itself each second and stops once recorder is null.
            handler.postDelayed(this::tick, 1000);
        }
    }

    /**
     * A video shorter than minSec is not accepted; recording then goes on.
     */
    void stopRecording() {
        // E.g. with minSec 3, a stop at 2.1 s only shows the alert. The max-duration stop passes
        // through this check too.
        if (SystemClock.elapsedRealtime() - recordStart < minSec * 1000L) {
            showAlert(String.format("%d초 이상 촬영해주세요", minSec));
            return;
        }
        try {
            recorder.stop();
            releaseRecorder();
            // A preview image is made from the finished video file.
            String preview = DevilCameraUtil.getPreviewPath(this, Uri.fromFile(new File(videoPath)));
            complete(new JSONObject().put("r", true).put("type", "video").put("video", videoPath).put("preview", preview));
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    void releaseRecorder() {
        recorder.release();
        recorder = null;
        // Locking back returns the camera to this screen for preview and photos once the recorder
        // is released.
        camera.lock();
        ((ImageView) findViewById(R.id.video)).setImageResource(R.drawable.devil_camera_record_start);
        recording.setVisibility(View.GONE);
    }

    void complete(JSONObject result) {
        Intent intent = new Intent();
        // The result JSON travels as a string extra.
        intent.putExtra("result", result.toString());
        setResult(DevilCamera.RESULT_COMPLETE, intent);
        finish();
    }
}
