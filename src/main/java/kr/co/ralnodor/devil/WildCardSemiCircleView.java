/*
 * Draws an unfilled arc with a stroked paint, inset inside the view's bounds, starting at
 * fromDegree and sweeping to toDegree. Nothing is drawn until the four-argument construct has set
 * up the paint. The two-argument construct only changes the angles and redraws with the existing
 * paint.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class WildCardSemiCircleView extends View {
	private Paint paint;
	private RectF rectF;
	boolean constructed = false;
	int borderWidth;
	int fromDegree, toDegree;
	public WildCardSemiCircleView(Context context) {
		super(context);
	}

	public WildCardSemiCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WildCardSemiCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	public void construct(int progressColor, int borderWidth, int fromDegree, int toDegree) {
		paint = new Paint();
		paint.setColor(progressColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(borderWidth);
		paint.setAntiAlias(true);

		this.borderWidth = borderWidth;
		this.fromDegree = fromDegree;
		this.toDegree = toDegree;
		// getWidth and getHeight are 0 before layout, so calling construct early gives an empty
		// rect until onSizeChanged rebuilds it.
		rectF = new RectF(borderWidth/ 2, borderWidth/ 2, getWidth()- borderWidth/ 2, getHeight()- borderWidth/ 2);
		constructed = true;
		invalidate();
	}

	public void construct(int fromDegree, int toDegree) {
		this.fromDegree = fromDegree;
		this.toDegree = toDegree;
		invalidate();
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The rect is inset by half the stroke so the stroke stays inside the view: a border of 10
		// on 200x200 gives 5..195. It is rebuilt when the size or the border width changes.
		rectF = new RectF(borderWidth/ 2, borderWidth/ 2, w- borderWidth/ 2, h- borderWidth/ 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (constructed) {
			// The sweep is toDegree minus fromDegree, with angles clockwise from three o'clock;
			// for example, 180 to 360 draws the top half of the oval.
			canvas.drawArc(rectF, fromDegree, toDegree-fromDegree, false, paint);
		}
	}
}
