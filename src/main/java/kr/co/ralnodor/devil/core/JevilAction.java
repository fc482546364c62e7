/*
 * Runs one named Jevil action against the current activity. The Jevil. prefix is stripped, each
 * action reads the first parameter with its single quotes removed, and the name selects opening an
 * external URL, finishing the activity, starting DevilActivity for a named screen, showing an
 * alert or switching a tab. Screen names are turned into ids through WildCardConstructor, and an
 * unknown name throws instead of navigating. An action name that matches none of the branches does
 * nothing.
 */
package kr.co.ralnodor.devil.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.debug.DebugView;

import org.json.JSONObject;

public class JevilAction {
    public static void act (String action, List<String> params, Activity currentActivity, WildCardMeta meta) throws Exception {
        // replace removes every occurrence, so Jevil.go becomes go.
        action = action.replace("Jevil.", "");

        if (action.equals("out")) {
            // Every single quote is removed, so 'a.com' becomes a.com; params.get(0) throws when
            // the list is empty.
            String outUrl = params.get(0).replaceAll("\'", "");
            currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(outUrl)));
        } else if (action.equals("back")) {
            currentActivity.finish();
        } else if (action.equals("go")) {
            // go stacks a new DevilActivity on top of the current one.
            Intent intent = new Intent(currentActivity, DevilActivity.class);
            String screenName = params.get(0).replaceAll("\'", "");
            String screenId = WildCardConstructor.getInstance().getScreenIdByName(screenName);

            if (screenId == null) {
                throw new Exception("There is no screen name \"" + screenName + "\"");
            }

            intent.putExtra("screen_id", screenId);

            currentActivity.startActivity(intent);

            // Each go is logged to DebugView as a screen event with an empty JSON payload.
            DebugView.log(DebugView.TYPE.SCREEN, screenName, new JSONObject());
        } else if (action.equals("replaceScreen")) {
            String screenName = params.get(0).replaceAll("\'", "");
            Intent intent = new Intent(currentActivity, DevilActivity.class);
            String screenId = WildCardConstructor.getInstance().getScreenIdByName(screenName);
            if (screenId == null) {
                throw new Exception("Screen name '" + screenName + "' is not exists");
            }
            // CLEAR_TOP clears the activities above a DevilActivity already in the task instead of
            // stacking another screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("screen_id", screenId);

            currentActivity.startActivity(intent);
        } else if (action.equals("rootScreen")) {
            String screenName = params.get(0).replaceAll("\'", "");
            Intent intent = new Intent(currentActivity, DevilActivity.class);
            String screenId = WildCardConstructor.getInstance().getScreenIdByName(screenName);
            if (screenId == null) {
                throw new Exception("Screen name '" + screenName + "' is not exists");
            }
            // CLEAR_TASK with NEW_TASK empties the whole task first, so the new screen becomes its
            // only activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("screen_id", screenId);

            currentActivity.startActivity(intent);
        } else if (action.equals("home")) {
            // home only finishes the current activity, the same as back.
            currentActivity.finish();
        } else if (action.equals("alert")) {
            String message = params.get(0).replaceAll("\'", "");

            // The OK button has no action; it only closes the message.
            new androidx.appcompat.app.AlertDialog.Builder(currentActivity, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert).setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setCancelable(false).create().show();
        } else if (action.equals("tab")) {
            String screenName = params.get(0).replaceAll("\'", "");
            String screenId = WildCardConstructor.getInstance().getScreenIdByName(screenName);

            if (screenId == null) {
                throw new Exception("There is no screen name \"" + screenName + "\"");
            }

            // tab acts only on a DevilActivity; elsewhere a valid screen name is ignored.
            if (currentActivity instanceof DevilActivity) {
                ((DevilActivity)currentActivity).tab(screenId, null);
            }
        }
    }
}
