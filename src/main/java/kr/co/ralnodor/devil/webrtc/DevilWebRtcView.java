/*
 * Hosts the local camera preview of a WebRTC session. The constructor inflates a layout holding
 * local_view, and start attaches a LocalCamera to that SurfaceView. LocalCamera opens the camera
 * at once if the surface already exists, and otherwise waits for surfaceCreated. It then sets the
 * display orientation, starts the preview and signals ready, and then play on the first frame,
 * through DevilWebRtcInstance. Destroying the surface releases the camera, and recreating it opens
 * the camera again.
 */
package kr.co.ralnodor.devil.webrtc;

import android.content.Context;
import android.hardware.Camera;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import kr.co.ralnodor.devil.camera.DevilCameraActivity;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONObject;

/**
 * WebRTC view placed inside a screen node by JevilWebRtc.startView. start shows the local camera
 * in local_view; the "ready" event follows once the preview runs and "play" with its first frame,
 * both through DevilWebRtcInstance. Option "startFront" (default true) picks the front camera.
 */
public class DevilWebRtcView extends FrameLayout {

    public DevilWebRtcView(Context context) {
        super(context);
        // attachToRoot true makes the inflated views children of this layout, so findViewById in
        // start finds local_view.
        LayoutInflater.from(context).inflate(R.layout.devil_webrtc_view, this, true);
    }

    public void start(JSONObject options) {
        // Each call attaches another LocalCamera callback to the same surface holder.
        new LocalCamera(findViewById(R.id.local_view), options.optBoolean("startFront", true));
    }

    /**
     * Runs a camera preview on a SurfaceView for as long as its surface exists.
     */
    static class LocalCamera implements SurfaceHolder.Callback {
        SurfaceView view;
        boolean front;
        /**
         * Null while no camera is open.
         */
        Camera camera;

        LocalCamera(SurfaceView view, boolean front) {
            this.view = view;
            this.front = front;
            view.getHolder().addCallback(this);
            // If the surface already exists, surfaceCreated will not arrive for it, so the camera
            // is opened right away.
            if (view.getHolder().getSurface().isValid()) {
                open();
            }
        }

        void open() {
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                camera = Camera.open(DevilCameraActivity.findCamera(front, info));
                // Display rotation constants 0 to 3 times 90 give degrees.
                int degrees = ((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // The front camera is mirrored, so its angle is reversed: for sensor
                    // orientation 270 and rotation 90, (360 - 0) % 360 gives 0. For the back
                    // camera, orientation 90 and rotation 0 give 90.
                    camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
                } else {
                    camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
                }
                camera.setPreviewDisplay(view.getHolder());
                // A one-shot callback, so play is signaled once per open, on the first frame.
                camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera c) {
                        DevilWebRtcInstance.getInstance().callbackPlayIf();
                    }
                });
                camera.startPreview();
                // Ready is signaled as soon as the preview starts; play follows later from the
                // frame callback.
                DevilWebRtcInstance.getInstance().callbackReadyIf();
            } catch (Exception e) {
                DevilExceptionHandler.handle(e);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            open();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Releasing the camera here lets a later surfaceCreated open it again.
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }
}
