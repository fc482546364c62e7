/*
 * A FrameLayout that paints its own decoration under its children and takes over measuring in
 * three special cases. Setters only record state. dispatchDraw turns that state into per-child
 * drop shadows, a border with optional fill, or else a linear gradient, then a polyline path. It
 * then draws the children and a TouchEffectCore overlay on top, all optionally mirrored.
 * onSizeChanged clamps corner radii and builds the per-corner path once the size is known.
 * onMeasure handles the match_parent gap-filling mode, wrap-content sizing with chain sizes from
 * meta, and a trigger_child_width child whose width follows this view's width.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import kr.co.ralnodor.devil.core.view.toucheffect.TouchEffectCore;

import org.json.JSONArray;

public class WildCardFrameLayout extends FrameLayout {

    /**
     * Endpoints are fractions of the view size, scaled in dispatchDraw; fromx 0 and tox 1 on a 200
     * px wide view give a gradient from x 0 to x 200.
     */
    class GradientInfo{
        float fromx;
        float fromy;
        float tox;
        float toy;
        int startColor;
        int endColor;
    }

    /**
     * Scratch width/height pair that is reused rather than reallocated, filled by
     * meta.getMeasureWidthOfChain and handed to meta.fireOnLayout.
     */
    class Size{
        int w;
        int h;

        @Override
        public String toString() {
            return w + " / " + h;
        }
    }

    private static final String TAG = "WildCardFrameLayout";

    /**
     * When true, onMeasure sizes this view to the vertical gap left by its siblings, and a
     * WildCardFrameLayout parent re-lays it out at that gap in onLayout.
     */
    public boolean match_parent = false;
    /* Public
     */
    public WildCardFrameLayout trigger_child_width = null;
    public WildCardFrameLayout trigger_child_height = null;

    /* Private
     */
    Paint paint = null;
    Paint layerBlurPaint = null;
    boolean borderRound = false;
    /**
     * Clamped to half the height in onSizeChanged, and only used when borderRound is true and a
     * border paint exists.
     */
    float borderRoundCorner = 0;
    /**
     * Border shapes are inset by half this width so the stroke stays inside the view bounds.
     */
    float strokeWidth = 0;
    int borderColor = Color.WHITE;
    /**
     * Stays -1 until setBorderColor is called.
     */
    float borderWidth = -1;
    Paint fillpaint = null;
    int fillcolor = 0;
    /**
     * Built lazily on the first draw from the size at that moment, then reused on later draws.
     */
    Paint gradientPaint = null;
    GradientInfo gradientInfo = null;
    Paint pathPaint = null;
    Path path = null;
    /**
     * Points waiting for a draw with a nonzero width; set to null once setPathActually has turned
     * them into path.
     */
    JSONArray reservedJsonPath = null;
    int reservedPathFillColor = Color.WHITE;
    int reservedPathBorderColor = Color.WHITE;
    float reservedPathWidth = 0;
    boolean reservedIsClosed = false;
    /**
     * Built in onSizeChanged from cornerPathRadius; it stays null when setBorderRoundCorners was
     * never called.
     */
    Path cornerPath = null;
    float[] cornerPathRadius = null;

    /**
     * Keyed by child view, so adding a shadow again for the same child replaces its paint and
     * corner radius.
     */
    Map<View, Paint> shadowPaint = null;
    Map<View, Integer> shadowBorderRoundCorner = null;
    boolean isChildShadow = false;
    boolean cornerPathRadiusAllSame = false;

    /**
     * -2 means no colour, and dispatchDraw skips that fill or stroke pass.
     */
    int pathFillColor = -2;
    int pathBorderColor = -2;

    boolean isReverseVertial = false;
    boolean isReverseHorizontal = false;

    /**
     * When false, the decoration is skipped, but children and the touch overlay are still drawn.
     */
    boolean parentVisible = true;

    public TouchEffectCore tc = new TouchEffectCore();

    public WildCardMeta meta;
    // match_parent 라고 선언되어있지만 여러번의 onMeasure 를 거치다 결국 높이가 미리 결정될 때.
    int maxTopY = 0;
    /**
     * maxTopY and minBottomY bound the free gap computed in onMeasure for match_parent mode.
     */
    int minBottomY;
    Size size;

    TouchInterceptCallback touchInterceptCallback;

    public WildCardFrameLayout(Context context) {
        super(context);
    }

    public WildCardFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WildCardFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The shadow is cast by a white filled rect or round rect drawn at the child's bounds before
     * the children, so the child covers the white shape and leaves the shadow visible. When
     * WildCardConstructor.HARDWARE_ACCELERATION is false, the view switches to a software layer.
     */
    public void addShadow(View child, float shadowRadius, float shadowDx, float shadowDy, int shadowColor, int borderRoundCorner){
        if(shadowPaint == null){
            shadowPaint = new HashMap<>();
            shadowBorderRoundCorner = new HashMap<>();
        }
        isChildShadow = true;
                
        Paint shadowPaint_ = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint_.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        shadowPaint_.setColor(Color.WHITE);
        shadowPaint_.setStyle(Paint.Style.FILL);

        this.shadowPaint.put(child, shadowPaint_);
        this.shadowBorderRoundCorner.put(child, borderRoundCorner);

        if (!WildCardConstructor.HARDWARE_ACCELERATION) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Setting a border paint makes dispatchDraw take the border branch, which also draws the fill
     * and takes precedence over any gradient.
     */
    public void setBorderColor(int color, float strokeWidth) {
        paint = new Paint();
        borderColor = color;
        borderWidth = strokeWidth;
        paint.setColor(color);
        paint.setStyle(Style.STROKE);
        this.strokeWidth = strokeWidth;
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
    }

    /**
     * On API 31 (S) and later, blurs this whole view with the same radius on both axes; on older
     * versions only the paint is stored.
     */
    public void setLayerBlurEffect(float radius, int color, int cx, int cy) {
        layerBlurPaint = new Paint();
        layerBlurPaint.setStyle(Style.FILL);
        RadialGradient shader = new RadialGradient(cx, cy, radius, new int[] { color, color },
                new float[] {
                        1f, 1f
                }, Shader.TileMode.CLAMP);
        layerBlurPaint.setShader(shader);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            android.graphics.RenderEffect myEffect = RenderEffect.createBlurEffect(
                    radius, radius, Shader.TileMode.CLAMP);
            setRenderEffect(myEffect);
        }
    }

    public int getBorderColor() {
        return borderColor;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    /**
     * Has no visible effect unless setBorderRound(true) was called and a border colour is set.
     */
    public void setBorderRoundCorner(float radius) {
        borderRoundCorner = radius;
    }

    public boolean isBorderRound() {return borderRound;}

    public float getBorderRoundCorner() {return borderRoundCorner;}

    /**
     * Each argument fills one corner in Path.addRoundRect order, as an x/y pair: left goes to the
     * top-left, top to the top-right, right to the bottom-right, and bottom to the bottom-left.
     * The all-same flag is one of the conditions for drawing a circle.
     */
    public void setBorderRoundCorners(float left, float top, float right, float bottom){
        cornerPathRadiusAllSame = (left == top && top == right && right == bottom);
        cornerPathRadius = new float[] {left, left, top, top, right, right, bottom, bottom};
    }

    /**
     * The fill is drawn only inside dispatchDraw's border branch, so it shows only after
     * setBorderColor has also been called.
     */
    public void setFillColor(int color) {
        fillpaint = new Paint();
        fillpaint.setColor(color);
        fillpaint.setStyle(Style.FILL);
        fillpaint.setAntiAlias(true);
        this.fillcolor = color;
    }

    public void setGradientColor(float fromx, float fromy, float tox, float toy, int startColor, int endColor) {
        gradientInfo = new GradientInfo();
        gradientInfo.fromx = fromx;
        gradientInfo.fromy = fromy;
        gradientInfo.tox = tox;
        gradientInfo.toy = toy;
        gradientInfo.startColor = startColor;
        gradientInfo.endColor = endColor;
    }

    public void setBorderRound(boolean round) {
        this.borderRound = round;
    }

    /**
     * Each element is an object whose "point" string looks like {x,y} with fractions of the
     * current size; "{0.5,1}" on a 200x100 view becomes (100,100). The first point starts the path
     * and later points add straight segments. A string without two comma-separated numbers makes
     * Float.parseFloat throw. The paint's style and colour are set on each draw.
     */
    public void setPathActually(JSONArray points, int pathFillColor, int borderColor, float width, boolean isClosed) {
        int w = getWidth();
        int h = getHeight();

        path = new Path();
        this.pathFillColor = pathFillColor;
        pathBorderColor = borderColor;

        for (int i = 0; i < points.length(); i++) {
            String pointStr = points.optJSONObject(i).optString("point");
            pointStr = pointStr.replace("{","");
            pointStr = pointStr.replace("}","");
            String [] xy_arr = pointStr.split(",");
            float x = Float.parseFloat(xy_arr[0]);
            float y = Float.parseFloat(xy_arr[1]);
            x *= w;
            y *= h;
            if(i == 0){
                path.moveTo(x, y);
            }else{
                path.lineTo(x, y);
            }
        }
        if(isClosed)
            path.close();

        pathPaint = new Paint();
        pathPaint.setStrokeWidth(width);
        pathPaint.setPathEffect(null);
        pathPaint.setAntiAlias(true);
    }

    /**
     * Only stores the arguments, because the width may still be zero here; dispatchDraw builds the
     * path on the first draw with a nonzero width, and a later call before then overwrites the
     * earlier one.
     */
    public void setPath(JSONArray points, int fillColor, int borderColor, float borderWidth, boolean isClosed){
        // 너비 미확정 상태를 대응하여 일단 예약
        reservedJsonPath = points;
        reservedPathFillColor = fillColor;
        reservedPathBorderColor = borderColor;
        reservedPathWidth = borderWidth;
        reservedIsClosed = isClosed;
    }

    public void setFlip(boolean isReverseVertial, boolean isReverseHorizontal) {
        this.isReverseHorizontal = isReverseHorizontal;
        this.isReverseVertial = isReverseVertial;
    }

    /**
     * Order of drawing: flip the canvas, then shadows, then border/fill or gradient, then the
     * path, then the children, then the touch overlay.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {

        final int w = this.getWidth();
        final int h = this.getHeight();

        // Scales by -1 around the canvas centre on the chosen axes, so everything drawn
        // afterwards, children included, comes out mirrored.
        if (isReverseVertial && isReverseHorizontal) {
            Matrix matrix = canvas.getMatrix();
            matrix.setScale(-1f, -1f, canvas.getWidth() / 2, canvas.getHeight() / 2); // Flip para
            canvas.setMatrix(matrix);
        } else if (isReverseVertial) {
            Matrix matrix = canvas.getMatrix();
            matrix.setScale(1f, -1f, canvas.getWidth() / 2, canvas.getHeight() / 2); // Flip para
            canvas.setMatrix(matrix);
        } else if (isReverseHorizontal) {
            Matrix matrix = canvas.getMatrix();
            matrix.setScale(-1f, 1f, canvas.getWidth() / 2, canvas.getHeight() / 2); // Flip para
            canvas.setMatrix(matrix);
        }

        if(!parentVisible){
            // no draw
        }else {
            // -- child shadow 처리 --
            if (isChildShadow) {

                // Iterates over a snapshot of the keys taken as an array.
                Object[] keys = shadowPaint.keySet().toArray();

                for (int i = 0; i < keys.length; i++) {
                    View key = (View) keys[i];
                    // Hidden or gone children cast no shadow.
                    if(key.getVisibility() != View.VISIBLE)
                        continue;

                    Paint shadowPaint_ = shadowPaint.get(key);
                    int borderRoundCorner = shadowBorderRoundCorner.get(key);

                    if (borderRoundCorner > 0) {
                        canvas.drawRoundRect(key.getLeft(), key.getTop(), key.getRight(),
                                key.getBottom(), borderRoundCorner, borderRoundCorner, shadowPaint_);
                    } else {
                        canvas.drawRect(key.getLeft(), key.getTop(), key.getRight(),
                                key.getBottom(), shadowPaint_);
                    }
                }
            }

            // The border branch and the gradient branch are exclusive, so a gradient is never
            // drawn once a border paint exists.
            if (paint != null) { // 1. 테두리 그리기
                if (borderRound && borderRoundCorner > 0) {
                    // A circle is drawn only when the radius is at least w/2.4 and h/2.4 and all
                    // four per-corner radii are equal. For example, at 100x100 a radius of 60 is
                    // clamped to 50, which is at least 41.7, so a circle of radius 50 -
                    // strokeWidth/2 is drawn. The circle's radius comes from the width alone.
                    if(!((borderRoundCorner < h / 2.4f) || (borderRoundCorner < w / 2.4f))
                            && cornerPathRadiusAllSame) {
                        // 1-1. fill color
                        if (fillpaint != null)
                            canvas.drawCircle(w / 2, h / 2, w / 2 - strokeWidth / 2, fillpaint);
                        // 1-2. stroke color
                        canvas.drawCircle(w / 2, h / 2, w / 2 - strokeWidth / 2, paint);
                    }else {
                        // Without per-corner radii, a single uniform rounded rect inset by half
                        // the stroke is used; otherwise the path prepared in onSizeChanged is
                        // used.
                        if (cornerPath == null) {
                            // 1-1. fill color
                            if (fillpaint != null)
                                canvas.drawRoundRect(
                                        strokeWidth / 2,
                                        strokeWidth / 2,
                                        w - strokeWidth / 2,
                                        h - strokeWidth / 2,
                                        borderRoundCorner,
                                        borderRoundCorner, fillpaint);
                            // 1-2. stroke color
                            canvas.drawRoundRect(
                                    strokeWidth / 2,
                                    strokeWidth / 2,
                                    w - strokeWidth / 2,
                                    h - strokeWidth / 2,
                                    borderRoundCorner,
                                    borderRoundCorner, paint);

                        } else if (cornerPath != null) {
                            // 1-1. fill color
                            if (fillpaint != null)
                                canvas.drawPath(cornerPath, fillpaint);
                            // 1-2. stroke color
                            canvas.drawPath(cornerPath, paint);
                        }
                    }
                } else {
                    // 1-1. fill color
                    if (fillpaint != null)
                        canvas.drawRect(strokeWidth / 2, strokeWidth / 2, w - strokeWidth / 2,
                                h - strokeWidth / 2, fillpaint);
                    // 라운드 처리가 아닌 경우.
                    canvas.drawRect(strokeWidth / 2, strokeWidth / 2,
                            w - strokeWidth / 2, h - strokeWidth / 2, paint);
                }
            } else if (gradientInfo != null) { // 2. 전체 그리기
                // 2-1. 테두리가 없고 곧 바로 그리기.
                if (gradientPaint == null) {
                    // Fractional endpoints become pixels here; for example, fromy 0 and toy 1 on a
                    // 300 px tall view run from y 0 to y 300.
                    gradientPaint = new Paint();
                    Shader shader = new LinearGradient(gradientInfo.fromx * w,
                            gradientInfo.fromy * h,
                            gradientInfo.tox * w,
                            gradientInfo.toy * h,
                            gradientInfo.startColor,
                            gradientInfo.endColor,

                            Shader.TileMode.CLAMP);
                    gradientPaint.setShader(shader);
                }
                canvas.drawRect(0, 0, w, h, gradientPaint);
            }

            // Waits for a measured width because the points are scaled by the size, then clears
            // the pending points so the path is built only once.
            if(reservedJsonPath != null && w > 0){
                setPathActually(reservedJsonPath, reservedPathFillColor, reservedPathBorderColor, reservedPathWidth, reservedIsClosed);
                reservedJsonPath = null;
            }

            if (path != null) {

                // Fill goes first and stroke second, so the stroke is drawn on top of the fill
                // edge with the same paint.
                if (pathFillColor != -2) {
                    pathPaint.setStyle(Paint.Style.FILL);
                    pathPaint.setColor(pathFillColor);
                    canvas.drawPath(path, pathPaint);
                }

                if (pathBorderColor != -2) {
                    pathPaint.setStyle(Paint.Style.STROKE);
                    pathPaint.setColor(pathBorderColor);
                    canvas.drawPath(path, pathPaint);
                }
            }
        }
        // Children are drawn over the decoration and the touch overlay over the children;
        // invalidating while tc animates keeps frames coming until the animation ends.
        super.dispatchDraw(canvas); // draw children
        tc.dispatchDraw(canvas);
        if(tc.isTouchAnimating)
            invalidate();
    }

    public void setEffect(boolean isEffectOn){tc.isEffectOn = isEffectOn;}

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        /* 버튼의 상태가 변화될때마다 호출된다.*/
        boolean isPressed = false;
        for (int state : getDrawableState()) {
            if (state == android.R.attr.state_pressed)
                isPressed = true;
        }
        if (isPressed) {
            tc.touchState(this);
            invalidate();
        } else {
            tc.notTouchState();
            invalidate();
        }
    }

    // onTouchEvent 함수는 터치발생시 실행되는 함수
    // 안드로이드에서는 MotionEvent 객체를 통해 이벤트 정보를 확인할 수 있음
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch effect gets the event with the current size before normal handling, and the
        // default result is returned unchanged.
        tc.onTouchEvent(event, getWidth(), getHeight());
        return super.onTouchEvent(event);
    }

    @Override
    public String toString() {
        return getTag(StaticConfig.RidwcName) + " / " + super.toString();
    }

    /**
     * The cast requires the tag stored under StaticConfig.RidwcName to be a String or null.
     */
    public String getName(){
        return (String) getTag(StaticConfig.RidwcName);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Caps the radius at half the height; a radius of 30 on a 40 px tall view becomes 20.
        borderRoundCorner = Math.min(borderRoundCorner, h / 2f);
        if(cornerPathRadius != null) {

            // Rebuilt on every size change because the rectangle depends on w and h.
            cornerPath = new Path();

            for(int i=0; i<cornerPathRadius.length; i++){
                // Caps each per-corner value at half the height, and overwrites the stored radii
                // in place.
                cornerPathRadius[i] = Math.min(cornerPathRadius[i], h / 2f);
            }

            cornerPath.addRoundRect(new RectF(strokeWidth / 2,
                            strokeWidth / 2,
                            w - strokeWidth / 2,
                            h - strokeWidth / 2),
                    cornerPathRadius, Path.Direction.CW);

            // for touch effect
            tc.setRoundCorner(cornerPathRadius, w, h);

        }else if(borderRound){

            // A round border without per-corner radii gives the touch effect a full pill radius of
            // half the smaller side, regardless of borderRoundCorner.
            float radius = Math.min(w, h) / 2f;
            tc.setRoundCorner(new float[] {radius, radius, radius, radius, radius, radius, radius, radius}, w, h);
        }

        // 1. 넓이를 자식에게 상속
        if(trigger_child_width != null){

            // The trigger child gets this view's new width in its layout params, then requests a
            // layout so it re-measures.
            trigger_child_width.getLayoutParams().width = w;
            trigger_child_width.requestLayout();
        }

        if(trigger_child_width != null) {
            Log.i("MyLayout", "onSizeChanged - "+getTag(StaticConfig.RidwcName)+" : " + w);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        if(meta != null){
            for (int i = 0; i < this.getChildCount(); i++) {
                // Only children registered in meta.nextChainHeaderNodes are reported, each with
                // the shared size scratch.
                if (meta.nextChainHeaderNodes.get(this.getChildAt(i)) != null) {

                    if(size == null)
                        size = new Size();

                    meta.fireOnLayout(this.getChildAt(i), size);
                }
            }
        }

        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            if(child instanceof WildCardFrameLayout){
                WildCardFrameLayout wc = (WildCardFrameLayout) child;
                // A match_parent child is laid out again from its own top margin with the gap
                // height its onMeasure wrote into its layout params, keeping its left and right.
                if (wc.match_parent == true) {
                    FrameLayout.LayoutParams clp = (LayoutParams) wc.getLayoutParams();
                    FrameLayout.LayoutParams plp = (LayoutParams) getLayoutParams();
                    int top_ = clp.topMargin;
                    int bottom_ = top_ + clp.height;
                    wc.layout(wc.getLeft(), top_, wc.getRight(), bottom_);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The parent's layout params height must be a concrete pixel value, because it is the
        // starting bottom bound. Siblings before this view in child order lower the bottom bound
        // to their top, and siblings after it raise the top bound to their bottom, using positions
        // from the previous layout pass. With a parent height of 500, an earlier sibling at top
        // 400, and a later sibling ending at 120, the result is topMargin 120 and height 280.
        if(this.match_parent) {

            ViewGroup parent = (ViewGroup) super.getParent();

            maxTopY = 0;
            minBottomY = ((FrameLayout.LayoutParams)parent.getLayoutParams()).height;

            boolean bottom = true;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);

                if(child == this){
                    bottom = false; // start bottom
                    continue;
                }

                if(bottom){
                    if(minBottomY > child.getTop()){
                        minBottomY = child.getTop();
                    }
                }else{
                    if(maxTopY < child.getTop() + child.getHeight()){
                        maxTopY = child.getTop() + child.getHeight();
                    }
                }
            }

            // The measured height is also written into the layout params, which the parent's
            // onLayout reads to place this view.
            setMeasuredDimension(this.getLayoutParams().width, minBottomY - maxTopY);
            ((LayoutParams)this.getLayoutParams()).topMargin = maxTopY;
            this.getLayoutParams().height = minBottomY - maxTopY;
            // Children are measured with the incoming specs, not the computed gap.
            for(int i=0; i<getChildCount(); i++) {
                View child = this.getChildAt(i);
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }else if((meta != null  && (this.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT
                || this.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT))
                || (trigger_child_width != null)){


            // The size comes from the other visible children plus their margins. The trigger child
            // is excluded, so its width follows this view instead of driving it. resolveSize then
            // fits each size to its spec.
            if(trigger_child_width != null) {
                measureChildren(widthMeasureSpec, heightMeasureSpec);
                int count = this.getChildCount();
                int widthSize = 0;
                int heightSize = 0;
                for (int i = 0; i < count; i++) {
                    View child = this.getChildAt(i);
                    if (child.getVisibility() == GONE || trigger_child_width == child) {
                        continue;
                    }
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
                    int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                    int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                    widthSize = Math.max(widthSize, childWidth);
                    heightSize = Math.max(heightSize, childHeight);
                }
                widthSize = resolveSize(widthSize, widthMeasureSpec);
                heightSize = resolveSize(heightSize, heightMeasureSpec);
                setMeasuredDimension(widthSize, heightSize);

                Log.i("MyLayout", "onMeasure - " + getTag(StaticConfig.RidwcName) + " : " + widthSize);

            }else {
                // Wrap-content sizing with meta: chain header children contribute the size of
                // their whole chain, and chain members are skipped. Only left and top margins
                // count. For example, a child 80 wide with leftMargin 10, next to another 50 wide,
                // plus paddingRight 8, gives a width of 98.
                final ViewGroup.LayoutParams parentLp = getLayoutParams();

                for (int i = 0; i < this.getChildCount(); i++) {
                    final View childView = this.getChildAt(i);

                    measureChildWithMargins(
                            childView,
                            widthMeasureSpec,
                            0,
                            heightMeasureSpec,
                            0
                    );
                }

                int maxWidth = 0;
                int maxHeight = 0;

                for (int i = 0; i < this.getChildCount(); i++) {

                    final View childView = this.getChildAt(i);
                    final FrameLayout.LayoutParams childParams =
                            (FrameLayout.LayoutParams) childView.getLayoutParams();

                    int childWidth = childView.getMeasuredWidth() + childParams.leftMargin;
                    int childHeight = childView.getMeasuredHeight() + childParams.topMargin;

                    if(size == null)
                        size = new Size();

                    // Cleared before each child so a chain size never carries over from the
                    // previous child.
                    size.w = 0;
                    size.h = 0;

                    if (meta.nextChainHeaderNodes.get(childView) != null) {
                        meta.getMeasureWidthOfChain(childView, childParams.leftMargin, childParams.topMargin, size);
                        int childWidth2 = size.w;
                        int childHeight2 = size.h;
                        if(childWidth2 > maxWidth)
                            maxWidth = childWidth2;
                        if(childHeight2 > maxHeight)
                            maxHeight = childHeight2;
                    } else if (meta.nextChainChildNodes.get(childView) != null) {
                        // chain 의 자식은 header 의 chain 크기에 포함됨
                    } else {

                        if(childWidth > maxWidth)
                            maxWidth = childWidth;
                        if(childHeight > maxHeight)
                            maxHeight = childHeight;
                    }
                }

                // A dimension that is not WRAP_CONTENT takes the layout params value as is, which
                // ignores the measure spec.
                int width = parentLp.width;
                int height = parentLp.height;
                if (parentLp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    width = maxWidth + getPaddingRight();
                }
                if (parentLp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    height = maxHeight + getPaddingBottom();
                }

                setMeasuredDimension(width, height);
            }

        }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Without meta, the wrap-content branch is never taken and onLayout fires no chain callbacks.
     */
    void setMeta(WildCardMeta meta){
        this.meta = meta;
    }

    public float[] getCornerPathRadius() {
        return cornerPathRadius;
    }

    public void setTouchInterceptCallback(TouchInterceptCallback touchInterceptCallback) {
        this.touchInterceptCallback = touchInterceptCallback;
    }

    public interface TouchInterceptCallback{
        boolean onInterceptTouchEvent(MotionEvent ev);
    }

    /**
     * When a callback is set, its answer fully replaces the default interception decision.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(touchInterceptCallback != null){
            return touchInterceptCallback.onInterceptTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Returns 0 until setFillColor is called.
     */
    public int getFillcolor() {
        return fillcolor;
    }
}
