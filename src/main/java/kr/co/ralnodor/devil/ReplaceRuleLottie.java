/*
 * Creates a Lottie animation view sized from the layer frame and adds it to the frame during
 * construction; applyRule leaves it unchanged afterwards. In local image mode, the animation JSON
 * is read from the "images/" asset folder by its last path segment. Otherwise the URL passes
 * through DevilSdk.url to Lottie's URL loader. When set to "Y", the "infinite" and "autoStart"
 * flags enable endless repeat and immediate playback.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import kr.co.ralnodor.devil.core.DevilSdk;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleLottie extends ReplaceRule {

    @Override
    public void construct(Context context, WildCardMeta wildCardMeta, View parentView, final WildCardFrameLayout wildCardFrameLayout, JSONObject rDef, int depth, Map<String, Object> param) {
        super.construct(context, wildCardMeta, parentView, wildCardFrameLayout, rDef, depth, param);

        try {
            final JSONObject imageFrame = rDef.optJSONObject("frame");
            float imageWidth = (float) imageFrame.optDouble("w");
            float imageHeight = (float) imageFrame.optDouble("h");

            // Only non-negative sizes are converted. Negative values keep their sign, so -1 ends
            // up as MATCH_PARENT and -2 as WRAP_CONTENT once cast to int. A missing size reads as
            // NaN, fails this check and casts to 0.
            if (imageWidth >= 0) {
                imageWidth = WildCardUtil.convertSketchToPixel(context, imageWidth);
            }
            if (imageHeight >= 0) {
                imageHeight = WildCardUtil.convertSketchToPixel(context, imageHeight);
            }

            JSONObject lottie = rDef.optJSONObject("lottie");
            String url = lottie.optString("url");

            LottieAnimationView animationView = new LottieAnimationView(context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) imageWidth, (int) imageHeight, Gravity.TOP | Gravity.LEFT);

            if (WildCardConstructor.localImageMode) {
                int start = url.lastIndexOf('/');
                String localImageName = url.substring(start + 1);
                InputStream istr = context.getAssets().open("images/" + localImageName);

                // Copies the whole asset in 1024-byte chunks; read returns -1 at the end, which
                // stops the loop.
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int readBytes = 0;
                while ((readBytes = istr.read(buffer)) > 0) {
                    baos.write(buffer, 0, readBytes);
                }
                istr.close();

                // The bytes are decoded as UTF-8 and passed to Lottie as JSON text.
                String data = new String(baos.toByteArray(), "utf-8");

                animationView.setAnimationFromJson(data);
            }
            else {
                animationView.setAnimationFromUrl(DevilSdk.url(url));
            }

            animationView.setLayoutParams(layoutParams);

            if ("Y".equals(lottie.optString("infinite"))) {
                animationView.setRepeatCount(LottieDrawable.INFINITE);
            }

            if ("Y".equals(lottie.optString("autoStart"))) {
                animationView.playAnimation();
            }

            wildCardFrameLayout.addView(animationView);

        } catch (Exception e) {
            // Any failure is printed and swallowed; if it happens before addView, no view is
            // added.
            e.printStackTrace();
        }
    }

    /**
     * No scope binding takes place, so the animation keeps what construct set.
     */
    @Override
    public void applyRule(Context context, WildCardMeta wildCardMeta, NativeObject scopedContext) {

    }
}
