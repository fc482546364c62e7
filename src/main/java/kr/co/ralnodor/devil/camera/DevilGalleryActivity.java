/*
 * Shows a three-column grid of device photos and videos with a camera tile first, lets the user
 * tick items, and returns the picked items as JSON. onCreate reads options from the "param" extra,
 * builds the adapter and loads items through DevilCamera.galleryList into data; the camera tile
 * puts captured media at the front of data and into selected. check keeps each item's "selected"
 * flag and the selected array in step. onClick on the complete view checks the pick count and
 * resizes every pick through DevilCameraUtil, and preComplete then strips the working fields and
 * finishes with DevilCamera.RESULT_COMPLETE.
 */
package kr.co.ralnodor.devil.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.ani.DevilAlphaAnimation;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevilGalleryActivity extends DevilBaseActivity implements WildCardMeta.WildCardConstructorInstanceCallback {
    /**
     * The grid. Its adapter reads data and reserves position 0 for the camera tile.
     */
    RecyclerView list = null;
    /**
     * Gallery items as JSON objects; grid position p shows data index p - 1.
     */
    JSONArray data = new JSONArray();
    /**
     * Picked items. They are the same JSONObject instances held in data, so a change made through
     * either array shows in both.
     */
    JSONArray selected = new JSONArray();
    /**
     * Title taken from the params, restored whenever the selection becomes empty.
     */
    String title = "";

    /**
     * hasPicture and hasVideo filter both galleryList and the camera; minSec, maxSec, startFront,
     * ratio and hasGps are only forwarded to the camera.
     */
    boolean hasPicture = true;
    boolean hasVideo = true;
    /**
     * Inclusive bounds on how many picks the complete view accepts; both default to 1.
     */
    int max = 1;
    int min = 1;
    int minSec = 3;
    int maxSec = 10;
    boolean startFront = false;
    float ratio = 1.f;
    boolean hasGps = false;

    /**
     * Counts resize callbacks that succeeded. When it equals selected.length() the result is sent;
     * it is reset to 0 before each complete attempt.
     */
    int finishCount = 0;

    /**
     * Holder for both kinds of cell. currentUrl records which media the cell last started loading,
     * so a bitmap that arrives late from a background thread for an earlier item can be dropped.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        String currentUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devil_gallery_activity);

        // Each option overrides its default only when its key is present in the JSON; without a
        // param extra, every default stays.
        try {
            String param = getIntent().getStringExtra("param");
            if (param != null) {
                JSONObject jsonObject = new JSONObject(param);
                if (jsonObject.has("title")) {
                    title = jsonObject.optString("title");
                    ((TextView)findViewById(R.id.title)).setText(title);
                }
                if (jsonObject.has("min")) {
                    min = jsonObject.optInt("min");
                }
                if (jsonObject.has("max")) {
                    max = jsonObject.optInt("max");
                }
                if (jsonObject.has("minSec")) {
                    minSec = jsonObject.optInt("minSec");
                }
                if (jsonObject.has("maxSec")) {
                    maxSec = jsonObject.optInt("maxSec");
                }
                if (jsonObject.has("hasPicture")) {
                    hasPicture = jsonObject.optBoolean("hasPicture");
                }
                if (jsonObject.has("hasVideo")) {
                    hasVideo = jsonObject.optBoolean("hasVideo");
                }
                if (jsonObject.has("gps")) {
                    hasGps = jsonObject.optBoolean("gps");
                }
                if (jsonObject.has("startFront")) {
                    startFront = jsonObject.optBoolean("startFront");
                }
                if (jsonObject.has("ratio")) {
                    ratio = (float)jsonObject.optDouble("ratio");
                }
            }

            list = findViewById(R.id.list);
            // Three columns. onBindViewHolder sets each image's height to a third of the screen
            // width to match.
            list.setLayoutManager(new GridLayoutManager(this, 3));
            list.addItemDecoration(new DevilGridDevider(5, 3));

            list.setAdapter(new RecyclerView.Adapter() {
                @Override
                public int getItemViewType(int position) {
                    // View type 0 is the camera tile and appears only at position 0; every other
                    // position is a media cell.
                    if (position == 0) return 0;
                    return 1;
                }

                @NonNull
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    View v = null;
                    try {
                        if (viewType == 0) {
                            v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.devil_gallery_item_camera, null);
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Opens DevilCamera with this screen's media, duration,
                                        // lens, ratio and GPS options and with hasGallery set to
                                        // false.
                                        DevilCamera.camera(DevilGalleryActivity.this, new JSONObject().put("hasVideo", hasVideo).put("hasPicture", hasPicture).put("minSec", minSec).put("maxSec", maxSec).put("hasGallery", false).put("startFront", startFront).put("ratio", ratio).put("gps", hasGps), new DevilCamera.DevilCameraCallback() {
                                            @Override
                                            public void onComplete(boolean r, String message, JSONObject jsonObject) {
                                                // A successful capture becomes a picked item: it
                                                // joins selected, gets selected = "Y" and loses the
                                                // "r" flag. It is typed as video when it carries a
                                                // preview, with its url taken from "video", and as
                                                // image otherwise.
                                                if (r) {
                                                    try {
                                                        selected.put(jsonObject);
                                                        jsonObject.put("selected", "Y");
                                                        jsonObject.remove("r");
                                                        if (jsonObject.has("preview")) {
                                                            jsonObject.put("type", "video");
                                                            jsonObject.put("url", jsonObject.optString("video"));
                                                        }
                                                        else {
                                                            jsonObject.put("type", "image");
                                                        }
                                                        // data is rebuilt with the capture first, so the
                                                        // capture lands at grid position 1, right after the
                                                        // camera tile, and every older item moves down one
                                                        // position; notifyDataSetChanged rebinds all cells
                                                        // to the new indexes.
                                                        JSONArray jsonArray = new JSONArray();
                                                        jsonArray.put(jsonObject);
                                                        for (int i = 0; i < data.length(); i++) {
                                                            jsonArray.put(data.opt(i));
                                                        }
                                                        data = jsonArray;
                                                        list.getAdapter().notifyDataSetChanged();
                                                    }
                                                    catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        else {
                            v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.devil_gallery_item, null);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    return new ViewHolder(v);
                }

                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    // The camera tile has nothing to bind.
                    if (position == 0) {
                        return;
                    }
                    ImageView img = holder.itemView.findViewById(R.id.img);
                    // Makes the cells square: on a 1080-pixel-wide screen each image is 360 pixels
                    // tall.
                    img.getLayoutParams().height = FlexScreen.getInstance().getScreenWidth() / 3;
                    // Clearing first keeps a recycled cell from showing the previous item's bitmap
                    // while the new one loads.
                    img.setImageBitmap(null);

                    // position - 1 skips the camera tile, so position 1 reads data index 0.
                    JSONObject jsonObject = data.optJSONObject(position - 1);

                    if (jsonObject.optString("selected").equals("Y")) {
                        holder.itemView.findViewById(R.id.check_on).setVisibility(View.VISIBLE);
                        holder.itemView.findViewById(R.id.check).setVisibility(View.GONE);
                    }
                    else {
                        holder.itemView.findViewById(R.id.check_on).setVisibility(View.GONE);
                        holder.itemView.findViewById(R.id.check).setVisibility(View.VISIBLE);
                    }

                    // The listener captures this binding's position, and check uses it to find the
                    // item in data.
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            check(holder.itemView, position);
                        }
                    });

                    img.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    // Video cells take a frame from url, or else from the preview file; image
                    // cells decode url or image. Each case loads on its own thread and posts the
                    // bitmap to the main looper.
                    if (jsonObject.optString("type").equals("video")) {
                        holder.itemView.findViewById(R.id.play).setVisibility(View.VISIBLE);

                        String uri = jsonObject.optString("url", null);
                        if (uri != null) {
                            ((ViewHolder)holder).currentUrl = uri;

                            Uri selectedVideo = Uri.parse(uri.replace("gallery://", ""));
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap bitmap = DevilCameraUtil.getPreview(getApplicationContext(), selectedVideo);

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // skip if the holder was rebound to another item meanwhile
                                            if (uri.equals(((ViewHolder)holder).currentUrl)) {
                                                img.setImageBitmap(bitmap);
                                            }
                                        }
                                    });
                                }
                            }).start();
                        }
                        else if (jsonObject.has("preview")) {
                            ((ViewHolder)holder).currentUrl = jsonObject.optString("preview");

                            // With no url, a captured video's preview file is shown if it still
                            // exists; otherwise the cell stays blank.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String path = jsonObject.optString("preview");

                                    if (new File(path).exists()) {
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        // Decodes at a quarter of the width and height, which is
                                        // 1/16 of the pixels, enough for a thumbnail.
                                        options.inSampleSize = 4;

                                        Bitmap b = DevilUtil.modifyOrientation(BitmapFactory.decodeFile(path, options), path);

                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // skip if the holder was rebound to another item meanwhile
                                                if (path.equals(((ViewHolder)holder).currentUrl)) {
                                                    img.setImageBitmap(b);
                                                }
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    }
                    else {
                        holder.itemView.findViewById(R.id.play).setVisibility(View.GONE);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // url is preferred; a captured image without one falls back to its
                                // "image" path.
                                String uri = jsonObject.optString("url", null);

                                if (uri == null) {
                                    uri = jsonObject.optString("image");
                                }

                                ((ViewHolder)holder).currentUrl = uri;
                                String path = uri.replace("gallery://", "");

                                File f = new File(path);
                                // A missing file is reported through DevilExceptionHandler, and
                                // the cell stays blank because its bitmap was cleared above.
                                if (f.exists() == false) {
                                    try {
                                        DevilExceptionHandler.reportAbnormal(getApplicationContext(), new JSONObject().put("class", DevilGalleryActivity.class.toString()).put("exception", "Gallery path not exists").put("path", path));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    return;
                                }

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Sampling by 8 decodes a 4000x3000 photo as 500x375, enough for a
                                // cell a third of the screen wide.
                                options.inSampleSize = 8;

                                final Bitmap b = DevilUtil.modifyOrientation(BitmapFactory.decodeFile(path, options), path);

                                try {
                                    // When the file holds a location, lat and lng are written onto
                                    // the item itself, so they go out with it in the result;
                                    // lookup failures are ignored.
                                    float[] latlng = DevilUtil.getLatLngFromImage(path);
                                    if (latlng != null) {
                                        jsonObject.put("lat", latlng[0]);
                                        jsonObject.put("lng", latlng[1]);
                                    }
                                }
                                catch (Exception e) {

                                }

                                final String thisUrl = uri;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (thisUrl.equals(((ViewHolder)holder).currentUrl)) {
                                            img.setImageBitmap(b);
                                            // Image cells fade in from fully transparent to
                                            // opaque.
                                            DevilAlphaAnimation animation = new DevilAlphaAnimation(img, 0, 1);
                                            img.startAnimation(animation);
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }

                @Override
                public int getItemCount() {
                    // One extra cell for the camera tile: 5 items give 6 cells.
                    return data.length() + 1;
                }
            });

            // The indicator stays until galleryList answers; a reply without r set to true leaves
            // data as it was.
            showIndicator();
            DevilCamera.galleryList(this, new JSONObject().put("hasPicture", hasPicture).put("hasVideo", hasVideo), new DevilCamera.DevilCameraCallback() {
                @Override
                public void onComplete(boolean r, String message, JSONObject jsonObject) {
                    hideIndicator();
                    if (jsonObject != null && jsonObject.optBoolean("r")) {
                        data = jsonObject.optJSONArray("list");
                        list.getAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the "selected" flag of the item at the given grid position, swaps the check icons on
     * cell view v, and adds the item to selected or removes it. The title then shows how many
     * items are picked, or the original title when none remain.
     */
    public void check(View v, int position) {
        try {
            JSONObject jsonObject = data.optJSONObject(position - 1);
            // Any value other than "Y", including a missing flag, counts as unselected and turns
            // into "Y".
            jsonObject.put("selected", jsonObject.optString("selected").equals("Y") ? "N" : "Y");
            boolean checked = jsonObject.optString("selected").equals("Y");
            if (checked == false) {
                v.findViewById(R.id.check_on).setVisibility(View.GONE);
                v.findViewById(R.id.check).setVisibility(View.VISIBLE);
                for (int i = 0; i < selected.length(); i++) {
                    // Deselection matches the item object itself, since selected holds the same
                    // objects as data. Captured items have no id, so an id could not tell them apart.
                    if (jsonObject == selected.optJSONObject(i)) {
                        selected.remove(i);
                        break;
                    }
                }
            }
            else {
                v.findViewById(R.id.check_on).setVisibility(View.VISIBLE);
                v.findViewById(R.id.check).setVisibility(View.GONE);
                selected.put(jsonObject);
            }
            int length = selected.length();
            if (length > 0) {
                ((TextView)findViewById(R.id.title)).setText(length + "개 선택");
            }
            else {
                ((TextView)findViewById(R.id.title)).setText(title);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the back view, which closes the screen without setting a result, and the complete
     * view.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
        else if (v.getId() == R.id.complete) {
            try {
                // Example with min 1 and max 3: zero or four picks show an alert and nothing is
                // resized, while one to three picks go ahead.
                if (min > selected.length()) {
                    showAlert(String.format("%d개 이상 선택해주세요", min));
                }
                else if (max < selected.length()) {
                    showAlert(String.format("%d개 이하를 선택해주세요", max));
                }
                else {
                    showIndicator();
                    // finishCount restarts at zero so that a retry after a failed encode counts
                    // only its own callbacks.
                    finishCount = 0;

                    for (int i = 0; i < selected.length(); i++) {
                        final JSONObject jsonObject = selected.optJSONObject(i);
                        // Items with a preview are handled as videos; items with only an image are
                        // handled as photos.
                        if (jsonObject.has("preview")) {
                            if (jsonObject.has("video")) {
                                String path = DevilUtil.uriToPath(getApplicationContext(), jsonObject.optString("video"));

                                if (jsonObject.has("preview")) {
                                    // The preview is regenerated from the video as a JPEG file
                                    // before compression starts; getPreviewPath gives null if no
                                    // frame can be read.
                                    jsonObject.put("preview", DevilCameraUtil.getPreviewPath(getApplicationContext(), Uri.parse(jsonObject.optString("video"))));
                                }

                                // On success the item's video becomes the compressed file. A null
                                // path hides the indicator and shows an alert without advancing
                                // finishCount, so the result is not sent.
                                DevilCameraUtil.resizeVideo(getApplicationContext(), path, new DevilCameraUtil.ResizeCallback() {
                                    @Override
                                    public void onFinish(String path) {
                                        try {
                                            if (path == null) {
                                                hideIndicator();
                                                Jevil.alert("비디오 인코딩에 실패하엿습니다");
                                                return;
                                            }

                                            jsonObject.put("video", path);

                                            finishCount++;

                                            // preComplete runs once, when the last successful
                                            // callback brings finishCount up to the number of
                                            // picks, in whatever order the callbacks arrive.
                                            if (finishCount == selected.length()) {
                                                preComplete();
                                            }
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                        else if (jsonObject.has("image")) {
                            String path = DevilUtil.uriToPath(getApplicationContext(), jsonObject.optString("image"));

                            // Works like the video case: the item's image becomes the resized JPEG
                            // path, and this callback arrives on the main looper.
                            DevilCameraUtil.resizeImage(getApplicationContext(), path, new DevilCameraUtil.ResizeCallback() {
                                @Override
                                public void onFinish(String path) {
                                    try {
                                        if (path == null) {
                                            hideIndicator();
                                            Jevil.alert("이미지 인코딩에 실패하엿습니다");
                                            return;
                                        }

                                        jsonObject.put("image", path);

                                        finishCount++;

                                        if (finishCount == selected.length()) {
                                            preComplete();
                                        }
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends selected back to the caller as {"r": true, "list": [...]} in the "result" extra, then
     * finishes.
     */
    public void preComplete() {
        try {
            hideIndicator();

            JSONObject result = new JSONObject().put("r", true).put("list", selected);

            for (int i = 0; i < selected.length(); i++) {
                JSONObject jsonObject = selected.optJSONObject(i);
                // selected, url and id are removed from every item before the result is turned
                // into a string for the extra.
                jsonObject.remove("selected");
                jsonObject.remove("url");
                jsonObject.remove("id");
            }

            Intent intent = new Intent();
            intent.putExtra("result", result.toString());
            // The result code is DevilCamera.RESULT_COMPLETE, not RESULT_OK, so the caller has to
            // test for this exact value.
            setResult(DevilCamera.RESULT_COMPLETE, intent);
            finish();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onInstanceCustomAction(Context context, WildCardMeta meta, String action, List<String> params, View instance) {
        return false;
    }
}
