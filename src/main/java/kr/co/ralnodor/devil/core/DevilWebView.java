package kr.co.ralnodor.devil.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.core.link.DevilLink;
import kr.co.ralnodor.devil.core.permission.DevilPermission;
import kr.co.ralnodor.devil.core.view.DevilBlockDialog;

import org.mozilla.javascript.NativeArray;

public class DevilWebView extends WebView {

    /**
     * Consulted only for URLs no other rule handles; its result is returned straight from
     * shouldOverrideUrlLoading, so true keeps the WebView from loading the URL and false lets it
     * load.
     */
    public interface DevilWebViewListener {
        public boolean shouldLoad(String url);
    }

    /**
     * Called when the view is scrolled to within 100 pixels of the content bottom, at most once
     * per page load.
     */
    public interface DevilWebViewScrollListener {
        public void scrollEnd();
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // A null value passes through, and String.format then writes the letters null inside the
        // quoted JS argument.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again; it's becomes it\'s and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * One instance serves as both WebViewClient and DownloadListener; the constructor registers it
     * in both roles.
     */
    class DevilWebViewClient extends WebViewClient implements DownloadListener {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("WEBVIEW", url);

            // Store and ispmobile links are handed to an external app through the current Jevil
            // activity; if none can take them the error is only printed, and the URL is still kept
            // out of the WebView.
            if (url.startsWith("market://") || url.startsWith("ispmobile://")) {
                try {
                    JevilInstance.getCurrentInstance().getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
                return true;
            }

            // When no app handles the nidlogin scheme, the fallback opens the web store listing of
            // the package named in the fallback URL instead.
            if ( url.startsWith( "nidlogin" ) ) {
                try {
                    JevilInstance.getCurrentInstance().getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.nhn.android.search")));
                }
                return true;
            }

            if (url.startsWith("intent://")){
                try{
                    // A malformed intent URL makes parseUri throw, which the catch below only
                    // prints, and the URL is still consumed.
                    Intent intent = Intent.parseUri(url, 0 );
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing component and selector and adding BROWSABLE limits matching to
                    // browsable activities found by implicit resolution instead of a target named
                    // inside the URL.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // An empty result means no installed activity can take the intent as a default
                    // handler.
                    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY );

                    if(list == null || list.size() <= 0) {
                        if (intent != null && url.startsWith("intent:")) {
                            // 표준 인텐트가 아닌경우 처리
                            String packageNm = intent.getPackage();
                            try {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageNm));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException anfe) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageNm)));
                            }
                        }
                    }
                    else {
                        // NEW_TASK with CLEAR_TOP starts the resolved app in its own task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        JevilInstance.getCurrentInstance().getActivity().startActivity(intent);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            }

            // Any URL with this prefix, query or extra path included, finishes the current Jevil
            // activity.
            if (url.startsWith("jevil://devil.com/back")) {

                JevilInstance.getCurrentInstance().getActivity().finish();
                return true;
            }

            // The address-search fields in the shared Jevil data are reset first, so each popup
            // starts at step 1 with empty inputs, an empty result list and no no-result flag.
            if (url.equals("jevil://devil.com/popupAddress")) {
                try {

                    JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_step", "1");
                    JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_input1", "");
                    JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_input2", "");
                    JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_list", new NativeArray(0));
                    JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_no_result", "");

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The dialog is bound to the same data object, and the callback reads address_name
                // through address_y from that object after a positive result.
                DevilBlockDialog dialog = new DevilBlockDialog(JevilInstance.getCurrentInstance().getActivity(), "address-devil-template", JevilInstance.getCurrentInstance().getData(), null, null, null, "bottom", new DevilBlockDialog.SelectListener() {
                    @Override
                    public void onSelect(boolean result) {
                        if (result) {
                            // Each of the seven values is escaped into its own single-quoted
                            // argument, and loading the javascript: URL runs addressPopupCallback
                            // in the current page.
                            String jsCallback = String.format("javascript:addressPopupCallback('%s','%s','%s','%s','%s','%s','%s')",
                                escapeJs((String)JevilInstance.getCurrentInstance().getData().get("address_name")),
                                escapeJs((String)JevilInstance.getCurrentInstance().getData().get("road_address_name")),
                                escapeJs((String)JevilInstance.getCurrentInstance().getData().get("address_place_name")),
                                escapeJs((String)JevilInstance.getCurrentInstance().getData().get("address_detail")),
                                escapeJs((String)JevilInstance.getCurrentInstance().getData().get("address_post")),
                                escapeJs((String)JevilInstance.getCurrentInstance().getData().get("address_x")),
                                escapeJs((String)JevilInstance.getCurrentInstance().getData().get("address_y"))
                            );
                            loadUrl(jsCallback);
                        }
                    }
                });
                dialog.show();
                return true;
            }

            if (url.equals("jevil://devil.com/popupAddressSelect")) {
                // Same pattern as the address popup, but only selectedAddressId, read with
                // JevilUtil.getString, is passed to addressSelectPopupCallback.
                DevilBlockDialog dialog = new DevilBlockDialog(JevilInstance.getCurrentInstance().getActivity(), "address-select-devil-template", JevilInstance.getCurrentInstance().getData(), null, null, null, "bottom", new DevilBlockDialog.SelectListener() {
                    @Override
                    public void onSelect(boolean result) {
                        if (result) {
                            String jsCallback = String.format("javascript:addressSelectPopupCallback('%s')",
                                    escapeJs(JevilUtil.getString(JevilInstance.getCurrentInstance().getData(), "selectedAddressId"))
                            );
                            loadUrl(jsCallback);
                        }
                    }
                });
                dialog.show();
                return true;
            }

            if (url.startsWith("jevil://devil.com")) {
                DevilLink.getInstance().standardUrlProcess(url);
                return true;
            }


            // With no listener the result is false and the WebView loads the URL itself.
            return devilWebViewListener != null && devilWebViewListener.shouldLoad(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only a DevilActivity host has its loading indicator hidden when a load fails.
            if (activity != null && activity instanceof DevilActivity) {
                ((DevilActivity)activity).hideIndicator();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Clearing the flag lets the bottom-of-page scroll callback fire again for the page
            // that is starting.
            scrollListenerCalledInThisPage = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {

            // Storage permissions are requested before each download; if they are refused nothing
            // is enqueued.
            String[] PERMISSIONS = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            DevilPermission.getInstance().request(activity, PERMISSIONS, new DevilPermission.PermissionCallback() {
                @Override
                public void onComplete(boolean success) {
                    if (success) {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        // The Content-Disposition value is URL-decoded and given to guessFileName,
                        // which builds the name from it, the URL and the MIME type; if decoding
                        // throws, the raw value is used.
                        String filename = contentDisposition;
                        try{
                            filename = URLDecoder.decode(filename,"UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        request.setMimeType(mimetype);
                        // The page's cookies for this URL are copied into the request so the
                        // download manager sends them to the server.
                        String cookies = CookieManager.getInstance().getCookie(url);
                        request.addRequestHeader("cookie", cookies);
                        request.addRequestHeader("User-Agent", userAgent);
                        request.setDescription("Downloading file.");
                        request.setTitle(URLUtil.guessFileName(url, filename, mimetype));
                        request.allowScanningByMediaScanner();

                        // The notification stays visible during the download and after it
                        // completes.
                        request.setNotificationVisibility(DownloadManager.Request
                                .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        // The file is saved in the public Downloads directory under the same
                        // guessed name used as the title.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                                URLUtil.guessFileName(url, filename,
                                        mimetype));
                        DownloadManager dm = (DownloadManager) context
                                .getSystemService(Context.DOWNLOAD_SERVICE);
                        dm.enqueue(request);
                    }
                }
            });
        }
    }

    /**
     * JavaScript dialogs and file inputs from the page are shown on the activity given to
     * DevilWebView.
     */
    class DevilWebViewChromeClient extends WebChromeClient {
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

            // setCancelable(false) leaves OK as the one way to close the dialog, which confirms
            // the page's alert(); returning true tells the WebView the dialog is handled.
            new AlertDialog.Builder(activity, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert).setTitle("알림").setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            }).setCancelable(false).create().show();
            return true;
        }

        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

            // The page's confirm() gets true from the yes button and false from no; with cancel
            // disabled, one of the two settles the JsResult.
            new AlertDialog.Builder(activity, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert).setTitle("알림").setMessage(message)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        result.confirm();
                                    }
                                }
                            }).setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    result.cancel();
                                }
                            }).setCancelable(false).create().show();

            return true;
        }


        /**
         * The file input's pending callback, held until the picker result or the next chooser
         * request; passing null tells the page the choice was cancelled.
         */
        private ValueCallback<Uri[]> mFilePathCallback;
        /**
         * Request code the result hook matches to tell picker results apart from other activity
         * results.
         */
        private final static int INPUT_FILE_REQUEST_CODE = 1;

        /**
         * Normalizes the input's accept list to MIME types MimeTypeMap knows: entries starting
         * with a dot are mapped by extension, other entries are kept only if an extension exists
         * for them, and duplicates are dropped. For example [".jpg,image/png,.jpeg"] gives
         * image/jpeg then image/png, while the list [""] gives an empty result.
         */
        private List<String> extractValidMimeTypes(String[] acceptTypes ){

            List<String> mimeTypes = new ArrayList<>();
            List<String>mimeTypeWithExtensionList;
            String EXTENSION_SEPARATOR = ",";
            String EXTENSION_FILE_MARKER = ".";
            // Splitting happens only when there is exactly one entry and it contains a comma.
            if (acceptTypes.length == 1 && acceptTypes[0].contains(EXTENSION_SEPARATOR)) {
                mimeTypeWithExtensionList = Arrays.asList(acceptTypes[0].split(EXTENSION_SEPARATOR));
            } else {
                mimeTypeWithExtensionList = Arrays.asList(acceptTypes);
            }

            MimeTypeMap mtm = MimeTypeMap.getSingleton();
            for (String mimeTypeWithExtension : mimeTypeWithExtensionList) {
                if (mimeTypeWithExtension != null && mimeTypeWithExtension.trim().startsWith(EXTENSION_FILE_MARKER)) {
                    // substring(1) drops the leading dot, so .pdf is looked up as pdf.
                    String mimeTypeWithoutExtension = mtm.getMimeTypeFromExtension(mimeTypeWithExtension.trim().substring(1, mimeTypeWithExtension.trim().length()));
                    if (mimeTypeWithoutExtension != null && !mimeTypes.contains(mimeTypeWithoutExtension)) {
                        mimeTypes.add(mimeTypeWithoutExtension);
                    }
                } else if (mtm.getExtensionFromMimeType(mimeTypeWithExtension) != null &&  !mimeTypes.contains(mimeTypeWithExtension)) {
                    mimeTypes.add(mimeTypeWithExtension);
                }
            }

            return mimeTypes;
        }

        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {

            List<String> validMimeTypes = extractValidMimeTypes(fileChooserParams.getAcceptTypes());

            // Double check that we don't have any existing callbacks
            if (this.mFilePathCallback != null) {
                // A still-pending callback is completed with null so the earlier request ends as
                // cancelled before the new one takes its place.
                this.mFilePathCallback.onReceiveValue(null);
                this.mFilePathCallback = null;
            }
            this.mFilePathCallback = filePathCallback;

            // If these permissions are refused no picker opens, and the callback stays pending
            // until the next chooser request completes it with null.
            String[] PERMISSIONS = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            ((DevilActivity)activity).setOnActivityResult(new DevilSdk.OnActivityResult() {
                @Override
                public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                    // The hook claims only this request code and returns false for others; any
                    // result code other than RESULT_OK delivers null.
                    if (requestCode == INPUT_FILE_REQUEST_CODE) {
                        if (resultCode == Activity.RESULT_OK) {
                            // parseResult turns the returned intent into the Uri array the file
                            // input receives.
                            mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                            mFilePathCallback = null;
                        } else {
                            if (mFilePathCallback != null) {
                                mFilePathCallback.onReceiveValue(null);
                                mFilePathCallback = null;
                            }
                        }

                        return true;
                    }
                    return false;
                }
            });

            DevilPermission.getInstance().request(activity, PERMISSIONS, new DevilPermission.PermissionCallback() {
                @Override
                public void onComplete(boolean success) {
                    if (success) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        if (validMimeTypes.isEmpty()) {
                            intent.setType("*/*");
                        } else {
                            intent.setType(validMimeTypes.size() == 1 ? validMimeTypes.get(0) : "*/*");
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, validMimeTypes.toArray(new String[0]));
                        }
                        JevilInstance.getCurrentInstance().getActivity().startActivityForResult(intent, INPUT_FILE_REQUEST_CODE);
                    }
                }
            });

            // Returning true takes over filePathCallback, which the result hook or the next
            // chooser request completes.
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    }

    DevilWebViewListener devilWebViewListener;
    /**
     * Used for package queries, store fallbacks and the download service, while activity hosts
     * dialogs, permission requests and the indicator.
     */
    Context context;
    Activity activity;
    /**
     * Set when the scroll callback fires and cleared in onPageStarted, which limits scrollEnd to
     * one call per page load.
     */
    boolean scrollListenerCalledInThisPage = false;

    /**
     * The view is built on activity; context is kept only for the client's package queries, store
     * fallbacks and download service.
     */
    public DevilWebView(Context context, Activity activity) {
        super(activity);
        this.context = context;
        this.activity = activity;
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);

        // This setting is static and applies to every WebView in the app process.
        setWebContentsDebuggingEnabled(true);

        setWebChromeClient(new DevilWebViewChromeClient());
        // One client instance handles both navigation and downloads.
        DevilWebViewClient webViewClient = new DevilWebViewClient();
        setWebViewClient(webViewClient);
        setDownloadListener(webViewClient);

        setLongClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are accepted for this view only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this,true);
        setBackgroundColor(Color.TRANSPARENT); //webview 백그라운드 투명 켄버스처리
    }

    public void setDevilWebViewListener(DevilWebViewListener listener) {
        devilWebViewListener = listener;
    }

    public void setDevilWebViewScrollListener(DevilWebViewScrollListener listener) {
        // Each call replaces the view's single scroll-change listener.
        setOnScrollChangeListener(new OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // getContentHeight times getScale gives the content height in view pixels; content
                // 2000 high at scale 1.5 is 3000, so in a 1000-pixel-tall view the callback
                // triggers once scrollY reaches 3000 - 1000 - 100 = 1900.
                if (scrollY >= (int)(getContentHeight() * getScale()) - getHeight() - 100 ) {
                    Log.d("Scroll","Reached bottom");
                    if (!scrollListenerCalledInThisPage) {
                        scrollListenerCalledInThisPage = true;
                        listener.scrollEnd();
                    }

                }
            }
        });
    }
}
