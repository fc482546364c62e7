package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.os.SystemClock;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.WildCardTextView;

import org.json.JSONObject;

/**
 * Text timer of a "timer" layer: the text shows the time counting up each second from a start
 * value, as "mm:ss" ("h:mm:ss" from one hour). It is kept on the layer under R.id.wcTimer for the
 * script functions timer, resetTimer, timerPause and timerResume. Ticks are posted on the text
 * view, so they wait while it is not attached and stop once it is gone.
 */
public class WildCardTimer implements Runnable {

    WildCardTextView textView;
    int fromSec = 0;        // value that reset returns to
    int baseSec = 0;        // value shown when the clock last started
    long startedAt = -1;    // uptime of that start, -1 while stopped

    public WildCardTimer(Context context, WildCardMeta meta, WildCardTextView textView, JSONObject layer, String nodeName, WildCardFrameLayout view) {
        this.textView = textView;
        view.setTag(R.id.wcTimer, this);
    }

    /**
     * Starts from a shown time such as "03:20" or "1:02:03"; an empty text starts from 0.
     */
    public void startTimeFrom(String text) {
        int sec = 0;
        for (String part : text.split(":")) {
            String digits = part.replaceAll("[^0-9]", "");
            sec = sec * 60 + (digits.isEmpty() ? 0 : Integer.parseInt(digits));
        }
        startTimeFrom(sec);
    }

    public void startTimeFrom(int sec) {
        fromSec = sec;
        baseSec = sec;
        start();
    }

    /**
     * Stops the clock and shows the start value again; resume starts it from there.
     */
    public void reset() {
        textView.removeCallbacks(this);
        startedAt = -1;
        baseSec = fromSec;
        show(baseSec);
    }

    public void pause() {
        if (startedAt == -1) {
            return;
        }
        textView.removeCallbacks(this);
        baseSec = now();
        startedAt = -1;
        show(baseSec);
    }

    public void resume() {
        if (startedAt == -1) {
            start();
        }
    }

    void start() {
        textView.removeCallbacks(this);
        startedAt = SystemClock.uptimeMillis();
        run();
    }

    int now() {
        return baseSec + (int) ((SystemClock.uptimeMillis() - startedAt) / 1000);
    }

    @Override
    public void run() {
        int sec = now();
        show(sec);
        // The next tick is due when the next whole second since the start is reached.
        long next = startedAt + (sec - baseSec + 1) * 1000L;
        textView.postDelayed(this, Math.max(0, next - SystemClock.uptimeMillis()));
    }

    void show(int sec) {
        if (sec >= 3600) {
            textView.setText(String.format("%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60));
        } else {
            textView.setText(String.format("%02d:%02d", sec / 60, sec % 60));
        }
    }
}
