/*
 * Builds a container for a repeated layer from its JSON description, then fills it on each data
 * update with one view per element of a data array. construct reads "arrayContent" and, by
 * repeatType, creates one of several containers: a horizontal or vertical LinearLayout, a grid, a
 * view pager, or a RecyclerView (horizontal list or 6-span vertical grid). For the tag type it
 * instead lays items out directly in the parent. applyRule must run after construct, because it
 * casts createdContainer and reads the tag offsets that construct set. applyRule resolves the
 * array, tags each element with WC_INDEX, and builds a CloudJsonGetter that picks an item template
 * per element by evaluating "If" expressions. It then either binds views itself, reusing them
 * through createdRepeatView, or hands the data and the getter to the container's adapter.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.trigger.action.Action;
import kr.co.ralnodor.devil.view.WildCardGridView;
import kr.co.ralnodor.devil.view.WildCardVideoView;
import kr.co.ralnodor.devil.view.WildCardViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * Rule for a layer whose children are templates repeated once per array element; a layout is
 * chosen by the repeatType string in "arrayContent".
 */
public class ReplaceRuleRepeat extends ReplaceRule {
    public static final String TAG = "DEVIL_RULE_REPEAT";

    /**
     * Values compared with the "repeatType" string from "arrayContent"; any other value makes
     * construct add no container and applyRule bind nothing.
     */
    public static final String REPEAT_TYPE_RIGHT = "0";
    public static final String REPEAT_TYPE_BOTTOM = "1";
    public static final String REPEAT_TYPE_GRID = "2";
    public static final String REPEAT_TYPE_VIEWPAGER = "3";
    public static final String REPEAT_TYPE_HLIST = "4";
    public static final String REPEAT_TYPE_VLIST = "5";
    public static final String REPEAT_TYPE_TAG = "6";


    public String replaceType;
    /**
     * View that applyRule fills. For the tag type it is parentLayout itself. With pull-to-refresh
     * it stays the RecyclerView, not the SwipeRefreshLayout that wraps it.
     */
    public ViewGroup createdContainer;

    /**
     * Overlay that shows a copy of the sticky row in a vertical list; it stays null unless
     * "sticky" is configured, and the scroll listener returns early while it is null.
     */
    WildCardFrameLayout stickyView;
    /**
     * Pixel offsets where each row of tags starts: the smallest left and top margins among the
     * template children, set by construct for the tag type and read by applyRule.
     */
    float tagOffsetX = 0;
    float tagOffsetY = 0;

    /**
     * Index i holds the view bound to data element i, with its view type (1 default, 2 selected).
     * It is used only by the row, column and tag layouts. A view is reused when the type at that
     * index matches; otherwise it is replaced in both this list and the container at the same
     * index.
     */
    public List<CreatedViewType> createdRepeatView = new ArrayList<>(); //반복 목록에서 생성된 뷰의 total 리스트
    /**
     * Creates the container for the repeat type, configures its adapter and listeners, and adds it
     * (and any sticky overlay) to parentLayout; data is bound later by applyRule.
     */
    @Override

    public void construct(Context context, WildCardMeta wcMeta, View parentView, WildCardFrameLayout parentLayout, JSONObject jsonLayer, int depth, final Map<String, Object> variableMap) {
        super.construct(context, wcMeta, parentView, parentLayout, jsonLayer, depth, variableMap);
        final String containerSketchNodeName = jsonLayer.optString("name");
        final JSONArray layers = jsonLayer.optJSONArray("layers");

        final JSONObject triggerMap = jsonLayer.optJSONObject("triggerMap");
        List childLayerRefList = new ArrayList();
        // The list goes into the map before it is filled; the map holds this same list object, so
        // the names added below are visible to anyone reading "shouldContinueChild".
        variableMap.put("shouldContinueChild", childLayerRefList);

        final JSONObject arrayContent = jsonLayer.optJSONObject("arrayContent");

        // Names of the template child layers: the default template, prefix, suffix, selected, and
        // numbered alternatives 4 to 12.
        String targetNode = arrayContent.optString("targetNode");
        String ftargetNodePrefix = arrayContent.optString("targetNodePrefix");
        String targetNodeSurfix = arrayContent.optString("targetNodeSurfix");
        String ftargetLayerSelected = arrayContent.optString("targetNodeSelected");
        String ftargetLayer4 = arrayContent.optString("targetNode4");
        String ftargetLayer5 = arrayContent.optString("targetNode5");
        String ftargetLayer6 = arrayContent.optString("targetNode6");
        String ftargetLayer7 = arrayContent.optString("targetNode7");
        String ftargetLayer8 = arrayContent.optString("targetNode8");
        String ftargetLayer9 = arrayContent.optString("targetNode9");
        String ftargetLayer10 = arrayContent.optString("targetNode10");
        String ftargetLayer11 = arrayContent.optString("targetNode11");
        String ftargetLayer12 = arrayContent.optString("targetNode12");

        if (targetNode != null)
            childLayerRefList.add(targetNode);
        if (ftargetNodePrefix != null)
            childLayerRefList.add(ftargetNodePrefix);
        if (targetNodeSurfix != null)
            childLayerRefList.add(targetNodeSurfix);
        if (ftargetLayerSelected != null)
            childLayerRefList.add(ftargetLayerSelected);
        if (ftargetLayer4 != null)
            childLayerRefList.add(ftargetLayer4);
        if (ftargetLayer5 != null)
            childLayerRefList.add(ftargetLayer5);
        if (ftargetLayer6 != null)
            childLayerRefList.add(ftargetLayer6);
        if (ftargetLayer7 != null)
            childLayerRefList.add(ftargetLayer7);
        if (ftargetLayer8 != null)
            childLayerRefList.add(ftargetLayer8);
        if (ftargetLayer9 != null)
            childLayerRefList.add(ftargetLayer9);
        if (ftargetLayer10 != null)
            childLayerRefList.add(ftargetLayer10);
        if (ftargetLayer11 != null)
            childLayerRefList.add(ftargetLayer11);
        if (ftargetLayer12 != null)
            childLayerRefList.add(ftargetLayer12);

        // Margin and clipToPadding arrive in sketch units and are converted to pixels here. The
        // clipToPadding value is later used as trailing padding for the recycler lists.
        final String repeatType = arrayContent.optString("repeatType");
        final int margin = WildCardConstructor.convertSketchToPixel(context, arrayContent.optInt("margin", 0));
        final int clipPadding = WildCardConstructor.convertSketchToPixel(context, arrayContent.optInt("clipToPadding"));
        final boolean innerLine = "Y".equals(arrayContent.optString("innerLine"));

        // First layer named like the default template; the bottom layout takes its position from
        // this layer's params. It stays null when no layer matches.
        JSONObject targetLayer = null;
        for(int i = 0 ; i < layers.length() ; i++){
            if(targetNode.equals(layers.optJSONObject(i).optString("name"))){
                targetLayer = layers.optJSONObject(i);
                break;
            }
        }

        // view added to the parent layout once the container is built
        ViewGroup containerView = null;

        // Row layout: a wrap-content horizontal LinearLayout that applyRule fills with item views.
        if(REPEAT_TYPE_RIGHT.equals(repeatType)){
            LinearLayout ret = new LinearLayout(context);
            ret.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ret.setOrientation(LinearLayout.HORIZONTAL);
            createdContainer=ret;
            containerView = ret;

            // The smallest left margin among the default, suffix, prefix and selected templates
            // becomes the row's left padding, so the first item starts where the templates were
            // drawn. For example, templates at 16 and 24 px give a padding of 16.
            int minX = Integer.MAX_VALUE;
            for(int i = 0 ; layers != null && i < layers.length() ; i++){
                JSONObject child = layers.optJSONObject(i);

                String childName = child.optString("name");

                if(childName.equals(targetNode) || childName.equals(targetNodeSurfix) || childName.equals(ftargetNodePrefix) || childName.equals(ftargetLayerSelected)){
                    FrameLayout.LayoutParams param = WildCardConstructor.getLayoutParam(context, child);
                    if(minX > param.leftMargin)
                        minX = param.leftMargin;
                }
            }
            ret.setPadding(minX,0,0,0);

        } else if(REPEAT_TYPE_BOTTOM.equals(repeatType)){
            // Column layout: placed at the default template's position but sized to wrap its
            // content; items stack vertically.
            LinearLayout ret = new LinearLayout(context);
            FrameLayout.LayoutParams params = WildCardConstructor.getLayoutParam(context, targetLayer);
            params.height= ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width= ViewGroup.LayoutParams.WRAP_CONTENT;
            ret.setLayoutParams(params);
            ret.setOrientation(LinearLayout.VERTICAL);
            createdContainer = ret;
            containerView = ret;

            // The smallest top margin among the four template layers becomes the column's top
            // padding, in the same way as the row's left padding.
            int minY = Integer.MAX_VALUE;
            for(int i = 0 ; layers != null && i < layers.length() ; i++){
                JSONObject child = layers.optJSONObject(i);

                String childName = child.optString("name");

                if(childName.equals(targetNode) || childName.equals(targetNodeSurfix) || childName.equals(ftargetNodePrefix) || childName.equals(ftargetLayerSelected)){
                    FrameLayout.LayoutParams param = WildCardConstructor.getLayoutParam(context, child);
                    if(minY > param.topMargin)
                        minY = param.topMargin;
                }
            }
            ret.setPadding(0,minY,0,0);
        } else if(REPEAT_TYPE_GRID.equals(repeatType)){
            // Grid takes the repeat layer's own size. Its offsets are zeroed, so it sits at the
            // parent's top-left corner.
            WildCardGridView ret= new WildCardGridView(context);

            FrameLayout.LayoutParams param = WildCardConstructor.getLayoutParam(context, jsonLayer);
            param.leftMargin=0;
            param.topMargin=0;
            ret.setLayoutParams(param);
            createdContainer = ret;
            containerView = ret;
            // The adapter starts without data; applyRule supplies the array and the
            // CloudJsonGetter later.
            ret.setAdapter(new RepeatRuleGridViewAdapter(context, wcMeta));
            ret.setInnerLine(innerLine);

            if("Y".equals(arrayContent.optString("outerLine")))
                ret.setOuterLine(true);
            if(arrayContent.has("lineColor"))
                ret.setLineColor(arrayContent.optString("lineColor"));
        }else if(REPEAT_TYPE_VIEWPAGER.equals(repeatType)){
            // The params object is mutated after it is set; the view keeps the same object, so the
            // zeroed margins apply at the next layout.
            WildCardViewPager ret=new WildCardViewPager(context);
            FrameLayout.LayoutParams param = WildCardConstructor.getLayoutParam(context, jsonLayer);
            ret.setLayoutParams(param);
            param.leftMargin=0;
            param.topMargin=0;
            createdContainer = ret;
            containerView = ret;
            RepeatRuleViewPagerAdapter viewPagerAdapter=new RepeatRuleViewPagerAdapter(context, ret, wcMeta);
            // "infinite" set to "Y" is passed to the adapter as its infinite flag.
            viewPagerAdapter.setInfinite("Y".equals(arrayContent.optString("infinite")));

            for(int i = 0 ; i < layers.length() ; i++){
                if(layers.optJSONObject(i).optString("name").equals(targetNode)){
                    FrameLayout.LayoutParams childParam = WildCardConstructor.getLayoutParam(context, layers.optJSONObject(i));

                    // Content width is the page fraction one item takes, counting its side margin
                    // twice. For example, a 300 px item with a 30 px margin in a 400 px pager
                    // gives 360 / 400 = 0.9. The same margin becomes side padding, and with
                    // clipToPadding off the neighbouring pages show inside that padding.
                    viewPagerAdapter.setContentWidth((float)(childParam.width + childParam.leftMargin * 2) / param.width);
                    ret.setPadding(childParam.leftMargin,0,childParam.leftMargin,0);
                    ret.setClipToPadding(false);
                }
            }
            ret.setAdapter(viewPagerAdapter);

            // The trigger is registered under the container's name, so doAllActionOfTrigger with
            // that name and "viewPagerChanged" in the page listener runs its actions.
            if(triggerMap != null && triggerMap.has("viewPagerChanged")){
                Trigger trigger=new Trigger(context, wcMeta, "viewPagerChanged", containerSketchNodeName, parentLayout, triggerMap.optJSONArray("viewPagerChanged"));
                wcMeta.addTriggerAction(trigger);
            }
            // On each page change, the element at the selected position is marked WC_SELECTED "Y"
            // and all others "N". Then the trigger actions and impression run, and video autoplay
            // is scheduled 300 ms later on the main looper. Any exception is printed and the rest
            // of the handler is skipped.
            ret.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);

                    // applyRule stores the bound array under this tag; before the first applyRule
                    // it is null and the marking loop does nothing.
                    NativeArray targetDataJson = (NativeArray)ret.getTag(StaticConfig.RidwcCorrespondingData);

                    try {
                        for (int i = 0; targetDataJson != null && i < targetDataJson.getLength(); i++) {
                            if (i == position) {
                                JevilUtil.put((NativeObject) targetDataJson.get(i), "WC_SELECTED", "Y");
                            } else {
                                JevilUtil.put((NativeObject) targetDataJson.get(i), "WC_SELECTED", "N");
                            }
                        }
                        wcMeta.doAllActionOfTrigger(containerSketchNodeName, "viewPagerChanged");
                        ret.triggerImpression();

                        new Handler(Looper.getMainLooper()).postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    WildCardVideoView.autoplay();
                                }
                            }
                            , 300);
                    }catch (Exception r){
                        r.printStackTrace();
                    }

                }
            });
        } else if(REPEAT_TYPE_HLIST.equals(repeatType) || REPEAT_TYPE_VLIST.equals(repeatType)){
            // Horizontal lists use a horizontal LinearLayoutManager; vertical lists use a 6-span
            // GridLayoutManager, so items can share a row.
            final RecyclerView.LayoutManager mLayoutManager;
            if (REPEAT_TYPE_HLIST.equals(repeatType)) {
                mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            }else{
                mLayoutManager = new GridLayoutManager(context, 6);
            }

            RepeatRuleRecyclerView ret =new RepeatRuleRecyclerView(context);
            ret.setLayoutManager(mLayoutManager);
            ret.setClipChildren(false);
            // The decoration receives the pixel margin computed above.
            ret.addItemDecoration(new RepeatRuleRecyclerViewMargin(margin));
            ret.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            createdContainer=ret;
            // The adapter gets the RecyclerView and the repeat type; its data and template getter
            // arrive later through applyRule.
            RepeatRuleRecyclerViewAdapter adapter=new RepeatRuleRecyclerViewAdapter(context, wcMeta);
            adapter.setRecyclerView(ret);
            adapter.setRepeatType(repeatType);
            ret.setAdapter(adapter);
            ret.setClipToPadding(false);
            if (REPEAT_TYPE_VLIST.equals(repeatType)) {
                // The list's own width in pixels; each item template's width is compared against
                // it to choose a span size.
                float w_list = WildCardConstructor.convertSketchToPixel(context,(float)(jsonLayer.optJSONObject("frame").optDouble("w")));

                // span count 6: a child a third, half or sixth of the list width takes 2, 3 or 1 spans
                ((GridLayoutManager) mLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int i) {
                        try {
                            // Template for position i as chosen by the getter set in applyRule.
                            // Any exception, such as no getter yet or no frame, falls through to 6
                            // spans, a full row.
                            JSONObject cloudJson = adapter.getCloudJsonGetter().getCloudJson(i);

                            if(cloudJson == null || cloudJson.optJSONObject("frame") == null){
                                long c = System.currentTimeMillis();
                            }

                            float childw = (float)cloudJson.optJSONObject("frame").optDouble("w");
                            float childw_list = WildCardConstructor.convertSketchToPixel(context,childw);
                            float compare = childw_list / w_list;

                            // Worked case: a 120-wide template in a 360-wide list gives compare
                            // 0.333; 1 - 0.999 is below 0.05, so it takes 2 spans and three fit
                            // per row. A 180-wide template matches the second test and takes 3
                            // spans.
                            if(Math.abs(1 - (compare  * 3)) < 0.05f){
                                return 2;
                            }
                            if(Math.abs(1 - (compare  * 2)) < 0.05f){
                                return 3;
                            }
                            if(Math.abs(1 - (compare  * 6)) < 0.05f){
                                return 1;
                            }
                            return 6;
                        }catch (Exception e){

                        }
                        return 6;
                    }
                });
            }

            // When scrolling comes to rest, any drag callback the adapter holds is ended first.
            // Then every state change is forwarded to the adapter.
            ret.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if(newState == RecyclerView.SCROLL_STATE_IDLE){
                        if(adapter.getDraggedCallback() != null) {
                            adapter.getDraggedCallback().endDrag();
                        }
                    }
                    adapter.onScrollStateChanged(recyclerView, newState);
                }
            });

            if (REPEAT_TYPE_HLIST.equals(repeatType)) {
                // Left padding is the smallest template left margin and right padding is the
                // clipToPadding value. With clipToPadding off, items scroll through that padding.
                int minX = Integer.MAX_VALUE;
                for(int i = 0 ; layers != null && i < layers.length() ; i++){
                    JSONObject child = layers.optJSONObject(i);

                    String childName = child.optString("name");

                    if(childName.equals(targetNode) || childName.equals(targetNodeSurfix) || childName.equals(ftargetNodePrefix) || childName.equals(ftargetLayerSelected)){
                        FrameLayout.LayoutParams param = WildCardConstructor.getLayoutParam(context, child);
                        if(minX > param.leftMargin)
                            minX = param.leftMargin;
                    }
                }
                ret.setPadding(minX,0,clipPadding,0);
            }
            if (REPEAT_TYPE_VLIST.equals(repeatType)) {
                // Vertical counterpart: the top padding is the smallest template top margin and
                // the bottom padding is the clipToPadding value.
                int minY = Integer.MAX_VALUE;
                for(int i = 0 ; layers != null && i < layers.length() ; i++){
                    JSONObject child = layers.optJSONObject(i);

                    String childName = child.optString("name");

                    if(childName.equals(targetNode) || childName.equals(targetNodeSurfix) || childName.equals(ftargetNodePrefix) || childName.equals(ftargetLayerSelected)){
                        FrameLayout.LayoutParams param = WildCardConstructor.getLayoutParam(context, child);
                        if(minY > param.topMargin)
                            minY = param.topMargin;
                    }
                }
                ret.setPadding(0,minY,0,clipPadding);
            }


            // containerView is what goes into parentLayout; it is replaced by the refresh wrapper
            // below while createdContainer stays the RecyclerView.
            containerView = ret;
            if("Y".equals(arrayContent.optString("pullToRefresh"))){
                String pullToRefreshJavascript = arrayContent.optString("pullToRefreshJavascript");

                SwipeRefreshLayout swipeRefreshLayout = new SwipeRefreshLayout(context);

                swipeRefreshLayout.setEnabled(true);

                // The spinner is stopped immediately. Then the container's "nodeClicked" actions
                // run, followed by the configured script, and the adapter is told to redraw.
                // Failures go to DevilExceptionHandler.
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        try {
                            swipeRefreshLayout.setRefreshing(false);

                            wcMeta.doAllActionOfTrigger(containerSketchNodeName, "nodeClicked");
                            Action.script(new Trigger(context, wcMeta, "nodeClicked", containerSketchNodeName, parentLayout), pullToRefreshJavascript, context, wcMeta);
                            adapter.notifyDataSetChanged();
                        }catch (Exception e){
                            DevilExceptionHandler.handle(e);
                        }
                    }
                });

                swipeRefreshLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                swipeRefreshLayout.addView(createdContainer);
                containerView = swipeRefreshLayout;
            }


            // Sticky header for vertical lists: a copy of the named layer shown over the list
            // while the matching item is scrolled to or past the top.
            if (REPEAT_TYPE_VLIST.equals(repeatType)) {
                if(arrayContent.has("sticky")){
                    String semantic = arrayContent.optString("sticky");
                    // findChild resolves a plain layer name or a "#" block reference. The top
                    // margin is cleared so the copy sits at the overlay's top edge.
                    WildCardFrameLayout newView= (WildCardFrameLayout) WildCardConstructor.constructLayer(context, null,findChild(jsonLayer.optJSONArray("layers"), semantic), null, repeatType, wcMeta.wildCardConstructorInstanceCallback);
                    ((ViewGroup.MarginLayoutParams)newView.getLayoutParams()).topMargin=0;

                    // When the current activity has no devilHeader, a negative offset from
                    // DevilUtil.getAndroidAdjustY is used. It is applied as the overlay's top
                    // padding and subtracted in the scroll check below. The cast requires the
                    // current activity to be a DevilActivity.
                    int adjustY = 0;
                    if(((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).devilHeader == null){
                        adjustY = -DevilUtil.getAndroidAdjustY(context);
                    }

                    stickyView = new WildCardFrameLayout(context);
                    stickyView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    stickyView.setPadding(0,adjustY,0,0);
                    stickyView.addView(newView);
                    stickyView.setVisibility(View.GONE);

                    final int finalAdjustY = adjustY;
                    ((RecyclerView)createdContainer).addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            if(stickyView == null)
                                return;

                            // -1 means the adapter has not reported a sticky position yet, so the
                            // overlay stays hidden.
                            if(stickyPosition == -1){
                                stickyView.setVisibility(View.GONE);
                                return;
                            }

                            // This cast holds because vertical lists use GridLayoutManager, which
                            // extends LinearLayoutManager.
                            LinearLayoutManager llm = (LinearLayoutManager) mLayoutManager;

                            int firstVisibleItemPosition = llm.findFirstVisibleItemPosition();
                            View firstView = llm.findViewByPosition(stickyPosition);

                            // Worked case with adjust 0 and sticky position 5. If the first
                            // visible item is 7, the overlay shows. If the first visible item is 5
                            // and its top is -10, it shows. If that top is 20, it hides. If the
                            // first visible item is 3, it hides. When the sticky item is second
                            // visible, its view's top decides in the same way.
                            if(firstVisibleItemPosition > stickyPosition){
                                stickyView.setVisibility(View.VISIBLE);
                            }else if(firstVisibleItemPosition == stickyPosition || (firstVisibleItemPosition+1) == stickyPosition){
                                if(firstView != null && (firstView.getTop() - finalAdjustY) <= 0 ){
                                    stickyView.setVisibility(View.VISIBLE);
                                }else{
                                    stickyView.setVisibility(View.GONE);
                                }
                            }else{
                                stickyView.setVisibility(View.GONE);
                            }
                        }
                    });
                    // The adapter reports the sticky item's position through this callback. The
                    // overlay is then rebound to that element, read from wcMeta.correspondData
                    // along the "targetJson" path split on ">".
                    adapter.setStickyViewLayerName(semantic);
                    adapter.setStickyUpdateCallback(new RepeatRuleRecyclerViewAdapter.StickyUpdateCallback() {
                        @Override
                        public void onUpdate(int stickyPosition) {
                            try {
                                String targetJsonSy = arrayContent.optString("targetJson");

                                ReplaceRuleRepeat.this.stickyPosition = stickyPosition;

                                NativeArray ftargetDataJsonSy= (NativeArray) MappingSyntaxInterpreter.getJsonFromString(wcMeta.correspondData, targetJsonSy.split(">"),0);

                                WildCardConstructor.applyRule(context, newView, (NativeObject) ftargetDataJsonSy.get(ReplaceRuleRepeat.this.stickyPosition));

                            } catch (Exception e) {
                                DevilExceptionHandler.handle(e);
                            }
                        }
                    });
                }
            }

            // Drag reordering: the touch helper drives the adapter through the move callback, and
            // the adapter keeps both so it can start and end drags.
            RepeatRuleRecyclerViewItemMoveCallback itemCallback=new RepeatRuleRecyclerViewItemMoveCallback(adapter);
            ItemTouchHelper touchHelper=new ItemTouchHelper(itemCallback);
            touchHelper.attachToRecyclerView(ret);
            adapter.setTouchHelper(touchHelper, itemCallback);

        } else if(REPEAT_TYPE_TAG.equals(repeatType)){
            // Tag layout adds no container of its own; items are placed directly in parentLayout.
            // Only the starting offsets are recorded here.
            createdContainer=parentLayout;

            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;

            for(int i = 0 ; layers != null && i < layers.length() ; i++){
                JSONObject child = layers.optJSONObject(i);

                String childName = child.optString("name");

                if(childName.equals(targetNode) || childName.equals(targetNodeSurfix) || childName.equals(ftargetNodePrefix) || childName.equals(ftargetLayerSelected)){
                    FrameLayout.LayoutParams param = WildCardConstructor.getLayoutParam(context, child);
                    if(minX > param.leftMargin)
                        minX = param.leftMargin;
                    if(minY > param.topMargin)
                        minY = param.topMargin;
                }
            }

            tagOffsetX = minX;
            tagOffsetY = minY;
        }

        // The sticky overlay is added after the list; a later child of a FrameLayout draws above
        // the earlier ones, so it covers the list top.
        if(containerView !=null) {
            parentLayout.addView(containerView);
        }
        if(stickyView !=null) {
            parentLayout.addView(stickyView);
        }
    }

    /**
     * Removes every "#" from the name, then looks up the block id by that name and returns that
     * block's JSON from the WildCardConstructor singleton.
     */
    public static JSONObject getReferenceBlock(String semantic){
        semantic=semantic.replace("#", "");
        String blockId = WildCardConstructor.getInstance().getBlockIdByName(semantic);
        return WildCardConstructor.getInstance().getBlockJson(blockId);
    }

    /**
     * Returns null for a null or empty name or null layers. A name starting with "#" is resolved
     * as a block reference; any other name returns the first layer with exactly that name, or
     * null.
     */
    public static JSONObject findChild(JSONArray layers, String semantic){
        if(semantic == null || semantic.equals("") || layers == null)
            return null;
        if(semantic.startsWith("#"))
            return getReferenceBlock(semantic);
        for(int i = 0 ; i < layers.length() ;i++){
            if(semantic.equals(layers.optJSONObject(i).optString("name")))
                return layers.optJSONObject(i);
        }
        return null;
    }


    /**
     * Binds the data array to the container built in construct. Each call rebuilds the template
     * getter and either rebinds cached views or swaps the adapter's data and notifies it.
     */
    @Override
    public void applyRule(Context context, WildCardMeta wcMeta, NativeObject originalData) {
        final JSONObject arrayContent = this.replaceJsonLayer.optJSONObject("arrayContent");

        String targetNode = arrayContent.optString("targetNode");
        String targetNodeSurfix = arrayContent.optString("targetNodeSurfix");
        String targetNodeSurfixIf = arrayContent.optString("targetNodeSurfixIf");
        String ftargetNodePrefix = arrayContent.optString("targetNodePrefix");
        String ftargetNodePrefixIf = arrayContent.optString("targetNodePrefixIf");
        String targetNodeSelected = arrayContent.optString("targetNodeSelected");
        String ftargetLayerSelectedIf = arrayContent.optString("targetNodeSelectedIf");
        String targetNode4 = arrayContent.optString("targetNode4");
        String ftargetLayer4If = arrayContent.optString("targetNode4If");
        String targetNode5 = arrayContent.optString("targetNode5");
        String ftargetLayer5If = arrayContent.optString("targetNode5If");
        String targetNode6 = arrayContent.optString("targetNode6");
        String ftargetLayer6If = arrayContent.optString("targetNode6If");
        String targetNode7 = arrayContent.optString("targetNode7");
        String ftargetLayer7If = arrayContent.optString("targetNode7If");
        String targetNode8 = arrayContent.optString("targetNode8");
        String ftargetLayer8If = arrayContent.optString("targetNode8If");
        String targetNode9 = arrayContent.optString("targetNode9");
        String ftargetLayer9If = arrayContent.optString("targetNode9If");
        String targetNode10 = arrayContent.optString("targetNode10");
        String ftargetLayer10If = arrayContent.optString("targetNode10If");
        String targetNode11 = arrayContent.optString("targetNode11");
        String ftargetLayer11If= arrayContent.optString("targetNode11If");
        String targetNode12 = arrayContent.optString("targetNode12");
        String ftargetLayer12If= arrayContent.optString("targetNode12If");
        String targetJson = arrayContent.optString("targetJson");
        String repeatType = arrayContent.optString("repeatType");
        int margin = arrayContent.optInt("margin");
        // The path is split on ">" into segments, for example "items>list" becomes ["items",
        // "list"], and walked from originalData. A missing array becomes an empty one, so every
        // branch sees zero items.
        NativeArray targetDataJson = (NativeArray)MappingSyntaxInterpreter.getJsonFromString(originalData, targetJson.split(">"),0);
        final NativeArray ftargetDataJson = targetDataJson == null ? new NativeArray(0L) : targetDataJson;

        // Each element gets its index as WC_INDEX. Only the first element is checked: if it is not
        // a NativeObject or already has WC_INDEX, the whole array is left as it is.
        for(int i = 0 ; ftargetDataJson != null && i < ftargetDataJson.getLength() ; i++){
            Object o = ftargetDataJson.get(i);
            if (i == 0 && (!(o instanceof NativeObject) || ((NativeObject) o).get("WC_INDEX") != null)) {
                break;
            }
            JevilUtil.put((NativeObject)o, "WC_INDEX", i);
        }
        JSONArray layers = this.replaceJsonLayer.optJSONArray("layers");


        // A template name that is empty or not found yields null, and the getter below skips null
        // templates.
        final JSONObject ftargetLayer = findChild(layers, targetNode);
        final JSONObject ftargetLayerSurfix = findChild(layers, targetNodeSurfix);
        final JSONObject ftargetLayerPrefix = findChild(layers, ftargetNodePrefix);
        final JSONObject ftargetLayerSelected = findChild(layers, targetNodeSelected);
        final JSONObject ftargetLayer4 = findChild(layers, targetNode4);
        final JSONObject ftargetLayer5 = findChild(layers, targetNode5);
        final JSONObject ftargetLayer6 = findChild(layers, targetNode6);
        final JSONObject ftargetLayer7 = findChild(layers, targetNode7);
        final JSONObject ftargetLayer8 = findChild(layers, targetNode8);
        final JSONObject ftargetLayer9 = findChild(layers, targetNode9);
        final JSONObject ftargetLayer10 = findChild(layers, targetNode10);
        final JSONObject ftargetLayer11 = findChild(layers, targetNode11);
        final JSONObject ftargetLayer12 = findChild(layers, targetNode12);

        // view types: 0 prefix, 1 surfix, 2 selected, 3 default, 4-12 targetNode4-12
        CloudJsonGetter cloudJsonGetter = new CloudJsonGetter() {
            @Override
            public JSONObject getCloudJson(int i) {
                // Each element must be a NativeObject; any other element makes the cast throw.
                NativeObject data = (NativeObject)ftargetDataJson.get(i);
                if(ftargetLayerSelected != null && MappingSyntaxInterpreter.ifexpression(ftargetLayerSelectedIf ,data)){
                    return ftargetLayerSelected;
                }
                if(ftargetLayerPrefix != null && MappingSyntaxInterpreter.ifexpression(ftargetNodePrefixIf ,data)){
                    return ftargetLayerPrefix;
                }
                if(ftargetLayerSurfix != null && MappingSyntaxInterpreter.ifexpression(targetNodeSurfixIf,data)){
                    return ftargetLayerSurfix;
                }
                if(ftargetLayer4 != null && MappingSyntaxInterpreter.ifexpression(ftargetLayer4If, data)){
                    return ftargetLayer4;
                }
                if(ftargetLayer5 != null && MappingSyntaxInterpreter.ifexpression(ftargetLayer5If, data)){
                    return ftargetLayer5;
                }
                if(ftargetLayer6 != null && MappingSyntaxInterpreter.ifexpression(ftargetLayer6If, data)){
                    return ftargetLayer6;
                }
                if(ftargetLayer7 != null && MappingSyntaxInterpreter.ifexpression(ftargetLayer7If, data)){
                    return ftargetLayer7;
                }
                if(ftargetLayer8 != null && MappingSyntaxInterpreter.ifexpression(ftargetLayer8If, data)){
                    return ftargetLayer8;
                }
                if(ftargetLayer9 != null && MappingSyntaxInterpreter.ifexpression(ftargetLayer9If, data)){
                    return ftargetLayer9;
                }
                if(ftargetLayer10 != null && MappingSyntaxInterpreter.ifexpression(ftargetLayer10If, data)){
                    return ftargetLayer10;
                }
                if(ftargetLayer11 != null && MappingSyntaxInterpreter.ifexpression(ftargetLayer11If, data)){
                    return ftargetLayer11;
                }
                if(ftargetLayer12 != null && MappingSyntaxInterpreter.ifexpression(ftargetLayer12If, data)){
                    return ftargetLayer12;
                }
                return ftargetLayer;
            }

            @Override
            public JSONObject getCloudJsonByViewType(int i) {
                if(i == 2){
                    return ftargetLayerSelected;
                }
                if(i == 0){
                    return ftargetLayerPrefix;
                }
                if(i == 1){
                    return ftargetLayerSurfix;
                }
                if(i == 4){
                    return ftargetLayer4;
                }
                if(i == 5){
                    return ftargetLayer5;
                }
                if(i == 6){
                    return ftargetLayer6;
                }
                if(i == 7){
                    return ftargetLayer7;
                }
                if(i == 8){
                    return ftargetLayer8;
                }
                if(i == 9){
                    return ftargetLayer9;
                }
                if(i == 10){
                    return ftargetLayer10;
                }
                if(i == 11){
                    return ftargetLayer11;
                }
                if(i == 12){
                    return ftargetLayer12;
                }
                return ftargetLayer;
            }

            @Override
            public int getCloudJsonType(int i) {
                NativeObject data = (NativeObject)ftargetDataJson.get(i);
                if(ftargetLayerSelected != null && MappingSyntaxInterpreter.ifexpression(ftargetLayerSelectedIf ,data)){
                    return 2;
                }
                if(ftargetLayerPrefix != null && MappingSyntaxInterpreter.ifexpression(ftargetNodePrefixIf,data)){
                    return 0;
                }
                if(ftargetLayerSurfix != null && MappingSyntaxInterpreter.ifexpression(targetNodeSurfixIf,data)){
                    return 1;

                }
                if(ftargetLayer4 != null && MappingSyntaxInterpreter.ifexpression(ftargetLayer4If, data)){
                    return 4;
                }
                if(ftargetLayer5 != null && MappingSyntaxInterpreter.ifexpression(ftargetLayer5If, data)){
                    return 5;
                }
                if(ftargetLayer6 != null && MappingSyntaxInterpreter.ifexpression(ftargetLayer6If, data)){
                    return 6;
                }
                if(ftargetLayer7 != null && MappingSyntaxInterpreter.ifexpression(ftargetLayer7If, data)){
                    return 7;
                }
                if(ftargetLayer8 != null && MappingSyntaxInterpreter.ifexpression(ftargetLayer8If, data)){
                    return 8;
                }
                if(ftargetLayer9 != null && MappingSyntaxInterpreter.ifexpression(ftargetLayer9If, data)){
                    return 9;
                }
                if(ftargetLayer10 != null && MappingSyntaxInterpreter.ifexpression(ftargetLayer10If, data)){
                    return 10;
                }
                if(ftargetLayer11 != null && MappingSyntaxInterpreter.ifexpression(ftargetLayer11If, data)){
                    return 11;
                }
                if(ftargetLayer12 != null && MappingSyntaxInterpreter.ifexpression(ftargetLayer12If, data)){
                    return 12;
                }
                return 3;
            }
        };

        // Row and column layouts bind views directly and use their own view types: 1 for the
        // default template and 2 for the selected one. No other template is used here.
        if(REPEAT_TYPE_RIGHT.equals(repeatType) || REPEAT_TYPE_BOTTOM.equals(repeatType)){
            int i = 0 ;
            for( ; ftargetDataJson != null && i < ftargetDataJson.getLength() ; i++){
                JSONObject targetLayer = ftargetLayer;
                // 1 default, 2 selected
                int viewType = 1;

                if(ftargetLayerSelected != null && MappingSyntaxInterpreter.ifexpression(ftargetLayerSelectedIf ,(NativeObject)ftargetDataJson.get(i))){
                    targetLayer = ftargetLayerSelected;
                    viewType = 2;
                }

                View newView;
                // A cached view at the same index is reused only if its type matches. Otherwise a
                // new view is built, its margin along the layout axis is zeroed, and it replaces
                // the old one at index i in both the container and createdRepeatView, keeping them
                // aligned.
                if(i < createdRepeatView.size() && createdRepeatView.get(i).type == viewType){
                    newView= createdRepeatView.get(i).view;
                }else {
                    newView= WildCardConstructor.constructLayer(context, null,targetLayer, wcMeta, repeatType, wcMeta.wildCardConstructorInstanceCallback);

                    if(REPEAT_TYPE_RIGHT.equals(repeatType)){
                        ((FrameLayout.LayoutParams)newView.getLayoutParams()).leftMargin=0;
                    }else{
                        ((FrameLayout.LayoutParams)newView.getLayoutParams()).topMargin=0;
                    }

                    if(i < createdRepeatView.size()) {
                        this.createdContainer.removeViewAt(i);
                        createdRepeatView.remove(i);
                    }
                    this.createdContainer.addView(newView, i);
                    createdRepeatView.add(i, new CreatedViewType(newView, viewType));
                }


                // Each view was constructed with FrameLayout params. Adding it to the LinearLayout
                // container converts them to LinearLayout.LayoutParams, so this cast holds for
                // both new and reused views. The cast above runs before addView, while the params
                // are still FrameLayout ones. Every item except the first gets the margin before
                // it; the first is pinned to 0 so a reused view that moved to index 0 loses its
                // old gap.
                if(i > 0) {
                    int finalMargin = WildCardConstructor.convertSketchToPixel(context, margin);
                    if(REPEAT_TYPE_RIGHT.equals(repeatType)){
                        ((LinearLayout.LayoutParams)newView.getLayoutParams()).leftMargin=finalMargin;
                    }else{
                        ((LinearLayout.LayoutParams)newView.getLayoutParams()).topMargin=finalMargin;
                    }
                }else{
                    if(REPEAT_TYPE_RIGHT.equals(repeatType)){
                        ((LinearLayout.LayoutParams)newView.getLayoutParams()).leftMargin=0;
                    }else{
                        ((LinearLayout.LayoutParams)newView.getLayoutParams()).topMargin=0;
                    }
                }

                // A view hidden by an earlier call with fewer elements is shown again when it is
                // reused.
                newView.setVisibility(View.VISIBLE);

                WildCardConstructor.applyRule(context, newView, ((NativeObject) ftargetDataJson.get(i)));
            }
            // Views beyond the current array length are hidden rather than removed, so a later,
            // longer array can reuse them.
            for(; i < createdRepeatView.size() ; i++){
                createdRepeatView.get(i).view.setVisibility(View.GONE);
            }
        }else if(REPEAT_TYPE_GRID.equals(repeatType)){
            WildCardGridView repeatView = (WildCardGridView)this.createdContainer;
            ((RepeatRuleGridViewAdapter)repeatView.getAdapter()).setTargetDataJson(ftargetDataJson);

            // Column count is the repeat layer's width divided by the default template's width.
            double cloudWidth = ftargetLayer.optJSONObject("frame").optDouble("w");
            double columnCount = this.replaceJsonLayer.optJSONObject("frame").optDouble("w") / cloudWidth;

            // Worked case: 360 / 100 = 3.6 and the fraction 0.6 is not above 0.7, so 3 columns;
            // 360 / 95 = 3.79 rounds up to 4.
            int defaultCount = (int)columnCount;
            // round the column count up once the fraction exceeds 0.7
            if(columnCount - ((int)columnCount) >.7f){
                defaultCount = defaultCount + 1;
            }
            // Rows are the item count divided by columns, rounded up: 10 items in 3 columns gives
            // 3 + 1 = 4 rows.
            repeatView.setColAndRow(defaultCount, (int)(ftargetDataJson.getLength()) / defaultCount + ((int)(ftargetDataJson.getLength()) % defaultCount > 0 ? 1 : 0));
            ((RepeatRuleGridViewAdapter)repeatView.getAdapter()).setCloudJsonGetter(cloudJsonGetter);
            // The array is stored as the grid's tag under the same key the view pager and lists
            // use.
            repeatView.setTag(StaticConfig.RidwcCorrespondingData, ftargetDataJson);
            repeatView.notifyDataSetChanged();
        }else if(REPEAT_TYPE_VIEWPAGER.equals(repeatType)){
            // autoSwipe is reapplied on every bind, so a data change can switch it on or off.
            WildCardViewPager repeatViewPager = (WildCardViewPager) this.createdContainer;
            repeatViewPager.setAutoSwipe("Y".equals(arrayContent.optString("autoSwipe")));

            ((RepeatRuleViewPagerAdapter)repeatViewPager.getAdapter()).setTargetDataJson(ftargetDataJson);
            ((RepeatRuleViewPagerAdapter)repeatViewPager.getAdapter()).setCloudJsonGetter(cloudJsonGetter);

            int i ;
            // Finds the first element marked WC_SELECTED "Y"; when no element is marked and the
            // array is not empty, the first element is marked.
            for(i = 0 ; i < ftargetDataJson.getLength() ; i++){
                if(ftargetDataJson.get(i) != null && "Y".equals(JevilUtil.getString((NativeObject)ftargetDataJson.get(i), "WC_SELECTED"))){
                    break;
                }
            }
            // no item is selected yet, so select the first one
            if(i >= ftargetDataJson.getLength() && ftargetDataJson.getLength() > 0) {
                try {
                    JevilUtil.put((NativeObject) ftargetDataJson.get(0), "WC_SELECTED", "Y");
                } catch (Exception e) {
                    WildCardTrace.e(e);
                }
            }

            // A selection callback reserved under this layer's name on the current instance is
            // attached, if one exists.
            WildCardViewPager.ViewPagerSelectedCallback viewPagerSelectedCallback = JevilInstance.getCurrentInstance().getReserveViewPagerSelectedCallback(replaceJsonLayer.optString("name"));
            String viewPagerName = replaceJsonLayer.optString("name");
            if(viewPagerSelectedCallback != null){
                repeatViewPager.setOnViewPagerCallback(viewPagerName, viewPagerSelectedCallback);
            }
            repeatViewPager.setTag(StaticConfig.RidwcCorrespondingData, ftargetDataJson);

            // While the pager is scrolling the adapter is not notified; it keeps its current pages
            // until a later applyRule runs when the pager is idle.
            if(!repeatViewPager.isScrolling()) {
                ((RepeatRuleViewPagerAdapter) repeatViewPager.getAdapter()).notifyDataSetChanged();
            }

            // A reserved index for this pager is applied and then removed, so it takes effect only
            // once.
            if(JevilInstance.getCurrentInstance().viewPagerReserveSelectedIndex.get(viewPagerName) != null){
                repeatViewPager.setCurrentItem(JevilInstance.getCurrentInstance().viewPagerReserveSelectedIndex.get(viewPagerName), false, false);
                JevilInstance.getCurrentInstance().viewPagerReserveSelectedIndex.remove(viewPagerName);
            }

        } else if(REPEAT_TYPE_HLIST.equals(repeatType) || REPEAT_TYPE_VLIST.equals(repeatType)){

            RecyclerView repeatListView = (RecyclerView) this.createdContainer;
            ((RepeatRuleRecyclerViewAdapter)repeatListView.getAdapter()).setTargetDataJson(ftargetDataJson);
            ((RepeatRuleRecyclerViewAdapter)repeatListView.getAdapter()).setCloudJsonGetter(cloudJsonGetter);
            repeatListView.setTag(StaticConfig.RidwcCorrespondingData, ftargetDataJson);

            RepeatRuleRecyclerViewAdapter adapter=(RepeatRuleRecyclerViewAdapter)repeatListView.getAdapter();

            // The item animator is removed, so a full refresh redraws without change animations.
            // When consumeNextUpdate returns true, this one notify is skipped.
            repeatListView.setItemAnimator(null);
            if(!adapter.consumeNextUpdate())
                adapter.notifyDataSetChanged();
        } else if(REPEAT_TYPE_TAG.equals(repeatType)){

            // Tag layout flows items left to right from the recorded offsets and wraps to a new
            // row when the cursor reaches the container width.
            float currentX = tagOffsetX;
            float currentY = tagOffsetY;


            float containerWidth= getLayerWidth(context, this.replaceJsonLayer);
            float containerHeight= getLayerHeight(context, this.replaceJsonLayer);
            final int finalMargin = WildCardConstructor.convertSketchToPixel(context, margin);

            // When parentLayout wraps its height, rows keep being added. Otherwise items stop once
            // the next row would not fit in the layer's height.
            boolean autoHeight = this.createdContainer.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;

            int i = 0 ;
            for( ; ftargetDataJson != null &&i < ftargetDataJson.getLength() ; i++){
                View newView;
                // 1 default, 2 selected
                int viewType = 1;
                JSONObject tagLayer = ftargetLayer;

                if(ftargetLayerSelected != null && MappingSyntaxInterpreter.ifexpression(ftargetLayerSelectedIf ,(NativeObject)ftargetDataJson.get(i))){
                    viewType = 2;
                    tagLayer = ftargetLayerSelected;
                }

                // Views are reused or replaced per index, in the same way as the row and column
                // layouts; the default template is used unless the selected condition holds.
                if(i < createdRepeatView.size() && createdRepeatView.get(i).type == viewType){
                    newView= createdRepeatView.get(i).view;
                }else {
                    newView= WildCardConstructor.constructLayer(context, null ,tagLayer, wcMeta, repeatType, wcMeta.wildCardConstructorInstanceCallback);
                    ((FrameLayout.LayoutParams)newView.getLayoutParams()).leftMargin=0;
                    if(i < createdRepeatView.size()) {
                        this.createdContainer.removeViewAt(i);
                        createdRepeatView.remove(i);
                    }
                    this.createdContainer.addView(newView, i);
                    createdRepeatView.add(i, new CreatedViewType(newView, viewType));
                }

                ((FrameLayout.LayoutParams)newView.getLayoutParams()).leftMargin=(int)currentX;
                ((FrameLayout.LayoutParams)newView.getLayoutParams()).topMargin=(int)currentY;

                newView.setVisibility(View.VISIBLE);

                WildCardConstructor.applyRule(context, newView, (NativeObject) ftargetDataJson.get(i));

                // Width is measured after binding, so it reflects the bound content; height always
                // comes from the template's frame, not from the view.
                float width = measureWidth(context, newView);
                float height = getLayerHeight(context, tagLayer);

                // Worked case, offset 16, width 80, margin 8, container 300: items start at 16,
                // 104 and 192. The next item starts at 280, and the cursor moves to 368, which is
                // not below 300. That item is moved to x 16 on the next row, raised by height plus
                // margin, and the cursor becomes 104.
                currentX += width + finalMargin;

                if(currentX < containerWidth){

                }else{
                    // wrap to the next row, or stop when a fixed-height container is full
                    if(autoHeight || (currentY + height + finalMargin < containerHeight)) {
                        currentY += height + finalMargin;
                        currentX = tagOffsetX;

                        ((FrameLayout.LayoutParams) newView.getLayoutParams()).leftMargin = (int) currentX;
                        ((FrameLayout.LayoutParams) newView.getLayoutParams()).topMargin = (int) currentY;
                        currentX = currentX + width + finalMargin;
                    }else{
                        // Breaking leaves i at the item that did not fit, so the loop below hides
                        // that item and every later cached view.
                        break;
                    }
                }

                // Margins were changed in place, so a layout pass is requested for each view to
                // apply them.
                createdRepeatView.get(i).view.requestLayout();
            }
            for(; i < createdRepeatView.size() ; i++){
                createdRepeatView.get(i).view.setVisibility(View.GONE);
                createdRepeatView.get(i).view.requestLayout();
            }

            // A wrap-content parent is asked to lay out again so its height follows the new rows.
            if(autoHeight) {
                this.createdContainer.requestLayout();
            }
        }
    }

    /**
     * Width of a view tree in pixels. A GONE view counts as 0. A ViewGroup counts as its widest
     * child plus its own horizontal padding, with children treated as overlapping. A leaf is
     * measured unconstrained and its FrameLayout margins are added. For example, a frame with 10
     * px padding on each side around leaves 50 and 70 px wide gives 90.
     */
    public static float measureWidth(Context context, View view) {
        if (view.getVisibility() == View.GONE) {
            return 0;
        }

        if(view instanceof ViewGroup){
            float maxWidth = 0;
            for(int i = 0 ; i < ((ViewGroup)view).getChildCount() ; i++){
                float w = measureWidth(context,((ViewGroup)view).getChildAt(i));
                if(w > maxWidth){
                    maxWidth = w;
                }
            }
            return maxWidth + view.getPaddingLeft() + view.getPaddingRight();
        }else{
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Leaf views must carry FrameLayout.LayoutParams; any other params type makes this
            // cast throw.
            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)view.getLayoutParams();
            return param.leftMargin + view.getMeasuredWidth() + param.rightMargin;
        }
    }

    /**
     * Layer width and height come from the JSON "frame" in sketch units and are converted to
     * pixels; the layer must have a "frame" object.
     */
    public static float getLayerWidth(Context context, JSONObject cloudJson){
        return WildCardConstructor.convertSketchToPixel(context,(float)cloudJson.optJSONObject("frame").optDouble("w"));
    }
    public static float getLayerHeight(Context context, JSONObject cloudJson){
        return WildCardConstructor.convertSketchToPixel(context,(float)cloudJson.optJSONObject("frame").optDouble("h"));
    }

    /**
     * Position of the sticky item as last reported by the adapter, -1 until then; the scroll
     * listener reads it and the sticky callback writes it.
     */
    int stickyPosition = -1;
}
