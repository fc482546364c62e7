/*
 * Tunes a table of text sizes and top margins, indexed by text length, until a layout rendered
 * from JSON matches a reference image in row groups that measureGuide finds. onCreate fetches the
 * reference bitmap and the layout JSON through Volley, and onResume installs a callback through
 * which WildCardConstructor reads textSize and topMargin. Pressing go starts a background thread
 * that measures the reference once. It then repeatedly snapshots the rendered view, measures it,
 * nudges the tables and re-renders on the UI thread, first matching widths and then white heights.
 * Results go only to the log.
 */
package kr.co.ralnodor.cloudjsonviewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.extra.FlexScreen;
import kr.co.ralnodor.volley.VolleyInstance;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * 최선의 텍스트 사이즈를 찾기 위한 조율 모듈
 */

public class TextAdjustActivity extends Activity {

    /**
     * Reference image, scaled to screen width when it arrives; if go is pressed before that,
     * answer.copy throws and the thread's catch only prints the stack trace.
     */
    Bitmap answer = null;

    public void findAnswer() {
    }

    /**
     * Per-group measurements filled by measureGuide, one index per row group; the my* arrays come
     * from the rendered view and the answer* arrays from the reference.
     */
    int[] myWhiteHeights = new int[200];
    int[] myTextHeights = new int[200];
    int[] myTextWidths = new int[200];
    int[] answerWhiteHeights = new int[200];
    int[] answerTextHeights = new int[200];
    int[] answerTextWidths = new int[200];
    /**
     * Group counts returned by measureGuide; every comparison and adjustment only walks indices
     * below both counts.
     */
    int myLen, answerLen;
    /**
     * Entry i is used for text of length i + 9, through the callback installed in onResume; the
     * adjust methods change these values in place.
     */
    float textSize[] = new float[]{10.5f,   11.25f,  12.0f,   14.0f,   14.75f,    16.0f,   17.0f,   17.75f,   18.5f,   20.625f,   21.5f,   23.0f};
    int[] topMargin = new int[]   {-5,      -5,      -5,      -5,      -5,         -6,      -6,      -8,        -8,     -8,        -7,     -10};
    /**
     * Signed step applied next to the entry with the same index; initTextSize sets each step to +1
     * so the first move of every entry grows it by 1.
     */
    int[] topMarginPreviousJumpValue = new int[100];
    float[] textSizePreviousJumpValue = new float[100];

    JSONObject guideJson;

    public void initTextSize() {
        for(int i = 0; i < 100; i++) {
            textSizePreviousJumpValue[i] = 1;
        }
        for(int i = 0; i < 100; i++) {
            topMarginPreviousJumpValue[i] = 1;
        }
    }

    public void printTextSize() {
        String text = "";
        for(int i = 0; i < textSize.length; i++) {
            text += " " + textSize[i] + "f,";
        }
        Log.i("TAG", text);
    }

    public void printTopMargin() {
        String text = "";
        for(int i = 0; i < topMargin.length; i++) {
            text += " " + topMargin[i] + ",";
        }
        Log.i("TAG", text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_adjust);

        ImageRequest imageRequest = new ImageRequest("http://www.guide-server.example:3000/file/text_guide2.png",
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        answer = bitmap;

                        int screenWidth = FlexScreen.getInstance().getScreenWidth();
                        int screenHeight = answer.getHeight() * screenWidth / answer.getWidth();
                        // The height keeps the aspect ratio: a 1000x2000 image on a 1080 px screen
                        // becomes 1080x2160, so positions measured from it are in screen-width
                        // pixels.
                        answer = Bitmap.createScaledBitmap(answer, screenWidth, screenHeight, false);

                        ImageView imageView = findViewById(R.id.result);
                        imageView.setScaleType(ImageView.ScaleType.FIT_START);
                        imageView.setImageBitmap(answer);
                    }
                }, 100000, 100000, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { }
        });
        VolleyInstance.getInstance().getRequestQueue().add(imageRequest);

        StringRequest jsonRequest = new StringRequest("http://www.guide-server.example:3000/detail_json?key=YOUR_DETAIL_KEY&revision=10000",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            guideJson = new JSONObject(s);
                            // The parsed JSON is kept in guideJson because every later re-render
                            // in the tuning loop rebuilds the layer from it.
                            renderAgain(guideJson);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { }
        });
        VolleyInstance.getInstance().getRequestQueue().add(jsonRequest);

        findViewById(R.id.check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = findViewById(R.id.result_container);
                if(view.getVisibility() == View.VISIBLE) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int count = 0;
                            // 답치 측정
                            Bitmap copy = answer.copy(Bitmap.Config.ARGB_8888, true);
                            // The reference is measured once; only the rendered view is measured
                            // again on each pass.
                            answerLen = measureGuide(copy, answerWhiteHeights, answerTextHeights, answerTextWidths);

                            // 텍스트 사이즈 맞추기 (최대 12회)
                            for(boolean matched = false; !matched && count < 12; matched = printCompareTextWidthValue(), count++) {
                                Bitmap guide = loadBitmapFromView(((FrameLayout) findViewById(R.id.container)).getChildAt(0));
                                myLen = measureGuide(guide, myWhiteHeights, myTextHeights, myTextWidths);
                                printTextSize();
                                adjustTextValue();
                                renderAgainOnMainThread(guideJson);
                                // The pause gives the posted re-render time to run before the next
                                // pass snapshots the container.
                                Thread.sleep(1 * 1000);
                            }
                            // 탑마진 맞추기 (최대 12회)
                            count = 0;
                            // Margins are tuned only after the size loop ends, so white heights
                            // are measured with the final text sizes.
                            for(boolean matched = false; !matched && count < 12; matched = printCompareWhiteHeightValue(), count++) {
                                // 답을 구하는 중간과정
                                Bitmap guide = loadBitmapFromView(((FrameLayout) findViewById(R.id.container)).getChildAt(0));
                                myLen = measureGuide(guide, myWhiteHeights, myTextHeights, myTextWidths);
                                printTopMargin();
                                adjustTopMarginValue();
                                renderAgainOnMainThread(guideJson);
                                Thread.sleep(1 * 1000);
                            }

                            printTextSize();
                            printTopMargin();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
        });
        initTextSize();
    }

    /**
     * The tuning loop runs off the UI thread, so re-rendering is posted here instead of touching
     * views directly.
     */
    public void renderAgainOnMainThread(final JSONObject layerJson) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                renderAgain(layerJson);
            }
        });
    }

    public void renderAgain(JSONObject layerJson) {
        FrameLayout container = findViewById(R.id.container);
        // Clearing first leaves only the newly built layer, which the go loop captures as child 0
        // of this container.
        container.removeAllViews();
        View targetView = WildCardConstructor.constructLayer(
                getApplicationContext(),
                container,
                layerJson);
        WildCardConstructor.applyRule(
                getApplicationContext(),
                targetView,
                new NativeObject());
    }

    // Text의 높이값 비교
    public boolean printCompareTextHeightValue() {

        // Starts true, so when either group count is zero nothing is compared and the method
        // reports a match.
        boolean result = true;
        String text = "";
        for(int i = 0; i < myLen && i < answerLen; i++) {
            text += " " + (myTextHeights[i]-answerTextHeights[i]) + ",";
            if(myTextHeights[i] != answerTextHeights[i]) {
                result = false;
            }
        }
        Log.i("TAG", text);
        return result;
    }

    // Text의 너비값 비교
    public boolean printCompareTextWidthValue() {
        boolean result = true;
        String text = "";
        for(int i = 0; i < myLen && i < answerLen; i++) {
            text += " " + myTextWidths[i] + "/" + answerTextWidths[i] + ",";
            if(myTextWidths[i] != answerTextWidths[i]) {
                result = false;
            }
        }
        Log.i("TAG", text);
        return result;
    }

    // White의 높이값 비교
    public boolean printCompareWhiteHeightValue() {
        boolean result = true;
        String text = "";
        // Logs my-minus-answer per group, so 0 means that group's white height already matches.
        for(int i = 0; i < myLen && i < answerLen; i++) {
            text += " " + (myWhiteHeights[i]-answerWhiteHeights[i]) + ",";
            if(myWhiteHeights[i] != answerWhiteHeights[i]) {
                result = false;
            }
        }
        Log.i("TAG", text);
        return result;
    }

    /**
     * Acts as a halving search per group. The step keeps its sign while the width error keeps its
     * direction. It flips sign and halves when the error reverses. Example: size 12, step 1, too
     * narrow gives 13; then too wide sets step -0.5, giving 12.5; then too narrow sets step 0.25,
     * giving 12.75. Equal widths leave the entry untouched.
     */
    public void adjustTextValue() {
        for (int i = 0; i < myLen && i < answerLen; i++) {
            int my = myTextWidths[i];
            int answer = answerTextWidths[i];
            if(my < answer) {
                if(textSizePreviousJumpValue[i] > 0) {
                    textSize[i] += textSizePreviousJumpValue[i];
                } else {
                    // The stored step was negative here, so negating and halving yields a smaller
                    // positive step, e.g. -0.5 becomes 0.25.
                    textSizePreviousJumpValue[i] = -textSizePreviousJumpValue[i] / 2;
                    textSize[i] += textSizePreviousJumpValue[i];
                }
            } else if(my > answer) {
                if(textSizePreviousJumpValue[i] > 0) {
                    textSizePreviousJumpValue[i] = -textSizePreviousJumpValue[i] / 2;
                    textSize[i] += textSizePreviousJumpValue[i];
                } else {
                    textSize[i] += textSizePreviousJumpValue[i];
                }
            }
        }

    }

    /**
     * Same direction logic as adjustTextValue, but the step is only negated and never halved.
     * Every margin therefore moves by exactly 1 px per pass, e.g. -5 goes to -4, then back to -5
     * if the error reverses.
     */
    public void adjustTopMarginValue() {
        for (int i = 0; i < myLen && i < answerLen; i++) {
            int my = myWhiteHeights[i];
            int answer = answerWhiteHeights[i];
            if(my < answer) {
                if(topMarginPreviousJumpValue[i] > 0) {
                    topMargin[i] += topMarginPreviousJumpValue[i];
                } else {
                    topMarginPreviousJumpValue[i] = -topMarginPreviousJumpValue[i];
                    topMargin[i] += topMarginPreviousJumpValue[i];
                }
            } else if(my > answer) {
                if(topMarginPreviousJumpValue[i] > 0) {
                    topMarginPreviousJumpValue[i] = -topMarginPreviousJumpValue[i];
                    topMargin[i] += topMarginPreviousJumpValue[i];
                } else {
                    topMargin[i] += topMarginPreviousJumpValue[i];
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the activity is resumed and cleared in onPause, so the tables
        // drive rendering only while this screen is in front.
        WildCardConstructor.setTextProcessCallback(new WildCardConstructor.TextProcessCallback() {
            @Override
            public int getTopmarginPx(Context context, int textLen, boolean bold) {
                // Shifts length to table index: length 9 reads topMargin[0], 20 reads
                // topMargin[11], and any other length gets margin 0.
                textLen -= 9;
                if(0 <= textLen && textLen < topMargin.length) {
                    return topMargin[textLen];
                }
                return 0;
            }

            @Override
            public float getTextSizeDip(int textLen) {
                int index = textLen - 9;
                if(0 <= index && index < textSize.length) {
                    return textSize[index];
                }
                // Outside lengths 9 to 20 the text length itself is returned as the size, e.g.
                // length 25 gives 25.
                return textLen;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        WildCardConstructor.setTextProcessCallback(null);
    }

    // 행 단위로 여백 줄/텍스트 줄을 구분해 그룹별 여백 높이, 텍스트 높이, 텍스트 오른쪽 끝 위치를 측정
    public int measureGuide(Bitmap bitmap, int[] whiteHeights, int[] textHeights, int[] textWidths) {
        // Rows with both white and other pixels are counted into textHeight. A group is recorded
        // when such a run ends. Example: rows W, W, M, M, M, W close group 0 at the last row with
        // white 2, height 3, and white restarting at 1. A run that reaches the bottom edge is
        // never recorded.
        int textHeight = 0;
        int textGroupIndex = 0;
        int white = 0;
        Paint p = new Paint();
        int previousRowKind = 0;
        int textRight = 0;
        for(int h = 0; h < bitmap.getHeight(); h++) {
            // The first pixel of each row is the reference, so a row counts as uniform only if
            // every pixel equals it and is neither white nor black.
            int refColor = -1;
            boolean whiteRow = true;
            boolean textRow = true;
            for(int w = 0; w < bitmap.getWidth(); w++) {
                int color = bitmap.getPixel(w, h);
                if(w == 0) {
                    refColor = color;
                }
                // 흰색 또는 검정색이 아닌 픽셀
                boolean content = !(color == Color.WHITE || (Color.red(color) == 0 && Color.blue(color) == 0 && Color.green(color) == 0));
                if(content) {
                    whiteRow = false;
                } else {
                    textRow = false;
                }

                if(refColor != color) {
                    textRow = false;
                }

                // textRow turns false at the first pixel that breaks the row's uniformity. From
                // then on, every content pixel further right moves textRight to it, giving the
                // group's rightmost content x.
                if(!whiteRow && !textRow && content) {
                    if(textRight < w) {
                        textRight = w;
                    }
                }
            }
            // Kinds are 1 white, 0 uniform non-background, and 2 mixed; only kind 2 rows add to
            // the group height.
            int rowKind = 1;
            if(whiteRow) {
                rowKind = 1;
                white++;
                p.setColor(Color.RED);
            } else if(textRow) {
                rowKind = 0;
                p.setColor(Color.BLUE);
                // white is reset by a text row and when a group closes, so each group counts only
                // the white rows since the row that closed the group before it.
                white = 0;
            } else {
                rowKind = 2;
                textHeight++;
            }
            // Closing only on leaving kind 2 keeps consecutive mixed rows together as one group.
            if(previousRowKind != rowKind && previousRowKind == 2) {
                whiteHeights[textGroupIndex] = white;
                textHeights[textGroupIndex] = textHeight;
                textWidths[textGroupIndex] = textRight;
                textHeight = 0;
                textRight = 0;
                // The closing row was already counted by white++ when it is white, so restarting
                // at 1 keeps it as the first white row of the next group.
                white = whiteRow ? 1 : 0;
                textGroupIndex++;
            }
            previousRowKind = rowKind;
        }
        return textGroupIndex;
    }

    public static Bitmap loadBitmapFromView(View v) {
        // Sizes come from layout params, so the view needs explicit positive pixel width and
        // height; wrap or match values are negative and Bitmap.createBitmap rejects them.
        Bitmap b = Bitmap.createBitmap( v.getLayoutParams().width, v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Re-applies the view's current bounds before drawing so the canvas captures it at its
        // present size and position.
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        return b;
    }

}
