/*
 * Builds and refreshes the extension widgets of a layout rule, chosen by the extension JSON's
 * "type" string. construct creates the initial view, or registers a trigger, when the layout is
 * built. update re-applies bound data to that view on each rule pass. Both map the type through a
 * lazily filled name-to-index table and switch on the result. Per-rule state lives on the
 * ReplaceRuleExtention: constructed guards one-time listener setup, extensionHolder keeps reusable
 * star views or the touch listener, and extraInt marks an active progress-bar drag.
 */
package kr.co.ralnodor.devil.extension;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.MappingSyntaxInterpreter;
import kr.co.ralnodor.devil.RepeatRuleViewPagerAdapter;
import kr.co.ralnodor.devil.ReplaceRuleExtention;
import kr.co.ralnodor.devil.ReplaceRuleInput;
import kr.co.ralnodor.devil.ReplaceRuleRepeat;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.trigger.action.Action;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ExtensionConstructor {
    /**
     * Order matters: each name's index is its type constant, so "billboardpager" maps to 0 and
     * "progressBar" to 6. A new type must be appended here and given a matching constant.
     */
    private static final String[] typestrings = {"billboardpager", "starRating", "lottie", "custom", "input", "checkbox", "progressBar"};
    public static final int UNDEFINED = -1;
    public static final int BILL_BOARD_PAGER = 0;
    public static final int STAR_RATING = 1;
    public static final int LOTTIE = 2;
    public static final int CUSTOM = 3;
    public static final int INPUT = 4;
    public static final int CHECKBOX = 5;
    public static final int PROGRESS_BAR = 6;


    /**
     * Filled from typestrings on the first lookup and not changed afterwards.
     */
    private static final Map<String,Integer> typeCache = new HashMap<>();
    /**
     * Returns the constant for a type name, or UNDEFINED for an unknown or null name; matching is
     * case-sensitive, so "input" gives 4 but "Input" gives -1.
     */
    public static int fromString(String typeName) {
        if(typeCache.size() == 0) {
            for(int it=0;it<typestrings.length;it++) {
                typeCache.put(typestrings[it],it);
            }
        }

        if (typeCache.get(typeName) == null)
            return UNDEFINED;
        return typeCache.get(typeName);
    }

    /**
     * Reads "type" from the object it is given, so callers pass the extension object itself rather
     * than the enclosing layer; a missing key gives an empty string and so UNDEFINED.
     */
    public static int getExtensionType(JSONObject ruleJson) {
        String strType = ruleJson.optString("type");
        int type = fromString(strType);
        return type;
    }

    /**
     * Creates the view for one layer's "extension" block, which must be present because extJson is
     * read before the try. Returns null for LOTTIE, unknown types, and CUSTOM with no registered
     * handler. Star rating, checkbox and progress bar only get an empty wrap-content horizontal
     * LinearLayout here; update fills or wires them later.
     */
    public static View construct(Context context, View parentView, JSONObject replaceJsonLayer, WildCardMeta meta) {
        String name = replaceJsonLayer.optString("name");
        JSONObject extJson = replaceJsonLayer.optJSONObject("extension");
        String strType = extJson.optString("type");
        int type = fromString(strType);


        View rtnView = null;
        try {
            switch (type) {
                case BILL_BOARD_PAGER:
                    BillBoardPagerControl blPager = new BillBoardPagerControl(context);
                    rtnView = blPager;

                    // select3 names the repeat rule whose ViewPager this indicator follows.
                    String repeatNodeName = extJson.optString("select3");

                    int selectSize = extJson.optInt("select4", 0);
                    int selectPadding = extJson.optInt("select5", 0);
                    String selectActive = extJson.optString("select6",null);
                    String selectInactiveInner = extJson.optString("select7",null);
                    String selectInactiveBorder = extJson.optString("select8",null);
                    String number = extJson.optString("select9",null);
                    // With select9 set to "number", a plain text view built from the layer is
                    // returned instead of the dot pager. None of the indicator settings or the
                    // trigger below apply, and update later writes a "current / total" label into
                    // it.
                    if ("number".equals(number)) {
                        View numberTextView = WildCardUtil.createTextView(context, parentView, replaceJsonLayer, name, meta, null, null, WildCardConstructor.getTextProcessCallback());
                        return numberTextView;
                    }

                    // Sizes and paddings of zero or less keep the indicator's defaults.
                    if(selectSize > 0) {
                        blPager.getPageIndicator().setCircleRadius(selectSize);
                    }

                    if(selectPadding > 0) {
                        blPager.getPageIndicator().setCirclePadding(selectPadding);
                    }

                    // Colors go through Color.parseColor, so "#FF0000" works; an unparseable value
                    // throws, the remaining settings and the trigger are skipped, and the partly
                    // configured pager is still returned because rtnView was already set.
                    if(selectActive != null) {
                        blPager.getPageIndicator().setActiveColor(Color.parseColor(selectActive));
                    }
                    if(selectInactiveInner != null) {
                        blPager.getPageIndicator().setInactiveInnerColor(Color.parseColor(selectInactiveInner));
                    }
                    if(selectInactiveBorder != null) {
                        blPager.getPageIndicator().setInactiveBorderColor(Color.parseColor(selectInactiveBorder));
                    }


                    // Registers an action on the root "applyRuleAll" trigger, so every full rule
                    // pass resyncs the dots with the pager's current page.
                    BillBoardPageUpdateAction act =
                            new BillBoardPageUpdateAction(context, meta, blPager, repeatNodeName);

                    Trigger trigger = new Trigger(context, meta, "applyRuleAll", "NODE_NAME_ROOT", parentView);
                    trigger.addAction(act);

                    meta.addTriggerAction(trigger);
                    break;
                case STAR_RATING:
                    // Left empty here; update adds the star views into it.
                    LinearLayout ll = new LinearLayout(context);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    ll.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.TOP | Gravity.LEFT));
                    rtnView = ll;
                    break;
                case LOTTIE:
                    break;
                case CUSTOM:
                    // customExtension is a static hook; when it is unset, CUSTOM yields null.
                    if(WildCardConstructor.customExtension != null) {
                        rtnView = WildCardConstructor.customExtension.onCreate(context, meta, extJson);
                    }
                    break;
                case INPUT:
                    rtnView = ReplaceRuleInput.createEditText(context, meta, replaceJsonLayer, parentView);
                    break;
                case CHECKBOX:
                    LinearLayout boxLayout = new LinearLayout(context);
                    boxLayout.setOrientation(LinearLayout.HORIZONTAL);
                    boxLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.TOP | Gravity.LEFT));
                    rtnView = boxLayout;

                    break;
                case PROGRESS_BAR:
                    LinearLayout pbLayout = new LinearLayout(context);
                    pbLayout.setOrientation(LinearLayout.HORIZONTAL);
                    pbLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.TOP | Gravity.LEFT));
                    rtnView = pbLayout;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rtnView;
    }

    /**
     * Trigger action that copies a repeat rule's ViewPager position into the dot indicator. It
     * requires the named rule to be a ReplaceRuleRepeat whose created container is a ViewPager
     * with a RepeatRuleViewPagerAdapter. The dot count comes from that adapter's getRealCount.
     */
    public static class BillBoardPageUpdateAction extends Action {
        String repeatNodeName;
        BillBoardPagerControl blPager;
        public BillBoardPageUpdateAction(Context context, WildCardMeta meta, BillBoardPagerControl blPager, String repeatNodeName) {
            super(context, meta);
            this.repeatNodeName = repeatNodeName;
            this.blPager = blPager;
        }

        @Override
        public void act(Trigger trigger) {
            super.act(trigger);

            // The rule and its container are looked up on every run, so the action follows
            // whatever container the rule currently holds.
            ReplaceRuleRepeat ruleRepeat = (ReplaceRuleRepeat) meta.getRule(repeatNodeName, ReplaceRuleRepeat.class);
            ViewPager pager = (ViewPager) ruleRepeat.createdContainer;
            blPager.setDot(pager.getCurrentItem(), ((RepeatRuleViewPagerAdapter) pager.getAdapter()).getRealCount(), pager);
        }
    }

    /**
     * Applies current data to an extension view made by construct. It runs on every rule pass, so
     * one-time wiring is guarded by constructed or extensionHolder, while visible state is
     * re-applied each time. An exception is logged and skips the rest of that update.
     */
    public static void update(Context context, WildCardMeta meta, ReplaceRuleExtention replaceRuleExtention, NativeObject correspondData) {

        try {
            JSONObject replaceJsonLayer = replaceRuleExtention.replaceJsonLayer;
            JSONObject extJson = replaceJsonLayer.optJSONObject("extension");

            String strType = extJson.optString("type");
            int type = fromString(strType);
            switch(type) {
                case BILL_BOARD_PAGER:
                    // Only the numbered variant is handled here; dot indicators are driven by
                    // BillBoardPageUpdateAction.
                    String number = extJson.optString("select9",null);
                    if ("number".equals(number)) {
                        String selectString = extJson.optString("select3");
                        // The select3 node must be a group whose first child is the ViewPager.
                        ViewGroup ref = (ViewGroup) meta.getView(selectString);
                        ViewPager pager = (ViewPager) ref.getChildAt(0);

                        ViewGroup container = (ViewGroup) replaceRuleExtention.replaceView;
                        TextView tv = (TextView) container.getChildAt(0);

                        // Each pass resets the label to page 1, e.g. "1 / 5" for five pages,
                        // whatever the pager's current item; the listener below tracks later page
                        // changes.
                        String str = 1 + " / " + pager.getAdapter().getCount();
                        tv.setText(str);

                        // With one page or none, the label is hidden.
                        container.setVisibility(pager.getAdapter().getCount() <= 1 ? View.GONE : View.VISIBLE);
                        // The listener is added only once; without the flag every pass would add
                        // another one.
                        if(replaceRuleExtention.constructed == false) {
                            replaceRuleExtention.constructed = true;
                            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                }

                                @Override
                                public void onPageSelected(int position) {
                                    // Positions are zero-based, so position 2 of 5 shows "3 / 5";
                                    // the count is read at selection time.
                                    String str = (position+1) + " / " + pager.getAdapter().getCount();
                                    tv.setText(str);
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {
                                }
                            });
                        }
                    }

                    break;
                case STAR_RATING:
                    // select3 is the star count, select4 the value expression, select5/7/9 the
                    // names of the full, half and empty star layers, and select6/8 the value one
                    // full or half star stands for (full defaults to 1.0).
                    int maxStar = extJson.optInt("select3");
                    String valueExpr = extJson.optString("select4");
                    String fullName = extJson.optString("select5");
                    double fullUnit = extJson.optDouble("select6", 1.0);
                    String halfName = extJson.optString("select7");
                    // A missing half unit reads as NaN, which fails the > 0 test below, so no half
                    // stars are drawn.
                    double halfUnit = extJson.optDouble("select8");
                    String emptyName = extJson.optString("select9");
                    String valueStr = MappingSyntaxInterpreter.interpret(valueExpr, correspondData);
                    // An empty result counts as 0; a non-numeric one throws and aborts this
                    // update.
                    float value = WildCardUtil.isEmpty(valueStr) == false ? Float.parseFloat(valueStr) : 0f;

                    // 이름으로 가득 찬 별, 반 별, 빈 별 레이어를 찾는다
                    JSONArray layers = replaceJsonLayer.optJSONArray("layers");
                    JSONObject fullLayer = null;
                    JSONObject emptyLayer = null;
                    JSONObject halfLayer = null;
                    // Layers matching none of the three names are ignored; if two names are equal,
                    // the earlier branch takes the layer.
                    for(int it=0;it<layers.length();it++) {
                        JSONObject layer = layers.optJSONObject(it);
                        String layerName = layer.optString("name");
                        if(layerName.equals(fullName)) {
                            fullLayer = layer;
                        } else if(layerName.equals(halfName)) {
                            halfLayer = layer;
                        } else if(layerName.equals(emptyName)) {
                            emptyLayer = layer;
                        }
                    }

                    // Example: value 3.7, fullUnit 1, halfUnit 0.5, maxStar 5 gives fullCount 3,
                    // remain about 0.7, halfCount 1 and emptyCount 1. A value above maxStar units
                    // makes emptyCount negative, and the empty loop then does not run.
                    int fullCount = (int) (value / fullUnit);
                    float remain = (float) (value - fullUnit * fullCount);
                    int halfCount;
                    if(halfUnit > 0) {
                        halfCount = (int) (remain / halfUnit);
                    } else {
                        halfCount = 0;
                    }
                    int emptyCount = maxStar - fullCount - halfCount;

                    LinearLayout starContainer = (LinearLayout) ((ViewGroup) replaceRuleExtention.replaceView).getChildAt(0);
                    // Everything is hidden first and only the stars needed now are shown again, so
                    // a lower value hides surplus views instead of removing them.
                    for(int it=0;it<starContainer.getChildCount();it++) {
                        starContainer.getChildAt(it).setVisibility(View.GONE);
                    }

                    // 한 번 만든 별 View 는 종류별로 보관해서 재사용한다
                    if(replaceRuleExtention.extensionHolder == null) {
                        Map<String, List<View>> holder = new HashMap<>();
                        replaceRuleExtention.extensionHolder = holder;
                        holder.put(fullName, new ArrayList<>());
                        holder.put(halfName, new ArrayList<>());
                        holder.put(emptyName, new ArrayList<>());
                    }
                    Map<String, List<View>> starHolder = (Map<String, List<View>>) replaceRuleExtention.extensionHolder;
                    List<View> fullViews = starHolder.get(fullName);
                    List<View> halfViews = starHolder.get(halfName);
                    List<View> emptyViews = starHolder.get(emptyName);

                    for(int it=0;it<fullCount;it++) {
                        // Reuses the it-th existing view of this kind and only constructs one when
                        // the pool is too short.
                        View star = it < fullViews.size() ? fullViews.get(it) : null;
                        if(star == null) {
                            star = WildCardConstructor.constructLayer(context, null, fullLayer);
                            ((FrameLayout.LayoutParams) star.getLayoutParams()).leftMargin = 0;
                            // Inserted at its slot among the full stars, which keeps full stars
                            // ahead of half and empty ones.
                            starContainer.addView(star, it);
                            fullViews.add(star);
                        }
                        star.setVisibility(View.VISIBLE);
                    }
                    for(int it=0;it<halfCount;it++) {
                        View star = it < halfViews.size() ? halfViews.get(it) : null;
                        if(star == null) {
                            star = WildCardConstructor.constructLayer(context, null, halfLayer);
                            ((FrameLayout.LayoutParams) star.getLayoutParams()).leftMargin = 0;
                            // Half stars go after every full view created so far, keeping the
                            // order full, half, empty.
                            starContainer.addView(star, fullViews.size() + it);
                            halfViews.add(star);
                        }
                        star.setVisibility(View.VISIBLE);
                    }
                    for(int it=0;it<emptyCount;it++) {
                        View star = it < emptyViews.size() ? emptyViews.get(it) : null;
                        if(star == null) {
                            star = WildCardConstructor.constructLayer(context, null, emptyLayer);
                            ((FrameLayout.LayoutParams) star.getLayoutParams()).leftMargin = 0;
                            // Empty stars go after all full and half views, at the end of the row.
                            starContainer.addView(star, fullViews.size() + halfViews.size() + it);
                            emptyViews.add(star);
                        }
                        star.setVisibility(View.VISIBLE);
                    }
                    break;
                case LOTTIE:
                    break;
                case CUSTOM:
                    if(WildCardConstructor.customExtension != null) {
                        WildCardConstructor.customExtension.onUpdate(context, replaceRuleExtention.replaceView, meta, extJson, correspondData);
                    }
                    break;
                case INPUT:
                    // The input view is a FrameLayout whose first child is the EditText.
                    EditText et = (EditText) ((FrameLayout) replaceRuleExtention.replaceView).getChildAt(0);
                    String selectString = extJson.optString("select3");
                    // select3 is the data key; a missing key shows empty text.
                    String selectValue = JevilUtil.getString(correspondData, selectString, "");
                    // Text is set only when it differs, so unchanged data does not reset the
                    // cursor or re-run text change listeners while the user types.
                    if(et.getText().toString().equals(selectValue) == false) {
                        et.setText(selectValue);
                    }

                    break;
                case CHECKBOX:
                    String nodeName = replaceRuleExtention.nodeName;
                    String selectString1 = extJson.optString("select3"); // 켜졌다고 판단
                    String selectString2 = extJson.optString("select4"); // 꺼졌다고 판단
                    // select5 is the data key holding the state, select6 and select7 the on and
                    // off values, and select8 an optional script run on click.
                    String watchKey = extJson.optString("select5");
                    String returnKeyOn = extJson.optString("select6");
                    String returnKeyOff = extJson.optString("select7");
                    String fnName = extJson.optString("select8");

                    // Fetched on each pass, but the click listener captures the views from the
                    // pass that first attached it.
                    View viewon = meta.generatedViews.get(selectString1);
                    View viewoff = meta.generatedViews.get(selectString2);
                    if(replaceRuleExtention.constructed == false) {
                        replaceRuleExtention.constructed = true;
                        ((WildCardFrameLayout)replaceRuleExtention.replaceView).setEffect(false);
                        replaceRuleExtention.replaceView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // 현재 상태를 읽어서...
                                    // viewon viewOff 에서 표시할 것을 변경한다.
                                    // watchKey 값을 data 에서 변경한다.

                                    String nowValue = JevilUtil.getString(meta.correspondData, watchKey, null);
                                    // With no stored value, the state counts as on only when the
                                    // on value is "Y"; otherwise the stored value is compared with
                                    // the on value. A click then flips it, writing the on value or
                                    // "N" and updating the accessibility description.
                                    boolean on = nowValue == null ? "Y".equals(returnKeyOn) : JevilUtil.getString(meta.correspondData, watchKey).equals(returnKeyOn);
                                    if(on == false) {
                                        viewon.setVisibility(View.VISIBLE);
                                        viewoff.setVisibility(View.GONE);
                                        JevilUtil.put(meta.correspondData, watchKey, returnKeyOn);
                                        replaceRuleExtention.replaceView.setContentDescription(((WildCardFrameLayout) replaceRuleExtention.replaceView).getName() + " 켜짐");
                                    } else {
                                        viewon.setVisibility(View.GONE);
                                        viewoff.setVisibility(View.VISIBLE);
                                        JevilUtil.put(meta.correspondData, watchKey, "N");
                                        replaceRuleExtention.replaceView.setContentDescription(((WildCardFrameLayout) replaceRuleExtention.replaceView).getName() + " 꺼짐");
                                    }


                                    // The select8 script runs as a nodeClicked trigger on this
                                    // node, then any nodeClicked trigger registered for the node
                                    // in meta runs too, so both fire on one click.
                                    if(WildCardUtil.isEmpty(fnName) == false) {
                                        Trigger trigger = new Trigger(context, meta, "nodeClicked", replaceRuleExtention.nodeName, replaceRuleExtention.replaceView);
                                        Action.parseAndConducts(trigger, fnName, context, meta);
                                    }

                                    Map<String, Trigger> nodeEvents = meta.triggersByName.get(nodeName);
                                    if(nodeEvents != null) {
                                        Trigger autoTrigger = nodeEvents.get("nodeClicked");
                                        if(autoTrigger != null) {
                                            autoTrigger.doAllActions();
                                        }
                                    }
                                } catch (Exception e) {
                                    WildCardTrace.e(e);
                                }
                            }
                        });
                    }

                    // Each pass re-derives the shown state from data and writes it back, so
                    // afterwards the key holds either the on value or "N".
                    String nowValue = JevilUtil.getString(meta.correspondData, watchKey, null);
                    // With no stored value, the first state is on only when the off value is "Y";
                    // otherwise it is on when the stored value equals the on value.
                    boolean on = nowValue == null ? "Y".equals(returnKeyOff) : JevilUtil.getString(meta.correspondData, watchKey, "").equals(returnKeyOn);
                    if(on) {
                        viewon.setVisibility(View.VISIBLE);
                        viewoff.setVisibility(View.GONE);
                        JevilUtil.put(meta.correspondData, watchKey, returnKeyOn);
                        replaceRuleExtention.replaceView.setContentDescription(((WildCardFrameLayout) replaceRuleExtention.replaceView).getName() + " 켜짐");
                    } else {
                        viewon.setVisibility(View.GONE);
                        viewoff.setVisibility(View.VISIBLE);
                        JevilUtil.put(meta.correspondData, watchKey, "N");
                        replaceRuleExtention.replaceView.setContentDescription(((WildCardFrameLayout) replaceRuleExtention.replaceView).getName() + " 꺼짐");
                    }

                    break;
                case PROGRESS_BAR:
                    // The touch listener sets extraInt to the pointer id during a drag, so
                    // data-driven redraws are skipped until the gesture ends and the bar does not
                    // jump under the finger.
                    if(replaceRuleExtention.extraInt != -1) {
                        break;
                    }

                    final String barStr     =  extJson.optString("select3");    // Background layout 의 View 이름
                    final String valueKey   =  extJson.optString("select4");    // 이 값에 따라 뷰 변경
                    final String barCap     =  extJson.optString("select5");    // bar 앞 cap View 이름
                    final boolean movable   =  "Y".equals(extJson.optString("select6")); // bar 드래그 가능
                    final String jsOnTouch  =  extJson.optString("select7");
                    final String jsOnMove   =  extJson.optString("select9");
                    final boolean vertical  =  "Y".equals(extJson.optString("select8")); // 사용자 수직 방향

                    final View bar =   replaceRuleExtention.replaceView;
                    // The track's layout params give its position and size; the touch listener is
                    // set on the track's parent, which must be a WildCardFrameLayout.
                    final View barBg = meta.getView(barStr);
                    View barCapT = null;
                    if(barCap != null && barCap.equals("") == false) {
                        barCapT = meta.getView(barCap);
                    }
                    final View barCapv = barCapT;
                    // Draws the stored percentage, expected within 0 to 100, without animation.
                    ProgressUtil.rateToView(JevilUtil.getInt(meta.correspondData, valueKey), vertical, bar, barBg, barCapv, false);

                    // Static bars stop here; movable ones get their touch listener once.
                    if(movable == false || replaceRuleExtention.constructed) {
                        break;
                    }

                    replaceRuleExtention.constructed = true;

                    // The fields carry state between events of one gesture: where it went down,
                    // the bar's size then, and when.
                    View.OnTouchListener touchListener = new View.OnTouchListener() {
                        float sx = 0;
                        float sy = 0;
                        float startWidth = 0;
                        float startHeight = 0;
                        float startRate = 0;
                        int touchPointerId = -1;
                        long touchDown = 0;
                        @Override
                        public boolean onTouch(View v, MotionEvent motionEvent) {
                            try {

                                // The first pointer's id is stored in extraInt so update leaves
                                // the bar alone until the gesture ends.
                                touchPointerId = motionEvent.getPointerId(0);
                                replaceRuleExtention.extraInt = touchPointerId;
                                FrameLayout.LayoutParams barParams = (FrameLayout.LayoutParams) bar.getLayoutParams();
                                float barBgParentX        = ((FrameLayout.LayoutParams) barBg.getLayoutParams()).leftMargin;
                                float barBgParentY        = ((FrameLayout.LayoutParams) barBg.getLayoutParams()).topMargin;
                                float barBgWidth          = barBg.getLayoutParams().width;
                                float barBgHeight         = barBg.getLayoutParams().height;

                                // down 시작 좌표, width 값 저장
                                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                    touchDown = System.currentTimeMillis();
                                    if(vertical == false) {
                                        sx = motionEvent.getX(touchPointerId);
                                        sy = motionEvent.getY(touchPointerId);
                                        startWidth = barParams.width;
                                        startHeight = barParams.height;
                                        startRate = JevilUtil.getInt(meta.correspondData, valueKey);
                                    } else {
                                        sx = motionEvent.getX(touchPointerId);
                                        sy = motionEvent.getY(touchPointerId);
                                        startWidth = barParams.width;
                                        // Vertical bars grow upward from the track's bottom, so
                                        // the start height is the empty part of the track above
                                        // the bar.
                                        startHeight = barBgHeight - barParams.height;
                                        startRate = JevilUtil.getInt(meta.correspondData, valueKey);
                                    }
                                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                                    float x = motionEvent.getX(touchPointerId);
                                    float y = motionEvent.getY(touchPointerId);
                                    // Dragging right by d pixels widens the bar by d, clamped to
                                    // the track. Example: start width 60, track 200, finger moves
                                    // 40 right: nw 100 and rate 50.
                                    float nw = startWidth - (sx - x);
                                    if(nw < 0) {
                                        nw = 0;
                                    } else if(nw > barBgWidth) {
                                        nw = barBgWidth;
                                    }

                                    // 100 : width = x : 바width
                                    float rate = 100f * nw / barBgWidth;
                                    // For vertical bars the rate comes from the vertical move: nh
                                    // is the empty height above the bar, so dragging up shrinks
                                    // it. Example: track 200, 150 empty at down, finger up by 50:
                                    // nh 100 and rate 50.
                                    if(vertical) {
                                        float nh = startHeight - (sy - y);
                                        if (nh < 0) {
                                            nh = 0;
                                        } else if (nh > barBgHeight) {
                                            nh = barBgHeight;
                                        }
                                        rate = 100f - 100f * nh / barBgHeight;
                                    }
                                    Log.i("progress", rate + " " + sx);
                                    ProgressUtil.rateToView((int) rate, vertical, bar, barBg, barCapv, false);
                                    // The integer percentage is written back on every move, so a
                                    // later update redraws the same value.
                                    JevilUtil.put(meta.correspondData, valueKey, (int) rate);

                                    // The select9 script runs on every move event against the
                                    // current data.
                                    if(jsOnMove.isEmpty() == false) {
                                        JevilInstance.getCurrentInstance().getJevilCtx().code(JevilInstance.getCurrentInstance().getActivity(), jsOnMove, meta.correspondData, meta, new JevilCtx.CodeComplete() {
                                            @Override
                                            public void complete(boolean isForceProcessing, String code) {
                                            }
                                        });
                                    }

                                } else {
                                    // Any other action ends the gesture. One shorter than 100 ms
                                    // counts as a tap that jumps the bar to the down position; a
                                    // longer one as the end of a drag.
                                    if (touchPointerId != -1) {
                                        long nowTime = System.currentTimeMillis();

                                        // down 상태 이후 100ms 이내 up 이면 바의 총 width 에서 보턴 누른 위치 x 좌표로 setmargin
                                        if((nowTime - touchDown) < 100) {
                                            float nx = sx;
                                            // 0~100% 좌표를 구하고
                                            float tmpRate = 100f * (nx - barBgParentX) / barBgWidth;
                                            if(tmpRate > 100f) {
                                                tmpRate = 100;
                                            }
                                            if(tmpRate < 0) {
                                                tmpRate = 0;
                                            }
                                            // 이를 적용
                                            ProgressUtil.rateToView((int) tmpRate, vertical, bar, barBg, barCapv, true);
                                            JevilUtil.put(meta.correspondData, valueKey, (int) tmpRate);
                                        } else if(jsOnTouch.isEmpty() == false) {
                                            // 드래그가 끝나면 js 돌림
                                            JevilInstance.getCurrentInstance().getJevilCtx().code(JevilInstance.getCurrentInstance().getActivity(), jsOnTouch, meta.correspondData, meta, new JevilCtx.CodeComplete() {
                                                @Override
                                                public void complete(boolean isForceProcessing, String code) {
                                                }
                                            });
                                        }
                                    }
                                    // Clearing extraInt lets update redraw from data again.
                                    replaceRuleExtention.extraInt = -1;
                                    touchPointerId = -1;
                                }
                            } catch (Exception e) {
                                DevilExceptionHandler.handle(e);
                            }
                            return true;
                        }
                    };
                    replaceRuleExtention.extensionHolder = touchListener;
                    ((WildCardFrameLayout) barBg.getParent()).setOnTouchListener(touchListener);
                    break;
            }

        } catch (Exception e) {
            WildCardTrace.e(e);
        }
    }
}
