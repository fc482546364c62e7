/*
 * Tablet variant of the text metrics callback: margins use the same one-size-down table and 20%
 * top boost as the phone-landscape variant, while text sizes are lowered by one or two points.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.util.TypedValue;

public class DefaultTextSizeChangeForTablet implements WildCardConstructor.TextProcessCallback {

    /**
     * Example: size 21 looks up entry 20, -4.5 dp, which becomes -5.4 dp with top; size 22 falls
     * outside the table and yields 0.
     */
    @Override
    public int getTopmarginPx(Context context, int size, boolean top) {
        // margins are looked up one size below the requested one
        int adjSize = size - 1;

        float margin_dp = -2.54F;
        switch (adjSize) {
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
                margin_dp = -3F;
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

        if(top) {
            switch (adjSize) {
                case 14:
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
     * Subtracts two, then adds one back when the lowered size is 9 to 14, so sizes 11 to 16 drop
     * by one and all others drop by two: 16 gives 15.0, 17 also gives 15.0, and 20 gives 18.0.
     */
    @Override
    public float getTextSizeDip(int size) {
        int adjSize = size - 2;
        float prodSize = adjSize;
        switch (adjSize) {
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                prodSize = adjSize + 1.0F;
                break;
            default:
                prodSize = adjSize;
                break;
        }
        return prodSize;
    }
}
