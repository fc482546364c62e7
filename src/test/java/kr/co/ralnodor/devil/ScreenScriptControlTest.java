/*
 * Each test starts the screen that ScreenKindsTest.start builds, then works it by clicking or
 * touching views or by running Jevil scripts. It lets the Robolectric main looper run with idle
 * and checks shown text, widget state or values in the screen's data tree. data reads those values
 * through MappingSyntaxInterpreter. script hands code to the screen's interpreter without idling
 * afterwards, so an animation can be seen while it is still attached to its view.
 */
package kr.co.ralnodor.devil;

import static kr.co.ralnodor.devil.ScreenKindsTest.idle;
import static kr.co.ralnodor.devil.ScreenKindsTest.run;
import static kr.co.ralnodor.devil.ScreenKindsTest.start;
import static kr.co.ralnodor.devil.ScreenKindsTest.text;
import static kr.co.ralnodor.devil.ScreenKindsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.ani.DevilAlphaAnimation;
import kr.co.ralnodor.devil.core.ani.DevilMoveAnimation;
import kr.co.ralnodor.devil.core.ani.DevilPulseAnimation;

/**
 * Triggers and actions, screen control from script, animations and timers,
 * driven on the project of ScreenKindsTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenScriptControlTest {

    static String data(DevilActivity a, String key) {
        return MappingSyntaxInterpreter.interpret(key, a.data);
    }

    /** Runs a script in the screen without running the looper after it. */
    static void script(DevilActivity a, String script) throws Exception {
        // The main root view carries its WildCardMeta as a tag under StaticConfig.RidwcMeta, and
        // that meta is passed in with the screen's data. The completion callback drops ok and
        // message, so only the later assertions show whether the script did its work.
        a.getJevil().code(a, script, a.data, (WildCardMeta) a.getMainWc().getTag(StaticConfig.RidwcMeta), (ok, message) -> { });
    }

    @Test
    public void triggersAndActions() throws Exception {
        // nodeImpressed fires while the screen is first shown, so the label reads "Y" with no
        // click.
        DevilActivity a = start();
        // nodeImpressed: setValue(seen, 'Y') then update(seen_label)
        assertEquals("Y", text(a, "seen_label"));
        // The pager node wraps the real ViewPager as its first child; the other nodes are
        // unwrapped the same way with getChildAt(0).
        ViewPager pager = (ViewPager) ((ViewGroup) view(a, "pager")).getChildAt(0);

        // clickContent: viewPagerRight, whose page change runs the pager's viewPagerChanged setText
        view(a, "next_btn").performClick();
        // idle(0) runs the tasks already posted, so the page-change callback has finished before
        // the checks.
        idle(0);
        assertEquals(1, pager.getCurrentItem());
        // The state shows "nothing" while picked is already "next", and after the next click it
        // shows "next" while picked becomes "prev". So the page-change text always holds the value
        // picked had before the current click.
        assertEquals("nothing", text(a, "pager_state"));
        assertEquals("next", data(a, "picked"));

        // nodeClicked trigger runs before the node's script
        view(a, "prev_btn").performClick();
        idle(0);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("next", text(a, "pager_state"));
        assertEquals("prev", data(a, "picked"));

        // viewPagerScroll, startAnimation, then a custom action the screen handles (Jevil.alert)
        view(a, "jump_btn").performClick();
        // The pager index and the Lottie view are checked before any idle, so viewPagerScroll and
        // startAnimation take effect within the click itself.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(((LottieAnimationView) ((ViewGroup) view(a, "lottie")).getChildAt(0)).isAnimating());
        // The custom action's dialog appears only after the looper runs; its decor view's texts
        // are then searched for the alert message.
        idle(0);
        assertTrue(ScreenKindsTest.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Custom hello"));
    }

    @Test
    public void screenControlFromScript() throws Exception {
        DevilActivity a = start();
        EditText input = (EditText) ((ViewGroup) view(a, "name_input")).getChildAt(0);
        // A single run registers every listener before focus is requested, so the focus change
        // below already reaches the textFocusChanged callback.
        run(a, "Jevil.setText('fixed_text', 'Set by script');"
                + "Jevil.textChanged('name_input', function(t) { data.typed = t; });"
                + "Jevil.textFocusChanged('name_input', function(f) { data.focused = 'Y'; });"
                + "Jevil.touchListener('anim_box', function(e) { data.touch = e.action; });"
                + "Jevil.viewPagerSelectedCallback('pager', function(name, i) { data.page = name + ' ' + i; });"
                + "Jevil.focus('name_input');");
        // idle(50) lets the posted focus work and its callback run.
        idle(50);
        assertEquals("Set by script", text(a, "fixed_text"));
        assertTrue(input.hasFocus());
        assertEquals("Y", data(a, "focused"));
        // Setting the EditText's text directly triggers the registered textChanged callback, which
        // stores "Park" in data.typed.
        input.setText("Park");
        idle(0);
        assertEquals("Park", data(a, "typed"));
        run(a, "Jevil.hideKeyboard(); Jevil.startLoading();");
        // startLoading shows a dialog, captured here as the latest one; stopLoading must hide that
        // same instance.
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        run(a, "Jevil.stopLoading();");
        assertFalse(loading.isShowing());

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (5, 5) reaches the touchListener callback, which reports the
        // action as "down".
        view(a, "anim_box").dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(0);
        assertEquals("down", data(a, "touch"));

        // Setting the index fires the selected callback with the node name and the index, giving
        // "pager 2". The getter's number is concatenated to a string so that it compares as "2".
        run(a, "Jevil.setViewPagerSelectedIndex('pager', 2); data.index = '' + Jevil.getViewPagerSelectedIndex('pager');");
        assertEquals("2", data(a, "index"));
        assertEquals("pager 2", data(a, "page"));

        // Twelve items are pushed and update rebuilds the list. scrollTo index 10 with animation
        // off moves at once, so the first visible row is past 5 without idling.
        run(a, "for (var i = 0; i < 12; i++) data.fruits.push({name: 'f' + i}); Jevil.update(); Jevil.scrollTo('hlist', 10, {animation: false});");
        RecyclerView hlist = (RecyclerView) ((ViewGroup) view(a, "hlist")).getChildAt(0);
        assertTrue(((LinearLayoutManager) hlist.getLayoutManager()).findFirstVisibleItemPosition() > 5);
        run(a, "Jevil.scrollUp('hlist');");
        assertEquals(0, ((LinearLayoutManager) hlist.getLayoutManager()).findFirstVisibleItemPosition());

        // One run both queries and changes the screen. The test expects brightness 70 to read back
        // as 70, and tablet and landscape to be false. It then expects changeScreenOrientation to
        // request landscape, and updateThis to redraw the title from data.title.
        run(a, "Jevil.setBright(70); data.bright = '' + Jevil.getBright(); data.tablet = '' + Jevil.isTablet();"
                + " data.landscape = '' + Jevil.isScreenOrientationLandscape(); Jevil.changeScreenOrientation();"
                + " data.title = 'only this'; Jevil.updateThis();");
        assertEquals("70", data(a, "bright"));
        assertEquals("false", data(a, "tablet"));
        assertEquals("false", data(a, "landscape"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertEquals("only this", text(a, "title"));
    }

    @Test
    public void listDragAndDropAndScrollCallbacks() throws Exception {
        DevilActivity a = start();
        // The user has pulled the list once, which brings its refresh spinner to the front.
        ViewGroup swipe = (ViewGroup) ((ViewGroup) view(a, "vlist")).getChildAt(0);
        // A pull from y 10 to y 400 at x 100: down, two moves and up. idle(1000) then lets the
        // refresh it starts run out.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, action == MotionEvent.ACTION_DOWN ? 10 : 400, 0));
        }
        idle(1000);
        // Drag and drop is switched on with a completion callback, and scrollDragged registers a
        // second callback that runs when a drag ends.
        run(a, "Jevil.startDragAndDrop('vlist', {}, function(e) { data.moved = e.event + ' ' + e.fromIndex + '>' + e.toIndex; });"
                + " Jevil.scrollDragged('vlist', function() { data.dragged = 'Y'; });");
        // bringToFront moves the spinner to the last child index, so after the pull the list is
        // child 0. With no pull, as in the next test, it is child 1.
        RecyclerView vlist = (RecyclerView) swipe.getChildAt(0);
        RepeatRuleRecyclerViewAdapter adapter = (RepeatRuleRecyclerViewAdapter) vlist.getAdapter();
        assertTrue(adapter.dragAndDropEnable);
        RecyclerView.ViewHolder first = vlist.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder second = vlist.findViewHolderForAdapterPosition(1);
        // Calling the touch helper callback directly stands in for a finger dragging row 0 over
        // row 1; true means the move was accepted. clearView ends the drag, and the callback then
        // reports "complete 0>1" and the data order swaps.
        assertTrue(adapter.touchHelperCallback.onMove(vlist, first, second));
        adapter.touchHelperCallback.clearView(vlist, second);
        idle(0);
        assertEquals("complete 0>1", data(a, "moved"));
        assertEquals("banana", data(a, "fruits>0>name"));
        // endDrag on the adapter's dragged callback is what fires the scrollDragged script.
        adapter.getDraggedCallback().endDrag();
        assertEquals("Y", data(a, "dragged"));
        run(a, "Jevil.stopDragAndDrop('vlist');");
        assertFalse(adapter.dragAndDropEnable);
    }

    @Test
    public void dragHandlesFollowTheDropRange() throws Exception {
        DevilActivity a = start();
        // The second call narrows the drop range to rows 0 to 1 on a list already set up with the
        // same touch node, so the handles have to be updated and not only created.
        run(a, "Jevil.startDragAndDrop('vlist', {touchNode: 'v_item_t'}, function(e) { }); Jevil.update();");
        run(a, "Jevil.startDragAndDrop('vlist', {touchNode: 'v_item_t', dropRangeFrom: 0, dropRangeTo: 1}, function(e) { }); Jevil.update();");
        RecyclerView vlist = (RecyclerView) ((ViewGroup) ((ViewGroup) view(a, "vlist")).getChildAt(0)).getChildAt(1);
        // the row out of the range no longer starts a drag when touched
        View handle = ((WildCardMeta) vlist.findViewHolderForAdapterPosition(2).itemView.getTag(R.id.wcMeta)).getView("v_item_t");
        long now = SystemClock.uptimeMillis();
        // false means nothing consumed the down event, so no drag starts from this row.
        assertFalse(handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0)));
    }

    @Test
    public void animations() throws Exception {
        DevilActivity a = start();
        View box = view(a, "anim_box");
        // script does not idle, so each animation is still attached when checked; each start
        // replaces the one before it.
        script(a, "JevilAnimation.start('anim_box', {type: 'fadeout', duration: 100});");
        assertTrue(box.getAnimation() instanceof DevilAlphaAnimation);
        script(a, "JevilAnimation.start('anim_box', {type: 'pulse', scale: 1.5, count: 2});");
        assertTrue(box.getAnimation() instanceof DevilPulseAnimation);
        script(a, "JevilAnimation.start('anim_box', {type: 'move', x: 100, y: 20});");
        assertTrue(box.getAnimation() instanceof DevilMoveAnimation);
        script(a, "JevilAnimation.start('anim_box', {type: 'morphing', block: '#morph_to'});");
        assertTrue(box.getAnimation() != null);
        // stop detaches the animation from the view.
        script(a, "JevilAnimation.stop('anim_box');");
        assertNull(box.getAnimation());
        // a block given by its id morphs too
        script(a, "JevilAnimation.start('anim_box', {type: 'morphing', block: '1700000000612'});");
        assertTrue(box.getAnimation() instanceof android.view.animation.AnimationSet);
        script(a, "JevilAnimation.stop('anim_box');");
        // an animation runs its course when the looper runs
        script(a, "JevilAnimation.start('anim_box', {type: 'fadeout', duration: 100});");
        idle(500);
        assertEquals(0f, box.getAlpha(), 0.01f);
    }

    @Test
    public void timersTicksAndTheTextTimer() throws Exception {
        DevilActivity a = start();
        // One timer fires once, one is removed before it can fire, and a tick repeats every 100
        // ms.
        run(a, "data.fired = 0; data.ticks = 0;"
                + " Jevil.setTimer('once', 100, function() { data.fired++; });"
                + " Jevil.setTimer('cancelled', 100, function() { data.fired += 10; }); Jevil.removeTimer('cancelled');"
                + " Jevil.setTick('tick', 100, function() { data.ticks++; });");
        // At 50 ms none of them has fired.
        idle(50);
        assertEquals("0", data(a, "fired"));
        // At 350 ms in all, "once" has fired once; the removed timer's +10 would have made it 11.
        // The tick has run at 100, 200 and 300, giving 3.
        idle(300);
        assertEquals("1", data(a, "fired"));
        assertEquals("3", data(a, "ticks"));

        // The clock starts at 10 seconds and counts up, so two seconds later it reads 00:12.
        run(a, "Jevil.timer('clock', 10);");
        assertEquals("00:10", text(a, "clock"));
        idle(2000);
        assertEquals("00:12", text(a, "clock"));
        // While paused it stays at 00:12 through three seconds; one second after resuming it reads
        // 00:13.
        run(a, "Jevil.timerPause('clock');");
        idle(3000);
        assertEquals("00:12", text(a, "clock"));
        run(a, "Jevil.timerResume('clock');");
        idle(1000);
        assertEquals("00:13", text(a, "clock"));
        // resetTimer shows the start value at once. After timerReset the clock stays at 00:10
        // through two seconds, so it no longer counts.
        run(a, "Jevil.resetTimer('clock');");
        assertEquals("00:10", text(a, "clock"));
        run(a, "Jevil.timerReset('clock');");
        idle(2000);
        assertEquals("00:10", text(a, "clock"));
    }
}
