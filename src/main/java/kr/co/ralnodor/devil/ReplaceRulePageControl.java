/*
 * Shows a page indicator for a layer, with its settings read from the layer JSON's "pagecontrol"
 * object. For the bubble style, construct builds a BillBoardPagerControl, styles its indicator and
 * fills the layer with it. It also registers an action on an "applyRuleAll" trigger that binds the
 * indicator to the pager named by "select3". For the "number" style, applyRule writes a "current /
 * total" label into the layer's first child TextView and can hide the layer. On its first run it
 * also attaches a listener that keeps the label current as pages change.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.Map;

import kr.co.ralnodor.devil.extension.BillBoardPagerControl;
import kr.co.ralnodor.devil.extension.ExtensionConstructor;
import kr.co.ralnodor.devil.trigger.Trigger;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRulePageControl extends ReplaceRule {

    /**
     * Set on the first number-mode applyRule so that applying the rule again does not add another
     * page-change listener to the same pager.
     */
    boolean constructed = false;
    boolean preventUpdate = false;
    @Override
    public void construct(Context context, WildCardMeta wildCardMeta, View parentView, WildCardFrameLayout replaceView, JSONObject replaceJsonLayer, int depth, Map<String, Object> localVariable) {
        super.construct(context, wildCardMeta, parentView, replaceView, replaceJsonLayer, depth, localVariable);

        JSONObject pagecontrol = replaceJsonLayer.optJSONObject("pagecontrol");
        // Any value other than "number", including a missing key (null), takes the bubble branch.
        String type = pagecontrol.optString("select9", null);
        // Id of the view that hosts the ViewPager; applyRule reads the same key again in number
        // mode.
        String viewpager = pagecontrol.optString("select3");
        this.replaceView = replaceView;

        if("number".equals(type)){
            // 페이지 번호
        }else {
            // 버블
            BillBoardPagerControl pagerControl = new BillBoardPagerControl(context);
            // Zero, the default when a key is absent, keeps the indicator's own radius or padding;
            // colors are applied only when present, and Color.parseColor throws
            // IllegalArgumentException on a string it cannot parse.
            int circleRadius = pagecontrol.optInt("select4", 0);
            int circlePadding = pagecontrol.optInt("select5", 0);
            String activeColor = pagecontrol.optString("select6", null);
            String inactiveInnerColor = pagecontrol.optString("select7", null);
            String inactiveBorderColor = pagecontrol.optString("select8", null);

            if(circleRadius > 0){
                pagerControl.getPageIndicator().setCircleRadius(circleRadius);
            }
            if(circlePadding > 0){
                pagerControl.getPageIndicator().setCirclePadding(circlePadding);
            }
            if(activeColor != null){
                pagerControl.getPageIndicator().setActiveColor(Color.parseColor(activeColor));
            }
            if(inactiveInnerColor != null){
                pagerControl.getPageIndicator().setInactiveInnerColor(Color.parseColor(inactiveInnerColor));
            }
            if(inactiveBorderColor != null){
                pagerControl.getPageIndicator().setInactiveBorderColor(Color.parseColor(inactiveBorderColor));
            }

            // 넓이 높이
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // 레이아웃 붙이기..
            replaceView.addView(pagerControl, params);

            // The action holds the indicator and the pager id, and it runs only when the trigger
            // below fires, not during construction.
            ExtensionConstructor.BillBoardPageUpdateAction action = new ExtensionConstructor.BillBoardPageUpdateAction(context, wildCardMeta, pagerControl, viewpager);


            // Registered on the "applyRuleAll" event for the root node, so the indicator is
            // resynced with the pager each time that event fires.
            Trigger trigger = new Trigger(context, wildCardMeta, "applyRuleAll", "NODE_NAME_ROOT", replaceView);
            trigger.addAction(action);
            wildCardMeta.addTriggerAction(trigger);
        }
    }

    @Override
    public void applyRule(Context context, WildCardMeta wildCardMeta, NativeObject srcMappingObj) {

        JSONObject pagecontrol = replaceJsonLayer.optJSONObject("pagecontrol");
        String type = pagecontrol.optString("select9", null);
        boolean autoHide = pagecontrol.optBoolean("select10", false);
        if("number".equals(type)){
            // 페이지 번호
            String providerId  = pagecontrol.optString("select3");
            // The provider view must hold the ViewPager as its first child, and the layer's first
            // child must be a TextView; otherwise these casts throw ClassCastException.
            ViewGroup vp = (ViewGroup) wildCardMeta.getView(providerId);
            ViewPager v = (ViewPager) vp.getChildAt(0);
            TextView textView = (TextView) ((ViewGroup)replaceView).getChildAt(0);
            // Each application resets the label to the first page, e.g. "1 / 5" for five pages.
            textView.setText("1 / " + v.getAdapter().getCount());
            if(autoHide){
                // Only with autoHide: a pager with zero or one page hides the layer, and two or
                // more show it again.
                if(v.getAdapter().getCount() <= 1){
                    replaceView.setVisibility(View.GONE);
                }else{
                    replaceView.setVisibility(View.VISIBLE);
                }
            }
            if(!constructed) {
                constructed = true;
                v.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i1) {
                    }

                    @Override
                    public void onPageSelected(int i) {
                        // The index is zero-based, so selecting index 2 of 5 pages reads "3 / 5";
                        // the count is read again on each call, so adapter changes are reflected.
                        textView.setText((i + 1) + " / " + v.getAdapter().getCount());
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {
                    }
                });
            }
        }
    }
}
