/*
 * Places a fixed image that fills the frame when the rule is constructed. With online mode on and
 * local image mode off, it instantiates the configured image view class by reflection and hands
 * the "localImageContent" URL to the network image loader. Otherwise it takes the file name after
 * the last slash and decodes it from the "images/" asset folder with getBitmapFromAsset.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Map;

import kr.co.ralnodor.devil.extra.WildCardTrace;

import org.json.JSONObject;

public class ReplaceRuleLocalImage extends ReplaceRule {

    @Override
    public void construct(Context context, WildCardMeta wildCardMeta, View parentView, final WildCardFrameLayout wildCardFrameLayout, JSONObject rDef, int depth, Map<String, Object> param) {
        super.construct(context, wildCardMeta, parentView, wildCardFrameLayout, rDef, depth, param);

        boolean onlineLoadMode = WildCardConstructor.onLineMode;
        boolean localImageMode = WildCardConstructor.localImageMode;



        if (onlineLoadMode && !localImageMode) {
            // 온라인 로딩 사용
            ImageView imageView = null;
            try {
                // The configured class needs a constructor taking only a Context. Any reflection
                // failure is printed and returns without adding a view.
                Constructor<?> imageViewConstructor = WildCardConstructor.imageViewClass.getDeclaredConstructor(Context.class);

                imageView = (ImageView) imageViewConstructor.newInstance(context);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            // Loading is requested before the view has layout params or is attached to the frame.
            WildCardConstructor.networkImageLoader.onLoad(wildCardMeta, imageView, rDef.optString("localImageContent"), true);
            imageView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT
            ));
            wildCardFrameLayout.addView(imageView);
        }
        else {
            // 로컬 파일을 로딩해야 함
            ImageView imageView = new ImageView(context);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            String fullImageUrl = rDef.optString("localImageContent");
            // lastIndexOf gives -1 when there is no slash, so the whole string is kept;
            // "img/logo.png" becomes "logo.png".
            int start = fullImageUrl.lastIndexOf('/');
            String localImageName = fullImageUrl.substring(start + 1);

            Bitmap bmp = getBitmapFromAsset(context, localImageName);
            // If the asset is missing or cannot be decoded, no view is added.
            if (bmp != null) {
                imageView.setImageBitmap(bmp);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT
                ));

                wildCardFrameLayout.addView(imageView);
            }
        }
    }

    /**
     * Opens "images/" plus filePath from the app assets and decodes it. Any exception is logged
     * through WildCardTrace and yields null.
     */
    public static Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();


        InputStream istr = null;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open("images/" + filePath);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (Exception e) {
            WildCardTrace.e(e);
        }
        return bitmap;
    }
}
