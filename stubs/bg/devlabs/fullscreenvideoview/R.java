/*
 * Stand-in for the R class of FullscreenVideoView (bg.devlabs.fullscreenvideoview), which no
 * registry here serves. The one style the code takes from it is Material's own theme.
 */
package bg.devlabs.fullscreenvideoview;

public final class R {
    public static final class style {
        public static int Theme_MaterialComponents = com.google.android.material.R.style.Theme_MaterialComponents;
    }
}
