package kr.co.ralnodor.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's single Volley request queue, created once from the Application.
 */
public class VolleyInstance {
    private static VolleyInstance instance;
    private final RequestQueue requestQueue;

    private VolleyInstance(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static void init(Context context) {
        instance = new VolleyInstance(context);
    }

    public static VolleyInstance getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
