/*
 * Builds the POST to the host's sessions path, with the arguments map as its UTF-8 JSON body.
 */
package com.quanovel.lib.endpoints;

import com.quanovel.lib.core.networking.HttpRequest;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Posts a batch of session events, as JSON, to the app of the host.
 */
public class SessionsEndpoint extends JsonEndpoint {

    public SessionsEndpoint(String host) {
        super(host, "sessions");
    }

    @Override
    public HttpRequest generateRequest(Map<String, Object> postArgs) {
        // JSONObject wraps nested lists and maps, so packed events serialize as an array of
        // objects.
        return new HttpRequest(mUrl, new JSONObject(postArgs).toString().getBytes(Charset.forName("UTF-8")));
    }
}
