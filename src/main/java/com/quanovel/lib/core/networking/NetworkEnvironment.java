/*
 * Maps each environment to its default server base; TestFlightHost reads it through the
 * package-private getServer.
 */
package com.quanovel.lib.core.networking;

public enum NetworkEnvironment {
    PRODUCTION("https://reporting.example.com");

    private final String mServer;

    NetworkEnvironment(String server) {
        mServer = server;
    }

    String getServer() {
        return mServer;
    }
}
