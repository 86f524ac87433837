/*
 * Checks how a scheduler run writes the clickbox module config and how the Config helpers read and
 * change values in institution config files. The first two tests drive
 * ClickboxScheduler.run(false) over the server folder from SchedulerTestBase. The first expects
 * mode, logger and timer sections in the written file. The second expects no file at all when
 * client auth is demanded. The third calls Config directly on a hand-written file and covers
 * found, missing and unparsable cases.
 */
package com.cz.cgm.clickboxserver.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.clickboxserver.common.config.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ModuleConfigurationTest extends SchedulerTestBase {

    @Test
    void firstInRunWritesModuleConfigAndReplacesAnOldOne() throws Exception {
        Path config = Config.getClickboxConfigPath();
        newScheduler().run(false);
        assertEquals("0", Config.getConfigVariable(config, "mode", "standalone"));
        assertEquals(Map.of("life", "0", "clickbox", "0", "ncc", "0"), Config.getConfigVariablesByName(config, "logger"));
        assertTrue(Config.getConfigVariablesByName(config, "timer").containsKey("grinder"));
        // The raw text must hold an empty config element, so the module config is written as XML.
        assertTrue(Files.readString(config).contains("<config/>"));

        // INI-style text with standalone=1 stands for an old config; the second run must replace
        // it, so standalone reads 0 again.
        Files.writeString(config, "[mode]\nstandalone=1\n");
        newScheduler().run(false);
        assertEquals("0", Config.getConfigVariable(config, "mode", "standalone"));
    }

    @Test
    void needClientAuthKeepsTheSchedulerIdle() throws Exception {
        // This rewrites the whole cgmsrv.config, so it drops the grinderUrl entry that setUpServer
        // wrote; writeCoreConfig still puts the lookupDatabase entry first.
        writeCoreConfig(Map.of("needClientAuth", "1"));
        newScheduler().run(false);
        assertFalse(Files.exists(Config.getClickboxConfigPath()));
    }

    @Test
    void configValuesAreReadModifiedAndAdded() throws Exception {
        Path file = this.server.resolve("test.config");
        Files.writeString(file, "<configuration><institution><add key=\"email\" value=\"a@b.cz\"/></institution></configuration>");
        assertEquals("a@b.cz", Config.getConfigVariable(file, "institution", "email"));
        // A missing key and a missing section both give an empty string, not null.
        assertEquals("", Config.getConfigVariable(file, "institution", "sapid"));
        assertEquals("", Config.getConfigVariable(file, "dir", "inbox"));
        Config.modifyInstitutionConfigProperty(file, "institution", "email", "c@d.cz");
        // The dir section does not exist yet, so this call must add it along with the inbox key.
        Config.modifyInstitutionConfigProperty(file, "dir", "inbox", "/in");
        // The institution section still holds exactly one entry, so changing email replaced its
        // value instead of adding a second one.
        assertEquals(Map.of("email", "c@d.cz"), Config.getConfigVariablesByName(file, "institution"));
        assertEquals(Path.of("/in"), Config.getBoxPath(file, "inbox"));

        Files.writeString(file, "[institution]\nemail=a@b.cz");
        // INI text is not read as XML, and reading a whole section then throws
        // IllegalArgumentException, while a single value from a file that does not exist gives an
        // empty string.
        assertThrows(IllegalArgumentException.class, () -> Config.getConfigVariablesByName(file, "institution"));
        assertEquals("", Config.getConfigVariable(this.server.resolve("missing.config"), "institution", "email"));
    }
}
