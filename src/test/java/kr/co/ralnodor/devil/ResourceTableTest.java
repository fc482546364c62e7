/*
 * Starts a Robolectric application and checks that ids from several R classes in different
 * packages match the ids found by name and type in the running app's package. The lookups for the
 * cloudjsonviewer, webrtc and bill R classes all use the app's own package name, not their own
 * packages.
 */
package kr.co.ralnodor.devil;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The one resource table the build links must hold the ids the committed R classes carry. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceTableTest {

    @Test
    public void committedIdsResolveByName() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // getIdentifier returns 0 when no resource of that name and type exists, so a missing
        // entry fails here as a mismatch against a nonzero R id.
        assertEquals(R.layout.devil_block_dialog, res.getIdentifier("devil_block_dialog", "layout", pkg));
        assertEquals(R.id.wcMeta, res.getIdentifier("wcMeta", "id", pkg));
        assertEquals(R.style.devil_block_dialog_show_bottom, res.getIdentifier("devil_block_dialog_show_bottom", "style", pkg));
        assertEquals(R.raw.play_pause, res.getIdentifier("play_pause", "raw", pkg));
        assertEquals(kr.co.ralnodor.cloudjsonviewer.R.style.AppTheme, res.getIdentifier("AppTheme", "style", pkg));
        // The R field Theme_Devil_android is looked up as "Theme.Devil.android" because Android
        // turns the dots of a resource name into underscores in the R field name.
        assertEquals(kr.co.ralnodor.devil.webrtc.R.style.Theme_Devil_android, res.getIdentifier("Theme.Devil.android", "style", pkg));
        assertEquals(kr.co.ralnodor.devil.bill.R.layout.devil_toass_payments_activity,
                res.getIdentifier("devil_toass_payments_activity", "layout", pkg));
    }
}
