/*
 * Draws one horizontal stroke on a paint market layer and checks from script that the pad is empty
 * before the stroke and not after it. It also checks that paintSave writes a PNG holding the
 * stroke and that paintClear leaves the pad empty again.
 */
package kr.co.ralnodor.devil.market.paint;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import host.Phone;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.market.MarketScreen;

/** A signature drawn on the paint layer is saved as a PNG by paintSave; paintClear empties it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevilPaintMarketComponentTest {

    @Test
    public void aDrawnStrokeIsSavedToAFileAndClearEmptiesThePad() throws Exception {
        String layers = MarketScreen.market("pad", 0, 0, 360, 300, "{'type':'kr.co.ralnodor.paint'}") + "," + MarketScreen.text("state", "state", 320);
        Activity screen = Phone.startProject("9120000000003", MarketScreen.project("", layers));
        // The screen is laid out before the first paintIsEmpty and before any touch lands on the
        // view.
        MarketScreen.draw(screen);
        assertEquals(true, MarketScreen.run(screen, "Jevil.paintIsEmpty('pad')"));

        DevilPaintMarketComponent pad = (DevilPaintMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent("pad");
        // One stroke along y 50, from x 20 through x 100 to x 200.
        MarketScreen.touch(pad.paintView, 20, 50, 100, 50, 200, 50);
        // The expected text 'saved true empty false then true' needs the save callback to have set
        // data.state before the appended ' then ...' line runs. So paintSave has answered, with
        // the stroke still in its image, before paintClear empties the pad.
        MarketScreen.run(screen, "data.before = Jevil.paintIsEmpty('pad');"
                + "Jevil.paintSave('pad', function(res) { data.url = res.url; data.state = 'saved ' + res.r + ' empty ' + data.before; Jevil.update(); });"
                + "Jevil.paintClear('pad');"
                + "data.state += ' then ' + Jevil.paintIsEmpty('pad'); Jevil.update();");

        assertEquals(Arrays.asList("saved true empty false then true"), Phone.texts(screen));
        String url = MarketScreen.run(screen, "data.url").toString();
        byte[] png = java.nio.file.Files.readAllBytes(new java.io.File(url).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(pad.paintView.getWidth(), saved.getWidth());
        // (100, 50) lies on the stroke drawn at y 50, while (100, 150) is far from it and stays
        // transparent.
        assertEquals(Color.BLACK, saved.getPixel(100, 50));
        assertEquals(Color.TRANSPARENT, saved.getPixel(100, 150));
    }
}
