/*
 * Shows a single video over a black letterbox, with a preview image above it, a 3dp progress bar
 * along the bottom, a centered play/pause animation and a loading spinner. setVideo loads a source
 * and shows the preview and spinner. The player's buffering and rendering-start events lead to
 * afterPrepared, which records the video size, fits the video, starts it when autoplay is on,
 * hides the spinner and fires the one-shot "ready" callback. Taps toggle playback through click,
 * and with a controller tick reports the position every 500ms while playing. A static map of
 * attached views lets autoplay() play the views whose centers lie in a screen band and pause the
 * rest.
 */
package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.HashMap;
import java.util.Map;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONObject;

public class WildCardVideoView extends FrameLayout {
    /**
     * Set by play and cleared by pause. At 100% buffering, an autoplay view is restarted only
     * while this is true.
     */
    boolean shouldPlay = false;
    /**
     * Set by afterPrepared and reset whenever a new source is set. It limits the buffering path to
     * a single call of afterPrepared, and it lets onSizeChanged refit the video only once the
     * dimensions are known.
     */
    boolean prepared = false;
    /**
     * Set only by constructController. Once it is true, play and afterPrepared also start the tick
     * loop.
     */
    boolean show_controller = false;
    boolean center_inside = false;
    ImageView pv;
    WildCardProgressBar bar;
    LottieAnimationView playPause;
    DevilVideoPlayerController controller;
    ProgressBar loading;
    View letterBox;

    VideoView vv;
    MediaPlayer mediaPlayer;
    String currentPreviewUrl;
    String currentUrl;

    int videoWidth;
    int videoHeight;

    /**
     * Width over height of the video, 1 until afterPrepared computes it.
     */
    float videoRatio = 1f;
    /**
     * Last position in milliseconds, recorded by updateProgress only while the video plays.
     */
    int lastPosition = 0;

    boolean autoPlay;

    public WildCardVideoView(Context context) {
        super(context);
        init(context);
    }

    public WildCardVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void play() {
        shouldPlay = true;

        if(vv != null) {
            vv.start();
            hidePreview();
            if (show_controller) {
                tick();
            }
        }
    }

    public void pause() {
        shouldPlay = false;

        if (vv != null) {
            vv.pause();
        }
    }

    /**
     * Children are added in drawing order: letterbox at the back, then video, preview, bar,
     * play/pause and spinner. A controller added later by constructController sits above all of
     * them.
     */
    public void init(Context context) {
        letterBox = new View(context);
        letterBox.setBackgroundColor(Color.BLACK);
        addView(letterBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        vv = new VideoView(context);
        addView(vv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
        pv = new ImageView(context);
        addView(pv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
        bar = new WildCardProgressBar(context);

        // 3dp converted to pixels for the display's density.
        int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, context.getResources().getDisplayMetrics());
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));

        playPause = new LottieAnimationView(context);
        playPause.setAnimation(R.raw.play_pause);
        playPause.setAlpha(0.5f);
        // The icon box is 200dp wide and 170dp high, centered in the view.
        int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, context.getResources().getDisplayMetrics());
        int logoHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170f, context.getResources().getDisplayMetrics());
        addView(playPause, new LayoutParams(size, logoHeight, Gravity.CENTER));
        playPause.setVisibility(View.GONE);

        loading = new ProgressBar(context);
        loading.setVisibility(View.GONE);
        addView(loading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click();
            }
        });

        // The buffering listener is attached here because the MediaPlayer only becomes available
        // once preparation ends. Playback is started at this point without regard to autoPlay.
        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                Log.i("WildCardVideView", "onPrepared");
                mediaPlayer = mp;
                mediaPlayer.start();
                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        try {
                            Log.i("WildCardVideView", "onBufferingUpdate " + percent);

                            // The first report above 50% finishes setup. The return skips the 100%
                            // check for that same report.
                            if (percent > 50 && !prepared) {
                                afterPrepared(mp);
                                return;
                            }

                            // Once fully buffered, an autoplay view that is not playing is started
                            // again, unless it was paused.
                            if (percent == 100 && !vv.isPlaying() && autoPlay && shouldPlay) {
                                play();
                            }

                        } catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                });
            }
        });

        vv.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.i("WildCardVideView", "onInfo");

                // Rendering start also runs afterPrepared, even when buffering already did, so the
                // size is refit each time rendering begins.
                if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    mediaPlayer = mp;
                    afterPrepared(mp);
                }

                // Returning false reports the event as not handled.
                return false;
            }
        });

        vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end the bar is filled and the controller shows duration over duration in
                // whole seconds. The preview then covers the last frame.
                bar.progress(1.0d);

                if(controller != null) {
                    controller.setTime(vv.getDuration() / 1000, vv.getDuration() / 1000);
                }

                showPreview();
            }
        });
    }

    /**
     * The ratio is width over height. For example, 1920x1080 gives 1.777, and updateVideoViewSize
     * lays out with it. Running this again overwrites every value from the current player.
     */
    public void afterPrepared(MediaPlayer mp) {
        prepared = true;
        duration = mp.getDuration();
        mp.setLooping(false);
        videoRatio = mp.getVideoWidth() / (float) mp.getVideoHeight();

        // A zero width gives a ratio of 0. Resetting it to 1 keeps the divisions in
        // updateVideoViewSize from dividing by zero.
        if (videoRatio == 0) {
            videoRatio = 1;
        }

        videoHeight = mp.getVideoHeight();
        videoWidth = mp.getVideoWidth();

        updateVideoViewSize(mp.getVideoWidth(), mp.getVideoHeight(), videoRatio);
        vv.requestLayout();

        if (autoPlay) {
            vv.start();
            hidePreview();
            if (show_controller) {
                tick();
            }
        }

        loading.setVisibility(View.GONE);

        // The callback is cleared after firing, so a later rendering-start call does not repeat
        // it.
        if(readyCallback != null) {
            readyCallback.callback(new JSONObject());
            readyCallback = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if(prepared) {
            updateVideoViewSize(videoWidth, videoHeight, videoRatio);
        }
    }

    /**
     * Sets the video's margins and size inside this view, centering it with margins that may be
     * negative. In center-inside mode, a 16:9 video in a 1080x1920 view gets width 1080, height
     * (int)(1080/1.777)=607 and topMargin (1920-607.5)/2=656. Without that mode, the same video
     * takes the full height 1920 and width 3413, with leftMargin (1080-3413.3)/2=-1166, which
     * spills past both sides.
     */
    public void updateVideoViewSize(int videoWidth, int videoHeight, float videoRatio) {
        if (center_inside) {
            if (videoWidth > videoHeight) { //가로
                ((FrameLayout.LayoutParams)vv.getLayoutParams()).leftMargin = 0;
                ((FrameLayout.LayoutParams)vv.getLayoutParams()).topMargin = (int) ((getHeight() - (getWidth() / videoRatio)) / 2);
                vv.getLayoutParams().width = getWidth();
                vv.getLayoutParams().height = (int) (getWidth() / videoRatio);
            } else {
                ((FrameLayout.LayoutParams)vv.getLayoutParams()).leftMargin = (int) ((getWidth() - (getHeight() * videoRatio)) / 2);
                ((FrameLayout.LayoutParams)vv.getLayoutParams()).topMargin = 0;
                vv.getLayoutParams().width = (int) (getHeight() * videoRatio);
                vv.getLayoutParams().height = getHeight();
            }
        } else {
            if (videoWidth > videoHeight) { //가로
                ((FrameLayout.LayoutParams)vv.getLayoutParams()).leftMargin = (int) ((getWidth() - (getHeight() * videoRatio)) / 2);
                ((FrameLayout.LayoutParams)vv.getLayoutParams()).topMargin = 0;
                vv.getLayoutParams().width = (int) (getHeight() * videoRatio);
                vv.getLayoutParams().height = getHeight();
            } else {
                ((FrameLayout.LayoutParams)vv.getLayoutParams()).leftMargin = 0;
                ((FrameLayout.LayoutParams)vv.getLayoutParams()).topMargin = (int) ((getHeight() - (getWidth() / videoRatio)) / 2);
                vv.getLayoutParams().width = getWidth();
                vv.getLayoutParams().height = (int) (getWidth() / videoRatio);
            }
        }
    }

    /**
     * Plays frames 30 to 60 of the animation and hides the icon after 500ms.
     */
    public void blackPlay() {
        playPause.setVisibility(View.VISIBLE);
        playPause.setMinAndMaxFrame(30, 60);
        playPause.setFrame(30);
        playPause.playAnimation();
        playPause.postDelayed(new Runnable() {
            @Override
            public void run() {
                playPause.setVisibility(View.GONE);
            }
        }, 500);
    }

    /**
     * Plays frames 0 to 30 of the animation and hides the icon after 500ms.
     */
    public void blackPause() {
        playPause.setVisibility(View.VISIBLE);
        playPause.setMinAndMaxFrame(0, 30);
        playPause.setFrame(0);
        playPause.playAnimation();
        playPause.postDelayed(new Runnable() {
            @Override
            public void run() {
                playPause.setVisibility(View.GONE);
            }
        }, 500);
    }

    /**
     * Used as a set of views currently in a window: filled on attach and emptied on detach.
     */
    static private Map<WildCardVideoView, WildCardVideoView> attachedViews = new HashMap<WildCardVideoView, WildCardVideoView>();

    /**
     * A view plays only if it passes checkAutoPlayable and its center lies strictly inside a band.
     * Horizontally the band runs between a quarter and three quarters of the screen width.
     * Vertically it runs between 0 and half the screen height plus half the width. On a 1080x1920
     * screen the band is x 270..810 and y 0..1500. Every other attached view is paused.
     */
    public static void autoplay() {
        // The keys are copied into an array before play and pause are called on each view.
        Object[] arr = attachedViews.keySet().toArray();

        int width = FlexScreen.getInstance().getScreenWidth();
        int height = 0;
        height = FlexScreen.getInstance().getScreenHeight() / 2 + width / 2;

        int leftLock = width / 4;
        int rightLock = leftLock * 3;
        for (int i = 0, l = arr.length; i < l; i++) {
            WildCardVideoView videoView = (WildCardVideoView) arr[i];

            // Only the center of the rectangle returned by locateView is compared with the band.
            Rect r = WildCardUtil.locateView(videoView);

            int centerX = (r.left + r.right) / 2;
            int centerY = (r.top + r.bottom) / 2;

            if (videoView.checkAutoPlayable() &&
                    centerX > leftLock && centerX < rightLock &&
                    centerY > 0 && centerY < height) {
                videoView.play();
            } else {
                videoView.pause();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedViews.put(this, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedViews.remove(this);
    }

    /**
     * Length in milliseconds, taken from the player in afterPrepared.
     */
    int duration;

    /**
     * Reschedules itself every 500ms and stops at the first check that finds the video not
     * playing.
     */
    public void tick() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                updateProgress();
                if(vv.isPlaying()) {
                    tick();
                }
            }
        }, 500);
    }

    /**
     * Converts milliseconds to whole seconds, so 83500ms shows as 83.
     */
    public void updateProgress() {
        if(vv.isPlaying()) {
            Log.i("WildCardVideView", "updateProgress");
            controller.setTime(vv.getCurrentPosition() / 1000, vv.getDuration() / 1000);
            lastPosition = vv.getCurrentPosition();
        }
    }

    public int getCurrentPosition() {
        return vv.getCurrentPosition();
    }

    public int getLastPosition() {
        return lastPosition;
    }

    public void seekTo(int millis) {
        vv.seekTo(millis);
    }

    /**
     * An http path goes through the network image loader and an absolute path is decoded from the
     * file. Any other non-null path leaves the image as it was but still shows the preview.
     * Passing the same path again does nothing, and a null path loads nothing but is still stored.
     */
    public void setPreview(String path) {
        if (path != null && !path.equals(currentPreviewUrl)) {
            if(path.startsWith("http")) {
                WildCardConstructor.networkImageLoader.onLoad(null, pv, path, false);
            } else if(path.startsWith("/")) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                pv.setImageBitmap(bitmap);
            }

            showPreview();
        }

        currentPreviewUrl = path;
    }

    /**
     * The bar is hidden whenever the preview is shown.
     */
    public void showPreview() {
        bar.setVisibility(View.GONE);
        pv.setVisibility(View.VISIBLE);
    }

    public void hidePreview() {
        bar.setVisibility(View.GONE);
        pv.setVisibility(View.GONE);
    }

    /**
     * The same path again is ignored. A null or empty path clears the source and forgets the URL.
     * A path that starts with neither http nor / sets no source, but it is still stored and the
     * view is marked unprepared.
     */
    public void setVideo(String path) {
        if(path != null && !"".equals(path)) {
            if(currentUrl != null && currentUrl.equals(path)) return;

            currentUrl = path;
            // The preview and spinner stay up until afterPrepared starts playback and hides the
            // spinner.
            pv.setVisibility(View.VISIBLE);
            loading.setVisibility(View.VISIBLE);
            if(path.startsWith("http")) {
                vv.setVideoURI(Uri.parse(path));
            } else if(path.startsWith("/")) {
                vv.setVideoPath(path);
            }
            prepared = false;
        } else {
            vv.setVideoURI(null);
            prepared = false;
            currentUrl = null;
        }
    }

    /**
     * Reloads even when the path is unchanged. It also accepts content URIs, and passes every
     * other path as a file path. The prepared flag is left unchanged.
     */
    public void setVideoForce(String path) {
        currentUrl = path;
        showPreview();

        if(path.startsWith("http") || path.startsWith("content")) {
            vv.setVideoURI(Uri.parse(path));
        } else {
            vv.setVideoPath(path);
        }
    }

    /**
     * True only with a non-empty URL and autoplay turned on.
     */
    public boolean checkAutoPlayable() {
        if (currentUrl == null) {
            return false;
        }

        if (currentUrl.isEmpty()) {
            return false;
        }

        if (autoPlay) {
            return true;
        }

        return false;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * When click blocking is turned off, the view becomes clickable again.
     */
    public void blockClick(boolean blockClick) {
        if (blockClick) {
            this.setClickable(false);
        } else {
            this.setClickable(true);
        }
    }

    /**
     * The preview's scale type follows the same mode as the video layout: fitted inside or cropped
     * to fill.
     */
    public void setCenterInside(boolean centerInside) {
        this.center_inside = centerInside;
        if (centerInside) {
            pv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            pv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Puts a full-size controller on top of the other children and routes its gestures to the
     * video.
     */
    public void constructController() {
        controller = new DevilVideoPlayerController(getContext());
        show_controller = true;
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controller.setFullScreenView(this);

        controller.setDevilVideoPlayerControllerListener(new DevilVideoPlayerController.DevilVideoPlayerControllerListener() {
            @Override
            public void onFullScreen(boolean isFullScreen) {
            }

            @Override
            public void onScale(float scale, float focusX, float focusY) {
                // The pinch multiplies the current scale, clamped to the range 1..3. For example,
                // 2.5 x 1.5 = 3.75 becomes 3.
                float toScale = vv.getScaleX() * scale;

                if (toScale < 1) {
                    toScale = 1;
                }

                if (toScale > 3) {
                    toScale = 3;
                }

                vv.setScaleX(toScale);
                vv.setScaleY(toScale);
                vv.setPivotX(focusX);
                vv.setPivotY(focusY);
            }

            @Override
            public void onSeek(int toTime) {
                // The controller works in seconds and the VideoView in milliseconds.
                vv.seekTo(toTime * 1000);
            }

            @Override
            public void onClick() {
                click();
            }
        });
    }

    /**
     * Does nothing until a URL is set. With a controller, taps act only while the controller's
     * isShowComplete returns true. Starting calls vv.start directly rather than play, so
     * shouldPlay is left as it was. Pausing goes through pause and clears it.
     */
    public void click() {
        if(currentUrl != null) {
            if (show_controller) {
                if (controller.isShowComplete()) {
                    if (vv.isPlaying()) {
                        pause();
                        blackPause();
                    } else {
                        vv.start();
                        hidePreview();
                        blackPlay();
                        tick();
                    }
                }
            } else {
                if (vv.isPlaying()) {
                    pause();
                    blackPause();
                } else {
                    vv.start();
                    hidePreview();
                    blackPlay();
                }
            }
        }
    }

    public interface WildCardVideoCallback {
        public void callback(JSONObject jsonObject);
    }

    /**
     * Set through setCallback("ready") and cleared by afterPrepared after it fires once.
     */
    WildCardVideoCallback readyCallback = null;

    /**
     * Names other than "ready" are ignored.
     */
    public void setCallback(String name, WildCardVideoCallback callback) {
        if("ready".equals(name)) {
            readyCallback = callback;
        }
    }
}
