/*
 * Robolectric tests that run Jevil script calls on a started project and answer each resulting
 * toast, dialog or menu the way a user would. Scripts prefixed with SHOW write the callback value
 * into data.message and call Jevil.update, so each choice is checked by finding its text among the
 * screen's texts after Phone.settle. One test steps in order through alerts, confirms, popups
 * placed by gravity, a select list, date and time pickers and alertFinish. Every step reads the
 * latest dialog, so it must follow the script that opened it. The other test builds a left side
 * menu, opens and closes it by script, then shuts it with a touch drag.
 */
package kr.co.ralnodor.devil.core;

import static kr.co.ralnodor.devil.core.JevilNavigationTest.project;
import static kr.co.ralnodor.devil.core.JevilNavigationTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import host.Phone;
import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.view.DevilBlockDialog;
import kr.co.ralnodor.devil.core.view.DevilSelectDialog;
import kr.co.ralnodor.devil.core.view.LeftMenuView;

/** Jevil dialogs opened by a screen script; each callback shows the user's choice on the screen. */
@RunWith(RobolectricTestRunner.class)
public class JevilDialogTest {

    /**
     * Concatenating with '' turns any callback value into text, e.g. false becomes "false".
     */
    static final String SHOW = "function show(v) { data.message = '' + v; Jevil.update(); } ";

    static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void dialogsAnswerTheScript() throws Exception {
        // The project has a second screen, sheet, used below as the content of popups.
        Activity splash = Phone.startProject("1800000000002", project("splash", "", "sheet", ""));

        run(splash, "Jevil.toast('hello')");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        run(splash, "Jevil.alert('note')");
        assertEquals("note", ((TextView) latest().findViewById(android.R.id.message)).getText().toString());
        latest().dismiss();

        run(splash, SHOW + "Jevil.confirm('sure?', 'Yes', 'No', show)");
        ((AlertDialog) latest()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.settle();
        assertTrue(Phone.texts(splash).contains("false"));

        run(splash, "Jevil.alertThen('then', show)");
        ((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertTrue(Phone.texts(splash).contains("true"));

        // Even with cancelable false the dialog is shown, and its positive button passes true.
        run(splash, "Jevil.alertThenOption({msg: 'option', cancelable: false, yes: 'Go'}, function(v) { show('option ' + v); })");
        assertFalse(ShadowDialog.getShownDialogs().isEmpty());
        ((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertTrue(Phone.texts(splash).contains("option true"));

        // Without a cancelable option the positive button still passes true.
        run(splash, "Jevil.alertThenOption({msg: 'no cancelable given'}, function(v) { show('given ' + v); })");
        ((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertTrue(Phone.texts(splash).contains("given true"));

        run(splash, "Jevil.popup('sheet', {show: 'bottom', title: 'Sheet', yes: 'OK', no: 'Cancel'}, function(v) { show('sheet ' + v); })");
        DevilBlockDialog sheet = (DevilBlockDialog) latest();
        // Masking keeps only the vertical part of gravity, so horizontal flags do not affect the
        // comparison.
        assertEquals(Gravity.BOTTOM, sheet.getWindow().getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK);
        assertEquals("Sheet", ((TextView) sheet.findViewById(R.id.title)).getText().toString());
        sheet.findViewById(R.id.no).performClick();
        Phone.settle();
        assertFalse(sheet.isShowing());
        assertTrue(Phone.texts(splash).contains("sheet false"));

        // popupClose(true) in the same script closes the popup and passes true to the callback
        // without any button click.
        run(splash, "Jevil.popup('sheet', {show: 'top'}, function(v) { show('top ' + v); }); Jevil.popupClose(true)");
        assertEquals(Gravity.TOP, latest().getWindow().getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK);
        assertFalse(latest().isShowing());
        assertTrue(Phone.texts(splash).contains("top true"));

        run(splash, "Jevil.popupAddress('sheet', {}, show)");
        // After popupAddress the screen data holds address_step "1".
        assertEquals("1", ((DevilActivity) splash).data.get("address_step"));
        assertTrue(latest() instanceof DevilBlockDialog);
        latest().dismiss();

        run(splash, "Jevil.popupSelect([{key: 'a', value: 'Apple'}, {key: 'b', value: 'Banana'}], {title: 'Fruit'}, function(v) { show('picked ' + v); })");
        ListView list = ((DevilSelectDialog) latest()).findViewById(R.id.list);
        // Row 1 is Banana, and the callback receives its key b rather than its value.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Phone.settle();
        assertTrue(Phone.texts(splash).contains("picked b"));

        run(splash, "Jevil.popupDate({date: '20240307'}, show)");
        ((DatePickerDialog) latest()).onClick(latest(), DialogInterface.BUTTON_POSITIVE);
        Phone.settle();
        assertTrue(Phone.texts(splash).contains("20240307"));

        run(splash, "Jevil.popupTime({time: '0905'}, show)");
        ((TimePickerDialog) latest()).onClick(latest(), DialogInterface.BUTTON_POSITIVE);
        Phone.settle();
        assertTrue(Phone.texts(splash).contains("0905"));

        run(splash, "Jevil.alertFinish('bye')");
        ((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        // Pressing the positive button of alertFinish finishes the activity.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void sideMenuOpensAndCloses() throws Exception {
        // A group layer 240 by 640 holding one text layer, passed to projectWith as extra layer
        // JSON.
        String menu = "{'name':'menu','_class':'group','frame':{'x':0,'y':0,'w':240,'h':640},'backgroundColor':'#EEEEEE','layers':["
                + "{'name':'item','_class':'text','frame':{'x':10,'y':10,'w':200,'h':40},'textSpec':{'text':'Menu item','textColor':'#222222','textSize':16,'alignment':17}}]},";
        Activity splash = Phone.startProject("1800000000002", JevilNavigationTest.projectWith(menu, "splash", ""));
        run(splash, "Jevil.menuReady('menu', {direction: 'left'}); Jevil.menuOpen('menu')");
        // One second of looper time lets the menu finish opening before isOpen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The menu view is found by its tag, which is the name given to menuReady.
        LeftMenuView view = (LeftMenuView) ((ViewGroup) splash.findViewById(android.R.id.content)).findViewWithTag("menu");
        assertTrue(view.isOpen());
        assertTrue(Phone.texts(splash).contains("Menu item"));
        run(splash, "Jevil.menuClose()");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(view.isOpen());

        // A slow drag beside the open menu that takes it most of the way shut, let go without a fling, shuts it.
        run(splash, "Jevil.menuOpen('menu')");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Child 1's layout width serves as the menu panel width, and the touches start 20 px to
        // its right.
        float width = view.getChildAt(1).getLayoutParams().width;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width + 20, 100, 0));
        // Moving to 20% of the width plus 20 drags the panel 80% of the way shut.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, width * 0.2f + 20, 100, 0));
        // The sleep and the spaced event times keep the drag slow, as the comment above requires,
        // so the release is not a fling.
        Thread.sleep(400);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, width * 0.2f + 20, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(view.isOpen());
    }
}
