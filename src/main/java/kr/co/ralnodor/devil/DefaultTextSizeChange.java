/*
 * Supplies per-size text metrics for WildCardConstructor's text processing: a negative top margin
 * in pixels taken from a fixed dp table, and a text size that is passed through as given.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.util.TypedValue;

public class DefaultTextSizeChange implements WildCardConstructor.TextProcessCallback {

    /**
     * Picks a dp offset for sizes 9 to 20 and zero for any other size, enlarges it when top is
     * true, then converts dp to pixels with the display density; the int cast truncates toward
     * zero. Example: size 15 with top gives -2.9 + -2.9*0.2 = -3.48 dp, which at density 2.0 is
     * -6.96 and returns -6.
     */
    @Override
    public int getTopmarginPx(Context context, int size, boolean top) {

        float margin_dp = -2.54F;
        switch (size) {
            case 9:
            case 10:
                break;
            case 11:
                margin_dp = -2.55F;
                break;
            case 12:
                margin_dp = -2.58F;
                break;
            case 13:
                margin_dp = -2.2F;
                break;
            case 14:
                margin_dp = -2.5F;
                break;
            case 15:
                margin_dp = -2.9F;
                break;
            case 16:
                margin_dp = -3.15F;
                break;
            case 17:
                margin_dp = -3.3F;
                break;
            case 18:
                margin_dp = -4.15F;
                break;
            case 19:
                margin_dp = -4.4F;
                break;
            case 20:
                margin_dp = -4.5F;
                break;
            default:
                margin_dp = 0F;
        }

        // The top boost is 15% for size 14 and 20% for sizes 15 to 20; smaller sizes keep their
        // table value.
        if(top) {
            switch (size) {
                case 14:
                    margin_dp += margin_dp * 0.15f;
                    break;
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    margin_dp += margin_dp * 0.2f;
                    break;
                default:
                    break;
            }
        }

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin_dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Every branch keeps size, so the result is size as a float, e.g. 14 gives 14.0.
     */
    @Override
    public float getTextSizeDip(int size) {
        int prodSize = size;
        switch (size) {
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                prodSize = size;
                break;
            case 14:
                prodSize = size;
                break;
            default:
                prodSize = size;
                break;
        }
        return prodSize;
    }
}
