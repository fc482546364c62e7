/*
 * Base activity for SDK screens. onCreate styles the status bar and can switch to full screen. On
 * each resume the activity parses deep links from its intent, sends a DevilActivity whose block
 * data is missing back to the SDK's start class, and reports the screen view to the event tracker.
 * It keeps at most one loading-indicator reference, shows alert dialogs, and can hold the screen
 * and CPU awake. Permission results go to DevilPermission first. Activity results go to the
 * SDK-wide handlers before a one-shot per-screen handler, and new intents go to an optional
 * callback. finish and onDestroy both hide the indicator; finish also clears the sound tick
 * callback, and onDestroy releases the wake lock.
 */
package kr.co.ralnodor.devil.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardEventTracker;
import kr.co.ralnodor.devil.core.link.DevilLink;
import kr.co.ralnodor.devil.core.permission.DevilPermission;
import kr.co.ralnodor.devil.core.view.DevilAlertDialog;
import kr.co.ralnodor.devil.core.view.DevilLoadingDialog;
import kr.co.ralnodor.devil.sound.DevilSound;

public class DevilBaseActivity extends AppCompatActivity {
    /**
     * The indicator currently tracked, or null when there is none; showIndicator checks for null
     * so it does not stack a second default dialog.
     */
    DevilLoadingDialog dialog;
    OnBackPressCallback onBackPressCallback;
    /**
     * screenId, screenName and projectId are passed to the event tracker on each resume, and
     * screenId is also checked for a first block.
     */
    String screenId;
    String screenName;
    String projectId;

    DevilSdk.OnActivityResult onActivityResult;
    /**
     * Created by keepWake; onDestroy releases it if it is still held.
     */
    PowerManager.WakeLock screenLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call replaces all system UI flags with light-status-bar alone, which gives dark
        // icons on the white bar set below. The full-screen branch then adds its flags to that
        // value.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.WHITE);
        if(DevilSdk.getAppFullScreen()){
            // Light status bar, immersive sticky, fullscreen and hide navigation together hide
            // both bars; a swipe shows them briefly.
            int flags = getWindow().getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * 화면이 꺼지지 않도록 유지한다.
     */
    public void keepWake() {
        // FLAG_KEEP_SCREEN_ON holds the screen only while this window is shown. The partial wake
        // lock keeps the CPU running until this screen is destroyed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        // The tag names the lock in system diagnostics.
        screenLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
        screenLock.acquire();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try{
            // getIntent returns the intent that started this activity unless setIntent replaced
            // it, so the same intent is parsed again on every resume.
            DevilLink.getInstance().parseIntent(this, getIntent());
            if(this instanceof DevilActivity){
                // If no block JSON is loaded, or this screenId has no first block, the screen
                // cannot be built. It restarts the SDK's start class with CLEAR_TOP, which closes
                // the activities above that class if it is already in the task, and then finishes.
                if(WildCardConstructor.getInstance().getAllBlockJson() == null || WildCardConstructor.getInstance().getFirstBlockId(screenId) == null){
                    Intent intent = new Intent(this, DevilSdk.get_class());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
            // finish does not return early, so the screen view is still tracked after a redirect.
            WildCardEventTracker.getInstance().onScreen(projectId, screenId, screenName);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * When the SDK supplies a loading callback, each call shows the dialog it returns and replaces
     * the reference. Otherwise a default dialog is created only when none is tracked and the
     * activity is not finishing, and its dismiss listener clears the reference so a later call can
     * create another.
     */
    public void showIndicator() {
        try {
            if (DevilSdk.getDevilLoadingDialogCallback() != null) {
                dialog = DevilSdk.getDevilLoadingDialogCallback().getLoading(this);
                if (dialog != null) {
                    dialog.show();
                }
            } else {
                if (dialog == null) {
                    if (!DevilBaseActivity.this.isFinishing()) {
                        dialog = new DevilLoadingDialog(this);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                DevilBaseActivity.this.dialog = null;
                            }
                        });
                        dialog.show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideIndicator() {
        try {
            if (dialog != null) {
                // The listener is detached first and the field is cleared directly, so this path
                // depends only on the field assignment below.
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        hideIndicator();
        // Clearing DevilSound's tick callback stops this screen from receiving sound ticks after
        // it closes.
        DevilSound.getInstance().setTickCallback(null);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        hideIndicator();
        // release on a lock that is not held throws, hence the isHeld check.
        if (screenLock != null && screenLock.isHeld()) screenLock.release();
        super.onDestroy();
    }

    public void showAlert(String text) {
        // The OK button only closes the dialog, and because the dialog is not cancelable, back or
        // an outside touch cannot dismiss it.
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(text).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).setCancelable(false).create();
        alertDialog.show();
    }

    public void showAlertWithConfirm(String text, DialogInterface.OnClickListener onClickListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(text).setPositiveButton(android.R.string.ok, onClickListener).setCancelable(true).create();
        alertDialog.show();
    }

    public void showAlertWithConfirmTwo(String text, DialogInterface.OnClickListener onClickListener) {
        // The same listener handles both buttons and tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(text).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.no,onClickListener).setCancelable(true).create();
        alertDialog.show();
    }

    public void showAlertWithFinish(String text) {
        // The dialog is not cancelable, so OK is the only way out, and it finishes the activity.
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(text).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                }).setCancelable(false).create();
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // DevilPermission returns true when it handled the request code; only other codes reach
        // super.
        if(DevilPermission.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults)){
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK-wide handlers are tried in order, and the first one that returns true takes the
        // result, so the screen's own handler is skipped. The screen handler is cleared only when
        // it returns true; otherwise it stays for later results.
        for(DevilSdk.OnActivityResult onActivityResult : DevilSdk.getCustomActivityResult()){
            if(onActivityResult.onActivityResult(this,requestCode, resultCode, data)){
                return;
            }
        }
        if(onActivityResult != null) {
            if(onActivityResult.onActivityResult(this,requestCode, resultCode, data)){
                onActivityResult = null;
            }
        }
    }

    public void setOnActivityResult(DevilSdk.OnActivityResult onActivityResult) {
        this.onActivityResult = onActivityResult;
    }

    public void setOnBackPress(OnBackPressCallback onBackPressCallback) {
        this.onBackPressCallback = onBackPressCallback;
    }

    public OnBackPressCallback getOnBackPressCallback() {
        return onBackPressCallback;
    }

    public interface OnBackPressCallback {
        public boolean onBackPress();
    }

    public interface OnNewIntentCallback {
        public void onNewIntent(Intent intent);
    }

    AppCompatDialog activeAlert;
    public void setActiveAlert(AppCompatDialog dialog){
        this.activeAlert = dialog;
    }

    public AppCompatDialog getActiveAlert() {
        return activeAlert;
    }

    /**
     * Only DevilAlertDialog and AlertDialog can take a new message; other dialog types, and null,
     * are ignored.
     */
    public void setActiveAlertMessage(String message){
        if(activeAlert instanceof DevilAlertDialog){
            ((DevilAlertDialog)activeAlert).setMessage(message);
        }else if(activeAlert instanceof AlertDialog){
            ((AlertDialog)activeAlert).setMessage(message);
        }
    }

    /**
     * Dismisses the dialog but keeps the reference, so getActiveAlert still returns it afterwards.
     */
    public void closeActiveAlert(){
        if(activeAlert instanceof DevilAlertDialog){
            ((DevilAlertDialog)activeAlert).dismiss();
        }else if(activeAlert instanceof AlertDialog){
            ((AlertDialog)activeAlert).dismiss();
        }
    }

    OnNewIntentCallback onNewIntentCallback;
    public void setOnNewIntentCallback(OnNewIntentCallback onNewIntentCallback){
        this.onNewIntentCallback = onNewIntentCallback;
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(onNewIntentCallback != null){
            onNewIntentCallback.onNewIntent(intent);
        }
    }
}
