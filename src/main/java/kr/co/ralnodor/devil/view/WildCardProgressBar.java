package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Thin bar showing a 0..1 progress, filled from the left (the play position of a video).
 */
public class WildCardProgressBar extends View {

    Paint paint = new Paint();
    double rate = 0;

    public WildCardProgressBar(Context context) {
        super(context);
        paint.setColor(0xffff0000);
    }

    public void progress(double rate) {
        this.rate = rate;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, (float) (getWidth() * rate), getHeight(), paint);
    }
}
