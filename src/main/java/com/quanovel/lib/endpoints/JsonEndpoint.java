/*
 * Base of the server's endpoints: it joins the app's host and a path into mUrl, which subclasses
 * turn into requests, and it parses any response body into a map of the JSON object's top-level
 * keys.
 */
package com.quanovel.lib.endpoints;

import com.quanovel.lib.core.networking.IEndpoint;
import com.quanovel.lib.core.networking.encoding.DecoderFormatException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An endpoint of the reporting server under an app's host, answering with a JSON object.
 */
abstract class JsonEndpoint implements IEndpoint {
    final String mUrl;

    JsonEndpoint(String host, String path) {
        mUrl = host + path;
    }

    /**
     * The object's top-level values as they are: true and false become Booleans.
     */
    @Override
    public Map<String, Object> parseResponse(HttpEntity httpEntity) throws DecoderFormatException {
        try {
            // An empty body or a JSON array fails here and surfaces as DecoderFormatException with
            // the URL.
            JSONObject json = new JSONObject(EntityUtils.toString(httpEntity, "UTF-8"));
            Map<String, Object> result = new HashMap<String, Object>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Nested objects and arrays stay JSONObject and JSONArray, and JSON null stays
                // JSONObject.NULL; only the top level becomes a map.
                result.put(key, json.get(key));
            }
            return result;
        } catch (JSONException e) {
            throw new DecoderFormatException("Response of " + mUrl + " is not a JSON object", e);
        } catch (IOException e) {
            throw new DecoderFormatException("Response of " + mUrl + " could not be read", e);
        }
    }
}
