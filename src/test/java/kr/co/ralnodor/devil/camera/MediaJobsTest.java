/*
 * Each test starts a one-screen project built by project() and calls a Jevil media function from
 * its on-create script or a later Phone.run. The test then plays the other side: it answers a
 * started-for-result intent with receiveResult, taps the screen that opened, or calls listeners
 * the Robolectric shadows hold. Results land in the screen's data and are read with waitFor. jpeg
 * writes images of known size, so picks and crops can be checked by width. layout measures a
 * screen so its list holders exist, and complete and nextStarted poll the main looper.
 */
package kr.co.ralnodor.devil.camera;

import static host.Phone.run;
import static host.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.NativeObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import host.MediaStoreHost;
import host.Phone;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.view.WildCardVideoView;

/** Camera, photo and files, video and clearApp, each run from a screen script. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaJobsTest {

    /**
     * One block, "1", fills the screen with the given layers, and screen "2" is the splash that
     * shows it. JSONObject.quote escapes the script into a JSON string for javascript_on_create,
     * and the empty tablet and landscape maps leave only the default layout.
     */
    static String project(String layers, String script) {
        return "{\"project\":{\"name\":\"Media\",\"host\":\"https://media.example\",\"web_host\":\"https://media.example\",\"declared\":{}},"
                + "\"block\":{\"1\":{\"name\":\"b\",\"fit_to_screen\":true}},"
                + "\"cloudJsonMap\":{\"1\":{\"name\":\"b\",\"_class\":\"group\",\"frame\":{\"x\":0,\"y\":0,\"w\":360,\"h\":640},\"layers\":[" + layers + "]}},"
                + "\"tabletCloudJsonMap\":{},\"landscapeCloudJsonMap\":{},\"tabletLandscapeCloudJsonMap\":{},"
                + "\"screenMap\":{\"2\":{\"name\":\"s\",\"splash\":true,\"list\":[{\"block_id\":\"1\"}],\"javascript_on_create\":" + JSONObject.quote(script) + "}}}";
    }

    /** FileProvider keeps each authority's roots for the process, but every test gets new folders. */
    @Before
    public void forgetFileProviderRoots() {
        // FileProvider keeps each authority's path roots in the static sCache. Clearing it makes
        // URIs resolve against this test's folders, not the folders of an earlier test.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
    }

    /**
     * Solid blue at quality 90. mkdirs lets the file sit in a folder that does not exist yet, and
     * the width and height are what later assertions check.
     */
    static File jpeg(File file, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static void grant(String... permissions) {
        // Granting on the application's shadow lets permission checks pass without a request
        // dialog.
        shadowOf(Phone.app()).grantPermissions(permissions);
    }

    @Test
    public void cameraSystemPhotoThenShowsAndKeepsTheFile() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES);
        Activity a = Phone.startProject("1700000000801", project("",
                "Jevil.cameraSystem({}, function(r) { data.shot = r; data.exists = Jevil.isFileExists(r.image); Jevil.photo({url: r.image}); });"));
        // cameraSystem starts the capture intent for a result, and that intent is taken here to
        // answer it.
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera app writes its photo to the file behind the FileProvider URI it was handed.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 64 by 48 photo is written in the Pictures folder under the URI's last path segment,
        // the file that URI points to.
        jpeg(new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()), 64, 48);
        // The result intent is empty because the photo is expected at the output path, not in the
        // result data.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // settle runs until the photo screen opened by Jevil.photo is current.
        Activity photo = Phone.settle();

        NativeObject shot = (NativeObject) waitFor(a, "shot");
        assertEquals(true, shot.get("r"));
        assertTrue(((String) shot.get("image")).endsWith(output.getLastPathSegment()));
        assertEquals(true, ((DevilActivity) a).data.get("exists"));
        assertEquals(DevilPhotoActivity.class, photo.getClass());
        Bitmap shown = ((BitmapDrawable) ((ImageView) photo.findViewById(kr.co.ralnodor.devil.R.id.image)).getDrawable()).getBitmap();
        // The photo screen shows the captured file, still 64 wide.
        assertEquals(64, shown.getWidth());
    }

    @Test
    public void galleryPicksFromTheMediaStoreAndToJpgSavesTheScreen() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        MediaStoreHost.install();
        File dcim = Phone.app().getExternalFilesDir(Environment.DIRECTORY_DCIM);
        // Two media store rows, 80 and 40 pixels wide, so the picked image can be told apart by
        // its width.
        MediaStoreHost.add("images", jpeg(new File(dcim, "one.jpg"), 80, 60), "image/jpeg");
        MediaStoreHost.add("images", jpeg(new File(dcim, "two.jpg"), 40, 30), "image/jpeg");
        Activity a = Phone.startProject("1700000000805", project(
                "{\"name\":\"card\",\"_class\":\"text\",\"frame\":{\"x\":0,\"y\":0,\"w\":200,\"h\":40},\"textSpec\":{\"text\":\"Card\",\"textColor\":\"#222222\",\"textSize\":18},\"backgroundColor\":\"#FFCC00\"}",
                "Jevil.galleryList({}, function(r) { data.all = r; });"));
        NativeObject all = (NativeObject) waitFor(a, "all");
        assertEquals(2, ((java.util.List<?>) all.get("list")).size());

        run(a, "Jevil.gallery({}, function(r) { data.picked = r; });");
        Activity gallery = Phone.settle();
        assertEquals(DevilGalleryActivity.class, gallery.getClass());
        androidx.recyclerview.widget.RecyclerView list = gallery.findViewById(kr.co.ralnodor.devil.R.id.list);
        // Without layout the list has no view holders. The holder at position 1 holds two.jpg, as
        // the width of 40 below shows.
        layout(gallery);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(kr.co.ralnodor.devil.R.id.img).performClick();
        complete(a, gallery);
        NativeObject picked = (NativeObject) waitFor(a, "picked");
        String image = (String) ((NativeObject) ((java.util.List<?>) picked.get("list")).get(0)).get("image");
        assertEquals(40, android.graphics.BitmapFactory.decodeFile(image).getWidth());

        // toJpg adds a third media store row, index 2 after the two photos. It is written as PNG,
        // is no longer pending, and is as wide as the card view.
        run(a, "Jevil.toJpg('card', function(r) { data.saved = r; });");
        assertEquals(true, ((NativeObject) ((DevilActivity) a).data.get("saved")).get("r"));
        android.content.ContentValues saved = MediaStoreHost.rows().get(2);
        assertEquals("image/png", saved.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(Boolean.FALSE, saved.getAsBoolean(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(JevilInstance.getCurrentInstance().findView("card").getWidth(), android.graphics.BitmapFactory.decodeFile(saved.getAsString(MediaStore.MediaColumns.DATA)).getWidth());

        // The system picker and the file chooser hand back the first photo's media store row.
        Uri first = Uri.parse("content://media/external/images/media/1");
        run(a, "Jevil.gallerySystem({}, function(r) { data.sys = r; });");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker answers with the first row's content URI as the result data.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(first));
        // Robolectric's ImageDecoder, behind MediaStore.getBitmap, gives a blank bitmap of its own size.
        assertTrue(android.graphics.BitmapFactory.decodeFile((String) ((NativeObject) waitFor(a, "sys")).get("image")).getWidth() > 0);
        run(a, "Jevil.fileChooser({}, function(r) { data.chosen = r; });");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(first));
        // The chosen file is a copy with the same length as one.jpg.
        assertEquals(new File(dcim, "one.jpg").length(), new File((String) ((NativeObject) waitFor(a, "chosen")).get("file")).length());
    }

    @Test
    public void saveDownloadViewAndShareFilesFromTheServer() throws Exception {
        File dest = new File(Phone.app().getFilesDir(), "orange.png");
        Activity a = Phone.startProject("1700000000806", project("", ""));
        // Three calls in one script; only the share chooser starts at once, so it is the first
        // started activity.
        run(a, "Jevil.saveFileFromUrl({url: 'https://media.example/art/orange.png', destFileName: '" + dest + "'}, function(r) { data.saved = r; });"
                + "Jevil.downloadAndView('https://media.example/art/orange.png');"
                + "Jevil.share('look at this');");
        Intent share = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("look at this", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The saved file matches the server's orange.png in length.
        assertEquals(dest.toString(), ((NativeObject) waitFor(a, "saved")).get("file"));
        assertEquals(new File("stubs/standin/data/files/art/orange.png").length(), dest.length());
        Intent view = null;
        // Up to 100 rounds of 20 ms, about two seconds. Each sleep gives work outside the looper
        // time to post the view intent, and each idle runs what was posted.
        for (int i = 0; i < 100 && view == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            view = shadowOf(Phone.app()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // The view intent's content URI can be read through the resolver and gives the same number
        // of bytes as the saved file.
        try (java.io.InputStream in = a.getContentResolver().openInputStream(view.getData())) {
            assertEquals(dest.length(), in.readAllBytes().length);
        }
    }

    @Test
    public void goCropScreenReturnsTheRotatedCrop() throws Exception {
        // An 80 by 60 landscape photo, so a 90 degree turn makes it taller than wide.
        File photo = jpeg(new File(Phone.app().getFilesDir(), "wide.jpg"), 80, 60);
        Activity a = Phone.startProject("1700000000807", project("", ""));
        run(a, "Jevil.goCropScreen({image: '" + photo + "'}, function(r) { data.crop = r; });");
        Activity edit = Phone.settle();
        assertEquals(DevilImageEditActivity.class, edit.getClass());
        layout(edit);
        edit.findViewById(kr.co.ralnodor.devil.R.id.rotate).performClick();
        edit.findViewById(kr.co.ralnodor.devil.R.id.complete).performClick();
        // The edit screen's result code and intent are handed to the starting screen by hand.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Bitmap crop = android.graphics.BitmapFactory.decodeFile((String) ((NativeObject) waitFor(a, "crop")).get("image"));
        assertTrue(crop.getHeight() > crop.getWidth());
    }

    @Test
    public void cameraQrReportsTheScannedCode() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        Activity a = Phone.startProject("1700000000808", project("", ""));
        run(a, "Jevil.cameraQr({}, function(r) { data.qr = r; });");
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        // cameraQr with no block starts the scanner library's own capture screen.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        // The scanner screen returns what its camera read.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://qr.example/1").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("https://qr.example/1", ((NativeObject) waitFor(a, "qr")).get("code"));
    }

    @Test
    public void refusedPermissionAndMissingFileTakeTheirOwnPaths() throws Exception {
        // All three calls run at start: a missing path is checked, a missing server file is
        // fetched, and the camera asks for its permission.
        Activity a = Phone.startProject("1700000000802", project("",
                "data.exists = Jevil.isFileExists('/sdcard/none.jpg');"
                + "Jevil.saveFileFromUrl({url: 'https://media.example/art/none.png', destFileName: '/sdcard/none.png'}, function(r) { data.fetch = r; });"
                + "Jevil.camera({}, function(r) { data.cam = r; });"));
        assertEquals(false, ((DevilActivity) a).data.get("exists"));
        // A CAMERA denial under request code 4187 reaches the camera call, whose callback gets the
        // message checked below.
        a.onRequestPermissionsResult(4187, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        NativeObject cam = (NativeObject) waitFor(a, "cam");
        assertEquals("Permission is not accquired.", cam.get("msg"));
        // The failed download answers r false.
        assertEquals(false, ((NativeObject) waitFor(a, "fetch")).get("r"));
        // The denial also leaves a dialog asking for the permission.
        assertEquals("권한을 허용해주세요", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** A two-second clip file (its content is the player host's). */
    static File clip() throws Exception {
        File movie = new File(Phone.app().getFilesDir(), "clip.mp4");
        // Only a few bytes; the clip's two-second length comes from the media info registered in
        // prepared.
        java.nio.file.Files.write(movie.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        return movie;
    }

    /** The player host prepares the clip for the video node's view. */
    static MediaPlayer prepared(VideoView vv, File movie) throws Exception {
        // The path is registered as 2000 ms long with no preparation delay. The player is then
        // prepared, and the VideoView's prepared listener is called the way the platform would
        // call it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.toString()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(movie.toString());
        mp.prepare();
        shadowOf(vv).getOnPreparedListener().onPrepared(mp);
        return mp;
    }

    @Test
    public void videoOpensThePlayerAndTheVideoNodeReportsReady() throws Exception {
        File movie = clip();
        Activity a = Phone.startProject("1700000000803", project(
                "{\"name\":\"clip\",\"_class\":\"group\",\"frame\":{\"x\":0,\"y\":0,\"w\":360,\"h\":200},\"video\":{\"videoUrl\":\"url\",\"autoPlay\":\"Y\"}}",
                "data.url = '" + movie + "';"));
        // The ready callback both marks data.ready and opens the full-screen player for the same
        // file.
        run(a, "Jevil.videoCallback('clip', 'ready', function(r) { data.ready = 'Y'; Jevil.video({url: data.url}); });");
        WildCardVideoView node = (WildCardVideoView) JevilInstance.getCurrentInstance().findView("clip").getChildAt(0);
        VideoView vv = (VideoView) node.getChildAt(1);
        // autoPlay has already set the VideoView's path from data.url.
        assertEquals(movie.toString(), shadowOf(vv).getVideoPath());

        // The player host prepares the file and renders its first frame.
        MediaPlayer mp = prepared(vv, movie);
        // A rendering-start report on the VideoView's private info listener is what leads the node
        // to report ready.
        ReflectionHelpers.<MediaPlayer.OnInfoListener>getField(vv, "mOnInfoListener").onInfo(mp, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        Activity player = Phone.settle();

        assertEquals("Y", waitFor(a, "ready"));
        assertEquals(DevilPlayerActivity.class, player.getClass());
        assertEquals(movie.toString(), shadowOf((VideoView) player.findViewById(kr.co.ralnodor.devil.R.id.video)).getVideoURIString());
    }

    @Test
    public void videoNodeStaysPausedAndFullscreenGivesTheOrientationBack() throws Exception {
        File movie = clip();
        Activity a = Phone.startProject("1700000000804", project(
                "{\"name\":\"clip\",\"_class\":\"group\",\"frame\":{\"x\":0,\"y\":0,\"w\":60,\"h\":60},\"video\":{\"videoUrl\":\"url\",\"autoPlay\":\"Y\",\"showController\":\"Y\"}}",
                "data.url = '" + movie + "';"));
        WildCardVideoView node = (WildCardVideoView) JevilInstance.getCurrentInstance().findView("clip").getChildAt(0);
        VideoView vv = (VideoView) node.getChildAt(1);
        MediaPlayer mp = prepared(vv, movie);
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(mp, "mOnBufferingUpdateListener");
        // At 60 percent buffered the node has started playing.
        buffering.onBufferingUpdate(mp, 60);
        assertEquals(ShadowVideoView.START, shadowOf(vv).getCurrentVideoState());

        // The node lies left of the screen's middle, so autoplay pauses it, and full buffering leaves it paused.
        run(a, "Jevil.videoViewAutoPlay();");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        buffering.onBufferingUpdate(mp, 100);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(vv).getCurrentVideoState());

        // Leaving fullscreen asks again for the orientation the screen asked for before it.
        int asked = a.getRequestedOrientation();
        android.view.View full = node.findViewById(kr.co.ralnodor.devil.R.id.devil_video_full);
        full.performClick();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        full.performClick();
        assertEquals(asked, a.getRequestedOrientation());
    }

    @Test
    public void clearAppRemovesPreferencesAndFiles() throws Exception {
        Activity a = Phone.startProject("1700000000804", project("", ""));
        // One preference and one file are written, and clearApp must remove both.
        Phone.app().getSharedPreferences("mine", Context.MODE_PRIVATE).edit().putString("k", "v").commit();
        File file = jpeg(new File(Phone.app().getFilesDir(), "keep.jpg"), 4, 4);
        run(a, "Jevil.clearApp();");
        assertFalse(file.exists());
        assertNull(Phone.app().getSharedPreferences("mine", Context.MODE_PRIVATE).getString("k", null));
    }

    /** The camera host's shutter hands over the JPEG its sensor made (Robolectric's own hands an empty one). */
    @Implements(Camera.class)
    public static class SensorCamera extends ShadowCamera {
        /**
         * Set by the test before the camera screen opens; the shutter callback and the raw
         * callback are never called.
         */
        static byte[] jpeg;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            jpegCallback.onPictureTaken(jpeg, null);
        }
    }

    @Test
    @Config(shadows = SensorCamera.class)
    public void cameraTakesAPhotoCroppedToTheRatio() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back camera is registered under id 0 so that the camera screen finds one to open.
        ShadowCamera.addCameraInfo(0, back);
        // The sensor image is 80 by 40, so with ratio 1 the crop keeps the shorter side: 40 by 40.
        SensorCamera.jpeg = java.nio.file.Files.readAllBytes(jpeg(new File(Phone.app().getCacheDir(), "sensor.jpg"), 80, 40).toPath());
        // The player host knows the shutter sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Activity a = Phone.startProject("1700000000809", project("", ""));
        run(a, "Jevil.camera({ratio: 1}, function(r) { data.cam = r; });");
        DevilCameraActivity screen = (DevilCameraActivity) Phone.settle();
        // The screen's surface comes up and the camera previews on it.
        android.view.SurfaceView preview = screen.findViewById(kr.co.ralnodor.devil.R.id.previewView);
        // Calling each surface callback stands in for the surface coming up, which starts the
        // preview.
        for (android.view.SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(preview.getHolder());
        }
        assertTrue(shadowOf(screen.camera).isPreviewing());
        screen.findViewById(kr.co.ralnodor.devil.R.id.picture).performClick();
        // The camera screen's result is handed to the starting screen by hand.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        NativeObject cam = (NativeObject) waitFor(a, "cam");
        assertEquals("image", cam.get("type"));
        Bitmap photo = android.graphics.BitmapFactory.decodeFile((String) cam.get("image"));
        assertEquals(40, photo.getWidth());
        assertEquals(40, photo.getHeight());
    }

    @Test
    public void cameraQrWithABlockShowsItOverTheScannerUntilClosed() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // The cover block's hint text is bound to data.hint, which the on-create script sets.
        String cover = "\"3\":{\"name\":\"cover\",\"_class\":\"group\",\"frame\":{\"x\":0,\"y\":0,\"w\":360,\"h\":100},\"layers\":["
                + "{\"name\":\"hint\",\"_class\":\"text\",\"frame\":{\"x\":0,\"y\":0,\"w\":360,\"h\":40},\"textSpec\":{\"text\":\"-\",\"textColor\":\"#FFFFFF\",\"textSize\":16},\"textContent\":\"hint\"}]},";
        // String.replace inserts block "3" right after the opening brace of both maps. The
        // trailing comma in cover keeps the JSON valid ahead of block "1".
        Activity a = Phone.startProject("1700000000810", project("", "data.hint = 'Hold the code up';")
                .replace("\"block\":{", "\"block\":{\"3\":{\"name\":\"cover\"},").replace("\"cloudJsonMap\":{", "\"cloudJsonMap\":{" + cover));
        // The player host knows the scanner's beep.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        run(a, "Jevil.cameraQr({blockName: 'cover'}, function(r) { data.qr = r; });");
        Activity qr = Phone.settle();
        assertEquals(DevilQrCameraActivity.class, qr.getClass());
        // The cover block is drawn over the scanner with its hint filled in.
        assertTrue(Phone.texts(qr).contains("Hold the code up"));
        // The scanner's decoder reads a code from the camera.
        com.journeyapps.barcodescanner.BarcodeView scanner = ((DevilQrCameraActivity) qr).barcodeView.getBarcodeView();
        // The scanner's private callback is handed a QR result as if the decoder had read it from
        // the camera.
        ReflectionHelpers.<com.journeyapps.barcodescanner.BarcodeCallback>getField(scanner, "callback").barcodeResult(
                new com.journeyapps.barcodescanner.BarcodeResult(new com.google.zxing.Result("https://qr.example/2", null, null, com.google.zxing.BarcodeFormat.QR_CODE), null));
        assertEquals("https://qr.example/2", ((NativeObject) waitFor(a, "qr")).get("code"));
        // cameraQrClose finishes the scanner, returns to the screen and clears the static
        // instance.
        run(a, "Jevil.cameraQrClose();");
        assertTrue(qr.isFinishing());
        assertEquals(a, Phone.settle());
        assertNull(DevilQrCameraActivity.instance);
    }

    @Test
    public void downloadWithOptionShareAndOutHandTheFileToOtherApps() throws Exception {
        Activity a = Phone.startProject("1700000000811", project("", ""));
        run(a, "Jevil.out('https://media.example/files/pack.zip');"
                + "Jevil.downloadAndViewWithOption({url: 'https://media.example/art/orange.png', name: 'mine.png'});");
        Intent out = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("application/zip", out.getType());
        assertEquals("https://media.example/files/pack.zip", out.getDataString());
        Intent view = nextStarted();
        assertEquals("mine.png", view.getData().getLastPathSegment());
        assertEquals("image/png", view.getType());

        run(a, "Jevil.downloadAndShare('https://media.example/art/orange.png');");
        // downloadAndShare wraps ACTION_SEND in a chooser, and the stream it carries reads as many
        // bytes as the server's orange.png.
        Intent share = (Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        try (java.io.InputStream in = a.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals(new File("stubs/standin/data/files/art/orange.png").length(), in.readAllBytes().length);
        }
    }

    /**
     * Polls up to 100 rounds of 20 ms and returns null if nothing started, so a caller's
     * dereference then fails the test.
     */
    static Intent nextStarted() throws Exception {
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(Phone.app()).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void galleryVideoWhoseCompressionFailsIsAlertedAndNotReturned() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        MediaStoreHost.install();
        File movie = new File(Phone.app().getExternalFilesDir(Environment.DIRECTORY_DCIM), "clip.mp4");
        movie.getParentFile().mkdirs();
        java.nio.file.Files.write(movie.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The clip becomes a video row, and hasVideo includes it at list position 1.
        MediaStoreHost.add("video", movie, "video/mp4");
        Activity a = Phone.startProject("1700000000812", project("", ""));
        run(a, "Jevil.gallery({hasVideo: true}, function(r) { data.picked = r; });");
        Activity gallery = Phone.settle();
        layout(gallery);
        androidx.recyclerview.widget.RecyclerView list = gallery.findViewById(kr.co.ralnodor.devil.R.id.list);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(kr.co.ralnodor.devil.R.id.img).performClick();
        // The media host can read nothing of the clip, so the compressor reports a failure.
        gallery.findViewById(kr.co.ralnodor.devil.R.id.complete).performClick();
        // The dialog or its message view may not exist yet, and either case counts as no alert and
        // keeps polling.
        String alert = null;
        for (int i = 0; i < 100 && alert == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            TextView message = d == null ? null : d.findViewById(android.R.id.message);
            alert = message == null ? null : message.getText().toString();
        }
        assertEquals("비디오 인코딩에 실패하엿습니다", alert);
        // After the failure the gallery stays open, so nothing is returned to the screen.
        assertFalse(gallery.isFinishing());
        // The screen is free again, to pick other items or go back.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof kr.co.ralnodor.devil.core.view.DevilLoadingDialog && d.isShowing()));

        // The list points each video's preview at the video's own media store row.
        run(a, "Jevil.galleryList({hasVideo: true}, function(r) { data.all = r; });");
        // A video's preview is its own media store content URI, row 1 of video.
        Object preview = ((NativeObject) ((java.util.List<?>) ((NativeObject) waitFor(a, "all")).get("list")).get(0)).get("preview");
        assertEquals("content://media/external/video/media/1", String.valueOf(preview));
    }

    /** The user taps the gallery's complete button; once the gallery finishes, its result reaches the screen. */
    static void complete(Activity a, Activity gallery) throws Exception {
        // Waits up to about two seconds for the gallery to finish, then hands its result code and
        // intent to the screen by hand.
        gallery.findViewById(kr.co.ralnodor.devil.R.id.complete).performClick();
        for (int i = 0; i < 100 && !gallery.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
    }

    static void layout(Activity screen) {
        android.view.View root = screen.getWindow().getDecorView();
        // The decor view is measured exactly at 1080 by 1920 and then laid out, so a RecyclerView
        // creates holders and findViewHolderForAdapterPosition can return them.
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    @Test
    public void galleryCameraShotsUntickedAreLeftOut() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        MediaStoreHost.install();
        File[] shots = {jpeg(new File(Phone.app().getFilesDir(), "first.jpg"), 30, 20), jpeg(new File(Phone.app().getFilesDir(), "second.jpg"), 50, 20)};
        Activity a = Phone.startProject("1700000000813", project("", ""));
        run(a, "Jevil.gallery({}, function(r) { data.picked = r; });");
        Activity gallery = Phone.settle();
        androidx.recyclerview.widget.RecyclerView list = gallery.findViewById(kr.co.ralnodor.devil.R.id.list);
        // Two photos taken with the camera tile; the camera screen hands each back.
        for (File shot : shots) {
            layout(gallery);
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, DevilCamera.RESULT_COMPLETE,
                    new Intent().putExtra("result", new JSONObject().put("r", true).put("image", shot.toString()).toString()));
        }
        // The newest shows first; the user unticks it and keeps the first one.
        layout(gallery);
        // After two shots, position 1 is the newest, second.jpg. Tapping it unticks it, so only
        // first.jpg, 30 wide, is returned.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(kr.co.ralnodor.devil.R.id.img).performClick();
        complete(a, gallery);
        java.util.List<?> picked = (java.util.List<?>) ((NativeObject) waitFor(a, "picked")).get("list");
        assertEquals(1, picked.size());
        assertEquals(30, android.graphics.BitmapFactory.decodeFile((String) ((NativeObject) picked.get(0)).get("image")).getWidth());
    }

    @Test
    public void systemPickerAndCameraCancelledTellTheScript() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES);
        Activity a = Phone.startProject("1700000000814", project("", ""));
        run(a, "Jevil.gallerySystem({}, function(r) { data.sys = r; });");
        // A cancel with no data intent makes each callback answer r false.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(false, ((NativeObject) waitFor(a, "sys")).get("r"));
        run(a, "Jevil.cameraSystem({}, function(r) { data.cam = r; });");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(false, ((NativeObject) waitFor(a, "cam")).get("r"));
    }

    @Test
    public void toJpgOfAViewWithNothingToDrawReportsTheFailure() throws Exception {
        MediaStoreHost.install();
        Activity a = Phone.startProject("1700000000815", project(
                "{\"name\":\"line\",\"_class\":\"group\",\"frame\":{\"x\":0,\"y\":0,\"w\":200,\"h\":0}}", ""));
        run(a, "Jevil.toJpg('line', function(r) { data.saved = r; });");
        assertEquals(false, ((NativeObject) waitFor(a, "saved")).get("r"));
        assertTrue(MediaStoreHost.rows().isEmpty());
    }
}
