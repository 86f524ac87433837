/*
 * Tests how one run(false) pass brings institution config files in the clickbox config directory
 * into line with rows of clickbox.institutions and with the uid entries of the clickbox config.
 * Each test writes config files with dropConfig, inserts institution rows, or registers a uid,
 * then checks the active and test flags, the row count and the config entries after a single run.
 * New configs get a row and default settings. Known rows are reactivated. Entries without a config
 * file are deactivated and removed. A config without an institution key creates nothing.
 */
package com.cz.cgm.clickboxserver.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.config.ModuleConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InstitutionConfigSyncTest extends SchedulerTestBase {
    /**
     * Directory holding the clickbox config; institution config files are written into it, next to
     * that file.
     */
    Path clickboxDir;

    @BeforeEach
    void moduleConfig() throws Exception {
        // The module config is created first, so getClickboxConfigPath resolves to a file whose
        // parent can be stored below.
        ModuleConfiguration.createConfig("test");
        this.clickboxDir = Config.getClickboxConfigPath().getParent();
    }

    /**
     * Writes a minimal institution config named after the uid. keyAndEmail is inserted as raw XML,
     * so callers pass ready add elements, and leaving out institutionkey gives the no-key case.
     * The cgmnumber and outbox values are the same for every config.
     */
    private void dropConfig(String uid, String keyAndEmail) throws Exception {
        Files.writeString(this.clickboxDir.resolve(uid + ".config"), "<configuration><institution><add key=\"vxinstitutionuid\" value=\"" + uid + "\"/>"
                + keyAndEmail + "<add key=\"cgmnumber\" value=\"900001\"/></institution><dir><add key=\"outbox\" value=\"" + this.server.resolve("out") + "\"/></dir></configuration>");
    }

    private static Boolean active(String uid) {
        return ais.queryForObject("SELECT active FROM clickbox.institutions WHERE vxinstitutionuid = ?", Boolean.class, uid);
    }

    @Test
    void newInstitutionGetsDefaultConfigAndActiveRow() throws Exception {
        // No row and no clickbox entry exist yet for new-1, so the run must create both from the
        // file.
        dropConfig("new-1", "<add key=\"institutionkey\" value=\"k1\"/><add key=\"email\" value=\"new@clickbox.test\"/>");
        newScheduler().run(false);
        assertTrue(active("new-1"));
        assertEquals("data/clickbox/new-1.config", Config.getConfigVariable(Config.getClickboxConfigPath(), "config", "new-1"));
        Path config = this.clickboxDir.resolve("new-1.config");
        assertEquals("k1", Config.getConfigVariable(config, "institution", "institutionkey"));
        // The run fills settings the file lacked: test becomes true and archive points into the
        // server directory.
        assertEquals("true", Config.getConfigVariable(config, "institution", "test"));
        assertEquals(this.server.resolve("archive").toString(), Config.getConfigVariable(config, "dir", "archive"));
    }

    @Test
    void knownInstitutionIsReactivated() throws Exception {
        // The row starts inactive with a NULL test flag; after the run it is active and the flag
        // is false, unlike the true given to a new institution.
        ais.update("INSERT INTO clickbox.institutions (vxinstitutionuid, institutionkey, email, active, test) VALUES ('known-1', 'k', 'known@clickbox.test', false, NULL)");
        dropConfig("known-1", "<add key=\"institutionkey\" value=\"k\"/><add key=\"email\" value=\"known@clickbox.test\"/>");
        newScheduler().run(false);
        assertTrue(active("known-1"));
        assertFalse(ais.queryForObject("SELECT test FROM clickbox.institutions WHERE vxinstitutionuid = 'known-1'", Boolean.class));
        assertEquals("data/clickbox/known-1.config", Config.getConfigVariable(Config.getClickboxConfigPath(), "config", "known-1"));
    }

    @Test
    void removedInstitutionIsDeactivatedAndCleaned() throws Exception {
        ais.update("INSERT INTO clickbox.institutions (vxinstitutionuid, institutionkey, email, active, test) VALUES ('gone-1', 'k', 'gone@clickbox.test', true, false)");
        // Only a clickbox entry exists, with no config file, so the run treats the institution as
        // removed.
        Config.addInstitutionToClickboxConfigFile("gone-1");
        newScheduler().run(false);
        assertFalse(active("gone-1"));
        // A removed entry reads back as an empty string.
        assertEquals("", Config.getConfigVariable(Config.getClickboxConfigPath(), "config", "gone-1"));
    }

    @Test
    void configWithoutKeyIsOnlyLogged() throws Exception {
        dropConfig("nokey-1", "<add key=\"email\" value=\"nokey@clickbox.test\"/>");
        newScheduler().run(false);
        // Without an institution key no row is created, so the table stays empty.
        assertEquals(0, ais.queryForObject("SELECT count(*) FROM clickbox.institutions", Integer.class));
    }

    @Test
    void withTwoRepositoriesOnlyStatusIsKeptInStep() throws Exception {
        // registerAis(true) adds a second repository. With two repositories the known row is only
        // reactivated, and two-2, which has no row, is not inserted.
        registerAis(true);
        ais.update("INSERT INTO clickbox.institutions (vxinstitutionuid, institutionkey, email, active, test) VALUES ('two-1', 'k', 'two@clickbox.test', false, false)");
        dropConfig("two-1", "<add key=\"institutionkey\" value=\"k\"/><add key=\"email\" value=\"two@clickbox.test\"/>");
        dropConfig("two-2", "<add key=\"institutionkey\" value=\"k\"/><add key=\"email\" value=\"two2@clickbox.test\"/>");
        newScheduler().run(false);
        assertTrue(active("two-1"));
        assertEquals(1, ais.queryForObject("SELECT count(*) FROM clickbox.institutions", Integer.class));
        assertEquals("data/clickbox/two-1.config", Config.getConfigVariable(Config.getClickboxConfigPath(), "config", "two-1"));
    }
}
