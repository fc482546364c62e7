package kr.co.ralnodor.devil.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.facebook.internal.FacebookInitProvider;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import host.Phone;
import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;

/** Social logins run from a screen script of a project served by the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /** A project whose one screen shows data.message. */
    static String project() throws Exception {
        JSONObject cloud = new JSONObject("{'name':'splash','_class':'group','frame':{'x':0,'y':0,'w':360,'h':640},'backgroundColor':'#FFFFFF','layers':["
                + "{'name':'message','_class':'text','frame':{'x':0,'y':300,'w':360,'h':200},'textSpec':{'text':'message','textColor':'#222222','textSize':12,'alignment':17},'textContent':'message'}]}");
        return Phone.project("Login project", "splash", cloud, "data.message = 'start'");
    }

    /** Runs the script in the screen as a click would, lets the app settle and returns the screen's message. */
    static String run(Activity screen, String script) throws Exception {
        DevilActivity a = (DevilActivity) screen;
        a.getJevil().code(a, script, a.data, (WildCardMeta) a.mainWc.getTag(R.id.wcMeta), new JevilCtx.CodeComplete() {
            @Override
            public void complete(boolean isSuccess, String message) {
            }
        });
        return message(screen);
    }

    static String message(Activity screen) throws Exception {
        Phone.settle();
        List<String> texts = Phone.texts(screen);
        return texts.get(texts.size() - 1);
    }

    static final String SHOW = "function(r) { data.message = JSON.stringify(r); Jevil.update(); }";

    @Test
    public void eachLoginReportsToTheScriptWhatItsProviderAnswers() throws Exception {
        Activity screen = Phone.startProject("1900000000001", project());

        // Kakao and Naver: their stand-ins answer as for a user who leaves the login page.
        assertEquals("{\"msg\":\"com.kakao.sdk.common.model.ClientError: user cancelled\",\"r\":false}", run(screen, "JevilLogin.loginKakao(" + SHOW + ")"));
        assertEquals("{\"msg\":\"user_cancel\",\"r\":false}", run(screen, "JevilLogin.loginNaver(" + SHOW + ")"));

        // Naver logout: the logout page is loaded from the stand-in server, and its end reaches the script.
        run(screen, "JevilLogin.logoutNaver(function() { data.message = 'logged out'; Jevil.update(); })");
        WebView page = DevilLoginNaver.getInstance().webView;
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals(Phone.server().url() + "/nidlogin.logout", url);
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertEquals("logged out", message(screen));

        // Google: the served sign-in activity answers (no Play services here) and the host hands its result back.
        run(screen, "JevilLogin.loginGoogle(" + SHOW + ")");
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(8352, signIn.requestCode);
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).setup().get();
        shadowOf(screen).receiveResult(signIn.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        assertEquals("{\"msg\":\"com.google.android.gms.common.api.ApiException: 12500: \",\"r\":false}", message(screen));

        // Facebook: the SDK is started by its provider as at a phone's process start; the user leaves its login screen.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "kr.co.ralnodor.cloudjsonviewer.FacebookInitProvider");
        run(screen, "JevilLogin.loginFacebook(" + SHOW + ")");
        signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", signIn.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals("{\"r\":false}", message(screen));

        assertEquals("false true false", run(screen, "var a = JevilLogin.isLogin(); Jevil.save('x-access-token', 'token'); var b = JevilLogin.isLogin();"
                + " JevilLogin.logout(); data.message = a + ' ' + b + ' ' + JevilLogin.isLogin(); Jevil.update();"));
    }

    @Test
    public void aGoogleSignInStillAnswersAfterAnotherResultOfItsScreen() throws Exception {
        Activity screen = Phone.startProject("1900000000001", project());
        run(screen, "JevilLogin.loginGoogle(" + SHOW + ")");
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        // While the sign-in is open, a contact pick the user leaves answers the screen first.
        run(screen, "Jevil.contactSelect({}, function(r) { })");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).setup().get();
        shadowOf(screen).receiveResult(signIn.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        assertEquals("{\"msg\":\"com.google.android.gms.common.api.ApiException: 12500: \",\"r\":false}", message(screen));
    }
}
