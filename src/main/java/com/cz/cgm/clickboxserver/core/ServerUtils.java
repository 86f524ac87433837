package com.cz.cgm.clickboxserver.core;

import java.util.Objects;

public final class ServerUtils {
    private ServerUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return Objects.isNull(value) || value.isEmpty();
    }
}
