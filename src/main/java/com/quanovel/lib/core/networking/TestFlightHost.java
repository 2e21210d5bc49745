package com.quanovel.lib.core.networking;

/**
 * The base address of one app on a reporting server. The system property SERVER_PROPERTY, e.g.
 * "http://127.0.0.1:8099", takes the place of the environment's server.
 */
public class TestFlightHost {
    public static final String SERVER_PROPERTY = "quanovel.server";

    private TestFlightHost() {
    }

    public static String getHost(NetworkEnvironment env, String appToken) {
        return System.getProperty(SERVER_PROPERTY, env.getServer()) + "/api/apps/" + appToken + "/";
    }
}
