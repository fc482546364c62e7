/*
 * Keeps the press effect's state for a host view. The host forwards touches, calls touchState on
 * press and notTouchState on release, and draws through dispatchDraw. dispatchDraw works out the
 * circle from the time since the last change. While isTouchAnimating is true, the effect is still
 * moving.
 */
package kr.co.ralnodor.devil.core.view.toucheffect;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import kr.co.ralnodor.devil.WildCardFrameLayout;

/**
 * Press effect of a box: while pressed, a translucent circle grows from the touch point until it
 * covers the box; on release it fades out. It is clipped to the box's round corners when set.
 */
public class TouchEffectCore {

    /**
     * Milliseconds taken both for the circle to grow and for it to fade.
     */
    static final long DURATION = 250;
    /**
     * Alpha of the circle, out of 255, while pressed.
     */
    static final int ALPHA = 0x22;

    public boolean isEffectOn = false;
    public boolean isTouchAnimating = false;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Path roundPath;
    float touchX, touchY;
    int width, height;
    boolean pressed = false;
    /**
     * Stays true after release until a draw finds the fade finished, so the fading circle keeps
     * being drawn.
     */
    boolean shown = false;
    long changedAt;

    public TouchEffectCore() {
        paint.setColor(0xff000000);
    }

    /**
     * The path is built for w by h, so it must be rebuilt when the box changes size.
     */
    public void setRoundCorner(float[] radii, int w, int h) {
        roundPath = new Path();
        roundPath.addRoundRect(new RectF(0, 0, w, h), radii, Path.Direction.CW);
    }

    public void onTouchEvent(MotionEvent event, int w, int h) {
        // Only the down event sets the circle's centre; later events just refresh the size.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
        }
        width = w;
        height = h;
    }

    public void touchState(WildCardFrameLayout view) {
        // A second press call while already pressed is ignored, so the grow does not restart; with
        // the effect off, nothing starts.
        if (!isEffectOn || pressed) {
            return;
        }
        width = view.getWidth();
        height = view.getHeight();
        pressed = true;
        shown = true;
        changedAt = SystemClock.uptimeMillis();
        isTouchAnimating = true;
    }

    public void notTouchState() {
        if (!pressed) {
            return;
        }
        pressed = false;
        // Restarting the clock on release begins the fade from the full circle at full alpha.
        changedAt = SystemClock.uptimeMillis();
        isTouchAnimating = true;
    }

    public void dispatchDraw(Canvas canvas) {
        if (!shown) {
            return;
        }
        // Example: 125 ms after the change t is 0.5; from 250 ms on it stays 1.
        float t = Math.min(1f, (SystemClock.uptimeMillis() - changedAt) / (float) DURATION);
        if (t >= 1f) {
            isTouchAnimating = false;
            if (!pressed) {
                shown = false;
                return;
            }
        }
        // The radius reaches the farthest corner from the touch point.
        float maxRadius = (float) Math.hypot(Math.max(touchX, width - touchX), Math.max(touchY, height - touchY));
        // In a 200 by 100 box touched at (50, 20), the radius is hypot(150, 80) = 170. Pressed for
        // 125 ms, the circle draws at 85; released for 125 ms, it draws at 170 with alpha 17.
        paint.setAlpha(pressed ? ALPHA : (int) (ALPHA * (1f - t)));
        // save and restore keep the clip from affecting whatever the host draws afterwards.
        canvas.save();
        if (roundPath != null) {
            canvas.clipPath(roundPath);
        } else {
            canvas.clipRect(0, 0, width, height);
        }
        canvas.drawCircle(touchX, touchY, pressed ? maxRadius * t : maxRadius, paint);
        canvas.restore();
    }
}
