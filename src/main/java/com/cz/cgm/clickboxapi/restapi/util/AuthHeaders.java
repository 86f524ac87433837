package com.cz.cgm.clickboxapi.restapi.util;

import com.cz.cgm.clickboxserver.core.ServerCoreConfig;

public final class AuthHeaders {
    private AuthHeaders() {
    }

    /** Token of this server at the central server (core config authToken). */
    public static String getAuthToken() {
        return ServerCoreConfig.GetCoreConfigVariable("add", "authToken");
    }
}
