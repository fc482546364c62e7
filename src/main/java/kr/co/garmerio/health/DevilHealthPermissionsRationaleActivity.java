/*
 * An empty Activity subclass that adds and overrides nothing.
 */
package kr.co.garmerio.health;

import android.app.Activity;

public class DevilHealthPermissionsRationaleActivity extends Activity {
}
