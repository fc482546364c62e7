/*
 * Builds a one-screen project holding a map market layer and a text layer, and drives the map only
 * through Jevil script calls. It then reads the component's markers, circles and camera zoom
 * directly. A simulated tap on the drawn map must reach the script's click callback with the
 * marker's current title and id.
 */
package kr.co.ralnodor.devil.market.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import host.Phone;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.market.MarketScreen;

/** The map of a market layer takes markers, circles and the camera from script, and hands a tapped marker to mapCallback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevilGoogleMapMarketComponentTest {

    @Test
    public void scriptPutsMarkersAndCirclesOnTheMapAndATapCallsBack() throws Exception {
        // The map fills 360 by 400 at the origin, and the text layer below it at y 420 shows
        // data.clicked, which the tap writes.
        String layers = MarketScreen.market("map", 0, 0, 360, 400, "{'type':'kr.co.ralnodor.map'}") + "," + MarketScreen.text("clicked", "clicked", 420);
        Activity screen = Phone.startProject("9120000000002", MarketScreen.project("", layers));
        // m3 and c2 are added and then removed, and each update names only some fields. The
        // asserts below therefore show that removal works and that an update merges fields rather
        // than replacing the marker.
        MarketScreen.run(screen, "Jevil.mapCamera('map', {lat: 37.5, lng: 127.0, zoom: 14}, null);"
                + "Jevil.mapAddMarkers('map', [{id: 'm1', lat: 37.5, lng: 127.0, title: 'Home'}, {id: 'm2', lat: 37.505, lng: 127.01, title: 'Shop'}], null);"
                + "Jevil.mapAddMarker('map', {id: 'm3', lat: 37.49, lng: 126.99, title: 'Park'}, null);"
                + "Jevil.mapUpdateMarker('map', {id: 'm1', title: 'Office'}, null);"
                + "Jevil.mapUpdateMarkers('map', [{id: 'm2', color: '#00AA00'}], null);"
                + "Jevil.mapRemoveMarker('map', 'm3');"
                + "Jevil.mapAddCircle('map', {id: 'c1', lat: 37.5, lng: 127.0, radius: 300}, null);"
                + "Jevil.mapAddCircle('map', {id: 'c2', lat: 37.51, lng: 127.0, radius: 100}, null);"
                + "Jevil.mapRemoveCircle('map', 'c2');"
                + "Jevil.mapCallback('map', 'click', function(m) { data.clicked = m.title + ' ' + m.id; Jevil.update(); });");

        DevilGoogleMapMarketComponent map = (DevilGoogleMapMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent("map");
        // Expects the insertion order m1 then m2 from keySet.
        assertEquals(Arrays.asList("m1", "m2"), Arrays.asList(map.markers.keySet().toArray()));
        assertEquals("#00AA00 Shop", map.markers.get("m2").optString("color") + " " + map.markers.get("m2").optString("title"));
        assertEquals(Arrays.asList("c1"), Arrays.asList(map.circles.keySet().toArray()));
        assertEquals(14, map.cameraZoom, 0);

        MarketScreen.draw(screen);
        // The camera is on m1, so its pin head stands two pin sizes above the middle of the map.
        float pin = 8 * map.mapView.density;
        // For example, at density 1 the pin is 8 pixels, so a view 400 high is touched at y 200 -
        // 16 = 184.
        MarketScreen.touch(map.mapView, map.mapView.getWidth() / 2f, map.mapView.getHeight() / 2f - 2 * pin);
        Phone.settle();
        // mapUpdateMarker retitled m1 to Office, so the callback writes 'Office m1'.
        assertTrue(Phone.texts(screen).contains("Office m1"));
    }
}
