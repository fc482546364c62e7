/*
 * Keeps one Volley request queue for the process, whose HttpURLConnection stack sends each request
 * to the URL that DevilSdk.url makes of it. init must run first: getInstance returns null until
 * then, and a second init replaces the queue.
 */
package kr.co.ralnodor.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import kr.co.ralnodor.devil.core.DevilSdk;

/**
 * The app's single Volley request queue, created once from the Application.
 */
public class VolleyInstance {
    private static VolleyInstance instance;
    private final RequestQueue requestQueue;

    private VolleyInstance(Context context) {
        // The application context is taken here so the queue does not hold on to the context
        // passed in.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return DevilSdk.url(originalUrl);
            }
        }));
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
