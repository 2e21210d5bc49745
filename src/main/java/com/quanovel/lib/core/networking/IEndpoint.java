/*
 * Turns a map of arguments into an HTTP request and decodes a response body back into a map.
 */
package com.quanovel.lib.core.networking;

import com.quanovel.lib.core.networking.encoding.DecoderFormatException;

import java.util.Map;

import org.apache.http.HttpEntity;

public interface IEndpoint {
	public HttpRequest generateRequest(Map<String, Object> postArgs);
	public Map<String,Object> parseResponse(HttpEntity httpEntity) throws DecoderFormatException;
}
