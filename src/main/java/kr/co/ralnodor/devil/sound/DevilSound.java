/*
 * Plays one sound at a time through a MediaPlayer held by one lazily created shared instance, and
 * reports progress, completion and control events to callers through callback interfaces. sound()
 * tears down earlier state, copies the parameters into currentInfo and loads the source on a
 * single-thread executor. Once the player is prepared it starts, applies any speed stored before
 * preparation, and a main-looper post starts the notification service, the media session with
 * audio focus, and the one-second tick loop. Lock-screen and headset buttons, audio-focus changes
 * and session seek or skip requests all go through pause, resume, move, seek and release. These
 * methods keep currentInfo's "playing" flag and the session state in step, and pass each change to
 * the control callback and, when notifications are on, to DevilSoundService as a command intent.
 * Two vibration helpers sit alongside.
 */
package kr.co.ralnodor.devil.sound;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.service.media.MediaBrowserService;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;

/**
 * Holds all playback state in instance fields of one object; callers reach it through getInstance,
 * so every screen shares the same player, session, focus request and callbacks.
 */
@SuppressWarnings("ALL")
public class DevilSound implements AudioManager.OnAudioFocusChangeListener {
    //현재 곡을 호출하는 스테틱 객체
    private static DevilSound instance = null;
    public static final String TAG = "DevilSound";
    /**
     * Application context taken by sound(); release, the notification helpers and the session
     * callbacks read it, so it stays null until the first sound() call.
     */
    Context context;


    /**
     * Copy of the last sound() parameters plus a "playing" flag of "Y" or "N"; getCurrentInfo adds
     * position and duration in milliseconds, and release sets it back to null.
     */
    JSONObject currentInfo;
    /**
     * Player whose completion was last reported; completeCallbackIf compares against it so a
     * natural end and a move past the end report only once per player instance.
     */
    MediaPlayer recentMediaPlayerCompleteCalled;
    //미디어 플레이어
    MediaPlayer mediaPlayer;
    //콜백객체
    DevilSoundCallback callback;
    /**
     * Gets position and duration in whole seconds once a second while playing; completion clears
     * it, so it has to be set again for the next sound.
     */
    DevilSoundTickCallback tickCallback;
    /**
     * Told about pause, resume, stop, skip and completion, whether these come from session
     * buttons, focus changes or the end of playback.
     */
    DevilSoundControlCallback controlCallback;

    //포커스를 잃을 때 재생 중이었는지 여부
    boolean loss_playing = false;
    //오디오 포커스를 다시 얻었을 때 재생을 재개할 것인가?
    boolean shouldResume = true;
    /**
     * True unless the parameters say otherwise; when false, the player gets no media audio
     * attributes, no lock-screen session is built, and stopIfNotMusic pauses it.
     */
    boolean music = true;
    /**
     * Read from the "notification" parameter only after prepare succeeds; release uses it to
     * decide whether to stop the notification service, while sendIntentToService checks
     * currentInfo instead.
     */
    boolean notification = false;

    private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    /**
     * 오디오 포커스 변경 리스너
     * 포커스를 잃으면 일시 정지하고, shouldResume 이 활성화 되어있으면 포커스를 다시 얻었을 때 재생을 재개함
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Any loss pauses at once and tells the control callback and service. Any gain
                    // resumes only when shouldResume was set for this sound, without checking
                    // whether it was playing when focus was lost.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            pause();
                            controlCallbackPause();
                            sendIntentToService("pause");
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                            if (shouldResume) {
                                //미디어 플레이어 재생 재개
                                resume();
                                //콜백 리스너 재생재개
                                controlCallbackResume();
                                sendIntentToService("resume");
                            }
                    }
                }
            };

    /**
     * Creates the shared instance on the first call; every later call returns that same object.
     */
    public static DevilSound getInstance() {
        if (instance == null) {
            instance = new DevilSound();
        }
        return instance;
    }

    /**
     * Writes the live position and duration into currentInfo before returning it, so callers see
     * current values; the field itself is returned, and it is null before any sound and after
     * release.
     */
    public JSONObject getCurrentInfo() {
        try {
            if (currentInfo != null
                    && mediaPlayer != null
            ) {
                int currentPosition = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();
                currentInfo.put("currentPosition", currentPosition);
                currentInfo.put("duration", duration);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentInfo;
    }

    /**
     * The steps before loader.execute run on the caller's thread: release drops the previous
     * player, session, focus and notification, and the parameters are copied so later puts leave
     * the caller's object untouched.
     */
    public void sound(final Activity activity, final JSONObject param) {
        try {
            release();
            context = activity.getApplicationContext();
            this.currentInfo = new JSONObject(param.toString());
            currentInfo.put("playing", "Y");
            music = true;
            if (param.has("music")) {
                music = param.optBoolean("music");
            }
            // Defaults to false for each new sound even though the field starts true, so regaining
            // focus resumes playback only when the caller passes shouldResume.
            shouldResume = false;
            if (param.has("shouldResume")) {
                shouldResume = param.optBoolean("shouldResume");
            }


            // prepare() blocks until the source is ready, so loading runs on a worker thread, one
            // sound after another so that no two loads share the player field. Work on the
            // session, the notification and the tick handler is posted back to the main looper.
            loader.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String url = param.optString("url");


                        if (mediaPlayer != null) {
                            try {
                                // The listener is detached before stopping so that stopping the
                                // old player cannot fire a completion for it. The finally clears
                                // the field even if stop or release throws.
                                mediaPlayer.setOnCompletionListener(null);
                                mediaPlayer.stop();
                                mediaPlayer.release();
                                mediaPlayer = null;

                            } catch (Exception e) {
                            } finally {
                                mediaPlayer = null;
                            }
                        }

                        mediaPlayer = new MediaPlayer();
                        // Keeps this load's instance so the main-thread post below can tell
                        // whether a later sound() or release replaced it before the post ran.
                        final MediaPlayer player = mediaPlayer;


                        // Music gets media usage and the music stream; other sounds keep the
                        // player's default attributes.
                        if (music) {
                            mediaPlayer.setAudioAttributes(
                                    new AudioAttributes.Builder()
                                            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                            .setUsage(AudioAttributes.USAGE_MEDIA)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                            .build()
                            );
                        }

                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                try {
                                    // A player since replaced or released is not started.
                                    if (mp != mediaPlayer) {
                                        return;
                                    }
                                    // "start" is in seconds, so start 30 seeks to 30000 ms before
                                    // playback begins.
                                    if (param.has("start")) {
                                        mp.seekTo(param.optInt("start") * 1000);
                                    }
                                    mediaPlayer.start();
                                    //준비 상태 저장
                                    prepared = true;
                                    //예약된 사운드 스피드 있으면 지정
                                    if (reservedSoundSpeed != -1f) {
                                        speed(reservedSoundSpeed);
                                    }
                                    //업데이트 필요
                                    updatePlaybackState();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                // Returning false lets the framework go on to call the completion
                                // listener, so a source that fails still reaches
                                // completeCallbackIf.
                                return false;
                            }
                        });
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                completeCallbackIf(mp);
                            }
                        });

                        mediaPlayer.setDataSource(activity.getApplicationContext(), Uri.parse(url));
                        // If setDataSource or prepare throws, the catch below skips the
                        // main-thread post, so no notification, session or tick starts for this
                        // sound.
                        mediaPlayer.prepare();
                        //foreground 에 활성화 가능하도록
                        notification = param.optBoolean("notification", false);
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        // Session, notification and tick handler work must run on the main looper,
                        // so it is posted there from the loader thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing is shown for a sound stopped or replaced while it loaded.
                                if (player != mediaPlayer) {
                                    return;
                                }
                                if (notification) {
                                    constructPlayNotification(context);
                                }
                                if (music) {
                                    registPlayerControllerLockScreen(activity.getApplicationContext(), param);
                                }
                                // Starts the once-a-second progress chain for this sound.
                                tick();

                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Its single worker queues loads in submission order, so a sound() that arrives during a slow
     * prepare runs only after that prepare returns.
     */
    final ExecutorService loader = Executors.newSingleThreadExecutor();



    /**
     * Called by the completion listener and by move() past the end. It clears tickCallback first
     * so the tick chain stops calling it, then reports to both callbacks. A repeat call for the
     * same player is ignored, but a new sound's player reports again.
     */
    public void completeCallbackIf(MediaPlayer mp) {
        try {
            tickCallback = null;
            //Callback 중복 실행시 Skip 하기 위해 추가
            if (recentMediaPlayerCompleteCalled != mp) {
                final DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
                recentMediaPlayerCompleteCalled = mp;
                if (callback != null) {
                    callback.onComplete();
                }
                controlCallbackComplete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The focus request in registPlayerControllerLockScreen registers afChangeListener, not this
     * listener.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Ducking and full loss pause outright. Transient loss pauses only if playing and records
        // that it was playing, so the next gain resumes only when both shouldResume and
        // loss_playing hold.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                //일시적으로 포커스를 잃으면 재생 중이었는지 기억하고 일시 정지
                if (isPlaying()) {
                    loss_playing = true;
                    pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                pause();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (shouldResume && loss_playing) {
                    resume();
                }
                break;
        }
    }

    /**
     * True from onPrepared until release; speed() changes the player only while this holds.
     */
    boolean prepared = false;
    /**
     * -1 means no speed is pending. For example, speed(1.5f) called during loading is kept here
     * and set by onPrepared once playback starts.
     */
    float reservedSoundSpeed = -1f;
    // The focus request made in registPlayerControllerLockScreen, given back on stop and release.
    AudioFocusRequest focusRequest;


    /**
     * Runs on the main thread from sound()'s post. It requests media focus and builds a media
     * session whose callback maps lock-screen and headset controls to this object's methods. It
     * then fills in title, artist, duration and, if given, artwork metadata, and publishes the
     * first playback state.
     */
    public void registPlayerControllerLockScreen(Context context, JSONObject param) {
        AudioManager audioManager = (AudioManager)//
                context.getSystemService(Context.AUDIO_SERVICE);

        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // Delayed gain is accepted, so focus may be granted later through afChangeListener; that
        // listener runs on a Handler tied to the calling thread's looper, which is the main looper
        // here.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(afChangeListener, new Handler())
                .build();
        audioManager.requestAudioFocus(focusRequest);


        MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                String action = mediaButtonEvent.getAction();
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {

                } else if (Intent.ACTION_MEDIA_BUTTON
                        .equals(action)) {
                    KeyEvent keyEvent = (KeyEvent)
                            mediaButtonEvent
                                    .getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                    // A button intent without a key event gets only the default handling.
                    if (keyEvent == null) {
                        return super.onMediaButtonEvent(mediaButtonEvent);
                    }


                    int keycode = keyEvent.getKeyCode();
                    int keyAction = keyEvent.getAction();
                    long eventtime = keyEvent.getEventTime();

                    // Only the first down press of a key is handled here; repeats and key-up
                    // events get only the default handling.
                    if (keyEvent.getRepeatCount() == 0) {
                        if (keyAction == KeyEvent.ACTION_DOWN) {
                            switch (keycode) {
                                case KeyEvent.KEYCODE_MEDIA_STOP:
                                    release();
                                    controlCallbackStop();
                                    sendIntentToService("stop");
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                    pause();
                                    updatePlaybackState();
                                    controlCallbackPause();
                                    sendIntentToService("pause");
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PLAY:
                                    resume();
                                    updatePlaybackState();
                                    controlCallbackResume();
                                    sendIntentToService("resume");
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                    // Previous and next jump 15 seconds back or forward before the
                                    // control callback is told; a jump past the end reports
                                    // completion instead of seeking.
                                    move(-15);
                                    if (controlCallback != null) {
                                        controlCallback.prev();
                                    }
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_NEXT:
                                    move(15);
                                    if (controlCallback != null) {
                                        controlCallback.next();
                                    }
                                    break;
                            }
                        }
                    }
                }
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPlay() {
                AudioManager audioManager = (AudioManager)
                        context.getSystemService(Context.AUDIO_SERVICE);

                AudioAttributes pl = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                // Takes back the focus that onStop gave up.
                audioManager.requestAudioFocus(focusRequest);
                resume();
                controlCallbackResume();
                sendIntentToService("resume");
                updatePlaybackState();
            }

            @Override
            public void onStop() {
                AudioManager audioManager = (AudioManager)
                        context.getSystemService(Context.AUDIO_SERVICE);

                // Stop only gives up focus and turns the session off; the player is left as it
                // was, and onPlay asks for the same focus again.
                audioManager.abandonAudioFocusRequest(focusRequest);
                mediaSession.setActive(false);
            }

            @Override
            public void onPause() {
                AudioManager audioManager = (AudioManager)
                        context.getSystemService(Context.AUDIO_SERVICE);

                pause();
                controlCallbackPause();
                sendIntentToService("pause");
                updatePlaybackState();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                try {
                    if (controlCallback != null) {
                        controlCallback.next();
                    }
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                try {
                    if (controlCallback != null) {
                        controlCallback.prev();
                    }
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }

            @Override
            public void onRewind() {
                super.onRewind();
            }

            @Override
            public void onFastForward() {
                super.onFastForward();
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
                // The session passes milliseconds and seek takes seconds, so 65400 ms becomes 65 s
                // and lands at 65000 ms, dropping the part below one second.
                seek((int) (pos / 1000));
            }
        };

        // The session's media-button pending intent targets the androidx MediaButtonReceiver in
        // this package; newer Android releases need the mutability flag set on pending intents.
        ComponentName name = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(name);
        PendingIntent mbrIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        // Each sound builds a new session; sound() already called release, which released the
        // previous one.
        mediaSession = new MediaSessionCompat(context, "DevilSession", null, mbrIntent);
        mediaSession.setCallback(callback);
        mediaSession.setActive(true);

        builder = new MediaMetadataCompat.Builder();
        MediaDescriptionCompat.Builder bb = new MediaDescriptionCompat.Builder();
        MediaDescriptionCompat description = bb.setTitle("").setDescription("").setSubtitle("").build();
        MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(description, 4121);

        List<MediaSessionCompat.QueueItem> list = new ArrayList<>();
        list.add(item);

        mediaSession.setQueue(list);


        if (param.has("title")) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, param.optString("title"));
        }
        if (param.has("artist")) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, param.optString("artist"));
        }
        // The artwork is fetched on its own thread because Android refuses network access on the
        // main thread; the bitmap is scaled to 200x200 and the metadata is published again from
        // the main looper.
        if (param.has("artwork")) {
            //앨범 아트 이미지 로드
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String url = param.optString("artwork");
                        InputStream is = (InputStream) new URL(url).getContent();
                        Bitmap d = BitmapFactory.decodeStream(is);
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(d, 200, 200, false);
                        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, scaledBitmap);
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The sound may have been stopped or replaced while the artwork
                                // loaded, leaving no session.
                                if (mediaSession != null) {
                                    mediaSession.setMetadata(builder.build());
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
        // Placeholder only; updatePlaybackState writes the player's real duration right after.
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0);
        updatePlaybackState();
    }

    /**
     * Publishes playing or paused at the current position with rate 1.0 and rewrites the duration
     * into the metadata each time; the tick chain calls it once a second. The advertised actions
     * are the same in every state.
     */
    public void updatePlaybackState() {
        if (mediaSession != null) {
            Log.i(TAG, "updatePlaybackState");
            PlaybackStateCompat playbackStateCompat = new
                    PlaybackStateCompat.Builder()
                    .setActions(
                            PlaybackStateCompat.ACTION_PLAY |
                                    PlaybackStateCompat.ACTION_PAUSE |
                                    PlaybackStateCompat.ACTION_SEEK_TO |
                                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                    PlaybackStateCompat.ACTION_STOP
                    )
                    .setState(
                            isPlaying() ?
                                    PlaybackStateCompat.STATE_PLAYING :
                                    PlaybackStateCompat.STATE_PAUSED,
                            mediaPlayer.getCurrentPosition(),
                            1.0f)
                    .build();
            mediaSession.setPlaybackState(playbackStateCompat);
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaPlayer.getDuration());
            mediaSession.setMetadata(builder.build());
        }
    }

    /**
     * Shared by session setup, the artwork thread and updatePlaybackState; each setMetadata call
     * publishes every field put into it so far.
     */
    MediaMetadataCompat.Builder builder;

    Handler tickHandler = new Handler(Looper.getMainLooper());

    /**
     * Each call schedules one check a second later, and the check schedules the next one only
     * while a player exists, is playing and has a tick callback. Pausing, completion or clearing
     * the callback ends the chain; resume and setTickCallback start it again. For example, 83500
     * ms of 240000 ms is reported as onTick(83, 240).
     */
    public void tick() {
        tickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer != null && mediaPlayer.isPlaying() && tickCallback != null) {
                        tickCallback.onTick(getInstance().mediaPlayer.getCurrentPosition() / 1000,
                                getInstance().mediaPlayer.getDuration() / 1000);
                        tick();
                        updatePlaybackState();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }


    /**
     * Built per sound by registPlayerControllerLockScreen and released by release; stays null when
     * music is false or nothing is loaded.
     */
    private MediaSessionCompat mediaSession;

    private MediaBrowserService service;

    /**
     * Drops currentInfo and prepared, releases the player, tears down the session, gives back
     * focus, then stops the notification service if the last sound used one. Because currentInfo
     * is null afterwards, sendIntentToService does nothing until the next sound().
     */
    public void release() {
        this.currentInfo = null;
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mediaSession != null) {
            mediaSession.setPlaybackState(null);
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        if (focusRequest != null) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
        }

        if (notification) {
            hidePlayNotification(context);
        }
    }


    /**
     * Pauses the player only if it is playing, but always marks currentInfo as not playing; the
     * session is updated only when a player exists.
     */
    public void pause() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            if (currentInfo != null) {
                currentInfo.put("playing", "N");
            }
            if (mediaPlayer != null) {
                updatePlaybackState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls start without checking the player state; any exception is caught and printed. It marks
     * currentInfo as playing, publishes the state and starts a new tick chain.
     */
    public void resume() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
            if (currentInfo != null) {
                currentInfo.put("playing", "Y");
            }
            updatePlaybackState();
            tick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once prepared, the speed is set on the player and any stored value is cleared. Before that
     * the speed is only stored for onPrepared, and a later call replaces an earlier one.
     */
    public void speed(float speed) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.setPlaybackParams(mediaPlayer
                    .getPlaybackParams()
                    .setSpeed(speed)
            );
            reservedSoundSpeed = -1f;
        } else {
            //준비 전이면 예약
            reservedSoundSpeed = speed;
        }
    }

    /**
     * Relative seek in seconds. At 10000 ms, move(-15) gives -5000, which is raised to 0. At
     * 230000 ms of 240000, move(15) gives 245000, past the end, so completion is reported and the
     * position stays where it was.
     */
    public void move(int second) {
        //+plus -minus
        if (mediaPlayer != null) {
            int seek = mediaPlayer.getCurrentPosition() + (second * 1000);

            if (seek < 0) {
                seek = 0;
            }

            if (seek > mediaPlayer.getDuration()) {
                completeCallbackIf(mediaPlayer);
            } else {
                mediaPlayer.seekTo(seek);
            }
        }
    }

    /**
     * Absolute seek in seconds with no range check, so seek(90) goes to 90000 ms.
     */
    public void seek(int second) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(second * 1000);
        }
    }


    /**
     * A player in a state where isPlaying throws IllegalStateException counts as not playing.
     */
    public boolean isPlaying() {

        boolean isPlaying = false;
        try {
            if (mediaPlayer != null) {
                isPlaying = mediaPlayer.isPlaying();
            }
        } catch (IllegalStateException e) {
        }
        return isPlaying;
    }


    /**
     * Stops the service, then asks any running instance, found through its static field, to leave
     * the foreground and remove its notification; all failures are swallowed.
     */
    public void hidePlayNotification(Context context) {
        try {
            Log.i(TAG, "hidePlayNotification");
            context.stopService(new Intent(context, DevilSoundService.class));
            if (DevilSoundService.instance != null) {
                DevilSoundService.instance.stopForeground(true);
            }
        } catch (Exception e) {
        }
    }


    /**
     * 알림용 사운드 서비스를 시작
     *
     * @param context
     */
    public void constructPlayNotification(Context context) {

        try {
            // Passes the sound's "notification_url" to the service as its "url" extra when
            // present; it reads currentInfo, so it runs only after sound() has set it.
            Intent intent = new Intent(context, DevilSoundService.class);
            String notification_url = currentInfo.optString("notification_url", null);
            if (notification_url != null) {
                intent.putExtra("url", notification_url);
            }
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends pause, resume or stop as a "command" extra, but only when the current sound's
     * parameters asked for a notification. startForegroundService obliges the service to enter the
     * foreground promptly.
     */
    public void sendIntentToService(String command) {

        try {
            if (currentInfo == null
                    || !currentInfo.optBoolean("notification", false)) {
                return;
            }
            Intent intent = new Intent(context, DevilSoundService.class);
            intent.putExtra("command", command);
            context.startForegroundService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Each of these helpers calls the matching method on controlCallback only when one is set.
     */
    public void controlCallbackPrev() {
        if (controlCallback != null) {
            controlCallback.prev();
        }
    }


    public void controlCallbackNext() {
        if (controlCallback != null) {
            controlCallback.next();
        }
    }

    public void controlCallbackStop() {
        if (controlCallback != null) {
            controlCallback.stop();
        }
    }


    public void controlCallbackResume() {
        if (controlCallback != null) {
            controlCallback.resume();
        }
    }

    public void controlCallbackPause() {
        if (controlCallback != null) {
            controlCallback.pause();
        }
    }


    public void controlCallbackComplete() {
        if (controlCallback != null) {
            controlCallback.complete();
        }
    }


    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    //---------------------------------------------------------------
    //  Callback Functions
    //---------------------------------------------------------------

    public interface DevilSoundCallback {
        public void onComplete();
    }


    //---------------------------------------------------------------
    //  Setter
    //---------------------------------------------------------------
    public void setCallback(DevilSoundCallback iCallback) {
        this.callback = iCallback;
    }

    /**
     * Setting a callback while playing starts a tick chain at once, since a chain that found no
     * callback has already stopped.
     */
    public void setTickCallback(DevilSoundTickCallback tickCallback) {
        this.tickCallback = tickCallback;
        if (tickCallback != null && isPlaying()) {
            tick();
        }
    }

    public void setSoundControlCallback(DevilSoundControlCallback controlCallback) {
        this.controlCallback = controlCallback;
    }

    //---------------------------------------------------------------


    public void stopIfNotMusic() {
        // Pauses only sounds started with music false; music keeps playing.
        if (music == false) {
            pause();
        }
    }

    public interface DevilSoundTickCallback {
        /**
         * Both values are whole seconds, rounded down from the player's milliseconds.
         */
        void onTick(int currentPosition, int duration);
    }


    /*
     * 컨트롤러에서 음악 곡 제어를 하기위한 콜백 인터페이스
     */
    public interface DevilSoundControlCallback {
        void complete();

        void next();

        void stop();

        void prev();

        void resume();

        void pause();
    }

    public void vibrateDevice(Context con, long millis) {
        Vibrator vibrator;

        // From Android 12 the default vibrator comes from VibratorManager; older versions use the
        // vibrator service directly. This plays one pulse of millis at default amplitude.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            vibrator = ((VibratorManager) con.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
        } else {
            vibrator = (Vibrator) con.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (vibrator != null && vibrator.hasVibrator()) {
            VibrationEffect vibrationEffect = VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE);
            vibrator.vibrate(vibrationEffect);
        }
    }

    public void vibrateDeviceMulti(Context con) {

        Vibrator vibrator;
        // Timings alternate off and on in milliseconds: start at once, buzz 200, pause 200, buzz
        // 200; repeat index -1 plays the pattern once.
        long[] pattern = {0, 200, 200, 200};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager) con.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = manager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) con.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (vibrator != null && vibrator.hasVibrator()) {
            VibrationEffect vibrationEffect;
            vibrationEffect = VibrationEffect.createWaveform(pattern, -1);
            vibrator.vibrate(vibrationEffect);
        }
    }


}
