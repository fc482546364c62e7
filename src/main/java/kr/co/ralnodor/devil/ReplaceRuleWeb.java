/*
 * Shows a web page in place of a layout node. construct builds a full-size DevilWebView inside the
 * node's frame and keeps the layer's url template in replaceJsonKey. applyRule later resolves that
 * template against the data scope and loads the result. It prepends web_host to relative paths and
 * adds the "x-access-token" value from Jevil as a query parameter for pages on that host.
 * construct must run before applyRule, because applyRule reads replaceJsonKey and replaceView,
 * which only construct sets.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Map;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.DevilWebView;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.trigger.action.Action;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleWeb extends ReplaceRule {

    /**
     * URL most recently handed to the web view; applyRule compares against it so that re-applying
     * the same data does not reload the page.
     */
    String lastUrl = null;

    @Override
    public void construct(final Context context, final WildCardMeta wcMeta, View parentView, final WildCardFrameLayout layout, JSONObject currJsonLayer, int depth, Map<String, Object> wcRuleMap) {

        super.construct(context, wcMeta, parentView, layout, currJsonLayer, depth, wcRuleMap);

        // The web view is sized to fill the wildcard frame and stays in replaceView, so applyRule
        // can reach it for every later data update.
        DevilWebView replaceWebView = new DevilWebView(context, WildCardConstructor.getInstance().getCurrentActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT);
        replaceWebView.setLayoutParams(layoutParams);

        layout.addView(replaceWebView);

        JSONObject webSpec = currJsonLayer.optJSONObject("web");
        // Only the unresolved template is stored here; placeholders in it are filled from the
        // scope at each applyRule call.
        replaceJsonKey = webSpec.optString("url");
        replaceView = replaceWebView;

        // Back presses on the current activity first walk back through the web view's history,
        // returning true to consume the press, and return false once the view is at its first
        // entry, so the activity handles the press itself.
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        activity.setOnBackPress(new DevilBaseActivity.OnBackPressCallback() {
            @Override
            public boolean onBackPress() {
                DevilWebView webView = (DevilWebView) replaceView;
                if (webView.copyBackForwardList().getCurrentIndex() > 0) {
                    if (webView.copyBackForwardList().getCurrentIndex() > 0) {
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        final String name = currJsonLayer.optString("name");
        final String scriptScrollEnd = webSpec.optString("scriptScrollEnd");

        // A scroll-end listener is installed only when scriptScrollEnd is a non-empty string. At
        // the end of a scroll it runs the layer's nodeClicked actions first and then the script,
        // both under the layer's name.
        if (scriptScrollEnd != null && !scriptScrollEnd.isEmpty()) {
            replaceWebView.setDevilWebViewScrollListener(new DevilWebView.DevilWebViewScrollListener() {
                @Override
                public void scrollEnd() {
                    wcMeta.doAllActionOfTrigger(name, "nodeClicked");
                    Action.script(new Trigger(context, wcMeta, "nodeClicked", name, layout), scriptScrollEnd, context, wcMeta);
                }
            });
        }
    }

    @Override
    public void applyRule(Context context, WildCardMeta wcMeta, NativeObject scope) {
        // A null result skips the whole update, so the current page stays loaded.
        String interpretedKey = MappingSyntaxInterpreter.interpret(replaceJsonKey, scope);
        if (interpretedKey != null) {
            // /로 시작하는 상대 경로에는 프로젝트의 web_host를 앞에 붙임
            if (interpretedKey.startsWith("/")) {
                interpretedKey = WildCardConstructor.getInstance().getProject().optString("web_host") + interpretedKey;
            }
            String token = Jevil.get("x-access-token");
            // 프로젝트의 web_host 주소이고, token이 있는데 주소에 쿼리스트링에 포함하지 않았다면, 자동으로 붙여줌
            if (token != null) {
                try {
                    Uri u = Uri.parse(interpretedKey);
                    if (isProjectWebHost(u) && u.getQueryParameter("token") == null) {
                        // With no query yet the token starts one with '?'; otherwise it is
                        // appended with '&', so "p?a=1" becomes "p?a=1&token=T". A fragment
                        // stays last: "p#f" becomes "p?token=T#f".
                        String fragment = u.getEncodedFragment() == null ? "" : "#" + u.getEncodedFragment();
                        interpretedKey = interpretedKey.substring(0, interpretedKey.length() - fragment.length());
                        if (u.getQueryParameterNames().size() == 0) {
                            interpretedKey+= "?token="+ token;
                        } else {
                            interpretedKey+= "&token="+ token;
                        }
                        interpretedKey += fragment;
                    }
                } catch (Exception ex) {
                    // A parse failure is only logged, and the URL as built so far is still loaded
                    // below.
                    ex.printStackTrace();
                }
            }
            if (interpretedKey != null) {
                // For example, two data refreshes that resolve to "/home" both become web_host +
                // "/home" (plus the token), and only the first one triggers loadUrl.
                if (!interpretedKey.equals(lastUrl)) {
                    lastUrl = interpretedKey;
                    ((DevilWebView)replaceView).loadUrl(interpretedKey);
                }
            }
        }
    }

    private static boolean isProjectWebHost(Uri u) {
        String webHost = WildCardConstructor.getInstance().getProject().optString("web_host");
        if (webHost == null || webHost.isEmpty() || u.getHost() == null) {
            return false;
        }
        String host = Uri.parse(webHost).getHost();
        return host != null && host.equalsIgnoreCase(u.getHost());
    }
}
