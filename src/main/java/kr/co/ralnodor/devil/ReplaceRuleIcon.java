package kr.co.ralnodor.devil;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;

import kr.co.ralnodor.devil.core.DevilSdk;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * Rule of an "icon" layer: a Lottie animation filling the layer whose URL is mapped from data by
 * the "icon" expression. It is loaded and played again only when the mapped URL changes.
 */
public class ReplaceRuleIcon extends ReplaceRule {

    LottieAnimationView iconView;
    String loadedUrl;

    public ReplaceRuleIcon(String nodeName, WildCardFrameLayout replaceView, JSONObject rule, String iconExpression) {
        super(nodeName, replaceView, RULE_TYPE_ICON, rule, iconExpression);
        iconView = new LottieAnimationView(replaceView.getContext());
        replaceView.addView(iconView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void update(ReplaceRuleIcon rule, NativeObject correspondData) {
        String url = MappingSyntaxInterpreter.interpret(rule.replaceJsonKey, correspondData);
        if (url == null || url.equals(rule.loadedUrl)) {
            return;
        }
        rule.loadedUrl = url;
        // Like ReplaceRuleLottie, local mode reads assets "images/" plus the URL's last segment.
        if (WildCardConstructor.localImageMode) {
            rule.iconView.setAnimation("images/" + url.substring(url.lastIndexOf('/') + 1));
        } else {
            rule.iconView.setAnimationFromUrl(DevilSdk.url(url));
        }
        rule.iconView.playAnimation();
    }
}
