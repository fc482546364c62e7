/*
 * Opens the platform date or time picker over the activity of the current Jevil instance. The
 * picker starts from the option value when it is given in full, or else from the device clock. The
 * chosen value goes straight to the caller's listener.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;

import java.util.Calendar;

import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;

/**
 * Date and time pickers for Jevil.popupDate/popupTime, opened on the current screen. They start at
 * the option "date" (yyyyMMdd) or "time" (HHmm), the same form the pickers report, else at now.
 */
public class DevilDateTimePopup {

    public static void popupDate(JSONObject opt, DatePickerDialog.OnDateSetListener listener) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH), day = c.get(Calendar.DAY_OF_MONTH);
        // A missing "date" gives an empty string, so the length check fails and today's date
        // stays; eight non-digit characters make parseInt throw NumberFormatException.
        String date = opt.optString("date");
        if (date.length() == 8) {
            year = Integer.parseInt(date.substring(0, 4));
            // The picker counts months from zero, so "03" in the middle of the string becomes 2.
            month = Integer.parseInt(date.substring(4, 6)) - 1;
            day = Integer.parseInt(date.substring(6, 8));
        }
        new DatePickerDialog(JevilInstance.getCurrentInstance().getActivity(), listener, year, month, day).show();
    }

    public static void popupTime(JSONObject opt, TimePickerDialog.OnTimeSetListener listener) {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY), minute = c.get(Calendar.MINUTE);
        String time = opt.optString("time");
        if (time.length() == 4) {
            // "0930" becomes hour 9, minute 30; any other length keeps the current time.
            hour = Integer.parseInt(time.substring(0, 2));
            minute = Integer.parseInt(time.substring(2, 4));
        }
        // The final true asks for a 24-hour clock.
        new TimePickerDialog(JevilInstance.getCurrentInstance().getActivity(), listener, hour, minute, true).show();
    }
}
