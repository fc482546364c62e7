/*
 * Runs the media playback service: it exposes the DevilSound media session to media browsers,
 * posts the playback notification, and turns notification button taps and command intents into
 * DevilSound calls. A start intent with no action and no command carries the url and posts the
 * first notification. Later intents reach handleIntent through onStartCommand. Play and pause
 * re-post the notification so its middle button flips, reusing the stored url. The static instance
 * points at the live service between onCreate and onDestroy.
 */
package kr.co.ralnodor.devil.sound;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.DevilSdk;

public class DevilSoundService extends MediaBrowserServiceCompat {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no service instance exists.
	 */
	public static DevilSoundService instance = null;

	private static final String MY_MEDIA_ROOT_ID = "media_root_id";
	private static final String MY_EMPTY_MEDIA_ROOT_ID = "empty_root_id";

	public static final String ACTION_PREVIOUS = "action_previous";
	public static final String ACTION_PAUSE = "action_pause";
	public static final String ACTION_PLAY = "action_play";
	public static final String ACTION_NEXT = "action_next";
	public static final String ACTION_STOP = "action_stop";
	public static final String ACTION_FAST_FORWARD = "action_fast_foward";
	public static final String ACTION_REWIND = "action_rewind";

	public static final String LOG_TAG = "DEVIL_SOUND";
	/**
	 * Rebuilt from scratch on every createNotification call, so it always holds the most recently
	 * posted notification.
	 */
	NotificationCompat.Builder notifictaionBuilder;
	/**
	 * Url from the initial start intent, kept so the play and pause rebuilds put the same url into
	 * the notification's broadcast intent.
	 */
	String notification_url = null;


	@Override
	public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
		// Every client gets the browsable root, whatever its package or uid.
		return new BrowserRoot(MY_MEDIA_ROOT_ID, null);
	}

	@Override
	public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
		// The empty root answers null, and every other parent id, including the browsable root,
		// gets an empty list, so no items are ever offered.
		if (TextUtils.equals(MY_EMPTY_MEDIA_ROOT_ID, parentId)) {
			result.sendResult(null);
			return;
		}
		List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

		result.sendResult(mediaItems);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The token is only set if DevilSound already holds a media session when the service is
		// created.
		if(DevilSound.getInstance().getMediaSession()!=null){
			setSessionToken(DevilSound.getInstance().getMediaSession().getSessionToken());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Context context = getApplicationContext();
		// Dispatches the button or command before the base class picks the restart behaviour
		// returned to the system.
		handleIntent(intent);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Ends the service when the app's task is removed from recents.
		stopSelf();
	}
	public void createNotification(Context context,String url) {
		try {
			// A null url becomes "none" so the broadcast extra is never null.
			if (url==null)
				url="none";
			Intent broadcastIntent = null;
			PendingIntent actionIntent = null;
			NotificationManager notificationManager = null;
			String NOTIFICATION_CHANNEL_ID = "devil_sound";
			String channelName = "Devil Sound Notification";
			// The channel is created on every call; importance is lowered to low and sound is
			// cleared so repeated updates stay silent.
			NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			chan.setDescription("Sound Play Status");
			chan.setSound(null,null);
			chan.setImportance(NotificationManager.IMPORTANCE_LOW);

			notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(chan);

			broadcastIntent = new Intent(context, DevilSoundReceiver.class);
			broadcastIntent.setAction("kr.co.ralnodor.devil.action.DevilSound");
			broadcastIntent.putExtra("url",url);
			// Tapping the notification body or its cancel button sends this broadcast, carrying
			// the url, to DevilSoundReceiver.
			actionIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent,
					PendingIntent.FLAG_MUTABLE);

			notifictaionBuilder = new NotificationCompat.Builder(context,NOTIFICATION_CHANNEL_ID);

			// Reading the session token requires DevilSound to hold a media session, otherwise the
			// exception is caught below and nothing is posted. The compact view shows the first
			// three actions added below: previous, play or pause, and next.
			notifictaionBuilder
					.setSmallIcon(DevilSdk.getNotificationIconResource())
					.setColorized(true)
					.setColor(Color.RED)
					.setStyle(
							new androidx.media.app.NotificationCompat.MediaStyle()
									.setMediaSession(DevilSound.getInstance().getMediaSession().getSessionToken())
									.setShowActionsInCompactView(0,1,2)
										.setCancelButtonIntent(actionIntent)
					)
					.setContentIntent(actionIntent)
					.setOnlyAlertOnce(true)
					.setOngoing(false)
					.setSound(null)
					.setProgress(1000,30,true);

			//add media style actions
			notifictaionBuilder.addAction(generateAction(R.drawable.devil_player_prev, "Reward", ACTION_PREVIOUS));
			// The middle button shows pause while playing and play otherwise, which is why the
			// play and pause handlers rebuild the notification.
			if(DevilSound.getInstance().isPlaying()){
				notifictaionBuilder.addAction(generateAction(R.drawable.devil_player_pause, "Pause", ACTION_PAUSE));
			}else {
				notifictaionBuilder.addAction(generateAction(R.drawable.devil_player_play, "Play", ACTION_PLAY));
			}

			notifictaionBuilder.addAction(generateAction(R.drawable.devil_player_next, "Forward", ACTION_NEXT));
			notifictaionBuilder.addAction(generateAction(R.drawable.devil_player_close, "stop", ACTION_STOP));

			// From Android Q on, the foreground type is declared as media playback; earlier
			// versions use the two-argument form. Notification id 1 makes each call replace the
			// same notification.
			int serviceType = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
				startForeground(1, notifictaionBuilder.build(), serviceType);
			}else{
				startForeground(1, notifictaionBuilder.build());
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	//sub function to add a notification action/button
	private NotificationCompat.Action generateAction(int icon, String title, String intentAction) {
		// Each button intent targets this service with its own action, so a tap arrives in
		// onStartCommand and then handleIntent.
		Intent intent = new Intent(getApplicationContext(), DevilSoundService.class);
		intent.setAction(intentAction);
		// All buttons share request code 1; their PendingIntents stay distinct because the intent
		// actions differ.
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_IMMUTABLE);
		return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
	}

	//handle intent (action buttons tap events) from fired pendingIntent
	private void handleIntent( Intent intent ) {

		if( intent == null ){
			return;
		}
		String action = intent.getAction();

		String command = intent.getStringExtra("command");
		if(action==null)
			action = "";

		// An intent with neither action nor command is the initial start: it saves the url and
		// posts the first notification.
		if(action.equals("") && command==null){

			notification_url = intent.getStringExtra("url");
			createNotification(getApplicationContext(),notification_url);
			return;
		}
		// Notification actions match case-insensitively, while values of the command extra must
		// match exactly in lowercase.
		if( action.equalsIgnoreCase( ACTION_PLAY ) || "play".equals(command) || "resume".equals(command)){
			DevilSound.getInstance().resume();
			DevilSound.getInstance().controlCallbackResume();
			createNotification(getApplicationContext(),notification_url);
		} else if( action.equalsIgnoreCase( ACTION_PAUSE ) || "pause".equals(command)) {
			DevilSound.getInstance().pause();
			DevilSound.getInstance().controlCallbackPause();
			createNotification(getApplicationContext(),notification_url);
		} else if( action.equalsIgnoreCase( ACTION_FAST_FORWARD ) || action.equalsIgnoreCase( ACTION_REWIND )) {
			// fast forward and rewind are ignored
		} else if( action.equalsIgnoreCase( ACTION_PREVIOUS ) || "prev".equals(command)) {

			// Previous and next only fire the control callbacks; the notification is not rebuilt.
			DevilSound.getInstance().controlCallbackPrev();
		} else if( action.equalsIgnoreCase( ACTION_NEXT ) || "next".equals(command)) {
			DevilSound.getInstance().controlCallbackNext();
		} else if( action.equalsIgnoreCase( ACTION_STOP ) || "stop".equals(command)) {
			// Stop releases the player first, then fires the stop callback.
			DevilSound.getInstance().release();
			DevilSound.getInstance().controlCallbackStop();
		}
	}

}
