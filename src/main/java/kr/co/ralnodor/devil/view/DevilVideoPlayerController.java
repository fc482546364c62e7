/*
 * Overlay for a video view that shows elapsed time and duration, a progress bar and a full-screen
 * button, and reports user actions to a DevilVideoPlayerControllerListener instead of driving a
 * player itself. The player pushes positions in through setTime, while taps and drags on the
 * progress area update the display at once and send one onSeek after a one-second pause. The
 * overlay fades out three seconds after creation or after the latest interaction, and a tap brings
 * it back. fullscreen() toggles state: it saves the layout of the header and of the views from the
 * registered full-screen view up to the content view, stretches them, and restores them on the way
 * back.
 */
package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.ani.DevilAlphaAnimation;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

public class DevilVideoPlayerController extends FrameLayout {
    TextView devil_current_time;
    TextView devil_duration;
    ImageView devil_video_full;
    ImageView devil_video_sound;
    View devil_progress_bar;
    View devil_progress_bg;
    View devil_progress_bar_area;
    /**
     * True while the overlay is shown or fading in; it starts true because the overlay is visible
     * when created, so the first hide() call does run.
     */
    boolean show = true;
    /**
     * Set only when a fade-in finishes and cleared as soon as hide starts, so it is false during
     * either animation.
     */
    boolean showComplete = false;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL on the progress area; while set,
     * setTime ignores player updates so the bar follows the finger.
     */
    boolean dragging = false;
    /**
     * Duration from the most recent setTimeInternal call; it stays 0 until the first update, so a
     * tap on the bar before then maps to time 0.
     */
    int lastDuration = 0;
    int lastTime = 0;
    /**
     * onSeek receives a position in the same units passed to setTime, and onScale passes the
     * ScaleGestureDetector factor and focus point unchanged.
     */
    public interface DevilVideoPlayerControllerListener {
        void onSeek(int time);
        void onClick();
        void onScale(float factor, float focusX, float focusY);
        void onFullScreen(boolean fullScreen);
    }
    DevilVideoPlayerControllerListener devilVideoPlayerControllerListener;
    /**
     * Reads playAtLaterTime when it fires, so it reports the latest position given to playAtLater,
     * not the one current when it was posted.
     */
    Runnable playAtLaterRunnable = new Runnable() {
        @Override
        public void run() {
            if (devilVideoPlayerControllerListener != null) {
                devilVideoPlayerControllerListener.onSeek(playAtLaterTime);
            }
        }
    };
    int playAtLaterTime = 0;
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    boolean fullscreen = false;

    /**
     * Snapshot of a view's visibility, layout size and left/top margins taken before full screen
     * changes them; the view's layout params must be MarginLayoutParams or the constructor throws
     * ClassCastException.
     */
    class ViewInfo {
        View view;
        int visible;
        int width;
        int height;
        int left;
        int top;
        public ViewInfo(View v) {
            this.view = v;
            this.visible = view.getVisibility();
            this.width = view.getLayoutParams().width;
            this.height = view.getLayoutParams().height;
            this.left = ((MarginLayoutParams)view.getLayoutParams()).leftMargin;
            this.top = ((MarginLayoutParams)view.getLayoutParams()).topMargin;
        }
    }
    /**
     * Snapshots from the latest full-screen entry, header first and then the chain from
     * fullScreenView upward; cleared on each entry and replayed on exit.
     */
    List<ViewInfo> viewInfos = new ArrayList<>();
    int original_orientation;
    /**
     * Requested orientation saved on entry so exit can request the same value again.
     */
    int original_requested_orientation;
    View fullScreenView = null;

    public DevilVideoPlayerController(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.devil_video_controller, this);

        devil_current_time = findViewById(R.id.devil_current_time);
        devil_duration = findViewById(R.id.devil_duration);
        devil_video_full = findViewById(R.id.devil_video_full);
        devil_video_sound = findViewById(R.id.devil_video_sound);
        devil_progress_bar = findViewById(R.id.devil_progress_bar);
        devil_progress_bg = findViewById(R.id.devil_progress_bg);
        devil_progress_bar_area = findViewById(R.id.devil_progress_bar_area);

        // Starts the three-second auto-hide as soon as the overlay exists, so it fades out even
        // without any touch.
        hideLater();

        ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Log.i("DevilVideoPlayerController", "onScale " + detector.getScaleFactor());
                if (devilVideoPlayerControllerListener != null) {
                    devilVideoPlayerControllerListener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }
        });

        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.i("DevilVideoPlayerController", "onSingleTapUp");

                show();
                postpone();

                if (devilVideoPlayerControllerListener != null) {
                    devilVideoPlayerControllerListener.onClick();
                }

                return true;
            }
        });
        // The gesture detector sees each event first, and the scale detector only gets events the
        // gesture detector did not consume.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if( gestureDetector.onTouchEvent(event) ){
                    return true;
                }

                if( mScaleDetector.onTouchEvent(event) ){
                    return true;
                }

                return false;
            }
        });

        final GestureDetector progressDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.i("DevilVideoPlayerController", "onSingleTapUp");

                // Tapping the bar moves the display at once but defers the actual seek through
                // playAtLater.
                int time = getTimeFrom(e);
                setTimeInternal(time, lastDuration);
                playAtLater(time);

                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Log.i("DevilVideoPlayerController", "onScroll " + distanceX + " " + distanceY);

                // Uses e2, the current point of the scroll, so the position tracks the finger
                // during a drag; each step restarts the one-second seek delay.
                int time = getTimeFrom(e2);
                setTimeInternal(time, lastDuration);
                playAtLater(time);

                return true;
            }
        });
        devil_progress_bar_area.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event reaches the detector before the drag flag is updated; returning true
                // consumes the touch here, so the overlay's own listener does not treat bar
                // touches as taps.
                progressDetector.onTouchEvent(event);
                if(event.getAction() ==  MotionEvent.ACTION_DOWN){
                    dragging = true;
                }else if(event.getAction() ==  MotionEvent.ACTION_UP || event.getAction() ==  MotionEvent.ACTION_CANCEL){
                    dragging = false;
                }
                // Every touch on the bar restarts the hide timer, so the overlay stays visible
                // while the user drags.
                postpone();
                return true;
            }
        });

        devil_video_full.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fullscreen();
            }
        });
    }

    /**
     * Maps the touch x in proportion to the background bar's width: with x = 150, a 300-pixel
     * background and a duration of 200, time = 150 * 200 / 300 = 100. The background must already
     * be laid out with a non-zero width.
     */
    public int getTimeFrom(MotionEvent e) {
        int x = (int)e.getX();
        int w = devil_progress_bg.getWidth();
        int time = x * lastDuration / w;
        return time;
    }

    // Debounces seeking so that only the last position within a second is reported
    public void playAtLater(int time) {
        playAtLaterTime = time;
        removeCallbacks(playAtLaterRunnable);
        postDelayed(playAtLaterRunnable, 1000);
    }

    // Player updates are ignored while the user drags the progress bar
    public void setTime(int current, int duration) {
        if (dragging == false) {
            setTimeInternal(current, duration);
        }
    }

    /**
     * Stores the values that getTimeFrom and the progress taps rely on, then renders both times as
     * minutes and seconds with the hour part dropped: 3725 gives 3725 % 3600 = 125, shown as
     * 02:05.
     */
    public void setTimeInternal(int current, int duration) {
        lastDuration = duration;
        lastTime = current;
        devil_current_time.setText(String.format("%02d:%02d", current % 3600 / 60, current % 60));
        devil_duration.setText(" / " + String.format("%02d:%02d", duration % 3600 / 60, duration % 60));

        // The guard avoids dividing by zero before a duration is known; otherwise the bar width
        // scales with the background, e.g. 300 * 50 / 200 = 75 pixels.
        if (duration > 0) {
            devil_progress_bar.getLayoutParams().width = devil_progress_bg.getWidth() * current / duration;
        }
    }

    public boolean isShowComplete() {
        return showComplete;
    }

    /**
     * Does nothing while already shown, so repeated taps don't restart the fade-in; showComplete
     * turns true only when the animation ends.
     */
    public void show() {
        if (show == false) {
            show = true;

            DevilAlphaAnimation animation = new DevilAlphaAnimation(this, 0, 1, 1000);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    showComplete = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            startAnimation(animation);
        }
    }

    /**
     * Like show, a no-op when already hidden; showComplete is cleared before the fade-out begins,
     * so isShowComplete reports false throughout it.
     */
    public void hide() {
        if (show == true) {
            show = false;
            showComplete = false;

            DevilAlphaAnimation animation = new DevilAlphaAnimation(this, 1, 0, 1000);
            startAnimation(animation);
        }
    }

    /**
     * Posts without removing an earlier post, so callers that need to restart the timer use
     * postpone instead.
     */
    public void hideLater() {
        postDelayed(hideRunnable, 3000);
    }

    /**
     * Removing the pending hide first means the overlay stays up for a full three seconds after
     * the latest interaction.
     */
    public void postpone() {
        removeCallbacks(hideRunnable);
        hideLater();
    }

    public void setDevilVideoPlayerControllerListener(DevilVideoPlayerControllerListener devilVideoPlayerControllerListener) {
        this.devilVideoPlayerControllerListener = devilVideoPlayerControllerListener;
    }

    public void fullscreen() {
        // The activity comes from the current JevilInstance and must be a DevilActivity; the
        // fullscreen flag is toggled only at the end, so the branch below sees the state from
        // before this call.
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();

        if (fullscreen) {
            //////// FULL SCREEN 해제
            if (DevilSdk.isAutoChangeOrientation()) {
                activity.setPreventReconstructWhenConfigurationChanged(false);
            } else {
                activity.setPreventReconstructWhenConfigurationChanged(true);
            }

            Log.i("DEVIL_setRequestedOrientation", "fullscreen " + original_requested_orientation);
            activity.setRequestedOrientation(original_requested_orientation);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            devil_video_full.setImageResource(R.drawable.devil_video_full_screen);
            // Restores each snapshot in the order taken: the header's visibility and layout, then
            // the sizes and margins of the views that were stretched.
            for (ViewInfo vi : viewInfos) {
                vi.view.setVisibility(vi.visible);
                vi.view.getLayoutParams().width = vi.width;
                vi.view.getLayoutParams().height = vi.height;
                ((MarginLayoutParams)vi.view.getLayoutParams()).topMargin = vi.top;
                ((MarginLayoutParams)vi.view.getLayoutParams()).leftMargin = vi.left;
            }

            // Removes the back-press handler installed on entry, so Back acts normally again.
            activity.setOnBackPress(null);

            if (devilVideoPlayerControllerListener != null) {
                devilVideoPlayerControllerListener.onFullScreen(false);
            }

        } else {
            //////// FULL SCREEN
            activity.setPreventReconstructWhenConfigurationChanged(true);
            // Saved before any new orientation is requested so exit can go back to it.
            original_requested_orientation = activity.getRequestedOrientation();
            original_orientation = activity.getResources().getConfiguration().orientation;

            // A portrait configuration requests landscape; among the other checks, a display
            // rotation of 90 degrees requests landscape and 270 requests reverse landscape. If no
            // branch matches, the requested orientation stays as it was.
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            if (original_orientation == Configuration.ORIENTATION_PORTRAIT
                    || original_orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (original_orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || rotation == Surface.ROTATION_90) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (original_orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    || rotation == Surface.ROTATION_270) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            devil_video_full.setImageResource(R.drawable.devil_video_full_screen_exit);
            // Snapshots are taken before any change so exit can restore them; the header is hidden
            // while the video fills the window.
            viewInfos.clear();
            viewInfos.add(new ViewInfo(activity.findViewById(R.id.header)));
            activity.findViewById(R.id.header).setVisibility(View.GONE);
            View v = fullScreenView;
            // Walks up from fullScreenView, stretching each view to MATCH_PARENT with zero left
            // and top margins, and stops at the view with the content id, which is left untouched.
            // With no full-screen view set, only the header changes.
            while (v != null && v.getId() != R.id.content) {
                viewInfos.add(new ViewInfo(v));
                v.getLayoutParams().height = MarginLayoutParams.MATCH_PARENT;
                v.getLayoutParams().width = MarginLayoutParams.MATCH_PARENT;
                ((MarginLayoutParams)v.getLayoutParams()).leftMargin = 0;
                ((MarginLayoutParams)v.getLayoutParams()).topMargin = 0;
                v = (View)v.getParent();
            }

            // While full screen, Back calls fullscreen() again to leave it and returns true so the
            // press goes no further.
            activity.setOnBackPress(new DevilBaseActivity.OnBackPressCallback() {
                @Override
                public boolean onBackPress() {
                    fullscreen();
                    return true;
                }
            });

            if (devilVideoPlayerControllerListener != null) {
                devilVideoPlayerControllerListener.onFullScreen(true);
            }
        }
        // Both directions restart the hide timer so the controls stay visible for a while after
        // toggling.
        postpone();

        fullscreen = !fullscreen;
    }

    /**
     * Must be called before entering full screen; this view is the innermost one stretched to fill
     * the window.
     */
    public void setFullScreenView(View view) {
        fullScreenView = view;
    }
}
