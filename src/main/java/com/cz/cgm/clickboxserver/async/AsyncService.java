/*
 * Resolves async request files under the server path in data/clickbox/async. For example,
 * getFile("7", "D", "REQUEST") gives async/7/D/REQUEST. getAsyncDir reads the server path again on
 * each call.
 */
package com.cz.cgm.clickboxserver.async;

import com.cz.cgm.clickboxserver.common.config.Config;

import java.nio.file.Path;
import java.nio.file.Paths;

/** Files of the async requests that the AIS writes: async/&lt;id&gt;/&lt;DataTypes&gt;/&lt;FileTypes&gt;. */
public class AsyncService {
    public static Path getAsyncDir() {
        return Paths.get(Config.getServerPath(), "data", "clickbox", "async");
    }

    public Path getFile(String id, String dataType, String fileType) {
        return Paths.get(getAsyncDir().toString(), id, dataType, fileType);
    }
}
