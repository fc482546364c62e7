/*
 * Hosts a WildCardVideoView in a layer. construct adds the view at full size and, if configured,
 * its controller. applyRule pushes the scale mode, preview, autoplay, click blocking and video URL
 * from the layer's "video" JSON on every call. migration carries the previous rule's video view
 * into this rule's place when the layer is rebuilt, replacing the freshly built one.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Map;

import kr.co.ralnodor.devil.view.WildCardVideoView;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleVideo extends ReplaceRule {
    @Override
    public void construct(Context context, WildCardMeta wildCardMeta, View parentView, WildCardFrameLayout replaceView, JSONObject replaceJsonLayer, int depth, Map<String, Object> localVariable) {
        super.construct(context, wildCardMeta, parentView, replaceView, replaceJsonLayer, depth, localVariable);
        // Exceptions, such as a missing "video" object, are printed and leave the layer without a
        // configured video.
        try {
            WildCardVideoView video = new WildCardVideoView(context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT);
            video.setLayoutParams(layoutParams);
            replaceView.addView(video);
            this.replaceView = video;

            String showController = replaceJsonLayer.optJSONObject("video").optString("showController");
            // The controller is built only for the exact value "Y".
            if("Y".equals(showController)){
                video.constructController();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void applyRule(Context context, WildCardMeta wildCardMeta, NativeObject srcMappingObj) {
        JSONObject videoJson = replaceJsonLayer.optJSONObject("video");
        String videoUrlKey = videoJson.optString("videoUrl");
        String previewKey = videoJson.optString("previewUrl");
        String autoPlayKey = videoJson.optString("autoPlay");
        String blockClick = videoJson.optString("blockClick");
        // Only "center_inside" enables center-inside scaling; any other value turns it off.
        String scaleType = videoJson.optString("scaleType");
        ((WildCardVideoView)replaceView).setCenterInside("center_inside".equals(scaleType));

        // The preview and video values are resolved against the current data on every application.
        String previewUrl = MappingSyntaxInterpreter.interpret(previewKey, srcMappingObj);
        String videoUrl = MappingSyntaxInterpreter.interpret(videoUrlKey, srcMappingObj);
        ((WildCardVideoView)replaceView).setPreview(previewUrl);
        ((WildCardVideoView)replaceView).setAutoPlay("Y".equals(autoPlayKey));
        ((WildCardVideoView)replaceView).blockClick("Y".equals(blockClick));
        ((WildCardVideoView)replaceView).setVideo(videoUrl);
    }

    @Override
    public void migration(Context context, ReplaceRule replaceRule) {
        // The old rule's view is reused, and this rule's freshly built view is discarded.
        super.migration(context, replaceRule);
        ReplaceRuleVideo oldRule = (ReplaceRuleVideo) replaceRule;
        ViewGroup newParent = (ViewGroup) replaceView.getParent();
        ViewGroup oldParent = (ViewGroup)oldRule.replaceView.getParent();

        WildCardVideoView oldVideo = ((WildCardVideoView) oldRule.replaceView);
        WildCardVideoView newVideo = ((WildCardVideoView) replaceView);

        // The playback position is read before either view is detached.
        int lastPosition = oldVideo.getLastPosition();
        // Each view is first removed from its current parent, because a view can have only one
        // parent and addView would throw IllegalStateException otherwise. The old view is then
        // appended as the last child of the new parent.
        newParent.removeView(replaceView);
        oldParent.removeView(oldRule.replaceView);
        newParent.addView(oldRule.replaceView);
        replaceView = oldRule.replaceView;
        newVideo.seekTo(lastPosition);
    }

}
