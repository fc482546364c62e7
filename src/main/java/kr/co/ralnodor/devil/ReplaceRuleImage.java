package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.imageview.ShapeableImageView;
import com.jsibbold.zoomage.ZoomageView;

import java.io.File;
import java.util.Map;

import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.ani.DevilFlipAnimation;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleImage extends ReplaceRule {

    public static final String TAG = "DEVIL_RULE_IMAGE";
    /**
     * Second image view, stacked over replaceView. It is created only when the layer has
     * "flipImageContent"; otherwise it stays null and applyRule never touches it.
     */
    ImageView flipImageView;
    /**
     * URL last applied to replaceView, and flipUrl the one last applied to flipImageView.
     * Background decodes post their bitmap only if their URL still equals the value of their view,
     * so a load that finishes after the view was rebound is dropped.
     */
    String currentUrl = null;
    String flipUrl = null;

    /**
     * Maps a view to the URL last stored for it: flipUrl for flipImageView and currentUrl for any
     * other view. The posted decode callbacks compare this value against their own URL.
     */
    String urlOf(View view) {
        return view == flipImageView ? flipUrl : currentUrl;
    }

    /**
     * Receives the pixel size of a network image from onLoadWithSize, which updateImageView uses
     * to derive a height for the "wrap_height" scale type.
     */
    public interface ReplaceRuleImageCallback {
        void onReady(int width, int height);
    }

    /**
     * Creates one image view, adds it to the frame and returns it. A zoomable view is a
     * ZoomageView with no corner shaping. Otherwise a ShapeableImageView gets either the frame's
     * per-corner radii or its single border radius. The layer's "scaleType" then picks the scale
     * type and, for "wrap_height", a fixed size.
     */
    public ImageView createImageView(final Context context, final WildCardFrameLayout wildCardFrameLayout, boolean zoomable) {
        float[] borderCorner = wildCardFrameLayout.getCornerPathRadius();
        ImageView imageView;
        // Wraps the context in a Material Components theme so the ShapeableImageView is built
        // under that theme rather than the host context's.
        ContextThemeWrapper shapeImageViewTheme = new ContextThemeWrapper(context, bg.devlabs.fullscreenvideoview.R.style.Theme_MaterialComponents);
        if (zoomable) {
            imageView = new ZoomageView(context);
            imageView.setClickable(false);
        }
        else {
            ShapeableImageView shapeableImageView = new ShapeableImageView(shapeImageViewTheme);
            imageView = shapeableImageView;
            // Per-corner radii are used only when the first value is at most half the frame
            // height, using integer division: a 200 px tall frame allows up to 100. Only indices
            // 0, 2, 4 and 6 are read, one per corner. Otherwise the single border radius is tried.
            if (borderCorner != null && borderCorner[0] <= wildCardFrameLayout.getLayoutParams().height / 2) {
                shapeableImageView.setShapeAppearanceModel(
                        shapeableImageView.getShapeAppearanceModel()
                                .toBuilder()
                                .setTopLeftCorner(0, borderCorner[0])
                                .setTopRightCorner(0, borderCorner[2])
                                .setBottomLeftCorner(0, borderCorner[4])
                                .setBottomRightCorner(0, borderCorner[6])
                                .build());
            }
            else if (wildCardFrameLayout.getBorderRoundCorner() > 0) {
                // Example: a 200 by 100 px frame with radius 120 exceeds both 100 and 50, so the
                // radius becomes 50. With radius 80 it exceeds only 50 and stays 80.
                float cornerRadius = wildCardFrameLayout.getBorderRoundCorner();

                // 너비와 높이의 절반을 모두 넘으면 높이의 절반으로 제한
                if (cornerRadius > wildCardFrameLayout.getLayoutParams().height / 2 && cornerRadius > wildCardFrameLayout.getLayoutParams().width / 2) {
                    cornerRadius = wildCardFrameLayout.getLayoutParams().height / 2;
                }

                shapeableImageView.setShapeAppearanceModel(
                        shapeableImageView.getShapeAppearanceModel()
                                .toBuilder()
                                .setAllCorners(0, cornerRadius)

                                .build());
            }
        }
        imageView.setAdjustViewBounds(true);
        // Fills the frame from its top-left. Since each call adds to the same frame, a later view
        // (the flip view) draws over the earlier one.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT);
        imageView.setLayoutParams(layoutParams);
        wildCardFrameLayout.addView(imageView);

        // "center_inside" maps to FIT_CENTER, "wrap_height" to CENTER_CROP with an explicit size,
        // and any other value, including none, to CENTER_CROP.
        if (replaceJsonLayer.has("scaleType") && "center_inside".equals(replaceJsonLayer.optString("scaleType"))) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        else if ("wrap_height".equals(replaceJsonLayer.optString("scaleType"))) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            FrameLayout.LayoutParams imageViewParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            // Height comes from the frame's "oh" value and width from "w", both converted from
            // sketch units to pixels; updateImageView later replaces the height with one derived
            // from the loaded image. If "frame" is absent this throws after the view was already
            // added, and the exception reaches construct's catch.
            int jsonHeight = WildCardUtil.convertSketchToPixel(context, replaceJsonLayer.optJSONObject("frame").optInt("oh"));

            int jsonWidth = WildCardUtil.convertSketchToPixel(context, replaceJsonLayer.optJSONObject("frame").optInt("w"));

            imageViewParams.width = jsonWidth;
            imageViewParams.height = jsonHeight;
            imageView.setLayoutParams(imageViewParams);
        }
        else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        return imageView;
    }

    /**
     * super.construct runs first because createImageView reads replaceJsonLayer. Both views share
     * the "zoomable" flag from rDef, while the flip view's presence is decided by
     * replaceJsonLayer. Failures are printed and swallowed, so a view can be missing afterwards.
     */
    @Override
    public void construct(final Context context, final WildCardMeta wildCardMeta, View parentView, WildCardFrameLayout wildCardFrameLayout, JSONObject rDef, int depth, Map<String, Object> param) {
        super.construct(context, wildCardMeta, parentView, wildCardFrameLayout, rDef, depth, param);

        try {
            replaceView = createImageView(context, wildCardFrameLayout, rDef.optBoolean("zoomable"));

            if (replaceJsonLayer.has("flipImageContent")) {
                flipImageView = createImageView(context, wildCardFrameLayout, rDef.optBoolean("zoomable"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String updateImageView(final View replaceViewLocal, String uriMapping, final Context context, final WildCardMeta wildCardMeta, NativeObject scopedContext) {
        String url = uriMapping.equals("") && JevilUtil.has(scopedContext, "stump") ? JevilUtil.getString(scopedContext, "stump") : MappingSyntaxInterpreter.interpret(uriMapping, scopedContext);

        if (url == null) {
            ((ImageView) replaceViewLocal).setImageBitmap(null);
            return null;
        }
        // Handles absolute file paths. The URL is returned before the decode finishes.
        if (url.startsWith("/")) {
            // 배경 이미지 로컬 경로 처리
            // 1024 사이즈로 줄임
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // 크기만 읽으므로 비트맵은 반환되지 않고 options.outWidth 에 너비가 채워짐
                        BitmapFactory.decodeFile(url, options);

                        final Bitmap fbitmap;
                        // Widths up to 1024 are decoded at full size. Wider images use width /
                        // 1024, e.g. 4096 gives 4 and 1500 gives 1.
                        if (options.outWidth <= 1024) {
                            options.inSampleSize = 1;
                            options.inJustDecodeBounds = false;
                            fbitmap = BitmapFactory.decodeFile(url, options);
                        }
                        else {
                            // BitmapFactory rounds a sample size down to a power of two. So 3000
                            // px gives 3000 / 1024 = 2 and decodes at 1500 px, while 3500 gives 3,
                            // which is used as 2.
                            options.inSampleSize = options.outWidth / 1024;
                            options.inJustDecodeBounds = false;
                            fbitmap = BitmapFactory.decodeFile(url, options);
                        }

                        // Views must be updated on the main thread, so the bitmap is handed over
                        // through a main-looper Handler.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Example: if the view was rebound from one path to another before
                                // this decode ended, urlOf returns the newer path and this bitmap
                                // is dropped.
                                if (url != null && url.equals(urlOf(replaceViewLocal))) {
                                    ((ImageView) replaceViewLocal).setImageBitmap(fbitmap);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // A decode failure goes to DevilExceptionHandler and nothing is posted, so
                        // the view keeps its previous bitmap.
                        DevilExceptionHandler.handle(e);
                    }
                }
            }).start();
            return url;
        }
        else if (url.startsWith("gallery://")) {
            // The same gallery URL is already bound, so the earlier load is left to finish and the
            // current bitmap is kept without decoding again.
            if (url.equals(urlOf(replaceViewLocal))) {
                // 다른 스레드에서 처리하고 있는 중, 종료
                return url;
            }


            ((ImageView) replaceViewLocal).setImageBitmap(null);
            // The bitmap was cleared just above so the previous image is not shown while this one
            // decodes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String path = url.replace("gallery://", "");
                    File file = new File(path);
                    // If the file is missing, nothing is posted and the view stays blank.
                    if (file.exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A fixed sample size of 4 cuts each side to a quarter, so a 4000 by 3000
                        // photo decodes at 1000 by 750. The bitmap and path then pass through
                        // DevilUtil.modifyOrientation.
                        options.inSampleSize = 4;
                        final Bitmap bitmap = DevilUtil.modifyOrientation(BitmapFactory.decodeFile(path, options), path);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // post 때린 시점을 재확인 (리셋 등이 될 수 있음)
                                if (url.equals(urlOf(replaceViewLocal))) {
                                    ((ImageView) replaceViewLocal).setImageBitmap(bitmap);
                                }
                            }
                        });

                    }
                }
            }).start();
            return url;
        }
        else {
            if ("wrap_height".equals(replaceJsonLayer.optString("scaleType"))) {
                // 네트워크 이미지를 비율 높이로 사용해야 함
                final FrameLayout.LayoutParams imageViewParams = (FrameLayout.LayoutParams) replaceViewLocal.getLayoutParams();
                // A height cached for this URL lets the height be set before loading. This path
                // returns early, so the wcVpPosition tag below is not set.
                if (WildCardUtil.getCachedImagePixelHeight(url) != null) {
                    imageViewParams.height = WildCardUtil.getCachedImagePixelHeight(url);
                    WildCardConstructor.networkImageLoader.onLoad(wildCardMeta, (ImageView) replaceViewLocal, url, false);
                    Log.i(TAG, replaceViewLocal + " set cache height " + imageViewParams.height);
                    return url;
                }
                else {
                    // First load of this URL: the loader reports the image size, and the height is
                    // scaled to the view width and then cached for later binds.
                    WildCardConstructor.networkImageLoader.onLoadWithSize(wildCardMeta, (ImageView) replaceViewLocal, url, false, new ReplaceRuleImageCallback() {
                        @Override
                        public void onReady(final int imageWidth, final int imageHeight) {
                            // A zero or negative size leaves the height as it was and caches
                            // nothing.
                            if (imageHeight > 0 && imageWidth > 0) {
                                try {
                                    // Example: an 800 by 600 image in a view 1080 px wide gets 600
                                    // * 1080 / 800 = 810 px; the float result is truncated to int.
                                    imageViewParams.height = (int)((float) imageHeight * replaceViewLocal.getLayoutParams().width / imageWidth);
                                    WildCardUtil.cachedImagePixelHeight(url, imageViewParams.height);
                                } catch (Exception e) {
                                    DevilExceptionHandler.handle(e);
                                }
                            }
                        }
                    });
                }
            }
            else {
                WildCardConstructor.networkImageLoader.onLoad(wildCardMeta, (ImageView) replaceViewLocal, url, false);
            }

            // Tags the view with its network URL under wcVpPosition; the file and gallery branches
            // never set this tag.
            replaceViewLocal.setTag(R.id.wcVpPosition, url);
        }
        return url;
    }

    /**
     * Binds "imageContent" to replaceView, its URL becoming currentUrl, and "flipImageContent" to
     * flipImageView, its URL becoming flipUrl.
     */
    @Override
    public void applyRule(Context context, WildCardMeta wildCardMeta, NativeObject scopedContext) {
        // optString returns an empty string when "imageContent" is absent, which lets
        // updateImageView fall back to the scope's "stump" value.
        String defaultUri = replaceJsonLayer.optString("imageContent");
        currentUrl = updateImageView(replaceView, defaultUri, context, wildCardMeta, scopedContext);

        if (replaceJsonLayer.has("flipImageContent")) {
            String flipUri = replaceJsonLayer.optString("flipImageContent");
            flipUrl = updateImageView(flipImageView, flipUri, context, wildCardMeta, scopedContext);

            // The animation is started only when none is attached, so repeated applyRule calls
            // rebind URLs without stacking more flip loops.
            if (flipImageView.getAnimation() == null) {
                // Hides the flip view at first so only replaceView shows until the flip runs.
                flipImageView.setAlpha(0);

                final DevilFlipAnimation flip = new DevilFlipAnimation(replaceView, flipImageView);
                flip.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Each end calls updateShowA and starts the same animation again, so the
                        // flip loops for as long as the view keeps it.
                        flip.updateShowA();

                        flipImageView.startAnimation(flip);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // The start offset stays on the animation object. Each cycle, including restarts
                // from onAnimationEnd, therefore waits 2000 ms before flipping.
                flip.setStartOffset(2000);
                flipImageView.startAnimation(flip);
            }
        }
    }
}
