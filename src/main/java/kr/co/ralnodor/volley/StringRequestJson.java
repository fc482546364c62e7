/*
 * Sends a prepared byte body to a URL and decodes the reply as a string. It sets a JSON content
 * type and decodes by the response charset, falling back to UTF-8.
 */
package kr.co.ralnodor.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;

/**
 * String request that sends a prepared body (JSON by default) and reads the answer as UTF-8 unless
 * the response names another charset.
 */
public class StringRequestJson extends StringRequest {
    /**
     * Sent exactly as passed to the constructor.
     */
    private final byte[] body;

    public StringRequestJson(int method, String url, byte[] body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.body = body;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return body;
    }

    @Override
    public String getBodyContentType() {
        // Declared as JSON whatever bytes the body holds.
        return "application/json; charset=utf-8";
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset parameter of the response Content-Type header, or UTF-8 when there
            // is none.
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Falls back to StringRequest's own decoding when the named charset is unsupported.
            return super.parseNetworkResponse(response);
        }
    }
}
