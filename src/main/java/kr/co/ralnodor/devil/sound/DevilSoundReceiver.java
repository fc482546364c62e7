package kr.co.ralnodor.devil.sound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.co.ralnodor.devil.core.DevilSdk;

/**
 * Receives taps on the playback notification of DevilSoundService and brings the app up on its
 * first screen. The notification's url, unless it is "none", is handed over as the "url" extra,
 * which DevilLink.parseIntent reserves for the screen to open.
 */
public class DevilSoundReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent start = new Intent(context, DevilSdk.getFirstActivity());
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String url = intent.getStringExtra("url");
        if (url != null && !url.equals("none")) {
            start.putExtra("url", url);
        }
        context.startActivity(start);
    }
}
