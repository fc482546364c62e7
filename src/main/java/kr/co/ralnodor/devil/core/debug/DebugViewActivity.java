/*
 * Shows a searchable list of debug log entries, taken either from this device's shared
 * DebugView.logList or fetched over HTTP for a remote device, with buttons to switch debugging
 * off, clear the log, copy a login link or the log text, store an access token and open the
 * current screen's source. onCreate wires the buttons, sets the list adapter over logList and then
 * loads the local log. loadMyLog and loadLog each refill both originalLogList and logList and
 * clear the search box. Typing in the box runs search, which filters originalLogList into logList.
 * The dialog field is shared by showIndicator and hideIndicator around the remote fetch.
 */
package kr.co.ralnodor.devil.core.debug;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.paulvarry.jsonviewer.JsonViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.view.DevilInputDialog;
import kr.co.ralnodor.devil.core.view.DevilLoadingDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class DebugViewActivity extends AppCompatActivity {

    /**
     * originalLogList holds the unfiltered entries of the current source and logList is the filtered view
     * the adapter reads. Refill both together, since search() rebuilds logList from originalLogList only.
     */
    public List<JSONObject> originalLogList = new ArrayList<>();
    public List<JSONObject> logList = new ArrayList<>();
    /**
     * Loading dialog currently shown, or null; showIndicator sets it, and hideIndicator or the
     * built-in dialog's dismiss listener clears it.
     */
    DevilLoadingDialog dialog;
    /**
     * Buttons for remote devices, filled in order from device_log_udid_list, so only the first
     * five devices are shown.
     */
    final int[] res_ids = {
        R.id.people1,
        R.id.people2,
        R.id.people3,
        R.id.people4,
        R.id.people5,
    };

    /**
     * Replaces the shown entries with the local log and marks the local-device button as selected.
     */
    void loadMyLog() {
        // Both lists and the search text are cleared before copying, so no earlier filter or
        // remote entries survive the switch.
        logList.clear();
        originalLogList.clear();
        ((EditText) findViewById(R.id.et)).setText("");
        for (int i = 0; i < DebugView.logList.size(); i++) {
            logList.add(DebugView.logList.get(i));
            originalLogList.add(DebugView.logList.get(i));
        }
        ((ListView) findViewById(R.id.list)).setSelection(logList.size() - 1);
        select(R.id.yourdevice);
    }

    /**
     * Gives the button with the given id the darker gray and every other device button the lighter
     * one; an id outside both groups leaves all of them light.
     */
    void select(int id) {
        // Only the local-device button is in this group; the remote buttons come from res_ids and
        // are recolored in the second loop, hidden ones included.
        int[] res_existents_ids = new int[]{
                R.id.yourdevice
        };
        for (int res : res_existents_ids) {
            View resView = findViewById(res);
            if (res == id) {
                resView.setBackgroundColor(Color.parseColor("#aaaaaa"));
            } else {
                resView.setBackgroundColor(Color.parseColor("#dedede"));
            }
        }

        for (int res : res_ids) {
            View resView = findViewById(res);
            if (res == id) {
                resView.setBackgroundColor(Color.parseColor("#aaaaaa"));
            } else {
                resView.setBackgroundColor(Color.parseColor("#dedede"));
            }
        }

    }

    /**
     * The adapter is set before loadMyLog so that its scroll acts on a populated list, and the
     * search watcher is attached only after loadMyLog, so that first clear of the box runs no
     * search.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devil_debug_activity);
        // Turns debug mode off, hides the floating debug icon on the current Jevil activity (cast
        // to DevilActivity) and closes this screen.
        findViewById(R.id.off_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Jevil.toast("OFF");
                DevilSdk.setDebug(false);
                ((DevilActivity) JevilInstance.getCurrentInstance().getActivity()).findViewById(R.id.devil_icon).setVisibility(View.GONE);
                finish();
            }
        });
        findViewById(R.id.clear_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also empties the shared DebugView.logList, so the local log stays gone on later
                // visits; a remote log on screen is only removed from view.
                originalLogList.clear();
                logList.clear();
                DebugView.logList.clear();
                Jevil.toast("Log Cleared");
                ((BaseAdapter) ((ListView) findViewById(R.id.list)).getAdapter()).notifyDataSetChanged();
            }
        });
        findViewById(R.id.link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                link();
            }
        });
        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });
        findViewById(R.id.totext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                totext();
            }
        });
        findViewById(R.id.source).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                source();
            }
        });

        ((Button) findViewById(R.id.yourdevice)).setText("MY DEVICE : " + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).substring(0, 4));
        ((Button) findViewById(R.id.yourdevice)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMyLog();
            }
        });

        // Each element must be a JSON object, since a non-object gives null and fails on
        // optString. Elements past the fifth get no button.
        JSONArray debug_udids = WildCardConstructor.getInstance().getProject().optJSONArray("device_log_udid_list");
        // The loop runs up to the shorter of the array and res_ids, and a missing array skips it
        // entirely.
        for (int i = 0; debug_udids != null && i < debug_udids.length() && i < res_ids.length; i++) {
            JSONObject debug_udid = debug_udids.optJSONObject(i);
            String udid = debug_udid.optString("udid");
            String os = debug_udid.optString("os");
            String name = debug_udid.optString("name");
            // Short values are replaced with placeholders so the substring calls on the label
            // cannot go out of range; for example, os "ab" becomes "???".
            if (os.length() < 3) os = "???";
            if (udid.length() < 4) udid = "????";
            int res = res_ids[i];
            Button button = findViewById(res);
            button.setVisibility(View.VISIBLE);
            // The full udid is kept in the tag, so the click handler sends it rather than the
            // shortened label text.
            button.setTag(udid);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadLog((String) v.getTag());
                    select(v.getId());
                }
            });
            // For example, name "tab", os "android" and udid "abcd1234" give the label
            // "tab(and,abcd)".
            button.setText(String.format("%s(%s,%s)", name, os.substring(0, 3), udid.substring(0, 4)));
        }

        ((ListView) findViewById(R.id.list)).setAdapter(new BaseAdapter() {

            // Reads logList directly, so each change to that list needs notifyDataSetChanged
            // before the rows redraw.
            @Override
            public int getCount() {
                return logList.size();
            }

            // Returns the position itself, not the entry.
            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            // convertView may be a recycled row, so every text, visibility and listener below is
            // set again for each position.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                JSONObject item = logList.get(position);
                if (convertView == null) {
                    convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.devil_debug_activity_item, null);
                }
                ((TextView) convertView.findViewById(R.id.type)).setText(item.optString("type") + "\n" + item.optString("reg_date"));
                TextView title = convertView.findViewById(R.id.title);
                title.setTextIsSelectable(true);
                title.setText(item.optString("title"));

                JsonViewer jsonViewer = convertView.findViewById(R.id.jsonViewer);
                JSONObject json = item.optJSONObject("log");
                // setJson runs only when "log" is a JSON object; otherwise the viewer keeps its
                // old content and is hidden further down.
                if (item.optJSONObject("log") != null && item.optJSONObject("log") instanceof JSONObject) {
                    jsonViewer.setJson(json);
                }
                // Each bound row starts out collapsed.
                jsonViewer.collapseJson();
                // A long press copies the row's log json to the clipboard; returning false leaves
                // the event unconsumed.
                jsonViewer.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (json != null) {
                            Jevil.clipboard(json.toString());
                        }
                        return false;
                    }
                });

                // Hides the expander for a missing log or a log object with no keys, so a recycled
                // row shows no earlier row's json.
                if (json == null || !json.keys().hasNext()) {
                    convertView.findViewById(R.id.openClose).setVisibility(View.GONE);
                    jsonViewer.setVisibility(View.GONE);
                } else {
                    convertView.findViewById(R.id.openClose).setVisibility(View.VISIBLE);
                    jsonViewer.setVisibility(View.VISIBLE);
                }

                convertView.findViewById(R.id.openClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag holds the toggle state: "O" means expanded, and any other value,
                        // null included, means collapsed, so the first click expands.
                        if ("O".equals(jsonViewer.getTag())) {
                            jsonViewer.setTag("X");
                            jsonViewer.collapseJson();
                        } else {
                            jsonViewer.setTag("O");
                            jsonViewer.expandJson();
                        }
                    }
                });
                return convertView;
            }
        });
        loadMyLog();
        // After the local log loads, the log is also sent through DebugView.sendLog when
        // DebugView.checkLogTarget allows it.
        if (DebugView.checkLogTarget()) {
            DebugView.sendLog(true);
        }
        ((EditText) findViewById(R.id.et)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, including the setText("") calls in loadMyLog and loadLog.
                search();
            }
        });
    }

    /**
     * Keeps entries whose lowercased title or type contains any keyword. Keywords come from the
     * trimmed, lowercased input split on " or ". For example, "Error or net" gives ["error",
     * "net"] and keeps an entry whose type is "network". An empty box gives the single keyword "",
     * which every string contains, so all entries come back.
     */
    public void search() {
        String input = ((EditText) findViewById(R.id.et)).getText().toString().trim().toLowerCase();
        String[] keywords = input.split(" or ");

        logList.clear();
        for (JSONObject item : originalLogList) {
            String title = item.optString("title").toLowerCase();
            String type = item.optString("type").toLowerCase();

            for (String keyword : keywords) {
                if (title.contains(keyword) || type.contains(keyword)) {
                    logList.add(item);
                    // Stops at the first matching keyword, so an entry that matches several is
                    // added only once.
                    break;
                }
            }
        }

        ListView list = findViewById(R.id.list);
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        // Only scrolls when something matched.
        if (logList.size() > 0) list.setSelection(logList.size() - 1);
    }

    /**
     * Posts the udid, the default project id and the stored access token. A response holding
     * "list" replaces both lists with its entries; a null or list-less response shows an alert
     * with a fixed message.
     */
    public void loadLog(String udid) {
        try {
            // The indicator is shown before the request and hidden first thing in the callback.
            showIndicator();
            String url = "https://api.builder-service.example/api/device/log/list";
            Map<String, String> header = new HashMap<>();

            SharedPreferences prefs = JevilInstance.getCurrentInstance().getActivity().getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
            // The token comes from the current Jevil activity's "pref" preferences under a fixed
            // key; if it is absent, the header value is null.
            String accessToken = prefs.getString("x-access-token_1605234988599", null);
            header.put("x-access-token", accessToken);

            JSONObject param = new JSONObject();
            param.put("udid", udid);
            param.put("project_id", WildCardConstructor.defaultProjectId);

            WildCardConstructor.networkImageLoader.onHttpPost(url, header, param, new WildCardConstructor.WildCardHttpResponse() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    long cur = System.currentTimeMillis();
                    hideIndicator();
                    try {
                        if (jsonObject != null && jsonObject.has("list")) {
                            logList.clear();
                            originalLogList.clear();
                            ((EditText) findViewById(R.id.et)).setText("");
                            JSONArray list = jsonObject.optJSONArray("list");
                            for (int i = 0; i < list.length(); i++) {
                                logList.add(list.optJSONObject(i));
                                originalLogList.add(list.optJSONObject(i));
                            }
                            ListView listView = findViewById(R.id.list);
                            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                            if (logList.size() > 0) {
                                listView.setSelection(logList.size() - 1);
                            }
                        } else {
                            throw new Exception("인터넷 연결을 확인해주세요");
                        }
                    } catch (Exception e) {
                        showAlert(e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows a non-cancelable alert whose OK button only closes it.
     */
    public void showAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DebugViewActivity.this, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for a token string and stores it through Jevil.save under "x-access-token", the same
     * key link reads back with Jevil.get.
     */
    public void accept() {
        DevilInputDialog dg = new DevilInputDialog(DebugViewActivity.this, new DevilInputDialog.CompleteListener() {
            @Override
            public void onComplete(String string) {
                Jevil.save("x-access-token", string);
            }
        });
        dg.show();
    }

    /**
     * Builds a custom-scheme login link from the default project id and the token stored by
     * accept, then places it on the clipboard; for example, project "p1" and token "t" end the
     * link with "/p1/t".
     */
    public void link() {
        String projectId = WildCardConstructor.defaultProjectId;
        String token = Jevil.get("x-access-token");
        String text = String.format("devil-app-builder://project/login/%s/%s", projectId, token);
        Toast.makeText(this, "Link is Copied at Clipboard", Toast.LENGTH_LONG).show();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Project link", text));
    }

    /**
     * Copies the list string of the shared local log, not the filtered or remote entries on
     * screen.
     */
    public void totext() {
        String text = DebugView.logList.toString();
        Toast.makeText(this, "Log to Clipboard", Toast.LENGTH_LONG).show();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Log", text));
    }

    /**
     * With an SDK loading callback, each call gets a dialog from it and shows it, replacing the
     * field. Without one, a built-in dialog is created only when none is held and the activity is
     * not finishing, and its dismiss listener clears the field. Exceptions are printed, not
     * thrown.
     */
    public void showIndicator() {
        try {
            if (DevilSdk.getDevilLoadingDialogCallback() != null) {
                dialog = DevilSdk.getDevilLoadingDialogCallback().getLoading(DebugViewActivity.this);
                if (dialog != null) {
                    dialog.show();
                }
            } else {
                if (dialog == null && !DebugViewActivity.this.isFinishing()) {
                    dialog = new DevilLoadingDialog(DebugViewActivity.this);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            DebugViewActivity.this.dialog = null;
                        }
                    });
                    dialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the dismiss listener before dismissing and then clears the field here directly, so
     * the field no longer depends on that listener running.
     */
    public void hideIndicator() {
        try {
            if (dialog != null) {
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a DebugView listener; otherwise it passes this activity and the screen
     * id of the current Jevil activity, which must be a DevilActivity.
     */
    public void source() {
        if (DebugView.listener != null) {
            DevilActivity devilActivity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
            DebugView.listener.onSourceClick(this, devilActivity.getScreenId());
        }
    }

}
