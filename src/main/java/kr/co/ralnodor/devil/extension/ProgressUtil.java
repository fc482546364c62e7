/*
 * Sizes a progress bar from a 0 to 100 rate against its background track using FrameLayout margins
 * and sizes. Horizontal bars grow from their left edge and vertical bars from the track's bottom,
 * with an optional cap view centred on the bar's moving end.
 */
package kr.co.ralnodor.devil.extension;

import android.view.View;
import android.widget.FrameLayout;

import kr.co.ralnodor.devil.core.ani.DevilWidthAnimation;

public class ProgressUtil {
    // bar 의 percent 에 따라 bar 의 width(세로인 경우 height) 를 결정한다
    public static void rateToView(int rate, boolean isVertical, View bar, View barBg, View barCap, boolean animation) {
        if(isVertical) { // 세로 인 경우 기준점은 하단이다.
            FrameLayout.LayoutParams lbg = (FrameLayout.LayoutParams) barBg.getLayoutParams();
            float barBgY = lbg.topMargin;
            float barBgHeight = lbg.height;

            FrameLayout.LayoutParams lbar = (FrameLayout.LayoutParams) bar.getLayoutParams();
            // Example: track top 10, height 200, rate 25 gives a bar height of 50 and a top margin
            // of 160.
            float y = (barBgHeight * rate / 100f);
            lbar.topMargin = (int) (barBgY + barBgHeight - y);
            lbar.height = (int) (y);
            bar.setLayoutParams(lbar);
            if(barCap != null) {
                // barCaps
                FrameLayout.LayoutParams lbarCap = (FrameLayout.LayoutParams) barCap.getLayoutParams();
                lbarCap.topMargin = lbar.topMargin - (lbarCap.height / 2);
                barCap.setLayoutParams(lbarCap);
            }
        } else {
            float barBgWidth = barBg.getLayoutParams().width;

            FrameLayout.LayoutParams lbar = (FrameLayout.LayoutParams) bar.getLayoutParams();
            int newWidth = (int)(barBgWidth * rate / 100f);
            // Only capped bars skip the animation, because the cap is placed from the width set
            // here.
            if(animation && barCap == null) {
                bar.startAnimation(new DevilWidthAnimation(bar, lbar.width, newWidth));
            } else {
                lbar.width = newWidth;
                bar.setLayoutParams(lbar);
            }

            if(barCap != null) {
                FrameLayout.LayoutParams lbarCap = (FrameLayout.LayoutParams) barCap.getLayoutParams();
                // Centres the cap on the bar's right end: left 20, width 100, cap width 16 gives
                // 112.
                lbarCap.leftMargin = lbar.leftMargin + lbar.width - (lbarCap.width / 2);
                barCap.setLayoutParams(lbarCap);
            }
        }
    }

}
