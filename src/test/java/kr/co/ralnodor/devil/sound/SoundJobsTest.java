/*
 * Exercises DevilSound, DevilSoundService, vibration, speech recognition and DevilRecord from
 * scripts in a generated one-screen project, under Robolectric with ShadowSpeakerMediaPlayer.
 * Sound clips are silent WAV files written to the app's files directory, and speakers() lets the
 * shadow player read each clip's length from its header. The tests alternate short real sleeps
 * with idle() on the paused main looper. They then read back the values the scripts stored in the
 * activity's data.
 */
package kr.co.ralnodor.devil.sound;

import static host.Phone.run;
import static host.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.NativeObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import host.Phone;
import host.ShadowSpeakerMediaPlayer;
import androidx.media.MediaBrowserServiceCompat;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

/** Sound, vibration, speech and recording, and the background audio service, from a screen script. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerMediaPlayer.class)
public class SoundJobsTest {

    /**
     * Builds the project JSON by hand: block 1 is an empty 360 by 640 group, and screen 2 is the
     * splash that shows it and runs the script on create. JSONObject.quote escapes the script's
     * quotes so it can sit inside the JSON string.
     */
    static String project(String script) {
        return "{\"project\":{\"name\":\"Sound\",\"host\":\"https://sound.example\",\"web_host\":\"https://sound.example\",\"declared\":{}},"
                + "\"block\":{\"1\":{\"name\":\"b\",\"fit_to_screen\":true}},"
                + "\"cloudJsonMap\":{\"1\":{\"name\":\"b\",\"_class\":\"group\",\"frame\":{\"x\":0,\"y\":0,\"w\":360,\"h\":640},\"layers\":[]}},"
                + "\"tabletCloudJsonMap\":{},\"landscapeCloudJsonMap\":{},\"tabletLandscapeCloudJsonMap\":{},"
                + "\"screenMap\":{\"2\":{\"name\":\"s\",\"splash\":true,\"list\":[{\"block_id\":\"1\"}],\"javascript_on_create\":" + JSONObject.quote(script) + "}}}";
    }

    /** A mono 8 kHz 16-bit WAV of the given length, silent. */
    static File wav(String name, int seconds) throws Exception {
        int rate = 8000;
        // Two bytes per sample at 8000 samples a second, so 3 seconds gives 48000 data bytes after
        // a 44-byte header.
        int bytes = rate * 2 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length less 8, that is 36 plus the data. The fmt chunk is 16
        // bytes: PCM format 1, one channel, the rate, a byte rate of 16000, block align 2 and 16
        // bits. The data bytes are left at zero, hence the silence.
        b.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(bytes);
        File file = new File(Phone.app().getFilesDir(), name);
        Files.write(file.toPath(), b.array());
        return file;
    }

    /** The speaker host knows a WAV's length from its header (byte rate and data size). */
    static void speakers() {
        // Offset 28 holds the byte rate and offset 40 the data size, so a 3-second clip gives
        // 48000 * 1000 / 16000 = 3000 ms. The long multiply keeps larger files from overflowing
        // int.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try (RandomAccessFile in = new RandomAccessFile(ReflectionHelpers.<String>getField(source, "dataSource"), "r")) {
                byte[] header = new byte[44];
                in.readFully(header);
                ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                return new ShadowMediaPlayer.MediaInfo((int) (b.getInt(40) * 1000L / b.getInt(28)), 0);
            } catch (Exception e) {
                // A source that is not a readable file gets no media info.
                return null;
            }
        });
    }

    /**
     * Takes started-service intents off Robolectric's queue until one is for DevilSoundService,
     * discarding the others on the way, and returns null when the queue runs out. Each call
     * therefore sees only services started since the previous call.
     */
    static Intent soundService() {
        for (Intent next; (next = shadowOf(Phone.app()).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(DevilSoundService.class.getName())) {
                return next;
            }
        }
        return null;
    }

    static void idle(int ms) {
        // Advances the paused main looper's clock by ms and runs whatever falls due; 0 runs only
        // what is already posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void soundPlaysTicksIsControlledAndCompletes() throws Exception {
        speakers();
        File clip = wav("clip.wav", 3);
        Activity a = Phone.startProject("1700000000901", project(
                "data.ticks = [];"
                + "Jevil.soundCallback(function(s) { data.done = s; });"
                + "Jevil.soundTick(function(at, total) { data.ticks.push(at + '/' + total); });"
                + "Jevil.sound({url: '" + clip + "', title: 'Clip'});"));
        // Up to 50 rounds of a 20 ms real sleep followed by a run of posted work, about one second
        // in all, until the player reports playing.
        for (int i = 0; i < 50 && !DevilSound.getInstance().isPlaying(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        // One second of player time, enough for the first tick at 1 of 3 seconds.
        idle(1000);
        run(a, "Jevil.soundPause(); data.info = Jevil.soundCurrentInfo();");
        NativeObject info = (NativeObject) ((DevilActivity) a).data.get("info");
        // After soundPause, playing is reported as the letter N.
        assertEquals("N", info.get("playing"));
        assertEquals(3000, ((Number) info.get("duration")).intValue());
        assertEquals("Clip", info.get("title"));
        // Seeks to second 2, passes the speed as a string, then resumes; the 1500 ms of clock
        // below covers more than the one second left.
        run(a, "Jevil.soundSeek(2); Jevil.soundSpeed('1.5'); Jevil.soundResume();");
        assertEquals(1.5f, DevilSound.getInstance().mediaPlayer.getPlaybackParams().getSpeed(), 0f);
        idle(1500);
        assertEquals("complete", waitFor(a, "done"));
        assertEquals("1/3", ((java.util.List<?>) ((DevilActivity) a).data.get("ticks")).get(0).toString());
    }

    @Test
    public void notificationServiceFollowsTheScriptAndOpensTheApp() throws Exception {
        speakers();
        File clip = wav("bg.wav", 5);
        Activity a = Phone.startProject("1700000000902", project(
                "Jevil.soundControlCallback(function(s) { data.control = s; });"
                + "Jevil.sound({url: '" + clip + "', notification: true, notification_url: 'https://media.example/now'});"));
        Intent start = null;
        // Polls as above until the script's sound start has asked for DevilSoundService.
        for (int i = 0; i < 50 && start == null; i++) {
            Thread.sleep(20);
            idle(0);
            start = soundService();
        }
        // Robolectric does not run a started service by itself, so the test builds it from the
        // captured intent and delivers that start command.
        DevilSoundService service = Robolectric.buildService(DevilSoundService.class, start).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // actions[1] is the toggle: it reads Pause while playing and Play once paused, as checked
        // below.
        assertEquals(4, shown.actions.length);
        // A phone lets it run so only with its type declared in the manifest and that type's permission asked for.
        PackageManager pm = Phone.app().getPackageManager();
        assertEquals(service.getForegroundServiceType(), pm.getServiceInfo(new ComponentName(Phone.app(), DevilSoundService.class), 0).getForegroundServiceType());
        assertTrue(Arrays.asList(pm.getPackageInfo(Phone.app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
                .contains(Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK));
        assertEquals("Pause", shown.actions[1].title);
        // A media browser client reaches the service's browser interface.
        assertNotNull(service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));

        run(a, "Jevil.soundPause();");
        // soundPause reaches the service as a new start intent with the command extra pause, which
        // the test delivers by hand with start id 2.
        Intent pause = soundService();
        assertEquals("pause", pause.getStringExtra("command"));
        service.onStartCommand(pause, 0, 2);
        // The service passes the pause on to the script's soundControlCallback.
        assertEquals("pause", ((DevilActivity) a).data.get("control"));
        assertEquals("Play", shadowOf(service).getLastForegroundNotification().actions[1].title);

        // A tap on the notification brings the app up with its url.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        // The intent saved in the notification's content PendingIntent is handed straight to
        // DevilSoundReceiver, which must start the app's first activity with notification_url as
        // its url extra.
        new DevilSoundReceiver().onReceive(Phone.app(), tap);
        Intent opened = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(DevilSdk.getFirstActivity().getName(), opened.getComponent().getClassName());
        assertEquals("https://media.example/now", opened.getStringExtra("url"));
    }

    @Test
    public void vibrateSpeechAndRecording() throws Exception {
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES);
        Activity a = Phone.startProject("1700000000903", project(
                "Jevil.vibrate();"
                + "Jevil.speechRecognizer({}, function(r) { data.heard = r; });"));
        Vibrator vibrator = ((VibratorManager) a.getSystemService(VibratorManager.class)).getDefaultVibrator();
        // In Android's pattern form this is no delay, then 200 ms on, 200 off and 200 on.
        assertArrayEquals(new long[]{0, 200, 200, 200}, shadowOf(vibrator).getPattern());

        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The recognizer is asked for Korean although the script names no language.
        assertEquals("ko-KR", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello")));
        shadowOf(recognizer).triggerOnResults(results);
        // The best candidate reaches the script as r.text.
        assertEquals("hello", ((NativeObject) waitFor(a, "heard")).get("text"));

        // Without the microphone granted, it is asked for, and recording starts once the user grants it.
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        run(a, "Jevil.recordStart({}, function(r) { data.rec = r; data.status = Jevil.recordStatus(); Jevil.recordTick(function(s) { data.sec = s; }); });");
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.RECORD_AUDIO));
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // new int[n] is all zeros, which equals PERMISSION_GRANTED for every asked permission, as
        // if the user accepted the dialog.
        a.onRequestPermissionsResult(DevilPermission.DEVIL_REQUEST, asked, new int[asked.length]);

        assertEquals(true, ((NativeObject) waitFor(a, "rec")).get("r"));
        assertEquals("recording", ((DevilActivity) a).data.get("status"));
        idle(1000);
        // recordTick is set only inside the start callback; after a second of clock it has
        // reported second 0.
        assertEquals(0, ((Number) ((DevilActivity) a).data.get("sec")).intValue());
        // Read before recordStop, so the same MediaRecorder can be checked as released afterwards.
        MediaRecorder recorder = ReflectionHelpers.getField(kr.co.ralnodor.devil.camera.DevilRecord.getInstance(), "recorder");
        run(a, "Jevil.recordStop(function(r) { data.file = r.url; data.status = Jevil.recordStatus(); });");
        assertTrue(((String) ((DevilActivity) a).data.get("file")).endsWith(".mp4"));
        assertEquals("none", ((DevilActivity) a).data.get("status"));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(recorder)).getState());

        // Leaving the screen while recording cancels the recording and tells the script.
        run(a, "Jevil.recordCancelCallback(function() { data.cancelled = Jevil.recordStatus(); }); Jevil.recordStart({}, function(r) { data.again = r.r; });");
        assertEquals(true, waitFor(a, "again"));
        // Read again after the second start, which may hold a different recorder.
        recorder = ReflectionHelpers.getField(kr.co.ralnodor.devil.camera.DevilRecord.getInstance(), "recorder");
        // Finishing the activity while it records cancels the recording; settle lets the finish
        // and the callback run.
        a.finish();
        Phone.settle();
        assertEquals("none", ((DevilActivity) a).data.get("cancelled"));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(recorder)).getState());
    }

    /** The phone's recorder, which cannot stop before any audio has come in. */
    @Implements(MediaRecorder.class)
    public static class NoAudioYetRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // Any stop throws, yet recordStop must still answer.
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    @Config(shadows = NoAudioYetRecorder.class)
    public void recordingStoppedAtOnceReportsNoFile() throws Exception {
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES);
        Activity a = Phone.startProject("1700000000904", project(""));
        // recordStop runs inside the start callback, right after recording begins and before any
        // audio.
        run(a, "Jevil.recordStart({}, function(r) { Jevil.recordStop(function(s) { data.stopped = s; data.status = Jevil.recordStatus(); }); });");
        assertEquals(false, ((NativeObject) waitFor(a, "stopped")).get("r"));
        assertEquals("none", ((DevilActivity) a).data.get("status"));
    }

    @Test
    public void speechSendsOneEndWithTheBestCandidate() throws Exception {
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity a = Phone.startProject("1700000000905", project(""));
        // Each callback appends its text in brackets, so two answers would show as two bracketed
        // pieces.
        run(a, "data.heard = ''; Jevil.speechRecognizer({}, function(r) { data.heard += '[' + r.text + ']'; });");
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // End of speech comes first and must not answer the script; only the results do, with the
        // first of the two candidates.
        shadowOf(recognizer).triggerOnEndOfSpeech();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello", "hollow")));
        shadowOf(recognizer).triggerOnResults(results);
        idle(0);
        assertEquals("[hello]", String.valueOf(((DevilActivity) a).data.get("heard")));
    }

    @Test
    public void soundStoppedWhileItsArtworkLoadsGivesTheFocusBack() throws Exception {
        speakers();
        File clip = wav("art.wav", 3);
        // The artwork server answers only once the sound has been stopped.
        java.util.concurrent.CountDownLatch stopped = new java.util.concurrent.CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back for the artwork url.
        com.sun.net.httpserver.HttpServer art = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        art.createContext("/cover", ex -> {
            // The PNG is read from a path relative to the working directory.
            byte[] png = Files.readAllBytes(new File("stubs/standin/data/files/art/orange.png").toPath());
            try {
                stopped.await();
            } catch (InterruptedException e) {
                // An interrupted wait ends the exchange without sending anything.
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        art.start();
        Activity a = Phone.startProject("1700000000906", project(""));
        run(a, "Jevil.sound({url: '" + clip + "', title: 'Art', artwork: 'http://127.0.0.1:" + art.getAddress().getPort() + "/cover'});");
        // Polls, as in the first test, until DevilSound has a media session.
        for (int i = 0; i < 50 && DevilSound.getInstance().getMediaSession() == null; i++) {
            Thread.sleep(20);
            idle(0);
        }
        AudioManager audio = a.getSystemService(AudioManager.class);
        // Keeps the focus request made for this sound, to compare with the one given back.
        AudioFocusRequest asked = shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest;
        run(a, "Jevil.soundStop();");
        // Released only after soundStop, so the artwork finishes loading for a sound that is
        // already stopped.
        stopped.countDown();
        // Waits, for up to 100 rounds of 20 ms, until the finished download has posted work to the
        // main looper.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        idle(0);
        art.stop(0);
        // The request that was asked for must be the one abandoned, even though the artwork
        // arrived after the stop.
        assertEquals(asked, shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }
}
