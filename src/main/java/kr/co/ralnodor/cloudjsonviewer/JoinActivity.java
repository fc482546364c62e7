/*
 * Runs a sign-up screen. onCreate copies the account details from the launching intent into fields
 * and the screen data, then builds the screen. onInstanceCustomAction handles the screen's
 * actions. The detail actions open a terms web view, and the check actions keep the master
 * agreement box in step with the two required ones. The join action validates the input and calls
 * App.joinMember; on a positive "r" reply it logs in with App.login and opens MainV2Activity. The
 * join action reads the fields set in onCreate and may overwrite them.
 */
package kr.co.ralnodor.cloudjsonviewer;

import kr.co.ralnodor.devil.core.DevilSdk;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.ralnodor.cloudjsonviewer.core.App;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilWebViewActivity;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.lang.Lang;

import org.json.JSONObject;

public class JoinActivity extends SubActivity {

    /**
     * Request and result codes; LoginActivity compares JOIN_REQUEST and JOIN_RESULT_OK with what
     * it gets back.
     */
    public static final int JOIN_REQUEST = 7832;
    public static final int JOIN_RESULT_OK = 7833;
    public static final int JOIN_RESULT_CANCEL = 7834;
    public boolean validateEmailAddress(String mailAddress) {
        String regex = "^[(a-zA-Z-0-9-\\_\\+\\.)]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]{2,}$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(mailAddress);
        if (m.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Filled from intent extras and null when an extra is absent; the join action falls back on
     * the entered email for identifier and name.
     */
    String type = null;
    String name = null;
    String identifier = null;
    String profile = null;
    String token = null;
    String sex = null;
    String age = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            setTitle(Lang.trans("Sign Up"));

            type = getIntent().getStringExtra("type");
            name = getIntent().getStringExtra("name");
            identifier = getIntent().getStringExtra("identifier");
            // The email is kept only in the screen data, not in a field, because the user may edit
            // it before joining.
            String email = getIntent().getStringExtra("email");
            profile = getIntent().getStringExtra("profile");
            sex = getIntent().getStringExtra("sex");
            age = getIntent().getStringExtra("age");
            token = getIntent().getStringExtra("token");

            // When an email was passed, it is stored both as the editable value and as initEmail,
            // a separate copy of the starting value.
            JevilUtil.put(data, "type", type);
            if (email != null) {
                JevilUtil.put(data, "email", email);
                JevilUtil.put(data, "initEmail", email);
            }


            // The screen is built only after the data above is filled.
            constructContent("1605943385593");
            // The click listener is empty; joining runs through the join action in
            // onInstanceCustomAction.
            bottomButton("Join", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        } catch (Exception ex) {
            // A failure during setup is only printed, and the activity stays open.
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when an action is consumed. If anything throws, the same arguments go to the
     * superclass handler instead.
     */
    @Override
    public boolean onInstanceCustomAction(Context context, final WildCardMeta meta, final String action, List<String> params, final View triggerView) {
        try {
            // startsWith is used, so any action beginning with detail1 or detail2 opens the
            // matching terms page in DevilWebViewActivity.
            if (action.startsWith("detail1")) {
                Intent it = new Intent(getApplicationContext(), DevilWebViewActivity.class);
                it.putExtra("title", Lang.trans("개인정보 약관"));
                it.putExtra("url", DevilSdk.url("http://console.example/agree/private.html"));
                BaseActivity.instance.startActivity(it);

                return true;
            } else if (action.startsWith("detail2")) {
                Intent it = new Intent(getApplicationContext(), DevilWebViewActivity.class);
                it.putExtra("title", "서비스 이용약관");
                it.putExtra("url", DevilSdk.url("http://console.example/agree/service.html"));
                BaseActivity.instance.startActivity(it);

                return true;
            }

            // check1 is the master box: its new value is copied to check2 and check3 as Y or N, so
            // null or any other value clears both.
            if (action.equals("check1")) {
                String value = JevilUtil.getString(data, "check1");
                for (int i = 2; i <= 3; i++) {
                    JevilUtil.put(data, "check" + i, "Y".equals(value) ? "Y" : "N");
                }
                // Re-applies the screen rules to the changed data so that the boxes on screen show
                // the new values.
                WildCardConstructor.applyRule(this, mainWc, data);
                return true;
            } else if (action.equals("check2") || action.equals("check3")) {
                boolean isAllChecked = true;
                for (int i = 2; i <= 3; i++) {
                    String value = JevilUtil.getString(data, "check" + i);
                    if (value == null) {
                        value = "N";
                    }
                    if (!"Y".equals(value)) {
                        isAllChecked = false;
                        break;
                    }
                }
                if (isAllChecked) {
                    JevilUtil.put(data, "check1", "Y");
                } else {
                    JevilUtil.put(data, "check1", "N");
                }
                WildCardConstructor.applyRule(this, mainWc, data);
                return true;
            } else if (action.equals("join")) {
                // try join

                String email = JevilUtil.getString(data, "email", "").trim();
                // Without an identifier from the intent, the raw entered email is used; for the
                // email type it is replaced below by the trimmed one.
                if (identifier == null) {
                    identifier = JevilUtil.getString(data, "email");
                }
                String pass = JevilUtil.getString(data, "pass");

                String check2 = JevilUtil.getString(data, "check2");
                String check3 = JevilUtil.getString(data, "check3");

                // These three agreement values are always sent as Y.
                String check4 = "Y";
                String check5 = "Y";
                String check6 = "Y";

                // Both required agreements are checked before anything else; a failure shows an
                // alert and consumes the action.
                if (!"Y".equals(check2) || !"Y".equals(check3)) {
                    showAlert("필수 항목에 동의해주세요.");
                    return true;
                }

                if ("email".equals(this.type) && (pass == null || pass.isEmpty())) {
                    showAlert("비밀번호를 입력해주세요.");
                    return true;
                }

                // Password rules for the email type: the trimmed length must be at least 6, with
                // at least one digit and one non-digit. For example, abc123 gives number 3 and
                // word 3 and passes, while 123456 fails because word is 0.
                if (type.equals("email")) {
                    String trimmedPass = pass.trim();
                    if (trimmedPass.length() < 6) {
                        showAlert("비밀번호를 6자 이상으로 입력해주세요.");
                        return true;
                    }

                    int number = 0;
                    int word = 0;

                    int len = trimmedPass.length();
                    for (int i = 0; i < len; i++) {
                        // Any character that is not a digit, including symbols and inner spaces,
                        // counts toward word.
                        if (Character.isDigit(trimmedPass.charAt(i))) {
                            number++;
                        } else {
                            word++;
                        }
                    }

                    if (number == 0 || word == 0) {
                        showAlert("영문, 숫자를 혼합해주세요.");
                        return true;
                    }
                }

                // The address format is checked only for the email type, and only after the
                // password checks, so alerts appear in that order.
                if ("email".equals(this.type) && validateEmailAddress(email) == false) {
                    showAlert("올바른 형식의 이메일을 입력해주세요.");
                    return true;
                }

                // The name falls back to the text before the first @. With an empty email, split
                // returns a single empty string, so the name becomes empty.
                if (name == null) {
                    name = email.split("@")[0];
                }
                if ("email".equals(type)) {
                    identifier = email;
                }
                // For the fb type, the profile picture address is built from the identifier.
                if ("fb".equals(type)) {
                    profile = "https://graph.facebook.com/" + identifier + "/picture";
                }

                showIndicator();
                // The indicator shown above is hidden when joinMember calls back. A call that
                // succeeds but has "r" false still shows the server's msg.
                App.getInstance().joinMember(this.type, identifier, email, pass, name, profile, sex, age, check2, check3, check4, check5, check6, new App.Listener() {
                    @Override
                    public void onComplete(boolean success, JSONObject result) {

                        hideIndicator();

                        if (success) {
                            boolean rsp = result.optBoolean("r");
                            if (rsp) {
                                // The login credential is the password, unless the intent supplied
                                // a token, which then takes its place.
                                String loginToken = pass;
                                if (token != null) {
                                    loginToken = token;
                                }
                                App.getInstance().login(type, email, loginToken, new App.Listener() {
                                    @Override
                                    public void onComplete(boolean success, JSONObject result) {

                                        if (success) {
                                            boolean rsp = result.optBoolean("r");
                                            if (rsp) {
                                                Intent it = new Intent(JoinActivity.this, MainV2Activity.class);
                                                // Opens the main screen with NEW_TASK and CLEAR_TOP,
                                                // then closes the sign-up screen.
                                                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                it.putExtra("screen_id", "56553391");
                                                startActivity(it);
                                                finish();
                                            } else {
                                                showAlert(result.optString("msg"));
                                            }
                                        } else {
                                            showAlert(result.optString("msg"));
                                        }

                                    }
                                });
                            } else {
                                showAlert(result.optString("msg"));
                            }
                        } else {
                            showAlert(result.optString("msg"));
                        }
                    }
                });

            }
            // Reached by unmatched actions, and by join once its request has been sent.
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return super.onInstanceCustomAction(context, meta, action, params, triggerView);
        }
    }
}
