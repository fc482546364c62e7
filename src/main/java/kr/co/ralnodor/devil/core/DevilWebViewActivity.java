/*
 * Shows a DevilWebView full screen and loads the URL from the launching intent, with the TOKEN
 * saved in private preferences added as a query parameter. Back moves through the web history and
 * finishes the activity once the first history entry is showing.
 */
package kr.co.ralnodor.devil.core;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import kr.co.ralnodor.devil.R;

public class DevilWebViewActivity extends DevilBaseActivity {
    DevilWebView webview = null;
    String startUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String url = getIntent().getStringExtra("url");

            showIndicator();

            setContentView(R.layout.devil_sdk_activity);

            FrameLayout contentView = findViewById(R.id.contentView);

            contentView.addView((webview = new DevilWebView(this, this)));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,  51f);
            params.weight = 1;

            String token = getSharedPreferences("pref", MODE_PRIVATE).getString("TOKEN", null);

            // The token goes before a fragment: "p#f" becomes "p?token=T#f".
            String fragment = url.contains("#") ? url.substring(url.indexOf('#')) : "";
            url = url.substring(0, url.length() - fragment.length());
            // An existing query gets &token instead, so a?x=1#top becomes a?x=1&token=T#top.
            startUrl = (url.contains("?") ? url + "&token=" + token : url + "?token=" + token) + fragment;

            webview.loadUrl(startUrl);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void webViewBack(WebView view) {//히스토리를 상황에 맞게 이동하기 위한 커스텀 함수
        view.copyBackForwardList();

        WebBackForwardList mWebBackForwardList = view.copyBackForwardList();
        int index = mWebBackForwardList.getCurrentIndex();

        // Index 0 is the first history entry, where there is nothing to go back to.
        if (index != 0) {
            view.goBack();
        }
    }

    @Override
    public void onBackPressed() {
        if (webview != null) {
            // Finishing is chosen when the web history is at its first entry or the view was never
            // created.
            if (webview.copyBackForwardList().getCurrentIndex() > 0) {
                webViewBack(webview);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }
}
