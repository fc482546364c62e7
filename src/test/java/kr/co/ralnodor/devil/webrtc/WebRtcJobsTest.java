/*
 * Registers a back camera as id 0 and a front camera as id 1 with ShadowCamera, then starts a call
 * screen whose script collects JevilWebRtc events into data.message. It runs startView in the
 * video node and then start as a full screen. For each, surfaceThenFrame plays the host's part of
 * creating the surface and delivering a first preview frame. After that, the script must have seen
 * ready=true and play=true, and the camera with the requested facing must have been opened.
 */
package kr.co.ralnodor.devil.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import host.Phone;

/**
 * WebRTC from a screen's script: the full screen (start) and the view in a node (startView)
 * report ready and play through JevilWebRtc.callback. The camera is the host's (Robolectric's),
 * fed a surface and a preview frame by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class WebRtcJobsTest {

    /** A one-screen project: data.message on top, the node "video" below for startView. */
    static String project(String script) throws Exception {
        JSONObject cloud = new JSONObject("{'_class':'group','name':'call','frame':{'x':0,'y':0,'w':360,'h':640},'backgroundColor':'#FFFFFF','layers':["
                + "{'name':'message','_class':'text','frame':{'x':20,'y':10,'w':320,'h':40},'textSpec':{'text':'message','textColor':'#222222','textSize':18,'alignment':17},'textContent':'message'},"
                + "{'name':'video','_class':'group','frame':{'x':0,'y':60,'w':360,'h':480},'backgroundColor':'#000000','layers':[]}]}");
        return Phone.project("Call project", "call", cloud, script);
    }

    static void camera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The host gives the surface, then the camera's first preview frame. */
    static void surfaceThenFrame(SurfaceView view) throws Exception {
        // Every callback on the holder is taken to be a DevilWebRtcView.LocalCamera. The surface
        // is created and settled first, so each callback has its camera when its preview frame is
        // delivered.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Phone.settle();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // The three bytes are an arbitrary frame; only its arrival matters.
            shadowOf(((DevilWebRtcView.LocalCamera) callback).camera).invokePreviewCallback(new byte[]{1, 2, 3});
        }
        Phone.settle();
    }

    @Test
    public void screenAndViewReachReadyAndPlay() throws Exception {
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Activity call = Phone.startProject("1830000000001", project("data.message = 'events:';"
                + "JevilWebRtc.callback(function(e) { data.message = data.message + ' ' + e.event + '=' + e.r; Jevil.update(); });"));

        Phone.run(call, "JevilWebRtc.startView('video', {startFront: true}, function() {});");
        SurfaceView inNode = call.findViewById(R.id.local_view);
        surfaceThenFrame(inNode);
        // startFront true opens id 1, the front camera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(Phone.texts(call).contains("events: ready=true play=true"));

        // The message is reset so the second run's events can be told apart from the first.
        Phone.run(call, "data.message = 'events:'; JevilWebRtc.start({startFront: false}, function() {});");
        // settle returns the activity now on top, which is expected to be DevilWebRtcActivity.
        Activity screen = Phone.settle();
        assertEquals(DevilWebRtcActivity.class, screen.getClass());
        surfaceThenFrame(screen.findViewById(R.id.local_view));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // After the full screen closes, the call screen's text shows the events its callback
        // received meanwhile.
        screen.finish();
        Phone.settle();
        assertTrue(Phone.texts(call).contains("events: ready=true play=true"));
    }
}
