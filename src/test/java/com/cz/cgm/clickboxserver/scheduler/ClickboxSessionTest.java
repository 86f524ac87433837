package com.cz.cgm.clickboxserver.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.config.ModuleConfiguration;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class ClickboxSessionTest extends SchedulerTestBase {

    @Test
    void sessionIsKeptRenewedAfterExpiryAndDroppedOn401() throws Exception {
        setUpInstitution("inst-a", true);
        ClickboxScheduler scheduler = newScheduler();
        scheduler.run(false);
        LoggedUserDto user = this.loggedUserService.getLoggedUsers().get("inst-a");
        String session = user.getJSessionId();
        assertTrue(world.clickboxSessions.containsKey(session));
        // Expiry is in epoch milliseconds. A fresh session must stay valid for more than 1700
        // seconds from now.
        assertTrue(user.getJSessionIdExpiry() > System.currentTimeMillis() + 1700 * 1000);
        scheduler.run(false);
        // An unexpired session is reused, not renewed.
        assertEquals(session, this.loggedUserService.getLoggedUsers().get("inst-a").getJSessionId());

        // Expiry 0 lies in the past, so the next run must log in again.
        user.setJSessionIdExpiry(0);
        scheduler.run(false);
        assertNotEquals(session, this.loggedUserService.getLoggedUsers().get("inst-a").getJSessionId());

        world.clickboxSessions.clear();
        // Resetting the counter makes the download step run in this very run.
        setCounter("runDownloadIn", 0);
        scheduler.run(false);
        assertNull(this.loggedUserService.getLoggedUsers().get("inst-a"));
    }

    @Test
    void registeredInstitutionIsActivatedWithItsProperties() throws Exception {
        setUpInstitution("inst-b", false);
        // Registration metadata is Base64 of a JSON property map.
        String metadata = Base64.getEncoder().encodeToString(new Gson().toJson(Map.of("zarizeni", "Laboratoř B Praha")).getBytes());
        ais.update("UPDATE clickbox.institutions SET registration_metadata = ? WHERE vxinstitutionuid = 'inst-b'", metadata);
        newScheduler().run(false);
        Map<String, Object> row = ais.queryForMap("SELECT * FROM clickbox.institutions WHERE vxinstitutionuid = 'inst-b'");
        for (String flag : new String[]{"life_registered", "life_activated", "superpin_created", "clickbox_activated", "clickbox_activation_link", "active"}) {
            assertEquals(true, row.get(flag), flag);
        }
        assertTrue(row.get("clickbox_activation_date") != null && row.get("life_activation_date") != null);
        // The metadata is cleared once applied, so the activation is not repeated.
        assertNull(row.get("registration_metadata"));
        assertEquals("Laboratoř B Praha", property("inst-b", "zarizeni"));
        // The institution's uid is also stored as a property.
        assertEquals("inst-b", property("inst-b", "vxinstitutionuid"));
    }

    @Test
    void firstRunSyncsPropertiesBothWays() throws Exception {
        Path config = setUpInstitution("inst-a", true);
        setProperty("inst-a", "sapid", "5000009");
        setProperty("inst-a", "tarif", "3");
        newScheduler().run(false);
        assertEquals("CGMSRV 1.2.3-SNAPSHOT", property("inst-a", "version"));
        assertEquals("1", property("inst-a", "delivery"));
        assertEquals("POSTGRES", property("inst-a", "aistype"));
        assertEquals("2026-01-15T10:00:00", property("inst-a", "activationdate"));
        // The sapid and tarif properties flow back into the institution's config file, and the
        // sapid also into its database row.
        assertEquals("5000009", Config.getConfigVariable(config, "institution", "sapid"));
        assertEquals("3", Config.getConfigVariable(config, "institution", "tarif"));
        assertEquals("5000009", ais.queryForObject("SELECT sapid FROM clickbox.institutions WHERE vxinstitutionuid = 'inst-a'", String.class));
    }

    @Test
    void tarif99CleansTheInstitution() throws Exception {
        Path config = setUpInstitution("inst-a", true);
        setProperty("inst-a", "tarif", "99");
        newScheduler().run(false);
        // An empty string means the config entry is gone; tarif 99 also deletes the institution's
        // file.
        assertEquals("", Config.getConfigVariable(Config.getClickboxConfigPath(), "config", "inst-a"));
        assertFalse(Files.exists(config));
    }

    @Test
    void moduleAliveIsWrittenForBothProfilesAndShowsAServerDown() throws Exception {
        ModuleConfiguration.createConfig("test");
        // enableTest adds a second file, module-alive-test, which reports the dev profile.
        Config.modifyInstitutionConfigProperty(Config.getClickboxConfigPath(), "mode", "enableTest", "1");
        newScheduler().run(false);
        Path logger = this.server.resolve("data/clickbox/logger");
        Map<?, ?> alive = new Gson().fromJson(Files.readString(logger.resolve("module-alive")), Map.class);
        assertEquals(true, alive.get("life"));
        assertEquals(true, alive.get("clickbox"));
        assertEquals(true, alive.get("nevilcc"));
        assertEquals("prod", alive.get("profile"));
        assertEquals("1.2.3", alive.get("version"));
        assertTrue(alive.containsKey("life-time") && alive.containsKey("clickbox-time") && alive.containsKey("nevilcc-time"));
        assertEquals("dev", new Gson().fromJson(Files.readString(logger.resolve("module-alive-test")), Map.class).get("profile"));

        // Life, nevilcc and the clickbox prod server all point at the down address. The counter
        // reset makes the alive check run again at once.
        System.setProperty("life.server", "http://localhost:9");
        System.setProperty("nevilcc.server", "http://localhost:9");
        Files.writeString(this.server.resolve("data/clickbox/distributor/CLICKBOX_SERVERS"), "{\"prod\": \"http://localhost:9\"}");
        setCounter("runModuleAlive", 0);
        newScheduler().run(false);
        alive = new Gson().fromJson(Files.readString(logger.resolve("module-alive")), Map.class);
        assertEquals(false, alive.get("life"));
        assertEquals(false, alive.get("clickbox"));
        assertEquals(false, alive.get("nevilcc"));
    }

    @Test
    void responseTimesAreLoggedEveryTenthInRun() throws Exception {
        ModuleConfiguration.createConfig("test");
        for (String server : new String[]{"life", "clickbox", "ncc"}) Config.modifyInstitutionConfigProperty(Config.getClickboxConfigPath(), "logger", server, "1");
        ClickboxScheduler scheduler = newScheduler();
        // Eleven runs give two log lines per server: the first run and the run ten later.
        for (int run = 0; run < 11; run++) scheduler.run(false);
        for (String server : new String[]{"life", "clickbox", "ncc"}) {
            // The file is named after today's date; a run that crosses midnight would look for the
            // wrong file.
            Path log = this.server.resolve("data/clickbox/logger/" + DateTime.now().toString("yyyyMMdd") + "." + server + ".csv");
            assertEquals(2, Files.readAllLines(log).size(), server);
            // Each line is a day/month/year timestamp, a semicolon and a response time.
            assertTrue(Files.readAllLines(log).get(0).matches("\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2};\\d+"));
        }
    }
}
