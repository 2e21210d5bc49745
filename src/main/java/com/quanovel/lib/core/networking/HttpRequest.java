/*
 * Sends one request over HttpURLConnection and returns it as an Apache BasicHttpResponse, with the
 * status, the reason phrase and the whole body buffered as a byte entity. A body makes the request
 * a POST of UTF-8 JSON; a null body leaves it a GET. The connection is disconnected before
 * returning, which the buffering allows.
 */
package com.quanovel.lib.core.networking;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * One request to the reporting server: a GET, or a POST of a JSON body.
 */
public class HttpRequest {
    private final String mUrl;
    private final byte[] mJsonBody;

    public HttpRequest(String url, byte[] jsonBody) {
        mUrl = url;
        mJsonBody = jsonBody;
    }

    public HttpResponse executeRequest(int timeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            // The one timeout bounds both connecting and each wait for data.
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            if (mJsonBody != null) {
                // With output enabled, HttpURLConnection switches the method from GET to POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(mJsonBody);
                out.close();
            }
            int status = connection.getResponseCode();
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
            // Codes of 400 and up keep their body in the error stream, where getInputStream would
            // throw; a 404, for example, is read from the error stream.
            response.setEntity(new ByteArrayEntity(read(status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream())));
            return response;
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The error stream can be null when there is no body; the result is then an empty array.
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        return bytes.toByteArray();
    }
}
