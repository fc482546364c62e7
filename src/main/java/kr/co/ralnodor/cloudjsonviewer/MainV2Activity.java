/*
 * Hosts the project list screen and starts projects. On each resume, it either consumes a reserved
 * deep link with host project or starts a project named in the intent's project_id extra.
 * startProject calls DevilSdk.start. On completion it applies any host and web host saved for that
 * project in the pref preferences and records the start time. The more action fetches the
 * project's hosts and lets the user pick one in a select dialog. The choice is saved under the
 * same keys before the project starts.
 */
package kr.co.ralnodor.cloudjsonviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.List;

import kr.co.ralnodor.cloudjsonviewer.core.App;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.core.link.DevilLink;
import kr.co.ralnodor.devil.core.view.DevilSelectDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainV2Activity extends DevilActivity {

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set on every resume, before the link and extra checks that may replace it.
        WildCardConstructor.setDefaultProjectId("1605234988599");

        try {
            // DevilBaseActivity.onResume keeps the link of the intent as the reserve url, also
            // across a cold start through FirstActivity (this screen then closes at once).
            if(!isFinishing() && DevilLink.getInstance().getReserveUrl(this) != null) {
                Uri uri = Uri.parse(DevilLink.getInstance().getReserveUrl(this));

                if("project".equals(uri.getHost())) {
                    // The link is popped as soon as its host is project, so it is handled only
                    // once.
                    DevilLink.getInstance().popReserveUrl(this);
                    // 프로젝트 실행, 프로젝트 페이지로 이동
                    String[] arr = uri.getPath().split("/");
                    String path = arr[1];
                    if("login".equals(path)) {
                        String project_id = arr[2];
                        String login_token = arr[3];
                        WildCardConstructor.setDefaultProjectId(project_id);
                        JevilInstance.getCurrentInstance().setActivity(MainV2Activity.this);
                        // The token is stored before the project starts, under the same key that
                        // LoginActivity uses.
                        Jevil.save("x-access-token", login_token);
                        startProject(project_id);
                    } else if("start".equals(path)) {
                        String project_id = arr[2];
                        WildCardConstructor.setDefaultProjectId(project_id);
                        JevilInstance.getCurrentInstance().setActivity(MainV2Activity.this);
                        startProject(project_id);
                    }
                    // Any project link ends onResume here, including one with an unknown command.
                    return;
                }
            }

            // The extra is acted on only when it differs from the default id. It is removed first,
            // so later resumes do not start the same project again.
            if(getIntent().getStringExtra("project_id") != null && getIntent().getStringExtra("project_id").equals("1605234988599") == false) {
                String projectId = getIntent().getStringExtra("project_id");
                getIntent().removeExtra("project_id");
                WildCardConstructor.setDefaultProjectId(projectId);
                JevilInstance.getCurrentInstance().setActivity(MainV2Activity.this);
                startProject(projectId);
                return;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The completion runs whatever the success flag is, and it hides the indicator that callers
     * show.
     */
    public void startProject(final String project_id) {
        DevilSdk.start(MainV2Activity.this, project_id, new DevilSdk.DevilSdkStartComplete() {
            @Override
            public void onComplete(boolean success) {
                try {
                    hideIndicator();

                    // Preference keys are per project; for example project 42 uses 42_HOST,
                    // 42_WEB_HOST and 42_LAST.
                    String hostKey = project_id + "_HOST";
                    String webHostKey = project_id + "_WEB_HOST";
                    SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);

                    String host = pref.getString(hostKey, null);
                    String webHost = pref.getString(webHostKey, null);
                    if(host != null) {
                        // A saved host overrides the one in the loaded project object; without a
                        // saved value the project's own host stays.
                        WildCardConstructor.getInstance().getProject().put("host", host);
                    }
                    if(webHost != null) {
                        WildCardConstructor.getInstance().getProject().put("web_host", webHost);
                    }

                    String lastKey = project_id + "_LAST";
                    // commit writes the start time in milliseconds synchronously.
                    pref.edit().putLong(lastKey, System.currentTimeMillis()).commit();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onInstanceCustomAction(Context context, final WildCardMeta meta, final String action, List<String> params, final View triggerView) {
        if(action.equals("start")) {
            showIndicator();
            // The project id comes from correspondData, the data behind the tapped item.
            startProject(JevilUtil.getString(meta.correspondData, "id"));
            return true;
        } else if(action.equals("more")) {
            showIndicator();
            final String project_id = JevilUtil.getString(meta.correspondData, "id");

            final SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);

            String url = "/api/project/" + project_id;
            App.getInstance().request(url, null, new App.HttpCallback() {
                @Override
                public void onComplete(boolean success, JSONObject data) {
                    try {
                        hideIndicator();
                        if (data != null) {
                            // The live host is always entry 0, followed by each entry of
                            // dev_host_list in order.
                            final JSONArray hosts = new JSONArray();
                            JSONObject live_host_info = new JSONObject();
                            live_host_info.put("host", data.optJSONObject("project").optString("host"));
                            live_host_info.put("web_host", data.optJSONObject("project").optString("web_host"));
                            hosts.put(live_host_info);

                            JSONArray dev_host_list = data.optJSONObject("project").optJSONArray("dev_host_list");
                            for (int i = 0; i < dev_host_list.length(); i++) {
                                JSONObject item = dev_host_list.optJSONObject(i);

                                hosts.put(item);
                            }

                            String hostKey = project_id + "_HOST";
                            String webHostKey = project_id + "_WEB_HOST";
                            String selectedHost = pref.getString(hostKey, null);

                            // Key and value are both host, so each entry is shown and identified
                            // by its host string. selectedKey marks the saved host.
                            JSONObject option = new JSONObject()
                                    .put("key", "host")
                                    .put("value", "host")
                                    .put("show", "point")
                                    .put("w", 250)
                                    .put("view", triggerView)
                                    .put("title", "Host Select");

                            if(selectedHost != null) {
                                option.put("selectedKey", selectedHost);
                            }


                            DevilSelectDialog dialog = new DevilSelectDialog(MainV2Activity.this, hosts, option, new DevilSelectDialog.SelectListener() {
                                @Override
                                public void onSelect(int index, String key) {
                                    try {
                                        // Every entry whose host equals the picked key is saved.
                                        // The project is restarted even if no entry matched.
                                        for (int i = 0; i < hosts.length(); i++) {
                                            JSONObject item = hosts.optJSONObject(i);
                                            if (item.optString("host").equals(key)) {
                                                // set host, web host
                                                String host = key;
                                                String webHost = item.optString("web_host");

                                                pref.edit().putString(hostKey, host).commit();
                                                pref.edit().putString(webHostKey, webHost).commit();
                                            }
                                        }
                                        startProject(project_id);
                                    } catch(Exception e) {
                                        DevilExceptionHandler.handle(MainV2Activity.this, JevilInstance.getCurrentInstance().getData(), e);
                                    }
                                }
                            });
                            dialog.show();
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Also reached by more after its request is sent, and by all other actions.
        return super.onInstanceCustomAction(context, meta, action, params, triggerView);
    }
}
