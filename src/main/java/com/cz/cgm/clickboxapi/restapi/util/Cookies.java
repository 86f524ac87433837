/*
 * Turns cookie header values into a single name-to-value map that covers the attributes as well.
 */
package com.cz.cgm.clickboxapi.restapi.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Cookies {
    private Cookies() {
    }

    /** Name -> value of every attribute of the given cookie headers ("JSESSIONID=…; Expires=…"). */
    public static Map<String, String> createCookiesMap(List<String> cookies) {
        Map<String, String> cookiesMap = new HashMap<>();
        cookies.forEach(cookie -> {
            // Each part between semicolons is read as name=value. Parts with no '=' or a leading
            // '=', such as Secure or HttpOnly, are skipped.
            for (String part : cookie.split(";")) {
                int index = part.indexOf('=');
                if (index > 0) {
                    // The split is at the first '=', so values may contain '='. Both sides are
                    // trimmed: "JSESSIONID=ab; Expires=X" gives JSESSIONID→ab and Expires→X. A
                    // later equal name overwrites an earlier one.
                    cookiesMap.put(part.substring(0, index).trim(), part.substring(index + 1).trim());
                }
            }
        });
        return cookiesMap;
    }
}
