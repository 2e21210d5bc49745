/*
 * Builds a plain GET of the host's tokens path; the arguments are ignored, and the null body keeps
 * HttpRequest from writing output.
 */
package com.quanovel.lib.endpoints;

import com.quanovel.lib.core.networking.HttpRequest;

import java.util.Map;

/**
 * Asks the server whether it knows the app of the host, and what the app may send.
 */
public class TokensEndpoint extends JsonEndpoint {

    public TokensEndpoint(String host) {
        super(host, "tokens");
    }

    @Override
    public HttpRequest generateRequest(Map<String, Object> postArgs) {
        return new HttpRequest(mUrl, null);
    }
}
