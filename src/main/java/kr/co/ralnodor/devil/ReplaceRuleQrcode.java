/*
 * Renders a mapped string as a QR code or Code 128 barcode image. construct places a full-size
 * ImageView in the layer, makes it the rule's replaceView, and reads the value key and format from
 * the "qrcode" JSON object. applyRule resolves the value. Only when the value is non-null and
 * differs from the last one does it encode on a new thread and post the bitmap to the main thread.
 * A posted result is dropped if a newer value arrived in the meantime. encodeAsBitmap turns the
 * bit matrix from MultiFormatWriter into black and white ARGB pixels.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleQrcode extends ReplaceRule {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    /**
     * Starts as null, so the first non-null value always encodes. It is set on the calling thread
     * and compared in the main-thread post to drop stale results.
     */
    String lastCode = null;
    /**
     * Types other than "qr" or "bar" keep the QR default.
     */
    BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;
    @Override
    public void construct(Context context, WildCardMeta wildCardMeta, View parentView, WildCardFrameLayout replaceView, JSONObject replaceJsonLayer, int depth, Map<String, Object> localVariable) {
        super.construct(context, wildCardMeta, parentView, replaceView, replaceJsonLayer, depth, localVariable);
        ImageView imageView = new ImageView(context);
        // FIT_XY stretches the bitmap to the view, so the fixed 550-pixel QR bitmap fills whatever
        // size the layer has.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(true);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT);
        imageView.setLayoutParams(layoutParams);
        replaceView.addView(imageView);
        // From here on, replaceView is the ImageView; applyRule casts it back and reads the size
        // of its parent.
        this.replaceView = imageView;

        this.replaceJsonKey = replaceJsonLayer.optJSONObject("qrcode").optString("code");
        String type = replaceJsonLayer.optJSONObject("qrcode").optString("type", "qr");
        if(type.equals("qr")){
            barcodeFormat = BarcodeFormat.QR_CODE;
        }else if(type.equals("bar")){
            barcodeFormat = BarcodeFormat.CODE_128;
        }
    }

    @Override
    public void applyRule(Context context, WildCardMeta wildCardMeta, NativeObject srcMappingObj) {
        String code = MappingSyntaxInterpreter.interpret(replaceJsonKey, srcMappingObj);
        if(code != null && !code.equals(lastCode)){
            lastCode = code;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final ImageView barcode = (ImageView) replaceView;
                        // Barcodes are encoded at the container's layout width and height, while
                        // QR codes use a fixed square, because FIT_XY scales the result anyway.
                        final int width = ((View) barcode.getParent()).getLayoutParams().width;
                        final int height = ((View) barcode.getParent()).getLayoutParams().height;
                        int barcodeWidth = width;
                        int barcodeHeight = height;
                        if(barcodeFormat == BarcodeFormat.QR_CODE){
                            barcodeWidth = 550;
                            barcodeHeight = 550;
                        }
                        final Bitmap bitmap = encodeAsBitmap(code, barcodeFormat, barcodeWidth, barcodeHeight);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // A newer value's encoding may have finished first.
                                if (code.equals(lastCode)) barcode.setImageBitmap(bitmap);
                            }
                        });
                    } catch (WriterException e) {
                        // On an encoding failure, the message is printed and the image keeps its
                        // previous bitmap.
                        System.out.println(e.toString());
                    }
                }
            }).start();
        }

    }

    public Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        // A null value yields a null bitmap; the caller only passes non-null values.
        if (contents == null) {
            return null;
        }

        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contents);
        // A character-set hint is added only when the text needs one; otherwise hints stay null
        // and the writer's default applies.
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, width, height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            System.out.println(iae.toString());
            // An unsupported format returns null instead of throwing.
            return null;
        }
        // The pixel buffer uses the matrix's own size, which may differ from the requested width
        // and height.
        int width2 = result.getWidth();
        int height2 = result.getHeight();
        int[] pixels = new int[width2 * height2];
        for (int y = 0; y < height2; y++) {
            // Row-major layout: with a width of 550, pixel (3, 2) lands at index 2 × 550 + 3 =
            // 1103.
            int offset = y * width2;
            for (int x = 0; x < width2; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width2, height2, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width2, 0, 0, width2, height2);
        return bitmap;
    }

    private String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            // A character above 0xFF does not fit a single-byte Latin-1 encoding, so UTF-8 is
            // requested on the first such character.
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }
}
