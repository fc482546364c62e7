/*
 * Drives a progress bar from an integer rate (0–100) stored under a key in
 * wildCardMeta.correspondData, with its layout taken from the layer's "progress" JSON. applyRule
 * reads the rate and calls rateToView. That method either resizes the bar against a background
 * view and moves an optional thumb view to the bar's end, or, for "round", hides the bar and draws
 * an arc view instead. When dragging is enabled, the first applyRule attaches a touch listener to
 * the background's parent. Moving resizes the bar, writes the rate back and runs a move script; a
 * quick tap jumps to the tapped point; releasing after a drag runs an end script. While a touch is
 * in progress, preventUpdate makes applyRule return early, so data refreshes do not fight the
 * gesture.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Map;

import kr.co.ralnodor.devil.core.ani.DevilWidthAnimation;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleProgress extends ReplaceRule {

    /**
     * Guards the touch listener so it is attached only on the first applyRule that has dragging
     * enabled.
     */
    boolean constructed = false;
    /**
     * Created lazily by the first "round" rateToView and reused afterwards, so the arc view is
     * inserted into the layout only once.
     */
    WildCardSemiCircleView circle;
    /**
     * Raised at the start of every touch event and lowered when the gesture ends (any action other
     * than down or move).
     */
    boolean preventUpdate = false;
    @Override
    public void construct(Context context, WildCardMeta wildCardMeta, View parentView, WildCardFrameLayout replaceView, JSONObject replaceJsonLayer, int depth, Map<String, Object> localVariable) {
        super.construct(context, wildCardMeta, parentView, replaceView, replaceJsonLayer, depth, localVariable);
        try{
            // Construct only stores references; all "progress" settings are read again on each
            // applyRule.
            this.replaceView = replaceView;
            this.replaceJsonLayer = replaceJsonLayer;


        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void applyRule(Context context, WildCardMeta wildCardMeta, NativeObject srcMappingObj) {
        // Skipped during a gesture so that applying data does not move the bar away from the
        // finger.
        if(preventUpdate) return;
        JSONObject progressJson = replaceJsonLayer.optJSONObject("progress");
        String selectBgViewId = progressJson.optString("select3");
        String selectRateKey = progressJson.optString("select4");
        String selectThumnails = progressJson.optString("select5");
        View thumnails = null;
        // optString yields "" for a missing key, so an empty value means there is no thumb view.
        if(selectThumnails != null && !selectThumnails.equals("")) {
            thumnails = wildCardMeta.getView(selectThumnails);
        }
        // Dragging is enabled only by the exact value "Y".
        boolean drag = "Y".equals(progressJson.optString("select6"));
        String endScript = progressJson.optString("select7");
        String moveScript = progressJson.optString("select9");
        // rateToView treats any value other than "round" or "vertical", including an empty one, as
        // horizontal.
        String type = progressJson.optString("select8"); //horizontal, vertical, round
        boolean vertical = "vertical".equals(type);

        View bar = replaceView;
        View barBg = wildCardMeta.getView(selectBgViewId);

        // The stored value is used as a percentage of the background's length.
        int rate = JevilUtil.getInt(wildCardMeta.correspondData, selectRateKey);
        rateToView(rate, type, bar, barBg, thumnails, false);

        if(drag && !constructed){
            constructed = true;
            final View thumnailsView = thumnails;
            // The listener fields keep the gesture's starting state from ACTION_DOWN, so later
            // move and up events are measured against it.
            final View.OnTouchListener o = new View.OnTouchListener(){
                long downtime;
                int pointerId;
                float touchStartX;
                float touchStartY;
                float startWidth;
                float startHeight;
                float startRate;
                public boolean onTouch(View view, MotionEvent event)
                {
                    try{
                        pointerId = event.getPointerId(0);
                        preventUpdate = true;
                        FrameLayout.LayoutParams barParams = (FrameLayout.LayoutParams) bar.getLayoutParams();
                        // Geometry is re-read on every event from the background's layout params:
                        // its left and top margins are the bar's origin, and its width and height
                        // are the full length.
                        float startX = ((FrameLayout.LayoutParams)barBg.getLayoutParams()).leftMargin;
                        float startY = ((FrameLayout.LayoutParams)barBg.getLayoutParams()).topMargin;
                        float endWidth = barBg.getLayoutParams().width;
                        float endHeight = barBg.getLayoutParams().height;
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            downtime = System.currentTimeMillis();
                            if(vertical){
                                touchStartX = event.getX(pointerId);
                                touchStartY = event.getY(pointerId);
                                startWidth = barParams.width;
                                // Vertical bars grow upward, so this stores the empty part above
                                // the bar: with a background height of 200 and a bar height of 50,
                                // startHeight is 150.
                                startHeight = endHeight - barParams.height;
                                startRate = JevilUtil.getInt(wildCardMeta.correspondData, selectRateKey);
                            }else {
                                touchStartX = event.getX(pointerId);
                                touchStartY = event.getY(pointerId);
                                startWidth = barParams.width;
                                startHeight = barParams.height;
                                startRate = JevilUtil.getInt(wildCardMeta.correspondData, selectRateKey);
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            float moveX = event.getX(pointerId);
                            float moveY = event.getY(pointerId);
                            // Dragging right by 30 px gives a diff of −30, so a start width of 80
                            // becomes 110. The width is clamped to 0..endWidth, then the rate is
                            // width / endWidth × 100; for example, 110 / 200 gives 55.
                            float diff = touchStartX - moveX;
                            float nextFrameWidth = (startWidth - diff);
                            if (nextFrameWidth < 0) {
                                nextFrameWidth = 0;
                            } else if (nextFrameWidth > endWidth) {
                                nextFrameWidth = endWidth;
                            }
                            float rateF = nextFrameWidth / endWidth * 100f;
                            // Vertically, the empty top part shrinks as the finger moves up. From
                            // 150 with a 50 px upward drag it becomes 100, so the rate is 100 −
                            // 100 / 200 × 100 = 50.
                            if(vertical){
                                diff = touchStartY - moveY;
                                nextFrameWidth = (startHeight - diff);
                                if (nextFrameWidth < 0) {
                                    nextFrameWidth = 0;
                                } else if (nextFrameWidth > endHeight) {
                                    nextFrameWidth = endHeight;
                                }
                                rateF = 100f - nextFrameWidth / endHeight * 100f;
                            }

                            Log.i("progress", rateF+" "+touchStartX);

                            // The int cast truncates (55.9 becomes 55); writing the same value
                            // back lets a later applyRule reproduce this position.
                            rateToView((int)rateF, type, bar, barBg, thumnailsView, false);
                            JevilUtil.put(wildCardMeta.correspondData, selectRateKey, (int)rateF);

                            // The move script runs on every move event with the current data and
                            // meta, and its completion result is ignored.
                            if(!moveScript.isEmpty()) {
                                JevilInstance.getCurrentInstance().getJevilCtx().code(JevilInstance.getCurrentInstance().getActivity(), moveScript, wildCardMeta.correspondData, wildCardMeta, new JevilCtx.CodeComplete() {
                                    @Override
                                    public void complete(boolean success, String message) {
                                    }
                                });
                            }
                        }else{
                            // Any action other than down or move ends the gesture: it is either a
                            // tap or the release of a drag.
                            if(pointerId != -1) {
                                // Less than 100 ms between the down event and this one counts as a
                                // tap and sets the rate from the tap point; a longer gesture was a
                                // drag, so the end script runs instead.
                                if(System.currentTimeMillis() - downtime < 100){
                                    // 클릭
                                    float clickX = touchStartX;
                                    // With startX 20, endWidth 200 and a tap at x 120, the rate is
                                    // 100 / 200 → 50, then clamped to 0–100. A vertical bar grows
                                    // up from the bottom, so with startY 20, endHeight 200 and a
                                    // tap at y 70 the rate is 100 − 50 / 200 × 100 → 75.
                                    float ratePercent = vertical ? (100 - (touchStartY - startY) / endHeight * 100) : ((clickX - startX) / endWidth * 100);
                                    if(ratePercent > 100){
                                        ratePercent = 100;
                                    }
                                    if(ratePercent < 0){
                                        ratePercent = 0;
                                    }
                                    // Passing animate as true lets a horizontal bar without a
                                    // thumb animate to the tapped width.
                                    rateToView((int)ratePercent, type, bar, barBg, thumnailsView, true);
                                    JevilUtil.put(wildCardMeta.correspondData, selectRateKey, (int)ratePercent);
                                }else if(!endScript.isEmpty()) {
                                    JevilInstance.getCurrentInstance().getJevilCtx().code(JevilInstance.getCurrentInstance().getActivity(), endScript, wildCardMeta.correspondData, wildCardMeta, new JevilCtx.CodeComplete() {
                                        @Override
                                        public void complete(boolean success, String message) {
                                        }
                                    });
                                }
                            }
                            pointerId = -1;
                            // Lowering the flag lets applyRule refresh the bar from data again.
                            preventUpdate = false;
                        }
                    }catch (Exception e){
                        DevilExceptionHandler.handle(e);
                    }
                    // Returning true consumes every event, so the listener keeps receiving the
                    // move and up events that follow.
                    return true;
                }
            };

            ((WildCardFrameLayout)barBg.getParent()).setOnTouchListener(o);
        }

    }
    /**
     * Every branch measures against the background view's layout params; the bar's own size is
     * overwritten, so the bar must sit in a FrameLayout.
     */
    public void rateToView(int rate, String type, View bar, View barBg, View thumnails, boolean animate) {
        if ("round".equals(type)) {
            if(circle == null) {
                // For example, a rate of 25 gives 90 degrees, so the arc spans −90 to 0; the
                // result is capped at 360 for rates above 100.
                int endDegree = (int) (rate / 100f * 360);
                if (endDegree > 360) {
                    endDegree = 360;
                }
                circle = new WildCardSemiCircleView(bar.getContext());
                // The arc takes the bar's border color and width, the bar itself is hidden, and
                // the arc takes the background's layout params so it covers the same box.
                int lineColor = ((WildCardFrameLayout)bar).borderColor;
                float lineWidth = ((WildCardFrameLayout)bar).borderWidth;
                bar.setVisibility(View.GONE);

                circle.construct(lineColor, (int) lineWidth, -90, endDegree-90);
                circle.setLayoutParams(barBg.getLayoutParams());
                circle.setBackgroundColor(Color.TRANSPARENT);
                FrameLayout vg = ((FrameLayout) bar.getParent());
                // Inserting the arc right after the background in the bar's parent draws it on top
                // of the background; if the background is not a child of that parent, the arc is
                // never added.
                for(int i = 0 ; i < vg.getChildCount() ; i++) {
                    if(vg.getChildAt(i) == barBg) {
                        vg.addView(circle, i+1);
                        break;
                    }
                }
            }
            int endDegree = (int) (rate / 100f * 360);
            if (endDegree > 360) {
                endDegree = 360;
            }

            // Later calls only change the sweep of the existing arc.
            circle.construct(-90, endDegree - 90);

        }else if("vertical".equals(type)){

            FrameLayout.LayoutParams barBgParams = (FrameLayout.LayoutParams) barBg.getLayoutParams();
            // The background's top margin and height are used to bottom-align the bar. With a top
            // of 20, a height of 200 and a rate of 30, nextHeight is 60 and the top margin is 160.
            float barLength = barBgParams.topMargin;
            float barHeight = barBgParams.height;
            FrameLayout.LayoutParams barParams = (FrameLayout.LayoutParams) bar.getLayoutParams();
            float nextHeight = (barHeight * rate / 100);
            barParams.topMargin = (int) ((barLength + barHeight - nextHeight));
            barParams.height = (int) nextHeight;
            bar.setLayoutParams(barParams);
            if(thumnails != null) {
                FrameLayout.LayoutParams thumnailParams = (FrameLayout.LayoutParams) thumnails.getLayoutParams();
                // Centers the thumb vertically on the bar's top edge.
                thumnailParams.topMargin = barParams.topMargin - thumnailParams.height/2;
                thumnails.setLayoutParams(thumnailParams);
            }

        }else{
            float barLength = barBg.getLayoutParams().width;
            FrameLayout.LayoutParams barParams = (FrameLayout.LayoutParams) bar.getLayoutParams();
            // For example, a background width of 200 and a rate of 45 give 90.
            int nextWidth = (int) (barLength * rate / 100);
            // Animation is used only without a thumb; with a thumb, the width is set at once so
            // the thumb placement below reads the new width.
            if (animate && thumnails == null) {
                DevilWidthAnimation animation = new DevilWidthAnimation(bar, barParams.width, nextWidth);
                bar.startAnimation(animation);
            } else {
                barParams.width = nextWidth;
                bar.setLayoutParams(barParams);
            }

            if(thumnails != null) {
                FrameLayout.LayoutParams thumnailParams = (FrameLayout.LayoutParams) thumnails.getLayoutParams();
                // Centers the thumb horizontally on the bar's right end.
                thumnailParams.leftMargin = barParams.leftMargin + barParams.width - thumnailParams.width/2;
                thumnails.setLayoutParams(thumnailParams);
            }
        }
    }
}
