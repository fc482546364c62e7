/*
 * Shows a menu panel that slides in from one screen edge over a black overlay, which fades darker
 * as the panel opens. setContentView wraps the given view in a ScrollView and parks it at its
 * closed margin on the chosen edge. It also stores the closed and open margins in from and to.
 * uiSet places the panel anywhere between those two margins, while uiUp and uiDown animate it to
 * one end and fade the overlay to match. The touch listener calls uiSet during a drag and picks
 * uiUp or uiDown on release. It acts only while the menu is open, and setContentView must run
 * before any method that reads movingView.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.ani.DevilAlphaAnimation;
import kr.co.ralnodor.devil.core.ani.XMoveAnimation;
import kr.co.ralnodor.devil.core.ani.YMoveAnimation;
import kr.co.ralnodor.devil.extra.FlexScreen;

public class LeftMenuView extends WildCardFrameLayout {
    /**
     * Upper limit on the travel fraction in uiSet, and the overlay alpha that uiUp animates to.
     */
    static final float MODAL_ALPHA = 0.8f;
    ViewGroup viewModal;
    View contentView;
    Activity activity;
    /**
     * 0 while closed and 1 while open. uiUp and uiDown set it before their animation starts, and
     * isOpen and the touch listener read it.
     */
    int uiStatus = 0;
    /**
     * The last animation set started by move, kept so stopMove can cancel it mid-flight.
     */
    AnimationSet animation;

    ScrollView scrollView;

    /**
     * If horizontal is true, left chooses between the left and right edges; otherwise top chooses
     * between the top and bottom edges.
     */
    boolean left = true;
    boolean horizontal = true;
    boolean top = true;

    public LeftMenuView(Context context) {
        this(context, null);
    }

    public LeftMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LeftMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setContentView(Activity a, View v, int menuWidth) throws Exception {
        setContentView(a, v, menuWidth, FlexScreen.getInstance().getScreenHeight(), "left", 0);
    }

    View movingView;

    public void setContentView(Activity a, View v, int menuWidth, int menuHeight, String direction, int gestureHeight) throws Exception {
        // Only "right", "top" and "bottom" change the edge flags. Any other string leaves them as
        // they are, which on a fresh view means the left edge.
        if ("right".equals(direction)) {
            left = false;
            horizontal = true;
        } else if ("top".equals(direction)) {
            top = true;
            horizontal = false;
        } else if ("bottom".equals(direction)) {
            top = false;
            horizontal = false;
        }

        activity = a;
        contentView = v;
        FrameLayout.LayoutParams lp;
        // The view is wrapped only if it has no parent yet. scrollView and movingView are assigned
        // only on this path.
        if (contentView.getParent() == null) {
            scrollView = new ScrollView(a.getApplicationContext());

            if (horizontal) {
                lp = new FrameLayout.LayoutParams(menuWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                scrollView.setLayoutParams(lp);
            } else {
                lp = new FrameLayout.LayoutParams(menuWidth, menuHeight);
                scrollView.setLayoutParams(lp);
            }
            // Reads the content's layout params height, so the view must already have layout
            // params. This keeps the content at least its requested height inside the ScrollView.
            contentView.setMinimumHeight(contentView.getLayoutParams().height);
            scrollView.addView(contentView);
            addView(scrollView);
            movingView = scrollView;
        }
        lp = (FrameLayout.LayoutParams) scrollView.getLayoutParams();


        // For the top edge, this margin is overwritten below by the closed position.
        if (horizontal || top) {
            lp.topMargin = DevilUtil.getAndroidAdjustY(a);
        }

        if (horizontal) {
            lp.width = menuWidth;
            if (left) {
                // With menuWidth 300, the closed margin is -300 (fully off screen to the left) and
                // the open margin is 0.
                from = lp.leftMargin = -menuWidth;
                to = 0;
            } else {
                // On a 1080-wide screen with menuWidth 300, the panel is closed at 1080 and open
                // at 780.
                from = lp.leftMargin = FlexScreen.getInstance().getScreenWidth();
                to = FlexScreen.getInstance().getScreenWidth() - menuWidth;
            }
        } else {
            if (top) {
                // gestureHeight pixels of the panel stay visible while closed. With menuHeight 800
                // and gestureHeight 40, the closed margin is -760.
                from = lp.topMargin = -menuHeight + gestureHeight;
                to = 0;
            } else {
                // With screen height 2000, status bar 60, gestureHeight 40 and menuHeight 800, the
                // panel is closed at 1900 and open at 1140.
                from = lp.topMargin = FlexScreen.getInstance().getScreenHeight() - FlexScreen.getInstance().getStatusBarHeight() - gestureHeight;
                to = FlexScreen.getInstance().getScreenHeight() - FlexScreen.getInstance().getStatusBarHeight() - menuHeight;
            }
            lp.height = menuHeight;
        }
        movingView.setLayoutParams(lp);
    }

    public View getContentView() {
        return contentView;
    }

    void init(Context context) {
        viewModal = new FrameLayout(context);
        viewModal.setAlpha(0);
        viewModal.setBackgroundColor(Color.BLACK);
        addView(viewModal, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.LEFT | Gravity.TOP));

        setOnTouchListener(new MyOnTouchListener());
    }


    /**
     * Panel margins along the moving axis: from when closed, to when open. For the right and
     * bottom edges from is greater than to.
     */
    float from;
    float to;
    public void uiSet(float pos) {
        FrameLayout.LayoutParams base = (FrameLayout.LayoutParams) movingView.getLayoutParams();

        // Fraction of the way from closed to open, which works in either direction. For a right
        // menu with from 1080 and to 780, pos 930 gives -150 / -300 = 0.5, so the overlay alpha is
        // 0.5 * 0.8 = 0.4. At full travel the fraction is capped at 0.8, giving alpha 0.64.
        float alpha = (pos - from) / (to - from);
        if (alpha < 0) alpha = 0;
        else if (alpha > MODAL_ALPHA) alpha = MODAL_ALPHA;
        viewModal.setAlpha(alpha * MODAL_ALPHA);

        // Clamps the margin to the range between from and to. The comparisons flip for the right
        // and bottom edges because from is greater than to there.
        if (horizontal) {
            if (left) {
                if (pos < from) {
                    base.leftMargin = (int) from;
                } else if (pos > to) {
                    base.leftMargin = (int) to;
                } else {
                    base.leftMargin = (int) pos;
                }
            } else {
                if (pos > from) {
                    base.leftMargin = (int) from;
                } else if (pos < to) {
                    base.leftMargin = (int) to;
                } else {
                    base.leftMargin = (int) pos;
                }
            }
        } else {
            if (top) {
                if (pos < from) {
                    base.topMargin = (int) from;
                } else if (pos > to) {
                    base.topMargin = (int) to;
                } else {
                    base.topMargin = (int) pos;
                }
            } else {
                if (pos > from) {
                    base.topMargin = (int) from;
                } else if (pos < to) {
                    base.topMargin = (int) to;
                } else {
                    base.topMargin = (int) pos;
                }
            }
        }
        movingView.setLayoutParams(base);
    }

    public void uiUp() {
        // Marks the menu open before animating. The overlay is made visible because uiDown only
        // fades its alpha and never hides it.
        uiStatus = 1;
        viewModal.setVisibility(VISIBLE);
        FrameLayout.LayoutParams base = (FrameLayout.LayoutParams) movingView.getLayoutParams();
        if (horizontal) {
            // Starts from the current margin, so a panel that was dragged partway continues from
            // where it is.
            move(movingView, base.leftMargin, (int) to, MODAL_ALPHA);
        } else {
            move(movingView, base.topMargin, (int) to, MODAL_ALPHA);
        }

        contentView.requestLayout();
    }

    public void uiDown() {
        // Animates back to the closed margin and fades the overlay to alpha 0.
        uiStatus = 0;

        FrameLayout.LayoutParams base = (FrameLayout.LayoutParams) movingView.getLayoutParams();
        if (horizontal) {
            move(movingView, base.leftMargin, (int) from, 0);
        } else {
            move(movingView, base.topMargin, (int) from, 0);
        }
    }

    public void move(View targetView, int start, int end, float alpha) {
        // The true argument makes every animation in the set share one interpolator, so the move
        // and the fade stay in step.
        animation = new AnimationSet(true);

        if (horizontal) {
            XMoveAnimation inAnimation = new XMoveAnimation(targetView, start, end);
            animation.addAnimation(inAnimation);
        } else {
            YMoveAnimation inAnimation = new YMoveAnimation(targetView, start, end);
            animation.addAnimation(inAnimation);
        }
        // The fade starts from the overlay's current alpha, so it continues smoothly from any
        // alpha uiSet left behind.
        DevilAlphaAnimation alphaAni = new DevilAlphaAnimation(viewModal, viewModal.getAlpha(), alpha);
        animation.addAnimation(alphaAni);

        // Started on this layout rather than on targetView.
        startAnimation(animation);
    }

    public void stopMove() {
        // Lets a drag take over from a running open or close animation.
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
    }

    public boolean isOpen() {
        return uiStatus == 1;
    }

    public void judge(float x) {
        // Snaps to whichever end is nearer; a tie opens the menu. For a left menu with from -300
        // and to 0, x = -100 is 200 from closed and 100 from open, so uiUp runs.
        if (Math.abs(from - x) < Math.abs(to - x)) {
            uiDown();
        } else {
            uiUp();
        }
    }

    /**
     * Tracks one drag on the open menu. It moves the panel with the finger, then settles it open
     * or closed on release.
     */
    class MyOnTouchListener implements OnTouchListener {
        float touchStartXOrigin;
        float touchStartX;
        float touchStartYOrigin;
        float touchStartY;
        float uiMenuStartX;
        float uiMenuStartY;
        long touchTime;

        int id;

        VelocityTracker mVelocityTracker;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While the menu is closed it returns false and consumes nothing. In that state it
            // also starts no velocity tracker.
            if (uiStatus == 1) {
                if (mVelocityTracker == null) {
                    // Retrieve a new VelocityTracker object to watch the
                    // velocity of a motion.
                    mVelocityTracker = VelocityTracker.obtain();
                }
                // Add a user's movement to the tracker.
                mVelocityTracker.addMovement(event);

                if (MotionEvent.ACTION_DOWN == event.getAction()) {
                    // Saves the first pointer's id, which is then passed to getX and getY. The
                    // panel's margins at this moment anchor the drag.
                    id = event.getPointerId(0);
                    try {
                        touchStartXOrigin = touchStartX = event.getX(id);
                        touchStartYOrigin = touchStartY = event.getY(id);
                        FrameLayout.LayoutParams base = (FrameLayout.LayoutParams) movingView.getLayoutParams();
                        uiMenuStartX = base.leftMargin;
                        uiMenuStartY = base.topMargin;
                        touchTime = System.currentTimeMillis();
                    } catch (Exception e) {
                        // id -1 makes the later move and up branches skip this gesture.
                        id = -1;
                    }
                } else if (id != -1 && MotionEvent.ACTION_MOVE == event.getAction()) {
                    float x = event.getX(id);
                    float y = event.getY(id);

                    // The new margin is the starting margin shifted by the finger's travel.
                    // Starting at 0 and moving from x 500 to 400 gives -100.
                    float menuX = uiMenuStartX - (touchStartX - x);
                    float menuY = uiMenuStartY - (touchStartY - y);
                    if (horizontal) {
                        uiSet(menuX);
                    } else {
                        uiSet(menuY);
                    }
                    // Cancels any running animation so it cannot fight the finger.
                    stopMove();
                } else if ((id != -1 && MotionEvent.ACTION_UP == event.getAction()) || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    long curTime = System.currentTimeMillis();
                    // The menu's position at release, as ACTION_MOVE sets it.
                    float x = uiMenuStartX - (touchStartX - event.getX(id));
                    float y = uiMenuStartY - (touchStartY - event.getY(id));
                    // With 1000 as the unit, the velocities are in pixels per second.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float xVelocity = mVelocityTracker.getXVelocity();
                    float yVelocity = mVelocityTracker.getYVelocity();
                    // The fling threshold is twice the screen width per second, so 2160 px/s on a
                    // 1080-wide screen.
                    float minVelocity = FlexScreen.getInstance().getScreenWidth() * 2;

                    // A release within 300 ms of the press toggles the menu. Because the listener
                    // acts only while open, this closes it.
                    if (curTime - touchTime < 300f) {
                        if (isOpen()) {
                            uiDown();
                        } else {
                            uiUp();
                        }
                    } else {
                        if (horizontal) {
                            if (left) {
                                // For each edge, a fast fling toward that edge closes the menu and
                                // a fast fling away from it opens it. Slower releases snap to the
                                // nearer end via judge.
                                if (xVelocity < -minVelocity) {
                                    uiDown();
                                } else if (xVelocity > minVelocity) {
                                    uiUp();
                                } else {
                                    judge(x);
                                }
                            } else if (!left) {
                                if (xVelocity < -minVelocity) {
                                    uiUp();
                                } else if (xVelocity > minVelocity) {
                                    uiDown();
                                } else {
                                    judge(x);
                                }
                            }
                        } else if (!horizontal) {
                            if (top) {
                                if (yVelocity < -minVelocity) {
                                    uiDown();
                                } else if (yVelocity > minVelocity) {
                                    uiUp();
                                } else {
                                    judge(y);
                                }
                            } else if (!top) {
                                if (yVelocity < -minVelocity) {
                                    uiUp();
                                } else if (yVelocity > minVelocity) {
                                    uiDown();
                                } else {
                                    judge(y);
                                }
                            }
                        }
                    }
                    // The tracker is returned to the pool and obtained again on the next gesture.
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;

                    id = -1;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Null until setContentView has wrapped a view that had no parent.
     */
    public ScrollView getScrollView() {
        return scrollView;
    }

    /**
     * The same ScrollView as getScrollView. It is the view whose margins the menu moves.
     */
    public View getMovingView() {
        return movingView;
    }
}
