package kr.co.ralnodor.cloudjsonviewer;

import kr.co.ralnodor.devil.core.DevilActivity;

/**
 * The viewer's own screen class for screens named "view" (DevilSdk.registScreenActivity); it runs
 * them as any DevilActivity does.
 */
public class MyDevilActivity extends DevilActivity {
}
