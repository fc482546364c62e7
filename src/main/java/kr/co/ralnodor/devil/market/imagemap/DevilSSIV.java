/*
 * Draws numbered pins with direction arrows over a zoomable image, plus a small column of round
 * popup buttons beside a chosen point. Pins are added to pinList and changed in place by key
 * through addPin, highlight, setPinDirection, setPinDirectionReverse and syncPinWithAnimation;
 * onDraw then maps each pin's image coordinates to view coordinates and draws its circle, label
 * and arrow. showPopup stores the popup anchor and row labels, drawPopupIfShould draws them while
 * no pin animation runs, and getPopupClickKey hit-tests a tap against the same row geometry. Each
 * setter calls invalidate so the next frame picks up the change.
 */
package kr.co.ralnodor.devil.market.imagemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.Animation;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.DevilUtil;

public class DevilSSIV extends SubsamplingScaleImageView {

    /**
     * Values compared with Pin.arrowType in onDraw: ARROW_TYPE_ROUND selects drawRoundArrow, and
     * any other value selects drawArrow.
     */
    public static int  ARROW_TYPE_ARROW             = 0;
    public static int  ARROW_TYPE_ROUND             = 1;

    public static int  PIN_FIRST_PIN               = 0;
    public static int  PIN_FIRST_POINT              = 1;



    /**
     * Zoom scale above which pins are enlarged; onDraw maps it to a size factor of 1 and grows the
     * factor linearly from there.
     */
    double minPinSizeScale;
    /**
     * Sizes are given here in sp and are overwritten with pixel values in the constructor, so
     * after construction every drawing method reads pixels.
     */
    int arrow_radius = 13;
    int border_width = 3;
    int roundSize = 11;
    int arrowLength = 25;
    int textSize = 13;

    /**
     * True from the start of a pin move animation until its end callback; while set, the popup is
     * not drawn.
     */
    boolean animating;
    /**
     * Scratch points reused on every frame so that onDraw allocates nothing per pin.
     */
    private final PointF vPin = new PointF();
    private final PointF vPinTo = new PointF();

    private List<Pin> pinList;

    Paint circleBorderPaint = new Paint();
    Paint circleInnerPaint = new Paint();
    Paint textPaint = new Paint();
    Paint arrowPaint = new Paint();
    Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Paint popupTextPaint = new Paint();

    int popupWidth;
    int popupRowHeight;
    PointF popupLocationSourcePoint;
    String[] popupSelections;
    int button_size;
    int button_image_size;

    Bitmap bitmapOk;
    Bitmap bitmapCancel;

    /**
     * Converts sizes to pixels, sets up the paints and loads the button bitmaps; the
     * single-argument constructor comes here too.
     */
    public DevilSSIV(Context context, AttributeSet attr) {
        // The sizes must be converted before button_size and button_image_size are derived from
        // roundSize. At a display density of 2, roundSize becomes 22 px, button_size 22 and
        // button_image_size (int)(28.6) = 28.
        super(context, attr);

        pinList = new ArrayList<Pin>();

        border_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, border_width, getContext().getResources().getDisplayMetrics());
        roundSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, roundSize, getContext().getResources().getDisplayMetrics());
        arrowLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, arrowLength, getContext().getResources().getDisplayMetrics());
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getContext().getResources().getDisplayMetrics());
        arrow_radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, arrow_radius, getContext().getResources().getDisplayMetrics());


        button_size = (int)( roundSize * 1f);
        button_image_size = (int)( roundSize * 1.3f);

        textPaint.setARGB(0xff, 50, 50, 50);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        popupTextPaint.setARGB(0xff, 50, 50, 50);
        popupTextPaint.setTextAlign(Paint.Align.CENTER);
        popupTextPaint.setTextSize(textSize);

        circleInnerPaint.setStyle(Paint.Style.FILL);
        circleInnerPaint.setColor(0xffffffff);
        circleInnerPaint.setAntiAlias(true);

        circleBorderPaint.setStyle(Paint.Style.STROKE);
        circleBorderPaint.setStrokeWidth(border_width);
        circleBorderPaint.setAntiAlias(true);

        arrowPaint.setStyle(Paint.Style.FILL);
        arrowPaint.setStrokeWidth(border_width);
        arrowPaint.setAntiAlias(true);

        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(0xffffffff);
        whitePaint.setAntiAlias(true);
        whitePaint.setShadowLayer(6f, 3f, 3f, Color.parseColor("#05000000"));

        bitmapOk = BitmapFactory.decodeResource(context.getResources(), R.drawable.devil_imagemap_ok);
        bitmapCancel = BitmapFactory.decodeResource(context.getResources(), R.drawable.devil_imagemap_cancel);
        bitmapOk = DevilUtil.getResizedBitmap(bitmapOk, button_image_size, button_image_size);
        bitmapCancel = DevilUtil.getResizedBitmap(bitmapCancel, button_image_size, button_image_size);

    }

    public DevilSSIV(Context context) {
        this(context, null);
    }

    /**
     * The pin's location and toLocation are read in image (source) coordinates on every draw.
     */
    public void addPin(Pin pin) {
        pinList.add(pin);
        invalidate();

    }

    /**
     * Returns the live list, so changes made through it show on the next redraw.
     */
    public List<Pin> getPinList() {
        return pinList;
    }

    /**
     * The first pin whose key equals the argument gets the animation; nothing happens if no key
     * matches. animating is cleared only by onAnimationEnd.
     */
    public void syncPinWithAnimation(String key, PointF location) {
        Pin pin = null;
        for(Pin p : pinList) {
            if(p.key.equals(key)) {
                pin = p;
                break;
            }
        }
        if(pin != null) {
            DevilSSIVPinMoveAnimation anim = new DevilSSIVPinMoveAnimation(this, pin, location);
            animating = true;
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            this.startAnimation(anim);
        }
    }

    /**
     * Scans in order, clearing highlight on each pin it passes and setting it on the first pin
     * whose key matches, then stops. No invalidate is called here, so the change appears on the
     * next redraw.
     */
    public void highlight(String key) {
        for(Pin p : pinList) {
            p.highlight = false;
            if(p.key.equals(key)) {
                p.highlight = true;
                break;
            }
        }
    }

    /**
     * The stored angle is atan2 in degrees plus 90, so 0 means pointing up on screen. A target
     * straight to the right gives atan2 = 0, which is stored as 90, and onDraw subtracts the 90
     * again. With reverse set, the target is kept as toLocation and the arrow is drawn to it;
     * otherwise the arrow has a fixed length.
     */
    public void setPinDirection(String key, PointF toPoint, boolean reverse) {
        Pin pin = null;
        for(Pin p : pinList) {
            if(p.key.equals(key)) {
                pin = p;
                break;
            }
        }
        pin.arrowDirectionDegree = (int)(Math.atan2(toPoint.y - pin.location.y, toPoint.x - pin.location.x) * 180 / Math.PI) + 90;
        if(reverse) {
            pin.toLocation = new PointF(toPoint.x, toPoint.y);
        } else {
            pin.toLocation = null;
        }
        invalidate();
    }

    public void setPinDirectionReverse(String key, PointF toPoint) {
        Pin pin = null;
        for(Pin p : pinList) {
            if(p.key.equals(key)) {
                pin = p;
                break;
            }
        }
        // Precondition: toLocation must already be set. The arrow then points from the new
        // position toward the existing target, and the pin itself moves to toPoint.
        pin.arrowDirectionDegree = (int)(Math.atan2(pin.toLocation.y - toPoint.y, pin.toLocation.x - toPoint.x) * 180 / Math.PI) + 90;
        pin.location = new PointF(toPoint.x, toPoint.y);
        invalidate();
    }

    /**
     * Scratch point for the arrow end in source coordinates, filled by getToPointOf.
     */
    PointF drawPoint = new PointF();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isReady()) {
            return;
        }
        // Pins grow with zoom once the scale passes minPinSizeScale
        float scale = 1f;
        // Example with minPinSizeScale 0.5 and a zoom of 0.75: (0.75 - 0.5) / (1 - 0.5) + 1 = 1.5.
        // At or below the threshold the factor stays at 1.
        if(getScale() > minPinSizeScale) {
            scale = (float)( ((getScale() - minPinSizeScale) / (1d - minPinSizeScale)) + 1f );
        }
        for (Pin pin : pinList) {
            this.sourceToViewCoord(pin.location, vPin);
            float toX, toY;
            float redX1, redY1, redX2, redY2;
            double redLength;
            float arrowX, arrowY;

            circleBorderPaint.setColor(pin.roundColor);
            circleBorderPaint.setStrokeWidth(border_width * scale);
            arrowPaint.setColor(pin.roundColor);
            arrowPaint.setStrokeWidth(border_width * scale);

            // The first angle points from the pin toward the target. The second is the opposite
            // direction (180 degrees more) and is used to step back from the target toward the
            // pin.
            double arrowDirectionRadian = Math.toRadians(pin.arrowDirectionDegree - 90);
            double arrowDirectionRadian2 = Math.toRadians(pin.arrowDirectionDegree + 90);

            // The arrow starts on the circle's edge, roundSize from its center, and its default
            // tip lies arrowLength from the center.
            redX1 = (float)(vPin.x + (scale * Math.cos(arrowDirectionRadian) * roundSize));
            redY1 = (float)(vPin.y + (scale * Math.sin(arrowDirectionRadian) * roundSize));

            arrowX = (float)(vPin.x + (scale * Math.cos(arrowDirectionRadian) * arrowLength));
            arrowY = (float)(vPin.y + (scale * Math.sin(arrowDirectionRadian) * arrowLength));

            getToPointOf(pin, drawPoint);
            sourceToViewCoord(drawPoint, vPinTo);

            // toX,toY is arrowLength back from the target, where the circle is placed when the
            // target is too close. redX2,redY2 is that circle's edge facing the target.
            toX = (float)(vPinTo.x + (scale * Math.cos(arrowDirectionRadian2) * arrowLength));
            toY = (float)(vPinTo.y + (scale * Math.sin(arrowDirectionRadian2) * arrowLength));

            redX2 = (float)(vPinTo.x + (scale * Math.cos(arrowDirectionRadian2) * (arrowLength - roundSize)));
            redY2 = (float)(vPinTo.y + (scale * Math.sin(arrowDirectionRadian2) * (arrowLength - roundSize)));

            // At scale 1 with roundSize 11 and arrowLength 25, redLength = 25 - 11 = 14 px, which
            // is the normal visible shaft length.
            redLength = scale * distance(redX1, redY1, arrowX, arrowY);

            float textX = vPin.x;
            float textY = vPin.y;
            float textToX = vPinTo.x;
            float textToY = vPinTo.y;


            // When there is a target, the arrow tip is always the target point. At scale 1, a
            // target 10 px from the circle edge is less than 14, so the circle is redrawn 25 px
            // back from the target and the shaft runs from its edge.
            if(pin.toLocation != null) {
                // When the target is too close to the pin, the circle moves back from the target along the arrow
                if( pin.pinFirst == PIN_FIRST_PIN && distance(redX1, redY1, vPinTo.x, vPinTo.y) < redLength
                        || pin.pinFirst == PIN_FIRST_POINT && distance(redX1, redY1, vPinTo.x, vPinTo.y) < redLength ) {
                    redY1 = redY2;
                    arrowX = textToX;
                    arrowY = textToY;
                    textX = toX;
                    textY = toY;
                    redX1 = redX2;
                } else {
                    arrowX = textToX;
                    arrowY = textToY;
                }
            }


            // A selected or highlighted pin is filled with its color and labelled in white;
            // otherwise it is filled white and labelled in its color.
            if(pin.selected || pin.highlight) {
                circleInnerPaint.setColor(pin.roundColor);
                canvas.drawCircle(textX, textY, roundSize * scale, circleInnerPaint);
            } else {
                circleInnerPaint.setColor(0xffffffff);
                canvas.drawCircle(textX, textY, roundSize * scale, circleInnerPaint);
            }
            canvas.drawCircle(textX, textY, roundSize * scale, circleBorderPaint);
            textPaint.setTextSize(textSize * scale);
            if(pin.selected || pin.highlight) {
                textPaint.setColor(0xffffffff);
                // ascent is negative, so subtracting half of (descent + ascent) lowers the
                // baseline until the glyphs are centered vertically on the circle.
                canvas.drawText(pin.text, textX, textY - ( (textPaint.descent() + textPaint.ascent()) / 2), textPaint);
            } else {
                textPaint.setColor(pin.roundColor);
                canvas.drawText(pin.text, textX, textY - ( (textPaint.descent() + textPaint.ascent()) / 2), textPaint);
            }

            if(!pin.hideDirection) {
                if(pin.arrowType == ARROW_TYPE_ROUND) {
                    drawRoundArrow(arrowPaint, canvas, redX1, redY1, arrowX, arrowY, scale);
                } else {
                    drawArrow(arrowPaint, canvas, redX1, redY1, arrowX, arrowY, scale);
                }
            }
            // Called inside the pin loop, so the popup is painted over the pins drawn so far.
            drawPopupIfShould(canvas);
        }

    }

    /**
     * Without a target, the end point lies arrowLength from the pin along the stored direction, in
     * source coordinates; onDraw converts it to view coordinates afterwards.
     */
    public void getToPointOf(Pin pin, PointF toPoint) {
        if(pin.toLocation == null) {
            double arrowDirectionRadian = (pin.arrowDirectionDegree - 90) * Math.PI / 180;
            float pinX = pin.location.x;
            float pinY = pin.location.y;

            toPoint.x = (float)(pinX + (Math.cos(arrowDirectionRadian) * arrowLength));
            toPoint.y = (float)(pinY + (Math.sin(arrowDirectionRadian) * arrowLength));
        } else {
            toPoint.x = pin.toLocation.x;
            toPoint.y = pin.toLocation.y;
        }
    }

    /**
     * Moves point toward toPoint by moveDistance; a negative distance moves away. Example: from
     * (0,0) toward (3,4) by 10 gives (6,8).
     */
    public static PointF moveOnLineDistance(PointF point, PointF toPoint, double moveDistance) {
        double radian = Math.atan2( toPoint.y - point.y, toPoint.x - point.x);
        PointF res = new PointF();
        res.x = (float)(point.x + (moveDistance * Math.cos(radian)));
        res.y = (float)(point.y + (moveDistance * Math.sin(radian)));
        return res;
    }

    /**
     * Returns the plain atan2 angle from -180 to 180 degrees, without the +90 offset that
     * arrowDirectionDegree uses.
     */
    public static double getDegree(PointF point, PointF toPoint) {
        return Math.atan2( toPoint.y - point.y, toPoint.x - point.x) * 180d / Math.PI;
    }

    public static double distance (float x1, float y1, float x2, float y2) {
        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * Draws the shaft, then a dot at the end whose radius is 1.5 times the stroke width. The
     * stroke width is restored at the end because the paint is shared with the caller.
     */
    private void drawRoundArrow(Paint paint, Canvas canvas, float startX, float startY, float toX, float toY, float scale) {
        final float STROKE_THICKNESS = border_width * scale;
        paint.setStrokeWidth(STROKE_THICKNESS);
        canvas.drawLine(startX, startY, toX, toY, paint);

        paint.setStrokeWidth(1f);
        Path path = new Path();
        path.setFillType( Path.FillType.EVEN_ODD);
        path.moveTo(toX, toY);
        canvas.drawPath(path, paint);
        canvas.drawPath(path, paint);
        canvas.drawCircle(toX, toY, STROKE_THICKNESS * 1.5f, paint);
        paint.setStrokeWidth(STROKE_THICKNESS);
    }

    /**
     * The arrowhead is a closed four-point path: the tip, a barb 30 degrees to one side, a notch
     * half the radius back along the shaft, and a barb 30 degrees to the other side, each barb
     * arrow_radius times scale from the tip. The shaft stops a third of that radius short of the
     * tip so that its square end stays inside the head.
     */
    private void drawArrow(Paint paint, Canvas canvas, float startX, float startY, float toX, float toY, float scale) {
        final float ARROW_ANGLE = (float)(60f * Math.PI / 180);

        final float STROKE_THICKNESS = border_width * scale;
        float angle = (float) Math.atan2( (toY - startY), (toX - startX));
        paint.setStrokeWidth(STROKE_THICKNESS);
        canvas.drawLine(startX, startY, toX - (float)( arrow_radius * scale / 3 * Math.cos(angle)), toY - (float)( arrow_radius * scale / 3 * Math.sin(angle)), paint);

        paint.setStrokeWidth(1f);
        Path path = new Path();
        path.setFillType( Path.FillType.EVEN_ODD);
        path.moveTo(toX, toY);
        path.lineTo(toX - (float)( (arrow_radius * scale) * Math.cos(angle - (ARROW_ANGLE / 2))), (toY - (float)((arrow_radius * scale) * Math.sin(angle - (ARROW_ANGLE / 2)))));
        path.lineTo(toX - (float)( (arrow_radius * scale) / 2f * Math.cos(angle)), (toY - (float)((arrow_radius * scale) / 2f * Math.sin(angle))));
        path.lineTo(toX - (float)( (arrow_radius * scale) * Math.cos(angle + (ARROW_ANGLE / 2))), (toY - (float)((arrow_radius * scale) * Math.sin(angle + (ARROW_ANGLE / 2)))));
        path.close();
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(STROKE_THICKNESS);
    }

    public int getRoundSize() {
        return roundSize;
    }

    boolean shouldShowPopup;
    int popupGap;
    /**
     * The anchor is kept by reference in source coordinates. On devices where IS_TABLET is false,
     * the popup is 35 sp wide with 35 sp rows; otherwise it is 50 sp wide with 24 sp rows. It
     * always sits 22 sp to the right of the anchor.
     */
    public void showPopup(PointF pointF, String[] selections) {
        shouldShowPopup = true;
        popupLocationSourcePoint = pointF;
        popupSelections = selections;

        int popupWidthDp = 50;
        int popupRowHeightDp = 24;

        if(!WildCardConstructor.IS_TABLET) {
            popupWidthDp = 35;
            popupRowHeightDp = 35;
        }

        popupWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, popupWidthDp, getContext().getResources().getDisplayMetrics());
        this.popupRowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, popupRowHeightDp, getContext().getResources().getDisplayMetrics());
        this.popupGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, getContext().getResources().getDisplayMetrics());

        invalidate();
    }

    public void hidePopup() {
        shouldShowPopup = false;
        invalidate();
    }


    public void drawPopupIfShould(Canvas canvas) {
        if(shouldShowPopup && !animating) {
            // The anchor is converted on every draw so that the popup follows panning and zooming.
            PointF location = sourceToViewCoord(popupLocationSourcePoint);
            float left = location.x + popupGap;
            float top = location.y;
            float drawX = left + popupWidth / 2;
            // popupRowHeight * 2 / 2 is just popupRowHeight. With 35 px rows and button_size 11,
            // drawY = top - 35 + 11 + 5 = top - 19, and each following row is 35 px lower.
            float drawY = top - (popupRowHeight * 2 / 2) + button_size + button_size / 2;
            for(String text : popupSelections) {
                // Only these two labels draw a white shadowed disc with bitmapCancel or bitmapOk
                // respectively; other labels draw nothing but still take up a row.
                if("취소".equals(text)) {
                    canvas.drawCircle(drawX, drawY, button_size, whitePaint);

                    canvas.drawBitmap(bitmapCancel, drawX - button_image_size / 2, drawY - button_image_size / 2, null);
                } else if("완료".equals(text)) {
                    canvas.drawCircle(drawX, drawY, button_size, whitePaint);
                    canvas.drawBitmap(bitmapOk, drawX - button_image_size / 2, drawY - button_image_size / 2, null);
                }
                drawY += popupRowHeight;
            }
        }
    }

    public boolean isPopupShow() {
        return shouldShowPopup;
    }

    /**
     * Precondition: showPopup must have been called. This repeats the left, top and drawY
     * arithmetic of drawPopupIfShould, so the two must change together. It returns the first row
     * whose box, shifted up and left by button_size, contains the tap, or null if none does.
     */
    public String getPopupClickKey(float x, float y) {
        PointF location = sourceToViewCoord(popupLocationSourcePoint);
        float left = location.x + popupGap;
        float top = location.y;
        float right = left + popupWidth;
        float drawY = top - (popupRowHeight * 2 / 2) + button_size + button_size / 2;
        for(String text : popupSelections) {
            if(left - button_size < x && x < right - button_size && drawY - button_size < y && y < drawY + popupRowHeight - button_size) {
                return text;
            }
            drawY += popupRowHeight;
        }
        return null;
    }

    /**
     * location and toLocation are in source image coordinates. roundColor is the ARGB color used
     * for the border, the arrow and the selected fill.
     */
    public static class Pin {
        public String key;
        public PointF location;
        public PointF toLocation;
        public String text;
        public int roundColor;
        public int arrowType = ARROW_TYPE_ARROW;
        public int arrowDirectionDegree;
        public int pinFirst = PIN_FIRST_PIN;
        public boolean selected;
        public boolean hideDirection;
        public boolean highlight = false;
    }

    /**
     * Example: 180 gives pi.
     */
    public double degreeToRadian(int degree) {
        return degree * (Math.PI / 180d);
    }

}
