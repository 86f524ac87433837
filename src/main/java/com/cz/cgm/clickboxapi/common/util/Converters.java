package com.cz.cgm.clickboxapi.common.util;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

public final class Converters {
    private Converters() {
    }

    /** Expiry ("exp", seconds) of the JWT's payload in epoch millis. */
    public static long getJwtExpiryEpochMilis(String jwt) {
        String payload = new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
        return JsonParser.parseString(payload).getAsJsonObject().get("exp").getAsLong() * 1000;
    }

    /** Expiry of a cookie (RFC 1123 date) in epoch millis. */
    public static long getExpiryEpochMilis(String expires) {
        return ZonedDateTime.parse(expires.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
    }

    public static String objectToJson(Object object) {
        return new Gson().toJson(object);
    }
}
