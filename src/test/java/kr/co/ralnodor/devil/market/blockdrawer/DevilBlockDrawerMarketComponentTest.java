/*
 * Checks the block drawer market component. A drawer layer sits just below the 640-high sketch and
 * holds block "sheet", and a text layer shows data.state. The test draws the screen so the drawer
 * has a height, registers open and close callbacks, then opens, moves and closes the drawer,
 * letting the main looper's clock run 400 ms after each call so the slide can end.
 */
package kr.co.ralnodor.devil.market.blockdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import host.Phone;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.market.MarketScreen;

/** A block drawer below the screen slides up and down by the drawer* functions and calls back when a move ends. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevilBlockDrawerMarketComponentTest {

    @Test
    public void drawerOpensMovesAndClosesWithCallbacks() throws Exception {
        String layers = MarketScreen.text("state", "state", 10) + ","
                + MarketScreen.market("drawer", 0, 640, 360, 200, "{'type':'kr.co.ralnodor.blockdrawer','select3':'sheet'}");
        String sheet = MarketScreen.text("title", "sheetTitle", 20);
        Activity screen = Phone.startProject("9120000000004", MarketScreen.project("data.sheetTitle = 'Filters'; data.state = 'shut';", layers, "sheet", sheet));
        assertTrue(Phone.texts(screen).contains("Filters"));

        MarketScreen.draw(screen);
        MarketScreen.run(screen, "Jevil.drawerCallback('drawer', 'open', function() { data.state = 'opened'; Jevil.update(); });"
                + "Jevil.drawerCallback('drawer', 'close', function() { data.state = 'closed'; Jevil.update(); });"
                + "Jevil.drawerOpen('drawer');");
        MarketScreen.runClock(400);
        Phone.settle();
        View drawer = JevilInstance.getCurrentInstance().findView("drawer");
        // Opened means raised by its full height, within 1 px.
        assertEquals(-drawer.getHeight(), drawer.getTranslationY(), 1);
        // By then the open callback has set data.state to 'opened', the first text on screen.
        assertEquals("opened", Phone.texts(screen).get(0));

        MarketScreen.run(screen, "Jevil.drawerMove('drawer', 50);");
        MarketScreen.runClock(400);
        // drawerMove takes a sketch distance, so 50 is turned into pixels before comparing.
        assertEquals(-WildCardUtil.convertSketchToPixel(screen, 50), drawer.getTranslationY(), 1);
        MarketScreen.run(screen, "Jevil.drawerClose('drawer');");
        MarketScreen.runClock(400);
        Phone.settle();
        // Closed puts the drawer back at 0 with no tolerance.
        assertEquals(0, drawer.getTranslationY(), 0);
        assertEquals("closed", Phone.texts(screen).get(0));
    }
}
