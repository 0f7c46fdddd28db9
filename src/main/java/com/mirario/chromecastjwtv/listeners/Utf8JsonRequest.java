/*
 * Volley request that parses the whole response body into a JSONObject, decoding the bytes as
 * UTF-8 and keeping cache metadata taken from the response headers.
 */
package com.mirario.chromecastjwtv.listeners;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class Utf8JsonRequest extends JsonRequest<JSONObject>  {

    public Utf8JsonRequest(int method, String url, String requestBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset is fixed to UTF-8 whatever the Content-Type header says. A body that is
            // not a JSON object, such as a top-level array, raises JSONException and reaches the
            // error listener as a ParseError.
            String jsonString =
                    new String(response.data, "UTF-8");
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
