/*
 * Floating debug button for a LearningActivity. construct() attaches it to the bottom-right of the
 * window's root. The button opens a two-item menu: the first item reloads the screen and then
 * checks the step's goal script, and the second only reloads. check() fetches the step for the
 * screen id captured at construction and runs its goal_script through the activity's Jevil with
 * the activity's data.
 */
package kr.co.ralnodor.cloudjsonviewer.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import kr.co.ralnodor.cloudjsonviewer.LearningActivity;
import kr.co.ralnodor.cloudjsonviewer.core.App;
import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.debug.DebugView;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.view.DevilSelectDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class DebugLearningView extends FrameLayout{

    /**
     * Both fields are set only by construct(), so a view made through the plain constructors
     * leaves them null.
     */
    LearningActivity activity;
    String screen_id;
    public DebugLearningView(Context context) {
        super(context);
    }
    public DebugLearningView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view is added to the root view with WRAP_CONTENT size, BOTTOM|RIGHT gravity and 90dp
     * bottom and 20dp right margins converted to pixels. For example, at density 2.0 that is 180px
     * and 40px.
     */
    public static DebugLearningView construct(final LearningActivity _activity){
        final DebugLearningView view = new DebugLearningView(_activity);
        view.activity = _activity;
        view.screen_id = _activity.getScreenId();
        LayoutInflater.from(_activity).inflate(R.layout.devil_debug_learning_button, view);
        view.setTag("debugLearningView");
        FrameLayout rootContainer = (FrameLayout) _activity.findViewById(android.R.id.content).getRootView();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        int bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, _activity.getResources().getDisplayMetrics());
        int rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, _activity.getResources().getDisplayMetrics());

        params.bottomMargin = bottomMargin;
        params.rightMargin = rightMargin;

        rootContainer.addView(view, params);
        // The frame itself is not clickable, so touches outside the icon fall through to views
        // beneath, and only the icon's listener opens the menu.
        view.setClickable(false);

        view.findViewById(R.id.devil_learning_icon).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                view.showPopup(_activity);
            }
        });

        return view;
    }

    /**
     * Each menu item's id serves as both key and value. show "point" with the icon's parent as
     * view anchors the dialog at the button. If building the options throws, the error is printed
     * and the dialog is still shown.
     */
    public void showPopup(final Activity activity){
        JSONArray jaList = new JSONArray();
        JSONObject joOption = new JSONObject();
        try{
            jaList.put(new JSONObject().put("id","정답확인"));
            jaList.put(new JSONObject().put("id","리로드"));

            ImageView icon = activity.findViewById(R.id.devil_learning_icon);
            joOption.put("show","point")
                    .put("key","id")
                    .put("value","id")
                    .put("view", icon.getParent())
            ;
        }catch (Exception e){
            e.printStackTrace();
        }
        (new DevilSelectDialog(
                JevilInstance.getCurrentInstance().getActivity(),
                jaList,
                joOption,
                new DevilSelectDialog.SelectListener() {
                    @Override
                    public void onSelect(int index, String id) {
                        try {
                            // The first item leads to reloadForCheck, the second to a plain
                            // DebugView reload; any exception goes to DevilExceptionHandler.
                            if(id.equals("정답확인")){
                                reloadForCheck();
                            }else if(id.equals("리로드")){
                                DebugView.reload(activity);
                            }
                        }catch (Exception e){
                            DevilExceptionHandler.handle(e);
                        }
                    }
                }
        )).show();
    }

    /**
     * On completion it calls check() on the debugLearningView of whichever LearningActivity is
     * current at that moment, not necessarily on this view.
     */
    public void reloadForCheck(){
        DebugView.reload((DevilActivity)JevilInstance.getCurrentInstance().getActivity(), new DebugView.ReloadCallback() {
            @Override
            public void onComplete() {
                ((LearningActivity)JevilInstance.getCurrentInstance().getActivity()).debugLearningView.check();
            }
        });
    }

    /**
     * Loading stops on every response before the script runs. If the response has no step object,
     * the resulting exception reaches DevilExceptionHandler. The goal script's completion result
     * is ignored.
     */
    public void check(){
        Jevil.startLoading();
        App.getInstance().requestLearn(
                "/api/step/screen_id/" + screen_id,
                null,
                new App.HttpCallback() {
                    @Override
                    public void onComplete(boolean result, JSONObject json) {
                        Jevil.stopLoading();
                        try{
                            String goal_script = json.optJSONObject("step").optString("goal_script");
                            activity.getJevil().code(activity, goal_script, activity.data, JevilInstance.getCurrentInstance().getMeta(), new JevilCtx.CodeComplete() {
                                @Override
                                public void complete(boolean result, String r) {

                                }
                            });
                        }catch (Exception e){
                            DevilExceptionHandler.handle(e);
                        }
                    }
                }
        );
    }


}
