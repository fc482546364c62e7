/*
 * Registers the JevilBill and JevilToss classes through DevilSdk.addCustomJevil, then hands the
 * context to DevilBill, which getInstance requires.
 */
package kr.co.ralnodor.devil.bill;

import android.content.Context;

import kr.co.ralnodor.devil.core.DevilSdk;

public class DevilBillSdk {

    public static void init(Context context) {
        DevilSdk.addCustomJevil(JevilBill.class);
        DevilSdk.addCustomJevil(JevilToss.class);

        DevilBill.init(context);
    }
}
