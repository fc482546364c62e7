/*
 * Checks the image map market component. A 360 x 270 layer's first child is the DevilImageMap,
 * configured by script with a served image, two pins and click, complete and cancel callbacks that
 * write into data.state. After settling and drawing until the map reports ready, the test taps
 * pins and popup rows at view points converted from source coordinates, so the taps follow the
 * image's scale. It covers a pin tap, moving p1, placing a new pin p3 and cancelling a move of p2.
 */
package kr.co.ralnodor.devil.market.imagemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import host.Phone;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.market.MarketScreen;

/** The image map shows its served picture with pins; a tapped pin calls back, a relocated or new pin stays where tapped on 완료, 취소 puts it back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevilImageMapTest {

    @Test
    public void pinsAreTappedMovedAndPlacedFromScript() throws Exception {
        String layers = MarketScreen.market("plan", 0, 0, 360, 270, "{'type':'kr.co.ralnodor.imagemap'}") + "," + MarketScreen.text("state", "state", 300);
        Activity screen = Phone.startProject("9120000000005", MarketScreen.project("", layers));
        MarketScreen.run(screen, "Jevil.imageMapConfig('plan', {image: 'https://cdn.market.example/market/floor.png', list: ["
                + "{id: 'p1', x: 200, y: 200, text: 'A', direction: 90}, {id: 'p2', x: 500, y: 300, text: 'B', color: '#0000FF'}]});"
                + "Jevil.imageMapCallback('plan', 'click', function(a) { data.state = 'click ' + a.id; Jevil.update(); });"
                + "Jevil.imageMapCallback('plan', 'complete', function(a) { data.state = 'complete ' + a.id + ' ' + a.x + ',' + a.y; Jevil.update(); });"
                + "Jevil.imageMapCallback('plan', 'cancel', function(a) { data.state = 'cancel ' + a.id + ' ' + a.x + ',' + a.y; Jevil.update(); });");
        DevilImageMap map = (DevilImageMap) JevilInstance.getCurrentInstance().findView("plan").getChildAt(0);
        // Up to 50 rounds of settling and drawing give the served image time to load and be laid
        // out.
        for (int i = 0; i < 50 && !map.isReady(); i++) {
            Phone.settle();
            MarketScreen.draw(screen);
        }
        assertTrue(map.isReady());

        // Source point 200,200 is pin p1, so the click callback names it.
        tap(screen, map, map.sourceToViewCoord(200, 200));
        assertEquals("click p1", Phone.texts(screen).get(0));

        // With a null location, p1 is placed by the next tap instead.
        MarketScreen.run(screen, "Jevil.imageMapFocus('plan', 'p2'); Jevil.imageMapLocation('plan', 'p1', null);");
        tap(screen, map, map.sourceToViewCoord(400, 300));
        MarketScreen.runClock(400);
        MarketScreen.draw(screen);
        // The pin stands at the tapped point before 완료 is pressed.
        assertEquals(new PointF(400, 300), map.findPin("p1").location);
        tapPopup(screen, map, 0);
        assertEquals("complete p1 400,300", Phone.texts(screen).get(0));

        MarketScreen.run(screen, "Jevil.imageMapMode('plan', 'new', {id: 'p3', text: 'C'});");
        tap(screen, map, map.sourceToViewCoord(100, 400));
        tapPopup(screen, map, 0);
        assertEquals("complete p3 100,400", Phone.texts(screen).get(0));
        // p3 joins p1 and p2, making three pins.
        assertEquals(3, map.getPinList().size());

        // 취소 puts a moved pin back where it was.
        MarketScreen.run(screen, "Jevil.imageMapLocation('plan', 'p2', null);");
        tap(screen, map, map.sourceToViewCoord(560, 80));
        MarketScreen.runClock(400);
        MarketScreen.draw(screen);
        tapPopup(screen, map, 1);
        // Cancel reports p2 back at its configured 500,300, not at the tapped 560,80.
        assertEquals("cancel p2 500,300", Phone.texts(screen).get(0));
    }

    static void tap(Activity screen, DevilImageMap map, PointF view) throws Exception {
        MarketScreen.touch(map, view.x, view.y);
        // A single tap is known once the double-tap time has passed.
        MarketScreen.runClock(400);
        Phone.settle();
    }

    /** Row 0 is 완료, row 1 취소, as DevilSSIV lays the popup out beside the pin. */
    static void tapPopup(Activity screen, DevilImageMap map, int row) throws Exception {
        // The popup's anchor is kept in source coordinates and converted to view coordinates, like
        // the pin taps.
        PointF at = map.sourceToViewCoord(map.popupLocationSourcePoint);
        // Each row adds one popupRowHeight, so row 1 is aimed exactly one row height below row 0,
        // both at button_size * 1.5 below the top of their row.
        float y = at.y - map.popupRowHeight + map.button_size + map.button_size / 2 + row * map.popupRowHeight;
        // Moving popupGap to the right of the anchor puts the tap inside the popup beside the pin.
        tap(screen, map, new PointF(at.x + map.popupGap, y));
    }
}
