/*
 * Builds a fresh module XML configuration in memory and writes it to the clickbox config path,
 * with a comment carrying the given version placed ahead of the root element. The mode, timer and
 * logger sections get fixed keys with default values, and an empty config section is added for
 * later entries.
 */
package com.cz.cgm.clickboxserver.common.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Writes the module config data/clickbox/clickbox.config with its defaults. */
public final class ModuleConfiguration {
    private ModuleConfiguration() {
    }

    public static void createConfig(String version) throws IOException {
        final Path configPath = Config.getClickboxConfigPath();
        // The async folder beside the config file is created first, together with any missing
        // parents; an existing folder is left as it is.
        Files.createDirectories(configPath.resolveSibling("async"));
        final Document document = Config.newDocument();
        document.insertBefore(document.createComment(" CGMSRV " + version + " "), document.getDocumentElement());
        final Element mode = Config.getSection(document, "mode", true);
        for (String key : new String[]{"standalone", "noGrinder", "noNcc", "enableTest"}) Config.addVariable(mode, key, "0");
        final Element timer = Config.getSection(document, "timer", true);
        // Timer keys start empty, while mode and logger keys start at "0".
        for (String key : new String[]{"clickbox", "ncc", "grinder", "distributor"}) Config.addVariable(timer, key, "");
        final Element logger = Config.getSection(document, "logger", true);
        for (String key : new String[]{"life", "clickbox", "ncc"}) Config.addVariable(logger, key, "0");
        Config.getSection(document, "config", true);
        Config.write(document, configPath);
    }
}
