/*
 * Loads a project description into one instance per project id and turns its layout blocks into
 * Android view trees. The description is a JSON document read from app assets, an HTTP endpoint or
 * a cached file. getBlockJson picks a block's layout among theme, tablet, landscape and default
 * variants. constructLayer then runs constructLayer1, which recursively creates a
 * WildCardFrameLayout per node and gathers ReplaceRules and triggers into a fresh WildCardMeta,
 * and afterwards constructLayer2, which links nodes by name once every view exists. applyRule
 * later binds a data object by passing each collected rule to applyRuleCore, while static fields
 * shared by every project instance hold host callbacks, display flags and SKETCH_WIDTH, the design
 * width that layout numbers are expressed against.
 */
package kr.co.ralnodor.devil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.extension.ExtensionConstructor;
import kr.co.ralnodor.devil.extra.FlexScreen;
import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.view.WildCardEditText;
import kr.co.ralnodor.devil.view.WildCardStrip;
import kr.co.ralnodor.devil.view.WildCardTimer;
import kr.co.ralnodor.lang.Lang;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * Instances hold one project's parsed maps and screens; static members hold hooks, flags and the
 * sketch width, shared by every project at once.
 */
public class WildCardConstructor {

    private static final String TAG = "WildCardConstructor";
    /**
     * Read by getBlockJson to decide whether theme variants are consulted. initWithProject
     * overwrites it from the project's use_theme flag, and since it is static the value applies to
     * every project instance.
     */
    public static boolean useTheme = false;
    /**
     * Set to false by initWithLocal and to true by both initWithOnLine overloads, so it reflects
     * whichever initialisation ran last.
     */
    public static boolean onLineMode = false;
    public static boolean localImageMode = false;
    /**
     * Changed only when a loaded project carries default_word_wrap; otherwise it keeps the value
     * from an earlier load.
     */
    public static boolean defaultWordWrap = false;
    public static boolean HARDWARE_ACCELERATION = true;

    /**
     * Both are assigned together by setOnNetworkImageCall. networkImageLoader also carries the
     * HTTP fetch that both initWithOnLine overloads call, so it must be registered before either
     * runs.
     */
    public static Class imageViewClass = null;
    public static ImageLoader networkImageLoader = null;


    protected final static String STUMP = "stump";
    WildCardAnalytics wildCardAnalytics;
    TextEditChangeLinstener textEditChangeLinstener = null;

    /**
     * One instance per project id, created lazily by getInstance; a null id is accepted as a key
     * because HashMap allows it.
     */
    private static Map<String, WildCardConstructor> instanceMap = new HashMap<>();
    /**
     * Id used by the no-argument getInstance. Every getInstance(id) call and each init method
     * reassign it, so it follows the most recently requested project.
     */
    public static String defaultProjectId;
    public static Typeface textFont;
    /**
     * Selects the tablet layout maps in getBlockJson and supportedOrientationIsLandscape and is
     * stored as Y or N in preferences. Nothing in this class assigns it, so the host must set it
     * before layouts are resolved.
     */
    public static boolean IS_TABLET;
    public static CustomActionCallback customActionCallback;
    public static CustomExtension customExtension;
    public static TextTranslater textTranslater;

    /**
     * Needed by text nodes: constructLayer1 calls it without a null check whenever a node has a
     * textSpec, and again when no custom textFont is set.
     */
    protected static TextProcessCallback textProcessCallback;
    protected static TextViewCreatedCallback textViewCreatedCallback;

    /**
     * Default layouts keyed by block id or asset name. The tablet, landscape and tablet-landscape
     * maps hold the same kind of entries and are tried first by getBlockJson. The theme map nests
     * one level deeper: asset, then theme name, then variant.
     */
    private JSONObject cloudJsonMap = null;
    private JSONObject themeCloudJsonMap = null;
    private JSONObject tabletCloudJsonMap = null;
    private JSONObject landscapeCloudJsonMap = null;
    private JSONObject tabletLandscapeCloudJsonMap = null;
    /**
     * Screen id to screen object. Each screen has a list of entries carrying block_id, optional
     * header, footer and inside-footer block ids, and a splash flag.
     */
    private JSONObject screenMap = null;
    /**
     * Block id to block metadata such as name and fit_to_screen; the layout JSON itself sits in
     * the cloud maps under the same id.
     */
    private JSONObject blockMap = null;
    /**
     * Project section of the loaded document; getDeclaredCode reads its declared object.
     */
    private JSONObject project = null;
    /**
     * Handed to DynamicAsset after an online load so the listed resources are downloaded.
     */
    private JSONArray resourceList = null;


    public static void setDefaultProjectId(String p_defaultProjectId) {
        defaultProjectId = p_defaultProjectId;
    }

    public static void setOnNetworkImageCall(Class<? extends ImageView> a_imageViewClass, ImageLoader p_imageLoader) {
        imageViewClass = a_imageViewClass;
        networkImageLoader = p_imageLoader;
    }

    public static void setOnCustomAction(CustomActionCallback pCustomActionCallback) {
        customActionCallback = pCustomActionCallback;
    }

    public static void setOnCustomExtension(CustomExtension pCustomExtension) {
        customExtension = pCustomExtension;
    }

    public static void setTextProcessCallback(TextProcessCallback p_textProcessCallback) {
        textProcessCallback = p_textProcessCallback;
    }

    public static TextProcessCallback getTextProcessCallback() {
        return textProcessCallback;
    }

    public static void setTextViewCreatedCallback(TextViewCreatedCallback p_textViewCreatedCallback) {
        textViewCreatedCallback = p_textViewCreatedCallback;
    }

    public static void setTextTranslater(TextTranslater p_textTranslater) {
        textTranslater = p_textTranslater;
    }

    public void setTextEditChangeLinstener(TextEditChangeLinstener pTextEditChangeLinstener) {
        textEditChangeLinstener = pTextEditChangeLinstener;
    }

    public TextEditChangeLinstener getTextEditChangeLinstener() {
        return textEditChangeLinstener;
    }

    public void setWildCardAnalytics(WildCardAnalytics pWildCardAnalytics) {
        wildCardAnalytics = pWildCardAnalytics;
    }

    public static WildCardConstructor getInstance() {
        return getInstance(defaultProjectId);
    }

    /**
     * Creates the instance on first request, then makes this id the default, so later no-argument
     * calls and the init methods address the same project.
     */
    public static WildCardConstructor getInstance(String pProjectId) {
        if (instanceMap.get(pProjectId) == null) {
            instanceMap.put(pProjectId, new WildCardConstructor());
        }
        // Reassigned even when the instance already existed, so merely looking up another project
        // switches the default for everything that calls getInstance().
        defaultProjectId = pProjectId;
        return instanceMap.get(pProjectId);
    }

    /****************************************************************************************************
     *
     *  Initialize
     *
     */

    public JSONObject getBlockJson(String assetName) {

        return getBlockJson(assetName, false);
    }

    /**
     * Resolves an asset's layout in fixed priority: theme variants first, then the plain maps.
     * Theme variants are tried only when useTheme is on and Jevil reports a THEME value. Within
     * each group tablet-landscape beats tablet, tablet beats landscape, and landscape beats
     * default. For example, a tablet in landscape whose block exists only in tabletCloudJsonMap
     * gets that entry. Returns null when no map holds the asset.
     */
    public JSONObject getBlockJson(String assetName, boolean pLandscapeMode) {
        JSONObject jsonObject = null;

        if (useTheme) {
            // The theme is read from the script engine on every call, so a changed THEME affects
            // the next lookup without a reload.
            String theme = Jevil.get("THEME");
            if (theme != null) {
                if (themeCloudJsonMap != null && themeCloudJsonMap.optJSONObject(assetName) != null) {
                    JSONObject root = themeCloudJsonMap.optJSONObject(assetName);
                    JSONObject themeJsonRoot = root.optJSONObject(theme);
                    // A theme entry without the requested theme name leaves jsonObject null and
                    // falls through to the plain maps.
                    if (themeJsonRoot != null) {
                        //tablet
                        if (IS_TABLET && pLandscapeMode && themeJsonRoot.optJSONObject("tablet_landscape_cloud_json") != null) {
                            jsonObject = themeJsonRoot.optJSONObject("tablet_landscape_cloud_json");
                        } else if (IS_TABLET && themeJsonRoot.optJSONObject("tablet_cloud_json") != null) {
                            jsonObject = themeJsonRoot.optJSONObject("tablet_cloud_json");
                        } else if (pLandscapeMode && themeJsonRoot.optJSONObject("landscape_cloud_json") != null) {
                            jsonObject = themeJsonRoot.optJSONObject("landscape_cloud_json");
                        } else if (themeJsonRoot.optJSONObject("cloud_json") != null) {
                            jsonObject = themeJsonRoot.optJSONObject("cloud_json");
                        }
                    }
                }
            }
        }

        //theme block 없이 작업한 label일 경우
        if (jsonObject == null) {
            //tablet
            if (IS_TABLET && pLandscapeMode && tabletLandscapeCloudJsonMap.optJSONObject(assetName) != null) {
                jsonObject = tabletLandscapeCloudJsonMap.optJSONObject(assetName);
            } else if (IS_TABLET && tabletCloudJsonMap.optJSONObject(assetName) != null) {
                jsonObject = tabletCloudJsonMap.optJSONObject(assetName);
            } else if (pLandscapeMode && landscapeCloudJsonMap.optJSONObject(assetName) != null) {
                jsonObject = landscapeCloudJsonMap.optJSONObject(assetName);
            } else if (cloudJsonMap.optJSONObject(assetName) != null) {
                jsonObject = cloudJsonMap.optJSONObject(assetName);
            }
        }

        return jsonObject;
    }

    /**
     * Returns the live default map rather than a copy, so edits by the caller change later
     * lookups.
     */
    public JSONObject getAllBlockJson() {
        return cloudJsonMap;
    }



    /**
     * draft 모드에서 block name 에 해당하는 bloack id 를 반환. 상호간 block name 은 중복되지 않는다고 가정.
     * @param pBlockName
     * @return
     */
    public String getBlockIdByName(String pBlockName) {
        // Linear scan in key order. With repeated names the first key yielded wins, and null means
        // no block has the name. Every blockMap entry must be a JSONObject, because optJSONObject
        // returns null otherwise and the chained call fails.
        Iterator<String> keys = blockMap.keys();
        while (keys.hasNext()) {
            String blockId = keys.next();
            if (blockMap.optJSONObject(blockId).optString("name").equals(pBlockName)) {
                return blockId;
            }
        }
        return null;
    }


    /**
     * draft 모드에서 screen name 에 해당하는 screen id 를 반환. 상호간 screen name 은 중복되지 않는다고 가정.
     * @param pScreenName
     * @return
     */
    public String getScreenIdByName(String pScreenName) {
        // Same scan as getBlockIdByName, applied to screenMap.
        Iterator<String> keys = screenMap.keys();
        while (keys.hasNext()) {
            String screenId = keys.next();
            if (screenMap.optJSONObject(screenId).optString("name").equals(pScreenName)) {
                return screenId;
            }
        }
        return null;
    }

    public int getBlockLength(String pScreenId) {
        // pScreenId must exist in screenMap and carry a list array, otherwise the chained calls
        // throw NullPointerException; the same holds for the other screen helpers that chain
        // optJSONObject.
        return screenMap.optJSONObject(pScreenId).optJSONArray("list").length();
    }

    public String getFirstBlockId(String pScreenId) {
        // Uses the first list entry, the same block that firstBlockFitScreenIfTrue and
        // supportedOrientationIsLandscape inspect.
        JSONArray list = screenMap.optJSONObject(pScreenId).optJSONArray("list");
        if(list.length() > 0) {
            return list.optJSONObject(0).optString("block_id");
        }
        return null;
    }

    public boolean firstBlockFitScreenIfTrue(Context pContext, String pScreenId, float p_draft_zoom) throws Exception {
        return firstBlockFitScreenIfTrue(pContext, pScreenId, p_draft_zoom, false);
    }

    /**
     * Returns true only when the screen's first block is flagged fit_to_screen in blockMap. In
     * that case the block's layout for the given orientation first sets SKETCH_WIDTH from its
     * frame width, then is scaled in place by WildCardUtil.fitToScreen with the draft zoom. An
     * empty list or a block with no metadata entry returns false without side effects.
     */
    public boolean firstBlockFitScreenIfTrue(Context pContext, String pScreenId, float p_draft_zoom, boolean pLandscapeMode) throws Exception {
        JSONArray list = screenMap.optJSONObject(pScreenId).optJSONArray("list");
        if(list.length() > 0) {
            String blockId = list.optJSONObject(0).optString("block_id");
            JSONObject blockObj = blockMap.optJSONObject(blockId);
            if(blockObj != null && blockObj.optBoolean("fit_to_screen")) {
                // The layout is looked up by block id, so the cloud maps must be keyed by the same
                // ids as blockMap.
                JSONObject blockJson = getBlockJson(blockId, pLandscapeMode);
                // Runs before fitToScreen, so the global sketch width already reflects this block
                // when the fit is computed.
                updateSketchWidth(pContext, blockJson);
                WildCardUtil.fitToScreen(blockJson, p_draft_zoom);
                return true;
            }
        }
        return false;
    }

    public JSONArray getIfList(String pScreenId) {
        return screenMap.optJSONObject(pScreenId).optJSONArray("list");
    }

    public JSONObject getHeaderBlock(String pScreenId, boolean pLandscapeMode) {
        JSONObject headerBlock = null;
        // The null fallback makes a missing header_block_id yield null instead of an empty string,
        // so the block lookup is skipped and null is returned.
        String headerBlockId = screenMap.optJSONObject(pScreenId).optString("header_block_id", null);
        if(headerBlockId != null) {
            headerBlock = getBlockJson(headerBlockId, pLandscapeMode);
        }
        return headerBlock;
    }

    public JSONObject getFooterBlock(String pScreenId, boolean pLandscapeMode) {
        JSONObject footerBlock = null;
        // Same null-fallback pattern as the header lookup.
        String footerBlockId = screenMap.optJSONObject(pScreenId).optString("footer_block_id", null);
        if(footerBlockId != null) {
            footerBlock = getBlockJson(footerBlockId, pLandscapeMode);
        }
        return footerBlock;
    }

    public JSONObject getInsideFooterBlock(String pScreenId, boolean pLandscapeMode) {
        JSONObject insideFooterBlock = null;
        String insideFooterBlockId = screenMap.optJSONObject(pScreenId).optString("inside_footer_block_id");
        if(insideFooterBlockId != null) {
            insideFooterBlock = getBlockJson(insideFooterBlockId, pLandscapeMode);
        }
        return insideFooterBlock;
    }

    public JSONObject getBlock(String pBlockId) {
        return blockMap.optJSONObject(pBlockId);
    }

    public JSONObject getScreen(String pScreenId) {
        // The only screen getter that guards a null screenMap, so it can be called before any
        // project is loaded and then returns null.
        if(screenMap == null) return null;
        return screenMap.optJSONObject(pScreenId);
    }

    /**
     * Picks the screen whose splash flag is true, not the first key. With several splash screens
     * the first in key order wins; with none it returns null.
     */
    public String getFirstScreenId() {
        Iterator<String> keys = screenMap.keys();
        while (keys.hasNext()) {
            String screenId = keys.next();
            if (screenMap.optJSONObject(screenId).optBoolean("splash")) {
                return screenId;
            }
        }
        return null;
    }

    /**
     * Unlike the other overloads this reads only the default map and expects the layout nested
     * under a cloudJson key. It then searches that tree for the layer whose name equals
     * pRootLayerId, returning null if the block or the layer is absent.
     */
    public JSONObject getBlockJson(String pBlockName, String pRootLayerId) {
        JSONObject jsonObject = null;
        if (cloudJsonMap.optJSONObject(pBlockName) != null) {
            JSONObject jsonRoot = cloudJsonMap.optJSONObject(pBlockName).optJSONObject("cloudJson");
            jsonObject = findJsonRoot(jsonRoot, pRootLayerId);
        }
        return jsonObject;
    }

    // 프로젝트에 선언된 코드를 줄 단위로 이어 붙여 반환
    public String getDeclaredCode() {
        // Each declared value is followed by a newline, in the order keys() yields them. For
        // example, values f() and g() give f(), newline, g(), newline. project must be loaded and
        // contain declared, or this throws NullPointerException.
        JSONObject declared = project.optJSONObject("declared");
        Iterator<String> keys = declared.keys();
        String code = "";
        while (keys.hasNext()) {
            code = code + declared.optString(keys.next()) + "\n";
        }
        return code;
    }

    /**
     * Depth-first and pre-order: the node itself is tested before its layers, and layers are
     * searched in array order, so the first match in that order is returned. Null input or no
     * match yields null. Layer entries that are not objects become null and are rejected by the
     * first check.
     */
    public JSONObject findJsonRoot(JSONObject pJsonRoot, String pRootLayerId) {
        if (pJsonRoot == null) return (null);
        if (pJsonRoot.optString("name").equals(pRootLayerId)) {
            return pJsonRoot;
        }
        JSONArray layers = pJsonRoot.optJSONArray("layers");
        if (layers != null) {
            for (int i = 0; i < layers.length(); i++) {
                JSONObject root = findJsonRoot(layers.optJSONObject(i), pRootLayerId);
                if (root != null) {
                    return (root);
                }
            }
        }
        return (null);
    }

    /**
     * Kept per project instance; only the two accessors below touch it in this class.
     */
    private Activity currentActivity;

    public void setCurrentActivity(Activity pCurrentActivity) {
        currentActivity = pCurrentActivity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Host bridge for image loading and HTTP. This class calls only onHttp(String,
     * WildCardHttpResponse) and treats a null JSONObject in the response as a failed fetch.
     */
    public interface ImageLoader {
        void onLoad(WildCardMeta pWildCardMeta, ImageView pImageView, String pImageUrl, boolean pFullSize);
        void onLoadWithSize(WildCardMeta pWildCardMeta, ImageView pImageView, String pImageUrl, boolean pFullSize, ReplaceRuleImage.ReplaceRuleImageCallback pReplaceRuleImageCallback);
        void onHttp(String pFrom, String pMethod, Map<String, String> pHeaders, JSONObject pParams, WildCardHttpResponse p_wildCardHttpResponse);
        void onHttp(String pFrom, WildCardHttpResponse p_wildCardHttpResponse);
        void onHttpPost(String pFrom, Map<String, String> pHeaders, JSONObject pParams, WildCardHttpResponse p_wildCardHttpResponse);
        void onHttpPut(String pFrom, Map<String, String> pHeaders, JSONObject pParams, WildCardHttpResponse p_wildCardHttpResponse);
        void onHttpGet(String pFrom, Map<String, String> pHeaders, WildCardHttpResponse p_wildCardHttpResponse);
        void onHttpPost(String pFrom, Map<String, String> pHeaders, byte[] pData, WildCardHttpResponse p_wildCardHttpResponse);
    }

    /**
     * Host hook registered through setOnCustomExtension: onCreate returns a view for a node's JSON
     * and onUpdate receives that view together with bound data.
     */
    public interface CustomExtension {
        View onCreate(Context pContext, WildCardMeta pWildCardMeta, JSONObject jsonObject);
        void onUpdate(Context pContext, View pView, WildCardMeta pWildCardMeta, JSONObject jsonObject, NativeObject pData);
    }

    public interface WildCardHttpResponse {
        void onResponse(JSONObject jsonObject);
    }

    public interface CustomActionCallback {
        void onAction(Context pContext, WildCardMeta pWildCardMeta, String pAction, List<String> pParameters, View pView);
    }

    /**
     * Design width in sketch units. It starts at 360 and is raised by updateSketchWidth for wider
     * blocks. Being static, it changes convertPixcelToSketch and the chain margins in
     * constructLayer2 for every later build.
     */
    protected static int SKETCH_WIDTH = 360;

    public interface InitComplete {
        void onComplete(boolean pSuccess);
    }

    /**
     * Reads json/<projectId>.json from the app assets on the calling thread and applies it to the
     * instance registered for that id, because setDefaultProjectId runs before initWithProject
     * resolves getInstance(). Any failure, such as a missing asset, malformed JSON or a
     * preferences error, is only logged through WildCardTrace and nothing is reported to the
     * caller.
     */
    public void initWithLocal(Context pContext, String pProjectId) {

        try {
            setDefaultProjectId(pProjectId);
            onLineMode = false;
            InputStream is = pContext.getAssets().open("json/" + pProjectId + ".json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder stringBuilder = new StringBuilder();

            String str = "";
            // Lines are joined without separators, which leaves the JSON intact because line
            // breaks between tokens are only whitespace and JSON strings cannot contain raw line
            // breaks.
            while ((str = reader.readLine()) != null) {
                stringBuilder.append(str);
            }
            is.close();
            JSONObject jsonObject = new JSONObject(stringBuilder.toString());
            initWithProject(pContext, pProjectId, jsonObject);
        } catch (Exception e) {
            WildCardTrace.e(e);
        }
    }

    /**
     * Copies each top-level section of a project document into the instance returned by
     * getInstance(); the callers have just made that the instance for pProjectId. Missing sections
     * become null. It then records device and app details in SharedPreferences under keys suffixed
     * with the project id, and finally loads or releases language data.
     */
    private void initWithProject(Context pContext, String pProjectId, JSONObject jsonObject) throws Exception {
        WildCardConstructor.getInstance().cloudJsonMap = jsonObject.optJSONObject("cloudJsonMap");
        WildCardConstructor.getInstance().tabletCloudJsonMap = jsonObject.optJSONObject("tabletCloudJsonMap");
        WildCardConstructor.getInstance().landscapeCloudJsonMap = jsonObject.optJSONObject("landscapeCloudJsonMap");
        WildCardConstructor.getInstance().tabletLandscapeCloudJsonMap = jsonObject.optJSONObject("tabletLandscapeCloudJsonMap");
        WildCardConstructor.getInstance().themeCloudJsonMap = jsonObject.optJSONObject("themeCloudJsonMap");
        // useTheme is static, so this sets the flag for every project, not only the instance named
        // on the left.
        WildCardConstructor.getInstance().useTheme = jsonObject.optBoolean("use_theme");
        WildCardConstructor.getInstance().screenMap = jsonObject.optJSONObject("screenMap");
        // The document's block section becomes blockMap.
        WildCardConstructor.getInstance().blockMap = jsonObject.optJSONObject("block");
        WildCardConstructor.getInstance().project = jsonObject.optJSONObject("project");
        WildCardConstructor.getInstance().resourceList = jsonObject.optJSONArray("resource_list");

        // devil fcm 연동을 위해
        SharedPreferences pref =  pContext.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // The token stored under FCM is copied into a per-project key, or an empty string when
        // none has been stored yet.
        String fcm = pref.getString("FCM", "");
        // commit() writes synchronously, so the values are persisted before language parsing
        // starts. getPackageInfo throws for an unknown package name, and that exception propagates
        // out of this method.
        pref.edit()
                .putString("UDID_" + pProjectId, Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID))
                .putString("MODEL_" + pProjectId, Build.MODEL)
                .putString("OS_" + pProjectId, "Android")
                .putString("OS_VERSION_" + pProjectId, String.valueOf(Build.VERSION.SDK_INT))
                .putString("APP_VERSION_" + pProjectId, pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).versionName)
                .putString("IS_TABLET_" + pProjectId, IS_TABLET ? "Y" : "N")
                .putString("PACKAGE_" + pProjectId, pContext.getPackageName())
                .putString("PROJECT_ID_" + pProjectId, "" + pProjectId)
                .putString("FCM_" + pProjectId, fcm)
                .putString("DEVIL_X_ACCESS_TOKEN_" + pProjectId, pref.getString("x-access-token_1605234988599", ""))
                .putString("MANUFACTURER_" + pProjectId, Build.MANUFACTURER).commit();

        // Exactly one of parseLanguage or release runs on every load. The language_collect_prod
        // flag is passed to parseLanguage as its second argument.
        if (jsonObject.has("language")) {
            JSONObject language = jsonObject.optJSONObject("language");
            boolean multiLang = jsonObject.optBoolean("language_collect_prod");
            Lang.parseLanguage(language, multiLang);
        } else {
            Lang.release();
        }
        // Absent key leaves defaultWordWrap as it was rather than resetting it.
        if (jsonObject.has("default_word_wrap")) {
            defaultWordWrap = jsonObject.optBoolean("default_word_wrap");
        }
    }

    /**
     * Fetches the project document over HTTP and completes asynchronously. On success it applies
     * the document, downloads the listed resources and reports DynamicAsset's success flag. A null
     * response or any exception reports false. Unlike the versioned overload, nothing is cached to
     * disk here.
     */
    public void initWithOnLine(Context pContext, String pProjectId, InitComplete pInitComplete) {
        setDefaultProjectId(pProjectId);
        onLineMode = true;

        String from = "https://console-api.project-service.example/api/project/" + pProjectId;
        // Final copies so the anonymous callback can capture them.
        final Context fcontext = pContext;
        final String fProjectId = pProjectId;
        final InitComplete fInitComplete = pInitComplete;
        // networkImageLoader must be set through setOnNetworkImageCall first. resourceList is read
        // from this instance after initWithProject has filled the default instance. If an
        // exception is thrown, it is printed and pInitComplete gets false.
        networkImageLoader.onHttp(from, new WildCardHttpResponse() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    if(jsonObject != null) {
                        initWithProject(fcontext, fProjectId, jsonObject);
                        // pInitComplete fires from DynamicAsset's callback, so callers hear about
                        // completion only after both the maps and the resources are in place.
                        DynamicAsset.getInstance().download(fcontext, resourceList, new DynamicAsset.DownloadCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                fInitComplete.onComplete(success);
                            }
                        });
                    } else {
                        fInitComplete.onComplete(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fInitComplete.onComplete(false);
                }
            }
        });
    }

    /**
     * Writes the document as text to last.json in the app data directory, replacing earlier
     * content. The same file serves every project id, so it holds only the most recently saved
     * project. Errors are printed and swallowed.
     */
    public void saveProject(Context pContext, JSONObject jsonObject) {
        String path = pContext.getDataDir().getAbsolutePath() + "/last.json";
        try {
            File file = new File(path);
            if(!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            fos.write((jsonObject.toString()).getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads last.json back and parses it as UTF-8 JSON. Returns null when the file is absent or
     * when reading or parsing fails.
     */
    public JSONObject loadProject(Context pContext) {
        String path = pContext.getDataDir().getAbsolutePath() + "/last.json";
        try {
            File file = new File(path);
            if(file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                byte[] data = new byte[(int) file.length()];
                fis.read(data);
                fis.close();
                String str = new String(data, "utf-8");
                return new JSONObject(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Versioned variant that fetches the document for one project version. A successful fetch is
     * cached with saveProject before being applied and is followed by the resource download. When
     * the fetch yields null it falls back to the cached last.json, applies it and reports true
     * without downloading resources. It reports false when no cache exists or an exception occurs.
     */
    public void initWithOnLine(Context context, String project, String version, InitComplete pInitComplete) {
        setDefaultProjectId(project);
        onLineMode = true;
        final Context fcontext = context;
        final InitComplete fInitComplete = pInitComplete;
        final String fProjectId = project;
        String from = "https://img.project-service.example/dist/" + project + "/" + version +"/json/" + project+".json";
        networkImageLoader.onHttp(from, new WildCardHttpResponse() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    if (jsonObject != null) {
                        // Saved before initWithProject, so the cache is written even if applying
                        // the document then throws.
                        saveProject(fcontext, jsonObject);
                        initWithProject(fcontext, fProjectId, jsonObject);
                        DynamicAsset.getInstance().download(fcontext, resourceList, new DynamicAsset.DownloadCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                fInitComplete.onComplete(success);
                            }
                        });
                    } else {
                        // No project id is checked here; whichever project was saved last is
                        // applied under fProjectId.
                        JSONObject jsonObject2 = loadProject(fcontext);
                        if(jsonObject2 != null) {
                            initWithProject(fcontext, fProjectId, jsonObject2);
                            fInitComplete.onComplete(true);
                        } else {

                            fInitComplete.onComplete(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fInitComplete.onComplete(false);
                }
            }
        });
    }

    public JSONObject getProject() {
        return project;
    }

    public static String getDefaultProjectId() {
        return defaultProjectId;
    }

    /**
     * Returns the same list as getIfList.
     */
    public JSONArray getScreenIfList(String pScreenId) {
        return screenMap.optJSONObject(pScreenId).optJSONArray("list");
    }

    public interface WildCardAnalytics {
        void onEvent(String pCategory, String pAction, String pLabel, JSONObject pParameters);
    }


    public static int convertSketchToPixel(Context pContext, float pSketchPixel) {
        return WildCardUtil.convertSketchToPixel(pContext, pSketchPixel);
    }

    /**
     * Inverse of the sketch scale: SKETCH_WIDTH times pixels divided by screen width. For example,
     * with SKETCH_WIDTH 360 on a 1080 px wide screen, 540 px becomes 180 sketch units.
     */
    public static float convertPixcelToSketch(Context pContext, float pPixel) {
        return SKETCH_WIDTH * pPixel / FlexScreen.getInstance().getScreenWidth();
    }


    /*****************************************************************************************************
     *
     *   Constructor
     */
    private static void constructLayer2(Context pContext, ViewGroup pParentViewGroup, JSONObject pJsonLayer, JSONObject pParentJsonLayer, WildCardMeta pWildCardMeta, int a_recursive_level, int a_arrayPosition) {
        JSONObject jsonExtension = pJsonLayer.optJSONObject("extension");

        /*
         * hNextTo / hPrevTo / vNextTo : 지정된 node 와 자신을 margin 만큼 떨어뜨려 연결 (chain type 0 / 2 / 1).
         */
        if (pJsonLayer.has("hNextTo")) {

            String leftNodeName = pJsonLayer.optString("hNextTo");
            String selfNodeName = pJsonLayer.optString("name");
            // The node named by hNextTo goes first in the chain and this node second. An unknown
            // hNextTo name aborts the build with a RuntimeException.
            final View leftView = pWildCardMeta.generatedViews.get(leftNodeName);
            if (leftView == null) {
                throw new RuntimeException(String.format("(Layout Rule)Node name '%s' is not exists.", leftNodeName));
            } else if (selfNodeName == null) {
                throw new RuntimeException(String.format("(Layout Rule)Node name '%s' is not exists.", selfNodeName));
            }
            View rightView = pWildCardMeta.generatedViews.get(selfNodeName);
            // Margin is given in sketch units and defaults to 0.
            final int hNextToMargin = pJsonLayer.optInt("hNextToMargin", 0);

            // The next steps turn a sketch margin into pixels scaled to the real screen width. dp
            // is the sketch width in pixels at this density, px1 is the screen width divided by
            // that, and the margin in pixels is multiplied by px1. For example, density 2,
            // SKETCH_WIDTH 360 and a 1080 px screen give dp 720 and px1 1.5, so a margin of 10
            // becomes 20 px and then 30 px.
            float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    SKETCH_WIDTH, pContext.getResources().getDisplayMetrics());
            float px1 = FlexScreen.getInstance().getScreenWidth() / dp;

            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    hNextToMargin, pContext.getResources().getDisplayMetrics());

            // The compound assignment narrows back to int, dropping any fraction.
            px *= px1;
            pWildCardMeta.addNextChain(leftView, rightView, px, WildCardMeta.NEXT_TYPE_HORIZONTAL);

            ((WildCardFrameLayout) leftView.getParent()).setMeta(pWildCardMeta);
        }

        // Mirror of hNextTo: the node named by hPrevTo is passed first and this node second, with
        // the PREV chain type and the same margin conversion.
        if (pJsonLayer.has("hPrevTo")) {
            String rightNodeName = pJsonLayer.optString("hPrevTo");
            String selfNodeName = pJsonLayer.optString("name");
            View rightView = pWildCardMeta.generatedViews.get(rightNodeName);
            View leftView = pWildCardMeta.generatedViews.get(selfNodeName);

            if (rightView == null) {
                throw new RuntimeException(String.format("(Layout Rule)Node name '%s' is not exists.", rightNodeName));
            } else if (selfNodeName == null) {
                throw new RuntimeException(String.format("(Layout Rule)Node name '%s' is not exists.", selfNodeName));
            }

            final int hPrevToMargin = pJsonLayer.optInt("hPrevToMargin", 0);

            float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    SKETCH_WIDTH, pContext.getResources().getDisplayMetrics());
            float px1 = FlexScreen.getInstance().getScreenWidth() / dp;

            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    hPrevToMargin, pContext.getResources().getDisplayMetrics());

            px *= px1;
            pWildCardMeta.addNextChain(rightView, leftView, px, WildCardMeta.NEXT_TYPE_HORIZONTAL_PREV);

            ((WildCardFrameLayout) rightView.getParent()).setMeta(pWildCardMeta);
        }

        // The named node is the upper one and this node goes below it, with the vertical margin
        // converted exactly as for the horizontal rules.
        if (pJsonLayer.has("vNextTo")) {
            String upperNodeName = pJsonLayer.optString("vNextTo");
            String selfNodeName = pJsonLayer.optString("name");

            final View upperView = pWildCardMeta.generatedViews.get(upperNodeName);
            View belowView = pWildCardMeta.generatedViews.get(selfNodeName);

            if (upperView == null) {
                throw new RuntimeException(String.format("(Layout Rule)Node name '%s' is not exists.", upperNodeName));
            } else if (selfNodeName == null) {
                throw new RuntimeException(String.format("(Layout Rule)Node name '%s' is not exists.", selfNodeName));
            }

            final int vNextToMargin = pJsonLayer.optInt("vNextToMargin", 0);


            float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    SKETCH_WIDTH, pContext.getResources().getDisplayMetrics());
            float px1 = FlexScreen.getInstance().getScreenWidth() / dp;

            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    vNextToMargin, pContext.getResources().getDisplayMetrics());

            px *= px1;

            pWildCardMeta.addNextChain(upperView, belowView, px, WildCardMeta.NEXT_TYPE_VERTICAL);

            ((WildCardFrameLayout) upperView.getParent()).setMeta(pWildCardMeta);
        }

        String pName = pJsonLayer.optString("name");

        // Expects the strip node's first child to be a WildCardStrip and links it to the first
        // child of the node named by vp. If that child is not a ViewPager, no link is made; a
        // missing node name throws instead.
        if (pJsonLayer.has("strip")) {
            JSONObject stripJson = pJsonLayer.optJSONObject("strip");
            WildCardStrip stripView = (WildCardStrip) ((ViewGroup) pWildCardMeta.generatedViews.get(pName)).getChildAt(0);
            String vpName = stripJson.optString("vp");
            View vpView = ((ViewGroup) pWildCardMeta.generatedViews.get(vpName)).getChildAt(0);
            if (vpView instanceof ViewPager) {
                stripView.setViewPager((ViewPager) vpView);
            }
        }

        // These stay null unless the node has arrayContent, and targetNode alone gates the skip
        // check in the loop.
        String targetNodePrefix = null;
        String targetNodeSurfix = null;
        String targetNodeSelected = null;
        String targetNode = null;
        String targetNode4 = null;
        String targetNode5 = null;
        String targetNode6 = null;
        String targetNode7 = null;
        String targetNode8 = null;
        String targetNode9 = null;
        String targetNode10 = null;
        String targetNode11 = null;
        String targetNode12 = null;

        // Children whose names appear among these target fields are left out of this pass.
        if (pJsonLayer.has("arrayContent")) {
            JSONObject arrayObj = pJsonLayer.optJSONObject("arrayContent");
            targetNode = arrayObj.optString("targetNode");
            targetNodePrefix = arrayObj.optString("targetNodePrefix");
            targetNodeSurfix = arrayObj.optString("targetNodeSurfix");
            targetNodeSelected = arrayObj.optString("targetNodeSelected");
            targetNode4 = arrayObj.optString("targetNode4");
            targetNode5 = arrayObj.optString("targetNode5");
            targetNode6 = arrayObj.optString("targetNode6");
            targetNode7 = arrayObj.optString("targetNode7");
            targetNode8 = arrayObj.optString("targetNode8");
            targetNode9 = arrayObj.optString("targetNode9");
            targetNode10 = arrayObj.optString("targetNode10");
            targetNode11 = arrayObj.optString("targetNode11");
            targetNode12 = arrayObj.optString("targetNode12");
        }

        JSONArray layers = pJsonLayer.optJSONArray("layers");

        for (int i = 0; layers != null && i < layers.length(); i++) {
            final JSONObject layerJson = layers.optJSONObject(i);
            String childNodeName = layerJson.optString("name");

            // Checked only when arrayContent exists; a match on any of the thirteen target names
            // skips the child.
            if(targetNode != null) {
                if (childNodeName.equals(targetNode)) {
                    continue;
                } else if (childNodeName.equals(targetNodeSurfix)) {
                    continue;
                } else if (childNodeName.equals(targetNodePrefix)) {
                    continue;
                } else if (childNodeName.equals(targetNodeSelected)) {
                    continue;
                } else if (childNodeName.equals(targetNode4)) {
                    continue;
                } else if (childNodeName.equals(targetNode5)) {
                    continue;
                } else if (childNodeName.equals(targetNode6)) {
                    continue;
                } else if (childNodeName.equals(targetNode7)) {
                    continue;
                } else if (childNodeName.equals(targetNode8)) {
                    continue;
                } else if (childNodeName.equals(targetNode9)) {
                    continue;
                } else if (childNodeName.equals(targetNode10)) {
                    continue;
                } else if (childNodeName.equals(targetNode11)) {
                    continue;
                } else if (childNodeName.equals(targetNode12)) {
                    continue;
                }
            }

            // extension 중 type 5, 6 만 자식 노드를 구성
            if (jsonExtension != null) {
                // Evaluated on this node's own extension, so for any other extension type none of
                // the children get a second pass.
                if (ExtensionConstructor.getExtensionType(jsonExtension) != ExtensionConstructor.CHECKBOX && ExtensionConstructor.getExtensionType(jsonExtension) != ExtensionConstructor.PROGRESS_BAR) {
                    continue;
                }
            }

            // Ignored children are skipped in both passes, so they have neither a view nor rules.
            if (layerJson.optBoolean("ignore", false)) {
                continue;
            }

            if (!layerJson.has("fix")) {
                // Recurses with a null parent group because the child views already exist and only
                // relational rules are handled here; the child's index is passed as
                // a_arrayPosition.
                constructLayer2(pContext, null, layers.optJSONObject(i), pJsonLayer, pWildCardMeta, a_recursive_level + 1, i);
            } else {
                JSONObject fixJson = layerJson.optJSONObject("fix");
                // Fixed nodes are placed only when the current script instance belongs to a
                // DevilActivity; otherwise they are left out. The view named by fixNode is passed
                // along with zero offsets.
                Activity currentActivity = JevilInstance.getCurrentInstance().getActivity();
                if (currentActivity instanceof DevilActivity) {
                    String fixNodeName = fixJson.optString("fixNode");
                    View fixView = fixNodeName != null ? pWildCardMeta.getView(fixNodeName) : null;
                    ((DevilActivity) currentActivity).addFixedView(layerJson, 0, 0, fixView);
                }
            }
        }
    }

    /**
     * Uses the default instance's portrait layout for the asset.
     */
    public static View constructLayer(Context pContext, ViewGroup pParentViewGroup, String pAssetName) {
        return constructLayer(pContext, pParentViewGroup, WildCardConstructor.getInstance().getBlockJson(pAssetName));
    }


    /**
     * Sets the global SKETCH_WIDTH from a block's frame width, never below 360: w 414 gives 414,
     * while w 320 or a missing w gives 360. It then converts the status bar height into sketch
     * units and stores it in WildCardUtil. The block must have a frame object.
     */
    public static void updateSketchWidth(Context pContext, JSONObject jsonObject) {
        int w = jsonObject.optJSONObject("frame").optInt("w");
        if(w > 360) {
            SKETCH_WIDTH = w;
        } else {
            SKETCH_WIDTH = 360;
        }
        int statusHeight = FlexScreen.getInstance().getStatusBarHeight();
        WildCardUtil.SKETCH_STATUS_BAR_HEIGHT = WildCardUtil.convertPixelToSketch(pContext, statusHeight);
    }

    public static View constructLayer(Context pContext, ViewGroup pParentViewGroup, JSONObject jsonObject) {
        return constructLayer(pContext, pParentViewGroup, jsonObject, null);
    }

    public static View constructLayer(Context pContext, ViewGroup pParentViewGroup, String pAssetName, WildCardMeta.WildCardConstructorInstanceCallback pWildCardConstructorInstanceCallback) {
        return constructLayer(pContext, pParentViewGroup, WildCardConstructor.getInstance().getBlockJson(pAssetName), pWildCardConstructorInstanceCallback);
    }

    public static View constructLayer(Context pContext, ViewGroup pParentViewGroup, JSONObject jsonObject, WildCardMeta.WildCardConstructorInstanceCallback pWildCardConstructorInstanceCallback) {
        return constructLayer(pContext, pParentViewGroup, jsonObject, null, null, pWildCardConstructorInstanceCallback);
    }

    /**
     * Builds one view tree from layout JSON and returns its root, which carries the new
     * WildCardMeta under the RidwcMeta tag for applyRule. The first pass creates every view and
     * collects rules and triggers. The second pass needs those views by name, so the two must run
     * in this order. A parent meta, when given, gets this meta appended to its child list.
     */
    protected static View constructLayer(Context pContext, ViewGroup pParentViewGroup, JSONObject jsonObject, WildCardMeta pParentWildCardMeta, String pViewName, WildCardMeta.WildCardConstructorInstanceCallback pWildCardConstructorInstanceCallback) {

        // Computed only while it still holds -1, so the first build fixes the value for later
        // builds.
        if(WildCardStatic.dp1 == -1) {
            WildCardStatic.dp1 = WildCardConstructor.convertSketchToPixel(pContext, 1);
        }

        WildCardMeta wildcardMeta = new WildCardMeta();

        wildcardMeta.wildCardConstructorInstanceCallback = pWildCardConstructorInstanceCallback;
        wildcardMeta.cloudJson = jsonObject;
        wildcardMeta.parentMeta = pParentWildCardMeta;

        if (pParentWildCardMeta != null) {
            if (pParentWildCardMeta.childMetas == null) {
                pParentWildCardMeta.childMetas = new ArrayList<>();
            }
            pParentWildCardMeta.childMetas.add(wildcardMeta);
        }
        View rootView = constructLayer1(pContext, pParentViewGroup, jsonObject, null, wildcardMeta, 0, 0, pWildCardConstructorInstanceCallback);

        // Assigned between the passes, so the second pass already sees the root view on the meta.
        wildcardMeta.rootView = rootView;

        constructLayer2(pContext, pParentViewGroup, jsonObject, null, wildcardMeta, 0, 0);

        rootView.setTag(StaticConfig.RidwcMeta, wildcardMeta);

        return (rootView);
    }

    /**
     * cloudJson 중 frame 설정을 하기 위한 메소드
     *
     * @param pContext    Context
     * @param jsonLayer   node data
     * @return FrameLayout.LayoutParams 해당 node에 설정한 alignment, frame 정보를 통해 frameLayout 의 레이아웃 정보를 생성한다.
     */
    public static FrameLayout.LayoutParams getLayoutParam(Context pContext, JSONObject jsonLayer) {
        final JSONObject frame = jsonLayer.optJSONObject("frame");
        // optDouble yields NaN for a missing key; NaN fails the >= 0 tests below and casts to 0.
        float w = (float) frame.optDouble("w");
        float h = (float) frame.optDouble("h");
        float x = (float) frame.optDouble("x");
        float y = (float) frame.optDouble("y");
        jsonLayer.optString("name");
        String className = jsonLayer.optString("_class");

        int alignment = Gravity.NO_GRAVITY;
        // Text nodes may switch to wrap-content height. Without a frame alignment this happens
        // when there is no textSpec at all, or when the textSpec's combined gravity includes
        // bottom. A frame alignment leaves h as designed.
        if (className.equals("text")) {
            if(frame.has("alignment")) {
                int alignmentLayer = frame.optInt("alignment");
                WildCardMeta.hasGravityBottom(alignmentLayer);
            } else {
                if(jsonLayer.optJSONObject("textSpec") != null) {
                    JSONObject jsonTextLayer = jsonLayer.optJSONObject("textSpec");
                    int valignment = jsonTextLayer.optInt("valignment", 1);
                    int a_halignment = jsonTextLayer.optInt("alignment", 1);
                    // textSpec alignment codes 3, 17 and 5 become LEFT, CENTER_HORIZONTAL and
                    // RIGHT; other values pass through unchanged.
                    if(a_halignment == 3) {
                        a_halignment = Gravity.LEFT;
                    } else if (a_halignment == 17) {
                        a_halignment = Gravity.CENTER_HORIZONTAL;
                    } else if(a_halignment == 5) {
                        a_halignment = Gravity.RIGHT;
                    }

                    // valignment 0, 1 and 2 become TOP, CENTER_VERTICAL and BOTTOM, with 1 as the
                    // default when absent.
                    if(valignment == 0) {
                        valignment = Gravity.TOP;
                    } else if (valignment == 1) {
                        valignment = Gravity.CENTER_VERTICAL;
                    } else if(valignment == 2) {
                        valignment = Gravity.BOTTOM;
                    }


                    int lg = valignment | a_halignment;
                    if(WildCardMeta.hasGravityBottom(lg)) {
                        h = FrameLayout.LayoutParams.WRAP_CONTENT;
                    }
                } else {
                    h = FrameLayout.LayoutParams.WRAP_CONTENT;
                }
            }
        }

        // Negative sizes are layout constants such as WRAP_CONTENT or the -3 marker handled in
        // constructLayer1, so only non-negative values are converted from sketch units.
        if(w >= 0) {
            w = WildCardUtil.convertSketchToPixel(pContext, w);
        }

        if(h >= 0) {
            h = WildCardUtil.convertSketchToPixel(pContext, h);
        }

        x = WildCardUtil.convertSketchToPixel(pContext, x);
        y = WildCardUtil.convertSketchToPixel(pContext, y);
        // Starts as top-left with both offsets applied as margins; a frame alignment replaces the
        // gravity below.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) w, (int) h, Gravity.TOP | Gravity.LEFT);
        // A listed right or centred horizontal alignment drops the x offset, and a listed centred
        // or bottom vertical alignment drops the y offset, leaving that axis to the gravity. For
        // example, RIGHT|TOP keeps only topMargin = y, while LEFT|TOP keeps both margins.
        if (frame.has("alignment")) {
            alignment = frame.optInt("alignment");
            lp.gravity = alignment;
            if (alignment != (Gravity.RIGHT | Gravity.TOP) && alignment !=  (Gravity.RIGHT | Gravity.CENTER_VERTICAL)
                    && alignment !=  (Gravity.RIGHT | Gravity.BOTTOM) && alignment !=  (Gravity.CENTER_HORIZONTAL | Gravity.TOP)
                    && alignment !=  (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL) && alignment !=  (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM)
                    && alignment !=  (Gravity.RIGHT) && alignment !=  (Gravity.CENTER_HORIZONTAL)
            ) {
                lp.leftMargin = (int) x;
            }
            if (alignment != (Gravity.LEFT | Gravity.CENTER_VERTICAL) && alignment !=  (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL)
                    && alignment !=  (Gravity.RIGHT | Gravity.CENTER_VERTICAL) && alignment !=  (Gravity.LEFT | Gravity.BOTTOM)
                    && alignment !=  (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM) && alignment !=  (Gravity.RIGHT | Gravity.BOTTOM)
                    && alignment !=  (Gravity.CENTER_VERTICAL) && alignment !=  (Gravity.BOTTOM)
            ) {
                lp.topMargin = (int) y;
            }
        } else {
            lp.leftMargin = (int) x;
            lp.topMargin = (int) y;
        }
        return lp;
    }

    /**
     * Recursive first pass. It creates a WildCardFrameLayout for the node, registers it by name
     * and sets its layout, then applies features in a fixed order. Each data-bound feature adds a
     * ReplaceRule to the meta's shared list, so rules end up in depth-first document order.
     * Children are built inside this view. Any exception inside the try block goes to
     * DevilExceptionHandler and the node returns null, while its parent's loop moves on to the
     * next child.
     */
    private static View constructLayer1(final Context pContext, ViewGroup pParentViewGroup, JSONObject pJsonLayer, JSONObject pParentJsonLayer, WildCardMeta pWildCardMeta, int a_recursive_level, int a_arrayPosition, WildCardMeta.WildCardConstructorInstanceCallback pWildCardConstructorInstanceCallback) {
        final List<ReplaceRule> replaceRules = pWildCardMeta.replaceRules;
        String className = pJsonLayer.optString("_class");
        String nodeName = pJsonLayer.optString("name");
        final JSONObject trigger = pJsonLayer.optJSONObject("trigger");
        final JSONObject extension = pJsonLayer.optJSONObject("extension");
        final JSONObject frame = pJsonLayer.optJSONObject("frame");

        try {
            /**************************************************************************************************
             * 뷰 생성
             */
            WildCardFrameLayout view = new WildCardFrameLayout(pContext);

            // Registered before anything else so the second pass and later rules can look the view
            // up by node name.
            pWildCardMeta.generatedViews.put(nodeName, view);
            view.setTag(StaticConfig.RidwcName, pJsonLayer.optString("name"));

            JSONObject jsonFrame = pJsonLayer.optJSONObject("frame");


            /**************************************************************************************************
             * 뷰의 레이아웃 설정
             */


            FrameLayout.LayoutParams lp = WildCardConstructor.getLayoutParam(pContext, pJsonLayer);
            int jsonWidth = jsonFrame.optInt("w");
            int jsonHeight = jsonFrame.optInt("h");
            // A width or height of -3, passed through unconverted by getLayoutParam, starts at 0
            // and is recorded on the parent, which must be a WildCardFrameLayout. Width is checked
            // first, so a node with both set to -3 records only its width.
            if(jsonWidth == -3) {
                lp.width = 0;
                ((WildCardFrameLayout) pParentViewGroup).trigger_child_width = view;
            } else if(jsonHeight == -3) {
                lp.height = 0;
                ((WildCardFrameLayout) pParentViewGroup).trigger_child_height = view;
            }

            if (pJsonLayer.has("margin")) {
                JSONObject jsonMargin = pJsonLayer.optJSONObject("margin");
                int marginRight = jsonMargin.optInt("marginRight", 0);
                int marginBottom = jsonMargin.optInt("marginBottom", 0);

                // Right and bottom margins come from the separate margin object, because
                // getLayoutParam sets only left and top.
                lp.rightMargin = convertSketchToPixel(pContext, marginRight);
                lp.bottomMargin = convertSketchToPixel(pContext, marginBottom);
            }

            // Fixed-height text keeps its designed height as a minimum, later copied to the text
            // view; wrap-content text gets no minimum.
            if ("text".equals(className) && lp.height != FrameLayout.LayoutParams.WRAP_CONTENT) {
                view.setMinimumHeight(lp.height);
            }

            if (pJsonLayer.optBoolean("match_h")) {
                view.match_parent = true;
            }

            // Original sizes are kept because lp can switch to wrap-content below. The resource
            // image, blur effect and text view are sized from these values.
            int a_origWidth = lp.width;
            int a_origHeight = lp.height;

            view.setLayoutParams(lp);

            if (extension != null) {

                /************************************************************************************************
                 * 변형 (Extension) 처리
                 */
                View extensionView = ExtensionConstructor.construct(pContext, view, pJsonLayer, pWildCardMeta);
                // The extension view fills its wrapper, so its own copy of the params has the
                // position margins zeroed.
                if (extensionView != null) {
                    FrameLayout.LayoutParams nlp = WildCardConstructor.getLayoutParam(pContext, pJsonLayer);
                    nlp.leftMargin = 0;
                    nlp.topMargin = 0;

                    if("input".equals(extension.optString("type"))) {

                        // A variable-height input makes both the inner view and the wrapper wrap
                        // their content. Changing lp here alters the wrapper, because lp is the
                        // same object already set on it.
                        if(((WildCardEditText) extensionView).isVariableHeight()) {
                            nlp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                            lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                        }

                    }

                    // Checkbox extension views are not added here, and the wrapper becomes
                    // focusable only when a view is added.
                    if (!"checkbox".equals(extension.optString("type"))) {
                        view.addView(extensionView, nlp);
                        view.setFocusable(true);
                        view.setFocusableInTouchMode(true);

                    }

                    ReplaceRuleExtention replaceRuleExtention = new ReplaceRuleExtention(nodeName, view, pJsonLayer, null);

                    replaceRules.add(replaceRuleExtention);
                }
                // Renaming the class keeps the text branch below from also running for an
                // extension node.
                className = "extension";
            }

            if(pJsonLayer.has("market")) {
                ReplaceRuleMarket replaceRuleMarket = new ReplaceRuleMarket();
                replaceRuleMarket.construct(pContext, pWildCardMeta, pParentViewGroup, view, pJsonLayer, a_recursive_level, null);

                replaceRules.add(replaceRuleMarket);
            }

            if (trigger != null) {

                // Impression triggers also get a ReplaceRuleImpression rule, while click triggers
                // are only registered as trigger actions.
                if (trigger.has("nodeImpressed")) {
                    JSONArray nodeImpressedActions = trigger.optJSONArray("nodeImpressed");
                    pWildCardMeta.addTriggerAction(new Trigger(pContext, pWildCardMeta, "nodeImpressed", nodeName, view, nodeImpressedActions));

                    ReplaceRuleImpression replaceRuleImpression = new ReplaceRuleImpression(nodeName, view, pJsonLayer, null);

                    replaceRules.add(replaceRuleImpression);
                }
                if (trigger.has("nodeClicked")) {
                    JSONArray nodeClickedActions = trigger.optJSONArray("nodeClicked");
                    pWildCardMeta.addTriggerAction(new Trigger(pContext, pWildCardMeta, "nodeClicked", nodeName, view, nodeClickedActions));
                }

            }

            // Nodes without click content or a click script get setEffect(false). Accessibility
            // rules are built only for clickable nodes.
            if (pJsonLayer.has("clickContent") || pJsonLayer.has("clickJavascript")) {
                ReplaceRuleClick replaceRuleClick = new ReplaceRuleClick();
                replaceRuleClick.construct(pContext, pWildCardMeta, pParentViewGroup, view, pJsonLayer, a_recursive_level, null);

                replaceRules.add(replaceRuleClick);

                if(pJsonLayer.has("accessibility")) {
                    ReplaceRuleAccessibility replaceRuleAccessibility = new ReplaceRuleAccessibility();
                    replaceRuleAccessibility.construct(pContext, pWildCardMeta, pParentViewGroup, view, pJsonLayer, a_recursive_level, null);
                    replaceRules.add(replaceRuleAccessibility);
                }
            } else {
                view.setEffect(false);
            }

            // hiddenCondition wins when both keys exist. applyRuleCore later checks which key the
            // layer has to decide whether a true expression hides or shows the view.
            if (pJsonLayer.has("hiddenCondition")) {
                String hExp = pJsonLayer.optString("hiddenCondition");
                ReplaceRuleHidden replaceRuleHidden = new ReplaceRuleHidden(nodeName, view, pJsonLayer, hExp);
                replaceRules.add(replaceRuleHidden);
            } else if (pJsonLayer.has("showCondition")) {
                String hExp = pJsonLayer.optString("showCondition");
                ReplaceRuleHidden replaceRuleHidden = new ReplaceRuleHidden(nodeName, view, pJsonLayer, hExp);
                replaceRules.add(replaceRuleHidden);
            }




            // Padding is given in sketch units and set on the wrapper; for text nodes the
            // horizontal part later moves onto the text view as margins.
            if (pJsonLayer.has("padding")) {
                JSONObject jsonPadding = pJsonLayer.optJSONObject("padding");
                int paddingLeft = jsonPadding.optInt("paddingLeft", 0);
                int paddingTop = jsonPadding.optInt("paddingTop", 0);
                int paddingRight = jsonPadding.optInt("paddingRight", 0);
                int paddingBottom = jsonPadding.optInt("paddingBottom", 0);
                paddingLeft = convertSketchToPixel(pContext, paddingLeft);
                paddingTop = convertSketchToPixel(pContext, paddingTop);
                paddingRight = convertSketchToPixel(pContext, paddingRight);
                paddingBottom = convertSketchToPixel(pContext, paddingBottom);
                view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
            /**************************************************************************************************
             * ADD
             */
            if (pParentViewGroup != null) {
                pParentViewGroup.addView(view);
            }


            /****************************************************************************************************
             * 배경 색상
             */

            if (pJsonLayer.has("backgroundGradient")) {
                JSONObject gradientObj = pJsonLayer.optJSONObject("backgroundGradient");
                float fromX = (float) gradientObj.optDouble("fromX");
                float fromY = (float) gradientObj.optDouble("fromY");
                float toX = (float) gradientObj.optDouble("toX");
                float toY = (float) gradientObj.optDouble("toY");
                int fromColor = Color.parseColor(gradientObj.optString("fromColor"));
                int toColor = Color.parseColor(gradientObj.optString("toColor"));


                view.setGradientColor(fromX, fromY, toX, toY, fromColor, toColor);
            } else if (pJsonLayer.has("backgroundColor")) {
                int backgroundColor = Color.parseColor(pJsonLayer.optString("backgroundColor"));
                view.setBackgroundColor(backgroundColor);
            }


            /**************************************************************************************************
             * 그림자 처리
             */

            if (pJsonLayer.has("shadow") && pParentViewGroup != null) {
                JSONObject shadowObj = pJsonLayer.optJSONObject("shadow");
                float offsetX = shadowObj.optInt("offsetX");
                float offsetY = shadowObj.optInt("offsetY");
                float blurRadius = shadowObj.optInt("blurRadius");
                int colorInt = Color.parseColor(shadowObj.optString("color", "#00000000"));
                offsetX = convertSketchToPixel(pContext, offsetX);
                offsetY = convertSketchToPixel(pContext, offsetY);
                blurRadius = convertSketchToPixel(pContext, blurRadius);

                if (pParentViewGroup instanceof WildCardFrameLayout) {
                    int radius = 0;
                    // The shadow takes the node's borderRoundCorner as its corner radius.
                    radius = WildCardUtil.convertSketchToPixel(pContext, pJsonLayer.optInt("borderRoundCorner"));
                    ((WildCardFrameLayout) pParentViewGroup).addShadow(view, blurRadius, offsetX, offsetY, colorInt, radius);
                }
                if (pParentViewGroup.getParent() != null) {
                    ((ViewGroup) pParentViewGroup.getParent()).setClipChildren(false);
                    ((ViewGroup) pParentViewGroup.getParent()).setClipToPadding(false);
                }
            }

            /**************************************************************************************************
             * Image 처리
             */

            if (pJsonLayer.has("linearEffect")) {
                // The blur is centred on half the original size; for example, a 200 by 100 px view
                // gets centre 100, 50. This step needs a parent view group, whose clipping is
                // turned off.
                JSONObject linearEffect = pJsonLayer.optJSONObject("linearEffect");
                int radius = linearEffect.optInt("radius");
                radius = convertSketchToPixel(pContext, radius);
                int color = Color.parseColor(linearEffect.optString("color"));
                view.setLayerBlurEffect(radius, color, a_origWidth / 2, a_origHeight / 2);
                pParentViewGroup.setClipChildren(false);
                pParentViewGroup.setClipToPadding(false);
            }

            if (pJsonLayer.has("alpha")) {
                view.setAlpha((float) pJsonLayer.optDouble("alpha"));
            }

            // Both borderColor and borderWidth must be present. A borderColor holding the text
            // null draws no border line, but the rounding below still applies. Width falls back to
            // 1 sketch unit when it is not an int.
            if (pJsonLayer.has("borderColor") && pJsonLayer.has("borderWidth")) {
                int radius = 0;
                float borderWidth = WildCardConstructor.convertSketchToPixel(pContext, pJsonLayer.optInt("borderWidth", 1));
                if(!pJsonLayer.optString("borderColor").equals("null")) {
                    view.setBorderColor(Color.parseColor(pJsonLayer.optString("borderColor")), borderWidth);
                }
                // Rounding is enabled whenever borderRound is true; corner radii are set only when
                // borderRoundCorner is present. Per-corner values are ordered top-left, top-right,
                // bottom-right and bottom-left; otherwise all four corners use the single radius.
                if(pJsonLayer.optBoolean("borderRound")) {
                    if(pJsonLayer.has("borderRoundCorner")) {
                        radius = WildCardConstructor.convertSketchToPixel(pContext, pJsonLayer.optInt("borderRoundCorner", 1));
                        view.setBorderRoundCorner(radius);
                        if(pJsonLayer.has("borderRoundCorners")) {
                            JSONArray corners = pJsonLayer.optJSONArray("borderRoundCorners");
                            int cornerTopLeft = WildCardConstructor.convertSketchToPixel(pContext, corners.optInt(0));
                            int cornerTopRight = WildCardConstructor.convertSketchToPixel(pContext, corners.optInt(1));
                            int cornerBottomRight = WildCardConstructor.convertSketchToPixel(pContext, corners.optInt(2));
                            int cornerBottomLeft = WildCardConstructor.convertSketchToPixel(pContext, corners.optInt(3));
                            view.setBorderRoundCorners(cornerTopLeft, cornerTopRight, cornerBottomRight, cornerBottomLeft);
                        } else {
                            view.setBorderRoundCorners(radius, radius, radius, radius);
                        }
                    }
                    view.setBorderRound(true);
                    // With rounding, the background colour moves to the fill colour and the plain
                    // background becomes fully transparent, so the colour is not painted as a
                    // square behind the rounded shape.
                    if (pJsonLayer.has("backgroundColor")) {
                        int backgroundColor = Color.parseColor(pJsonLayer.optString("backgroundColor"));
                        view.setFillColor(backgroundColor);
                        view.setBackgroundColor(0x00000000);
                    }
                }
            }

            /******************************************************************
             * 색치환
             */
            if(pJsonLayer.has("colorMapping")) {
                ReplaceRuleColor replaceRuleColor = new ReplaceRuleColor();
                replaceRuleColor.construct(pContext, pWildCardMeta, pParentViewGroup, view, pJsonLayer, a_recursive_level, null);

                replaceRules.add(replaceRuleColor);
            }


            // Scratch map that some rule constructors fill; only shouldContinueChild is read back
            // here, after the array rule runs.
            Map<String, Object> replaceRuleParams = new HashMap<>();
            final List<String> shouldContinueChild = new ArrayList<>();


            // At most one of these content kinds is built per node, in this priority order.
            // Checkbox, progress and the input or text step below are independent of it.
            if(pJsonLayer.has("qrcode")) {
                ReplaceRuleQrcode replaceRuleQrcode = new ReplaceRuleQrcode();
                replaceRuleQrcode.construct(pContext, pWildCardMeta, pParentViewGroup, view, pJsonLayer, a_recursive_level, replaceRuleParams);

                replaceRules.add(replaceRuleQrcode);
            } else if (pJsonLayer.has("imageContent")) {
                ReplaceRuleImage replaceRuleImage = new ReplaceRuleImage();
                replaceRuleImage.construct(pContext, pWildCardMeta, pParentViewGroup, view, pJsonLayer, a_recursive_level, replaceRuleParams);

                replaceRules.add(replaceRuleImage);
            } else if (pJsonLayer.has("imageContentResource")) {

                // Resource images get a plain ImageView stretched over the original frame size.
                ImageView imageView = new ImageView(pContext);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                String resourceKey = pJsonLayer.optString("imageContentResource");
                ReplaceRuleImageResource replaceRuleImageResource = new ReplaceRuleImageResource(nodeName, imageView, pJsonLayer, resourceKey);
                replaceRules.add(replaceRuleImageResource);

                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(a_origWidth, a_origHeight, Gravity.TOP | Gravity.LEFT);

                imageView.setLayoutParams(flp);

                view.addView(imageView);

            } else if (pJsonLayer.has("video")) {

                ReplaceRuleVideo replaceRuleVideo = new ReplaceRuleVideo();
                replaceRuleVideo.construct(pContext, pWildCardMeta, pParentViewGroup, view, pJsonLayer, a_recursive_level, replaceRuleParams);

                replaceRules.add(replaceRuleVideo);

            } else if (pJsonLayer.has("localImageContent")) {

                ReplaceRuleLocalImage replaceRuleLocalImage = new ReplaceRuleLocalImage();
                replaceRuleLocalImage.construct(pContext, pWildCardMeta, pParentViewGroup, view, pJsonLayer, a_recursive_level, replaceRuleParams);

                replaceRules.add(replaceRuleLocalImage);
            } else if (pJsonLayer.has("web")) {

                ReplaceRuleWeb replaceRuleWeb = new ReplaceRuleWeb();
                replaceRuleWeb.construct(pContext, pWildCardMeta, pParentViewGroup, view, pJsonLayer, a_recursive_level, null);

                replaceRules.add(replaceRuleWeb);
            } else if (pJsonLayer.has("icon")) {
                String icon = pJsonLayer.optString("icon");
                ReplaceRuleIcon replaceRuleIcon = new ReplaceRuleIcon(nodeName, view, pJsonLayer, icon);
                replaceRules.add(replaceRuleIcon);
            } else if (pJsonLayer.has("lottie")) {

                ReplaceRuleLottie replaceRuleLottie = new ReplaceRuleLottie();
                replaceRuleLottie.construct(pContext, pWildCardMeta, pParentViewGroup, view, pJsonLayer, a_recursive_level, null);
                replaceRules.add(replaceRuleLottie);
            } else if (pJsonLayer.has("strip")) {

                WildCardStrip stripView = WildCardConstructorStripMaker.construct(pContext, pJsonLayer, view);

                ReplaceRuleStrip replaceRuleStrip = new ReplaceRuleStrip(nodeName, stripView, pJsonLayer);
                replaceRules.add(replaceRuleStrip);

            } else if(pJsonLayer.has("pagecontrol")) {
                ReplaceRulePageControl replaceRulePageControl = new ReplaceRulePageControl();
                replaceRulePageControl.construct(pContext, pWildCardMeta, pParentViewGroup, view, pJsonLayer, a_recursive_level, null);

                replaceRules.add(replaceRulePageControl);
            }

            if(pJsonLayer.has("checkbox")) {

                ReplaceRuleCheckbox replaceRuleCheckbox = new ReplaceRuleCheckbox();
                replaceRuleCheckbox.construct(pContext, pWildCardMeta, pParentViewGroup, view, pJsonLayer, a_recursive_level, null);

                replaceRules.add(replaceRuleCheckbox);
            }

            if(pJsonLayer.has("progress")) {
                ReplaceRuleProgress replaceRuleProgress = new ReplaceRuleProgress();
                replaceRuleProgress.construct(pContext, pWildCardMeta, pParentViewGroup, view, pJsonLayer, a_recursive_level, null);

                replaceRules.add(replaceRuleProgress);
            }

            // An input node gets its input rule and skips the text view even when its class is
            // text.
            if(pJsonLayer.has("input")) {

                ReplaceRuleInput replaceRuleInput = new ReplaceRuleInput();
                replaceRuleInput.construct(pContext, pWildCardMeta, pParentViewGroup, view, pJsonLayer, a_recursive_level, null);

                replaceRules.add(replaceRuleInput);
            } else if ("text".equals(className)) {

                WildCardTextView textView = new WildCardTextView(pContext);
                String textSelection = pJsonLayer.optString("textSelection");
                if("Y".equals(textSelection)) {
                    textView.setTextIsSelectable(true);
                }
                textView.setMinimumHeight(view.getMinimumHeight());
                JSONObject textSpec = pJsonLayer.optJSONObject("textSpec");

                // The callback sees the text view before any text, style or gravity is applied.
                if(textViewCreatedCallback != null) {
                    textViewCreatedCallback.textCreated(textView, nodeName, pWildCardMeta);
                }

                int valignment = 0;
                int halignment = 0;
                // Without a textSpec the view shows the node name, translated when a translater is
                // set, as centred black 12 sp text, and both alignments are recorded as 1.
                if(textSpec == null) {
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(0xff000000);
                    textView.setTextSize(12);
                    textView.setPadding(0, 0, 0, 0);
                    if (textTranslater != null) {
                        textView.setText(textTranslater.trans(nodeName));
                    } else {
                        textView.setText(nodeName);
                    }
                    halignment = 1;
                    valignment = 1;
                } else {
                    // Design text defaults to the node name, and Unicode line separators become
                    // newlines for TextView. When textContent exists the text is left unset here
                    // for ReplaceRuleText to fill.
                    String content = textSpec.optString("text", nodeName);
                    content = content.replaceAll("\u2028", "\n"); // special char!!!!!

                    if(!pJsonLayer.has("textContent")) {
                        if (textTranslater != null) {
                            content = textTranslater.trans(content);
                        }
                        textView.setText(content);
                    }
                    if (textSpec.optBoolean("bold")) {
                        // Bold uses textFont when one is set and otherwise the default face, in
                        // bold.
                        textView.setTypeface(textFont == null ? null : textFont, Typeface.BOLD);
                    } else if(textFont != null){
                        textView.setTypeface(textFont);
                    }

                    if(textSpec.optBoolean("stroke")) {
                        textView.setStroke(true);
                    }


                    valignment = textSpec.optInt("valignment", 1);
                    halignment = textSpec.optInt("alignment", 1);
                    int a_halignment;
                    // Same alignment mapping as in getLayoutParam. Afterwards valignment holds a
                    // Gravity value, which the top-margin check below relies on.
                    if(halignment == 3) {
                        a_halignment = Gravity.LEFT;
                    } else if (halignment == 17) {
                        a_halignment = Gravity.CENTER_HORIZONTAL;
                    } else if(halignment == 5) {
                        a_halignment = Gravity.RIGHT;
                    } else {
                        a_halignment = halignment;
                    }

                    if(valignment == 0) {
                        valignment = Gravity.TOP;
                    } else if (valignment == 1) {
                        valignment = Gravity.CENTER_VERTICAL;
                    } else if(valignment == 2) {
                        valignment = Gravity.BOTTOM;
                    }

                    int lg = valignment | a_halignment;
                    textView.setGravity(lg);
                    textView.setTextColor(Color.parseColor(textSpec.optString("textColor")));
                    int textsize = textSpec.optInt("textSize");
                    // dynamicTextSize is a script evaluated by Jevil. A non-null result must parse
                    // as an int, or the NumberFormatException ends this node through the catch
                    // below; a null result keeps the design size.
                    if(pJsonLayer.has("dynamicTextSize")) {
                        String script = pJsonLayer.getString("dynamicTextSize");
                        String answer = Jevil.get(script);
                        if(answer != null) {
                            textsize = Integer.parseInt(answer);

                        }

                    }
                    // The final size goes through textProcessCallback and is applied in dip units.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textProcessCallback.getTextSizeDip(textsize));
                }

                // The margin correction uses the design size even when dynamicTextSize changed the
                // displayed size.
                int a_tmpTextSize = textSpec == null ? 12 : textSpec.optInt("textSize");
                int a_tmpMargin = 0;
                // The callback's top margin applies only without a custom font, and vertical
                // centring or bottom alignment on either the frame or the text cancels it.
                if(textFont == null) {
                    a_tmpMargin = textProcessCallback.getTopmarginPx(pContext, a_tmpTextSize, textSpec != null && textSpec.optBoolean("bold", false));
                }

                if(WildCardMeta.hasGravityCenterVertical(lp.gravity) || WildCardMeta.hasGravityBottom(lp.gravity)
                        || WildCardMeta.hasGravityCenterVertical(valignment) || WildCardMeta.hasGravityBottom(valignment)) {
                    a_tmpMargin = 0;
                }

                FrameLayout.LayoutParams textParam;
                // A fixed-height text view loses twice the margin. For example, height 60 and
                // margin 4 give 52, and after the baseline step below the top margin is 2. With
                // the margin cancelled the height is unchanged and the top margin becomes -2.
                if(a_origHeight > 0) {
                    textParam = new FrameLayout.LayoutParams(a_origWidth, a_origHeight + a_tmpMargin * -2, Gravity.TOP | Gravity.LEFT);
                } else {
                    textParam = new FrameLayout.LayoutParams(a_origWidth, a_origHeight, Gravity.TOP | Gravity.LEFT);
                }

                if(a_origWidth > 0) {
                    // Left-aligned fixed-width design text gets 5 extra pixels of width, so 300
                    // becomes 305; text filled from textContent does not.
                    if (halignment == 3 && !pJsonLayer.has("textContent")) {
                        textParam.width += 5;
                    }
                }

                a_tmpMargin -= 2;   // baseline 보정.
                textParam.topMargin = a_tmpMargin;
                // Horizontal padding moves from the wrapper to the text view's margins, while
                // vertical padding stays on the wrapper.
                textParam.leftMargin = view.getPaddingLeft();
                textParam.rightMargin = view.getPaddingRight();
                view.setPadding(0, view.getPaddingTop(), 0, view.getPaddingBottom());

                if(a_origWidth > 0) {
                    // The line limit and end ellipsis apply only to fixed-width text. lines
                    // defaults to 100, and zero or negative values are also treated as 100.
                    int lines = textSpec == null ? 100 : textSpec.optInt("lines", 100);
                    if(lines <= 0) {
                        lines = 100;
                    }
                    textView.setMaxLines(lines);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                }

                textView.setLayoutParams(textParam);

                view.addView(textView);

                if (frame.has("max_width")) {

                    // max_width is in sketch units and is reduced by the sketch left and right
                    // padding before conversion; for example, 200 with paddings 10 and 12 gives
                    // 178.
                    int max_width = frame.optInt("max_width");
                    int max_padding_left = 0;
                    int max_padding_right = 0;

                    if (pJsonLayer.has("padding")) {
                        JSONObject jsonPadding = pJsonLayer.optJSONObject("padding");
                        if (jsonPadding.has("paddingLeft")) {
                            max_padding_left = jsonPadding.optInt("paddingLeft");
                        }
                        if (jsonPadding.has("paddingRight")) {
                            max_padding_right = jsonPadding.optInt("paddingRight");
                        }
                    }

                    max_width -= (max_padding_left + max_padding_right);

                    textView.setMaxWidth(WildCardUtil.convertSketchToPixel(pContext, max_width));
                }

                if (pJsonLayer.has("textContent")) {
                    // The text rule is constructed only after the text view has been added to the
                    // wrapper.
                    ReplaceRuleText replaceRuleText = new ReplaceRuleText();
                    replaceRuleText.construct(pContext, pWildCardMeta, pParentViewGroup, view, pJsonLayer, a_recursive_level, replaceRuleParams);
                    replaceRules.add(replaceRuleText);
                }


                if(pJsonLayer.has("timer")) {
                    // The timer starts from whatever text the view holds at this point, which is
                    // the design text unless textContent left it unset.
                    new WildCardTimer(pContext, pWildCardMeta, textView, pJsonLayer, nodeName, view).startTimeFrom(textView.getText().toString());
                }




            }


            view.setFlip(pJsonLayer.optBoolean("isFlippedVertical", false), pJsonLayer.optBoolean("isFlippedHorizontal", false));

            if (pJsonLayer.has("rotation")) {
                // rotation is stored in radians and converted to degrees for View.setRotation, so
                // 1.5708 becomes about 90.
                view.setRotation((float) Math.toDegrees(pJsonLayer.optDouble("rotation")));
            }



            /***************************************************************************************************
             *
             *  자식 레이어 처리
             */
            JSONArray layers = pJsonLayer.optJSONArray("layers");


            if (pJsonLayer.has("arrayContent")) {
                // Constructed before the children are built, so the names it returns in
                // shouldContinueChild are excluded from the loop below.
                ReplaceRuleRepeat replaceRuleArray = new ReplaceRuleRepeat();
                replaceRuleArray.construct(pContext, pWildCardMeta, pParentViewGroup, view, pJsonLayer, a_recursive_level, replaceRuleParams);

                if(replaceRuleParams.get("shouldContinueChild") != null) {
                    shouldContinueChild.addAll((List<String>) replaceRuleParams.get("shouldContinueChild"));
                }

                replaceRules.add(replaceRuleArray);
            }

            // Children are built with this wrapper as their parent and share the same meta and
            // rule list.
            for (int i = 0; layers != null && i < layers.length(); i++) {
                final JSONObject layerJson = layers.optJSONObject(i);
                String childNodeName = layerJson.optString("name");


                // 자식노드 중 가지치기 반영 처리.
                if(shouldContinueChild.indexOf(childNodeName) >= 0) {
                    continue;
                }


                // extension 중 type 5, 6 만 자식 노드를 구성
                if (extension != null) {
                    if (ExtensionConstructor.getExtensionType(extension) != ExtensionConstructor.CHECKBOX && ExtensionConstructor.getExtensionType(extension) != ExtensionConstructor.PROGRESS_BAR) {
                        continue;
                    }
                }

                if (layerJson.optBoolean("ignore", false)) {
                    continue;
                }

                // fix 노드는 constructLayer2 에서 처리
                if (!layerJson.has("fix")) {
                    constructLayer1(pContext, view, layers.optJSONObject(i), pJsonLayer, pWildCardMeta, a_recursive_level + 1, i, pWildCardConstructorInstanceCallback);
                }


            }

            return (view);
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
            return (null);
        }
    }


    /**
     * Applies one rule to a data object. The rule's own applyRule runs first, timed and logged
     * when it takes more than 10 ms. Then this method does type-specific work for resource images,
     * icons, visibility, extensions and strips.
     */
    public static void applyRuleCore(Context context, WildCardMeta wildCardMeta, ReplaceRule replaceRule, NativeObject correspondData) {
        long l = System.currentTimeMillis();
        replaceRule.applyRule(context, wildCardMeta, correspondData);
        l = System.currentTimeMillis() - l;
        if(l > 10) {

            Log.i(TAG, "replaceRule.applyRule " + replaceRule.getClass() + " - " + l + "ms");
        }
        if (replaceRule.replaceType == ReplaceRule.RULE_TYPE_RESOURCE_IMAGE) {
            // A null result leaves the image unchanged. Any other value must be a numeric resource
            // id, or NumberFormatException reaches the caller.
            String resourceImage = MappingSyntaxInterpreter.interpret(replaceRule.replaceJsonKey, correspondData);
            if (resourceImage != null) {
                int resourceId = Integer.parseInt(resourceImage);
                ((ImageView) replaceRule.replaceView).setImageResource(resourceId);
            }
        }
        else if (replaceRule.replaceType == ReplaceRule.RULE_TYPE_ICON) {
            ReplaceRuleIcon.update((ReplaceRuleIcon)replaceRule, correspondData);
        }
        else if (replaceRule.replaceType == ReplaceRule.RULE_TYPE_HIDDEN) {
            // With hiddenCondition a true expression hides the view; with showCondition a true
            // expression shows it. Each change is also pushed through nested WildCardFrameLayouts
            // by parentVisible.
            if (replaceRule.replaceJsonLayer.has("hiddenCondition")) {
                if (MappingSyntaxInterpreter.ifexpression(replaceRule.replaceJsonKey, correspondData, true)) {
                    replaceRule.replaceView.setVisibility(View.GONE);
                    WildCardConstructor.parentVisible(replaceRule.replaceView, false);

                } else {
                    replaceRule.replaceView.setVisibility(View.VISIBLE);
                    WildCardConstructor.parentVisible(replaceRule.replaceView, true);

                }
            } else {
                if (MappingSyntaxInterpreter.ifexpression(replaceRule.replaceJsonKey, correspondData, false)) {
                    replaceRule.replaceView.setVisibility(View.VISIBLE);
                    WildCardConstructor.parentVisible(replaceRule.replaceView, true);
                } else {
                    replaceRule.replaceView.setVisibility(View.GONE);
                    WildCardConstructor.parentVisible(replaceRule.replaceView, false);

                }
            }
        } else if (replaceRule.replaceType == ReplaceRule.RULE_TYPE_EXTENSION) {
            ExtensionConstructor.update(context, wildCardMeta, (ReplaceRuleExtention) replaceRule, correspondData);
        } else if (replaceRule.replaceType == ReplaceRule.RULE_TYPE_STRIP) {
            WildCardConstructorStripMaker.update(context, (ReplaceRuleStrip) replaceRule, correspondData);
        }
    }

    /**
     * Stores the data on the meta, runs every rule in list order, then fires the root node's
     * applyRuleAll trigger.
     */
    private static void applyRule(final Context context, WildCardMeta wildCardMeta, final NativeObject correspondData) {
        wildCardMeta.correspondData = correspondData;

        List<ReplaceRule> replaceRules = wildCardMeta.replaceRules;

        for (ReplaceRule replaceRule : replaceRules) {
            applyRuleCore(context, wildCardMeta, replaceRule, correspondData);
        }

        // 최상위 NODE 변경.
        wildCardMeta.doAllActionOfTrigger("NODE_NAME_ROOT", "applyRuleAll");

    }

    /**
     * 최상위 View 에서만 확장하여 구현되어 있는 ApplyRule 을 일반 Tree 구조에 대해서도 적용하기 위한 Public Method
     * @param pView
     * @param correspondData
     */
    public static void applyRule(Context context, View pView, NativeObject correspondData) {
        // pView must be a root returned by constructLayer, since only that view carries the meta
        // tag; other views yield null and the next line throws.
        WildCardMeta wildCardMeta = (WildCardMeta) pView.getTag(StaticConfig.RidwcMeta);
        wildCardMeta.correspondData = correspondData;
        List<ReplaceRule> replaceRules = wildCardMeta.replaceRules;

        for (ReplaceRule replaceRule : replaceRules) {
            applyRuleCore(context, wildCardMeta, replaceRule, correspondData);
        }

        // 최상위 NODE 변경.
        wildCardMeta.doAllActionOfTrigger("NODE_NAME_ROOT", "applyRuleAll");
    }

    /**
     * 상위 뷰의 visible 상태를 자신의 유무를 체크하기 위해 따로 처리
     * @param view
     * @param flag
     */
    public static void parentVisible(View view, boolean flag) {
        // Recursion descends only through WildCardFrameLayout views. Any other view, such as a
        // text view, ends it, and views nested under it are not visited.
        if(view instanceof WildCardFrameLayout) {
            ((WildCardFrameLayout)view).parentVisible = flag;
            for(int i = 0; i < ((WildCardFrameLayout)view).getChildCount(); i++) {
                parentVisible(((WildCardFrameLayout)view).getChildAt(i), flag);
            }
        }
    }

    /**
     * Checks only the screen's first block and only the landscape orientation. Returns true when
     * the landscape map for this device type has that block id; any other orientation string or an
     * empty list gives false.
     */
    public boolean supportedOrientationIsLandscape(String pScreenId, String pOrientation) {
        JSONArray list = screenMap.optJSONObject(pScreenId).optJSONArray("list");
        if(list.length() > 0) {
            String blockId = list.optJSONObject(0).optString("block_id");
            if("landscape".equals(pOrientation)) {
                if(IS_TABLET && tabletLandscapeCloudJsonMap.has(blockId)) {
                    return true;
                } else if(!IS_TABLET && landscapeCloudJsonMap.has(blockId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public JSONObject getScreenMap() {
        return screenMap;
    }


    /**
     * getTopmarginPx gives the text top-margin correction in pixels for a design size and weight;
     * getTextSizeDip maps a design size to the dip size set on the view.
     */
    public interface TextProcessCallback {
        int getTopmarginPx(Context context, int textSizeDp, boolean bold);

        float getTextSizeDip(int textSize);
    }
    public interface TextViewCreatedCallback {
        void textCreated(TextView textView, String pNodeName, WildCardMeta pWildCardMeta);
    }
    /**
     * Only the one-argument trans is called in this class, for default node-name text and design
     * text.
     */
    public interface TextTranslater {
        String trans(String txt, String tag);
        String trans(String txt);
    }
    public interface TextEditChangeLinstener {
        void textChanged(WildCardMeta pWildCardMeta, EditText pEditText);
    }
}
