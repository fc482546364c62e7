/*
 * Builds everything in onCreate from the list and option held by reference. The adapter draws each
 * JSONObject of the list with a check mark on the selected key, and a tap closes the dialog and
 * reports the position and key. The window is then sized and, in point mode, moved under an anchor
 * view. Both the list and the option are read again each time a row is drawn.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pick-one list. Each item shows its option "value" field and reports its option "key" field;
 * "selectedKey" is checked, "title" heads the list, "w" (sketch units) sets the width, and show
 * "point" opens it just below the option "view".
 */
public class DevilSelectDialog extends Dialog {

    public interface SelectListener {
        public void onSelect(int index, String key);
    }

    JSONArray list;
    JSONObject option;
    SelectListener listener;
    /**
     * These are field names inside each item, not values: with option {"key":"id","value":"name"},
     * an item {"id":"a","name":"Apple"} shows Apple and reports a.
     */
    String keyName, valueName;

    public DevilSelectDialog(Activity activity, JSONArray list, JSONObject option, SelectListener listener) {
        super(activity);
        this.list = list;
        this.option = option;
        this.listener = listener;
        keyName = option.optString("key", "key");
        valueName = option.optString("value", "value");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.devil_select_dialog);

        TextView title = findViewById(R.id.title);
        // has is checked rather than the string, so a title given as "" keeps the view visible
        // with empty text.
        if (option.has("title")) {
            title.setText(option.optString("title"));
        } else {
            title.setVisibility(View.GONE);
        }

        ListView listView = findViewById(R.id.list);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return list.length();
            }

            @Override
            public Object getItem(int position) {
                // optJSONObject returns null for a position holding something other than an
                // object.
                return list.optJSONObject(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The ListView recycles rows, so the text and the check visibility are set on
                // every call, not only when a row is inflated.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.devil_select_view_item, parent, false);
                }
                JSONObject item = list.optJSONObject(position);
                ((TextView) convertView.findViewById(R.id.text)).setText(item.optString(valueName));
                // Without "selectedKey" the fallback null never equals a string, so no row is
                // checked.
                boolean selected = item.optString(keyName).equals(option.optString("selectedKey", null));
                convertView.findViewById(R.id.check).setVisibility(selected ? View.VISIBLE : View.GONE);
                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the listener hears the choice, so the index and
                // key arrive after it has closed.
                dismiss();
                listener.onSelect(position, list.optJSONObject(position).optString(keyName));
            }
        });

        Window window = getWindow();
        // "w" is converted from sketch units to pixels; without it the window wraps its content.
        int width = option.has("w") ? WildCardConstructor.convertSketchToPixel(getContext(), option.optInt("w")) : WindowManager.LayoutParams.WRAP_CONTENT;
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        // opt returns whatever object was stored, so "view" must hold an Android View; with show
        // "point" but no view, the dialog keeps its default position.
        View anchor = (View) option.opt("view");
        if ("point".equals(option.optString("show")) && anchor != null) {
            // Screen position of the anchor, relative to the area a dialog window is laid out in.
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            Rect frame = new Rect();
            anchor.getWindowVisibleDisplayFrame(frame);

            WindowManager.LayoutParams lp = window.getAttributes();
            // TOP|LEFT makes x and y offsets from the top-left corner instead of from the centre.
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            // Example: an anchor at screen (100, 300), 40 pixels high, in a frame whose top is 60
            // gives x 100 and y 280, which is the anchor's bottom edge.
            lp.x = location[0] - frame.left;
            lp.y = location[1] + anchor.getHeight() - frame.top;
            window.setAttributes(lp);
        }
    }
}
