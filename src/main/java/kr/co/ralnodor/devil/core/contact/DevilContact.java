/*
 * Connects script code to the Android contacts app. add opens the system insert-contact screen,
 * prefilled from script options. select opens the phone-number picker and, through an
 * activity-result hook on the current DevilActivity, passes the chosen number and name to a script
 * function. Both methods use the activity of the current script instance.
 */
package kr.co.ralnodor.devil.core.contact;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;

import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;

public class DevilContact {
    private static DevilContact instance = null;

    /**
     * Creates the shared instance on first use.
     */
    public static DevilContact getInstance(){
        if(instance == null){
            instance = new DevilContact();
        }
        return instance;
    }

    /**
     * Reads only name, email and phone. A key whose value is null is left off the intent, and
     * other values are passed in their string form.
     */
    public void add(NativeObject options){
        Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);

        contactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        if(options.get("name") != null) {
            contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, options.get("name").toString());
        }
        if(options.get("email") != null) {
            contactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, options.get("email").toString());
        }
        if(options.get("phone") != null) {
            contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, options.get("phone").toString());
        }

        JevilInstance.getCurrentInstance().getActivity().startActivity(contactIntent);
    }

    /**
     * The picker is launched before the result hook is installed. The hook answers only its own
     * request code and returns false for any other.
     */
    public void select(NativeObject options, final Function function){
        RhinoUtil.registFunction(function);
        // Column order matters: index 0 is read as the number and index 1 as the name.
        final String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
        Intent pickIntent = new Intent(Intent.ACTION_PICK).setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

        final int requestID = 43123;
        JevilInstance.getCurrentInstance().getActivity().startActivityForResult(pickIntent, requestID);
        ((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).setOnActivityResult(new DevilSdk.OnActivityResult() {
            @Override
            public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                if (requestCode == requestID) {

                    try {
                        // A null result intent is reported to the script as r false with msg
                        // Canceled.
                        if(data == null) {
                            RhinoUtil.callbackFunction(function, new JSONObject().put("r", false).put("msg", "Canceled"));
                            return true;
                        }

                        Uri uri = data.getData();

                        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
                        // If the query returns no row, the script function is never called.
                        if (cursor != null && cursor.moveToFirst()) {
                            String number = cursor.getString(0);
                            String name = cursor.getString(1);

                            RhinoUtil.callbackFunction(function, new JSONObject().put("r", true).put("phone", number).put("name", name));
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }

                    // Returns true for the matching request code even when reading the row failed,
                    // so the result counts as handled.
                    return true;
                }

                return false;
            }
        });
    }
}
