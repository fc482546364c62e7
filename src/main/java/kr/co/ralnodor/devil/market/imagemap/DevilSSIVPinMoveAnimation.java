package kr.co.ralnodor.devil.market.imagemap;

import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a pin of a DevilSSIV from where it is to a new source point. A pin aimed at a fixed
 * target (toLocation) turns on the way so that it keeps pointing at it.
 */
public class DevilSSIVPinMoveAnimation extends Animation {
    DevilSSIV view;
    DevilSSIV.Pin pin;
    PointF from;
    PointF to;

    public DevilSSIVPinMoveAnimation(DevilSSIV view, DevilSSIV.Pin pin, PointF to) {
        this.view = view;
        this.pin = pin;
        this.from = new PointF(pin.location.x, pin.location.y);
        this.to = to;
        setDuration(300);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        PointF point = new PointF(from.x + (to.x - from.x) * interpolatedTime, from.y + (to.y - from.y) * interpolatedTime);
        if (pin.toLocation != null) {
            pin.arrowDirectionDegree = (int) (Math.atan2(pin.toLocation.y - point.y, pin.toLocation.x - point.x) * 180 / Math.PI) + 90;
        }
        pin.location = point;
        view.invalidate();
    }
}
