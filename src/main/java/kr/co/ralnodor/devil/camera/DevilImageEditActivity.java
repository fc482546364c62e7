/*
 * Crops a picture for a script caller and writes the crop to a JPEG file. onCreate reads the JSON
 * param and loads the picture through DevilUtil.modifyOrientation and DevilUtil.resizeIfTooBig
 * into CropView. CropView fits the bitmap into the view as imageRect, keeps the crop box in the
 * same view coordinates, and its touch handlers change only the box. Rotate swaps in a turned
 * bitmap, and setBitmap lays the box out again. Complete maps the box back to bitmap pixels
 * through getCroppedBitmap, saves the result in the app's pictures directory and finishes with its
 * path.
 */
package kr.co.ralnodor.devil.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONObject;

/**
 * Crop screen for Jevil.goCropScreen. param "image" is the picture's path and the optional
 * "ratio" (width / height) fixes the crop box's shape. The box is dragged to move and resized by
 * its corners; rotate turns the picture by 90 degrees. Complete writes the crop as a JPEG and
 * returns {r:true, image} under result code 3923516.
 */
public class DevilImageEditActivity extends DevilBaseActivity implements View.OnClickListener {
    CropView cropView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devil_sdk_image_edit_activity);

        try {
            JSONObject param = new JSONObject(getIntent().getStringExtra("param"));
            cropView = findViewById(R.id.cropImageView);
            // optDouble falls back to 0 when "ratio" is absent or not a number, and layoutBox and
            // dragCorner apply a ratio only when it is above 0, so such a box has a free shape.
            cropView.ratio = (float) param.optDouble("ratio", 0);
            String path = DevilUtil.uriToPath(this, param.optString("image"));
            // The view may have no size yet, so layoutBox returns early here; onSizeChanged lays
            // out the image and box once the view is measured.
            cropView.setBitmap(DevilUtil.resizeIfTooBig(DevilUtil.modifyOrientation(path)));
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.rotate).setOnClickListener(this);
        findViewById(R.id.complete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close) {
            finish();
        } else if (v.getId() == R.id.rotate) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            Bitmap b = cropView.bitmap;
            // The matrix turns the picture a quarter turn, so the new bitmap has width and height
            // swapped. setBitmap then fits it again and recentres a fresh box, so any earlier crop
            // box is lost.
            cropView.setBitmap(Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true));
        } else if (v.getId() == R.id.complete) {
            try {
                // The millisecond timestamp gives each crop its own file name.
                String path = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/crop" + System.currentTimeMillis() + ".jpg";
                FileOutputStream out = new FileOutputStream(path);
                cropView.getCroppedBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                Intent intent = new Intent();
                intent.putExtra("result", new JSONObject().put("r", true).put("image", path).toString());
                // Jevil.goCropScreen reads the result only under this code.
                setResult(3923516, intent);
                finish();
            } catch (Exception e) {
                DevilExceptionHandler.handle(e);
            }
        }
    }

    /**
     * Shows the bitmap fitted to the view with the crop box over it; outside the box is dimmed.
     */
    public static class CropView extends View {
        Bitmap bitmap;
        float ratio;
        /**
         * The bitmap's drawn area in view pixels; box is in the same coordinates and the touch
         * handlers keep it inside this rect.
         */
        RectF imageRect = new RectF();
        RectF box = new RectF();
        Paint dim = new Paint();
        Paint line = new Paint();
        /**
         * Serves both as the half-size of each corner's hit area and as the smallest side
         * dragCorner allows the box.
         */
        float touchSize;
        // -1 moves the box, 0..3 is the corner being dragged (left-top, right-top, right-bottom,
        // left-bottom), -2 is no drag.
        int dragging = -2;
        float lastX, lastY;

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // An alpha of 0x99 is about 60% black over the area outside the box.
            dim.setColor(0x99000000);
            line.setColor(Color.WHITE);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            touchSize = 32 * getResources().getDisplayMetrics().density;
        }

        void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            layoutBox();
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            layoutBox();
        }

        /**
         * Fits the image in the view and puts the box in its middle at 80% of the space, in the
         * fixed ratio when one is set.
         */
        void layoutBox() {
            // Until the first layout getWidth() is 0, and scaling against it would divide by zero.
            if (bitmap == null || getWidth() == 0) {
                return;
            }
            // For example, a 1080x1920 view and a 4000x3000 bitmap give scale min(0.27, 0.64) =
            // 0.27, so the image is 1080x810 with its top at (1920 - 810) / 2 = 555.
            float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            float w = bitmap.getWidth() * scale;
            float h = bitmap.getHeight() * scale;
            imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
            float bw = w * 0.8f;
            float bh = h * 0.8f;
            // Continuing the example with ratio 1, bw is 864 and bh is 648; 864 / 648 is above 1,
            // so bw shrinks to 648 and the box is 648x648.
            if (ratio > 0) {
                if (bw / bh > ratio) {
                    bw = bh * ratio;
                } else {
                    bh = bw / ratio;
                }
            }
            box.set(imageRect.centerX() - bw / 2, imageRect.centerY() - bh / 2, imageRect.centerX() + bw / 2, imageRect.centerY() + bh / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap == null) {
                return;
            }
            canvas.drawBitmap(bitmap, null, imageRect, null);
            // Four strips above, below, left and right of the box cover imageRect minus the box
            // without overlapping, so the dim stays even.
            canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, box.top, dim);
            canvas.drawRect(imageRect.left, box.bottom, imageRect.right, imageRect.bottom, dim);
            canvas.drawRect(imageRect.left, box.top, box.left, box.bottom, dim);
            canvas.drawRect(box.right, box.top, imageRect.right, box.bottom, dim);
            canvas.drawRect(box, line);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                dragging = -2;
                // The corner order matches the values of dragging.
                float[][] corners = {{box.left, box.top}, {box.right, box.top}, {box.right, box.bottom}, {box.left, box.bottom}};
                // The loop does not break, so when hit areas overlap on a small box the last
                // matching corner wins.
                for (int i = 0; i < 4; i++) {
                    if (Math.abs(x - corners[i][0]) < touchSize && Math.abs(y - corners[i][1]) < touchSize) {
                        dragging = i;
                    }
                }
                if (dragging == -2 && box.contains(x, y)) {
                    dragging = -1;
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (dragging == -1) {
                    // The clamp keeps the box on the image. With box.left at 100 and
                    // imageRect.left at 50, a move of -80 becomes max(-50, -80) = -50.
                    float dx = Math.max(imageRect.left - box.left, Math.min(imageRect.right - box.right, x - lastX));
                    float dy = Math.max(imageRect.top - box.top, Math.min(imageRect.bottom - box.bottom, y - lastY));
                    box.offset(dx, dy);
                } else if (dragging >= 0) {
                    dragCorner(x, y);
                }
                invalidate();
            }
            // This runs on DOWN too, so the first MOVE measures its delta from the touch point
            // rather than from an old gesture.
            lastX = x;
            lastY = y;
            // Returning true for DOWN keeps the MOVE events of the gesture coming to this view.
            return true;
        }

        /**
         * Moves the dragged corner while the opposite one stays put; the box keeps a minimum size,
         * stays on the image, and keeps the fixed ratio by following the width.
         */
        void dragCorner(float x, float y) {
            boolean left = dragging == 0 || dragging == 3;
            boolean top = dragging == 0 || dragging == 1;
            float fixedX = left ? box.right : box.left;
            float fixedY = top ? box.bottom : box.top;
            // The width is the finger's distance from the fixed corner, capped by the room left to
            // the image edge on the dragged side and kept at least touchSize.
            float w = Math.max(touchSize, Math.min(Math.abs(x - fixedX), left ? fixedX - imageRect.left : imageRect.right - fixedX));
            float h = Math.max(touchSize, Math.min(Math.abs(y - fixedY), top ? fixedY - imageRect.top : imageRect.bottom - fixedY));
            if (ratio > 0) {
                float maxH = top ? fixedY - imageRect.top : imageRect.bottom - fixedY;
                // With a ratio the height follows the width. For ratio 2 and w = 400, h is 200,
                // and if only 150 fits, h becomes 150 and w becomes 300.
                h = w / ratio;
                if (h > maxH) {
                    h = maxH;
                    w = h * ratio;
                }
            }
            // The box is rebuilt outward from the fixed corner toward the dragged side.
            box.set(left ? fixedX - w : fixedX, top ? fixedY - h : fixedY, left ? fixedX : fixedX + w, top ? fixedY : fixedY + h);
        }

        Bitmap getCroppedBitmap() {
            // One factor serves both axes because layoutBox scales width and height alike. For a
            // 4000-pixel bitmap shown 1080 wide, it is about 3.70, so a box 100 view pixels from
            // the image's left edge starts near bitmap x 370.
            float scale = bitmap.getWidth() / imageRect.width();
            int x = Math.max(0, Math.round((box.left - imageRect.left) * scale));
            int y = Math.max(0, Math.round((box.top - imageRect.top) * scale));
            // Rounding can push the crop past the bitmap's edge, so width and height are capped at
            // what remains from x and y.
            int w = Math.min(bitmap.getWidth() - x, Math.round(box.width() * scale));
            int h = Math.min(bitmap.getHeight() - y, Math.round(box.height() * scale));
            return Bitmap.createBitmap(bitmap, x, y, w, h);
        }
    }
}
