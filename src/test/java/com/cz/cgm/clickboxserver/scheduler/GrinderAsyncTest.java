/*
 * Tests the participant directory refresh ("grinder") and the asynchronous PARTICIPANTS,
 * REGISTRATION and PROPERTIES requests served by a scheduler run. Each test seeds state with
 * SchedulerTestBase helpers such as setUpInstitution, asyncRequest, queue and writeCoreConfig,
 * then runs newScheduler().run one or more times. It then checks the status code written for each
 * request directory, its RESPONSE file, the clickbox tables in the AIS database and the XML
 * configuration files. Several requests are queued before a single run, so one run serves them all
 * and one failing request is expected not to stop the others.
 */
package com.cz.cgm.clickboxserver.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.config.ModuleConfiguration;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GrinderAsyncTest extends SchedulerTestBase {

    /**
     * Counts the rows of a clickbox table in the AIS database. The table name is concatenated into
     * the SQL, so callers pass fixed names from the test code only.
     */
    private static int count(String table) {
        return ais.queryForObject("SELECT count(*) FROM clickbox." + table, Integer.class);
    }

    @Test
    void directoryIsSavedAndCachedInRepositoriesWithInstitutions() throws Exception {
        setUpInstitution("inst-a", true);
        // an AIS registration that names a DTD is read all the same
        lookup.update("UPDATE cgmsrv.databases SET aisinfo = '<!DOCTYPE aisinfo SYSTEM \"aisinfo.dtd\">' || aisinfo");
        // The refreshed directory alone yields two rows in
        // asyncParticipantsRefreshAnswersOrTellsWhyNot, so the count of 2 asserted below means
        // this older row is replaced, not added to.
        ais.update("INSERT INTO clickbox.participants (name, email) VALUES ('stará', 'stara@clickbox.test')");
        newScheduler().run(false);
        // The run also caches the directory as participants.json under the server's grinder
        // folder, next to the database copy.
        assertTrue(Files.readString(this.server.resolve("data/clickbox/grinder/participants.json")).contains("laborator.b@clickbox.test"));
        // The row is looked up by both cgm_number and icp, so both columns must be filled from the
        // directory.
        assertEquals("laborator.b@clickbox.test", ais.queryForObject("SELECT email FROM clickbox.participants WHERE cgm_number = '100002' AND icp = '22222222'", String.class));
        assertEquals(2, count("participants"));
    }

    @Test
    void asyncParticipantsRefreshAnswersOrTellsWhyNot() throws Exception {
        ModuleConfiguration.createConfig("test");
        // Both requests go into the same run: the first names the working AIS URL, the second a
        // string that is not a JDBC URL.
        Path refreshed = asyncRequest("p1", "PARTICIPANTS", "{}", AIS_URL, null);
        Path noDataSource = asyncRequest("p2", "PARTICIPANTS", "{}", "not-a-jdbc-url", null);
        newScheduler().run(true);
        assertEquals("400", asyncStatus(refreshed));
        assertTrue(Files.readString(refreshed.resolve("RESPONSE")).contains("ordinace.a@clickbox.test"));
        assertEquals(2, count("participants"));
        // The request without a usable data source gets 498, while the other request of the same
        // run still reached 400.
        assertEquals("498", asyncStatus(noDataSource));

        // With grinderUrl rewritten, the refresh cannot reach the directory, and the test expects
        // 403 instead of 400 for the next request.
        writeCoreConfig(Map.of("grinderUrl", "http://localhost:9"));
        Path down = asyncRequest("p3", "PARTICIPANTS", "{}", AIS_URL, null);
        newScheduler().run(true);
        assertEquals("403", asyncStatus(down));
    }

    @Test
    void deadAisDatabaseGives498And398AndOthersGoOn() throws Exception {
        setUpInstitution("inst-a", true);
        // Keeps the server part of the URL and changes only the database name, which the test
        // treats as a dead AIS database.
        String dead = AIS_URL.replace("ais_pg", "ais_none");
        Path deadParticipants = asyncRequest("p4", "PARTICIPANTS", "{}", dead, null);
        Path refreshed = asyncRequest("p5", "PARTICIPANTS", "{}", AIS_URL, null);
        // A PROPERTIES request against the dead database is expected to get 398, where
        // PARTICIPANTS got 498.
        Path deadProperties = asyncRequest("u2", "PROPERTIES", "{\"vxinstitutionuid\": \"inst-a\", \"institutionkey\": \"key-a\", \"properties\": {\"zarizeni\": \"Ordinace A\"}}", dead, null);
        newScheduler().run(true);
        assertEquals("498", asyncStatus(deadParticipants));
        // The good request sits between the two failing ones and still gets 400, so a failure does
        // not end the run.
        assertEquals("400", asyncStatus(refreshed));
        assertEquals("398", asyncStatus(deadProperties));
    }

    @Test
    void queuedRefreshWaitsForGrinder() throws Exception {
        setUpInstitution("inst-a", true);
        // A G queue row with no payload asks for a directory refresh.
        queue("G", null);
        writeCoreConfig(Map.of("grinderUrl", "http://localhost:9"));
        newScheduler().run(true);
        // While the grinder cannot be reached, the row is kept for a later run instead of being
        // dropped.
        assertEquals(1, count("queue"));
        // After the working grinder URL is restored, the next run consumes the row and fills the
        // participants.
        writeCoreConfig(Map.of("grinderUrl", standInUrl));
        newScheduler().run(true);
        assertEquals(0, count("queue"));
        assertEquals(2, count("participants"));
    }

    @Test
    void asyncRegistrationRegistersInLifeAndTheNextRunActivates() throws Exception {
        ModuleConfiguration.createConfig("test");
        // Map.of rejects null values, so every field needs a value here.
        Map<String, Object> request = Map.of("email", "nova@clickbox.test", "language", "cs", "sapid", "5000030", "cgmnumber", "100030", "test", false,
                "inbox", this.server.resolve("n/inbox").toString(), "outbox", this.server.resolve("n/outbox").toString(), "properties", Map.of("zarizeni", "Nová ordinace"));
        Path registered = asyncRequest("r1", "REGISTRATION", new Gson().toJson(request), AIS_URL, null);
        // A registration without an e-mail still gets 200, but its RESPONSE names the missing
        // e-mail instead of a uid.
        Path noEmail = asyncRequest("r2", "REGISTRATION", "{\"language\": \"cs\"}", AIS_URL, null);
        newScheduler().run(true);
        assertEquals("200", asyncStatus(registered));
        Map<?, ?> response = new Gson().fromJson(Files.readString(registered.resolve("RESPONSE")), Map.class);
        String uid = (String) response.get("vxinstitutionuid");
        // The institution key in the response is the one Life assigned to the institution with
        // that e-mail.
        assertEquals(world.institutionByEmail("nova@clickbox.test").key, response.get("institutionkey"));
        // The institution's config file lies next to the clickbox config and is named after the
        // new uid.
        Path config = Config.getClickboxConfigPath().resolveSibling(uid + ".config");
        assertEquals("5000030", Config.getConfigVariable(config, "institution", "sapid"));
        // The clickbox config maps the uid to the config path relative to the server directory.
        assertEquals("data/clickbox/" + uid + ".config", Config.getConfigVariable(Config.getClickboxConfigPath(), "config", uid));
        assertEquals("200", asyncStatus(noEmail));
        assertTrue(Files.readString(noEmail.resolve("RESPONSE")).contains("e-mail"));
        // the same run's repository pass activates it with the registration metadata
        assertEquals("Nová ordinace", property(uid, "zarizeni"));
        assertTrue(ais.queryForObject("SELECT clickbox_activated FROM clickbox.institutions WHERE vxinstitutionuid = ?", Boolean.class, uid));

        // Points Life at an address the test expects to fail. The registration then gets 203 and
        // no RESPONSE file is written.
        System.setProperty("life.server", "http://localhost:9");
        Path down = asyncRequest("r3", "REGISTRATION", "{\"email\": \"dalsi@clickbox.test\"}", AIS_URL, null);
        newScheduler().run(true);
        assertEquals("203", asyncStatus(down));
        assertFalse(Files.exists(down.resolve("RESPONSE")));
    }

    @Test
    void registrationOnTheTestLifeIsStoredAsTest() throws Exception {
        ModuleConfiguration.createConfig("test");
        Path dir = asyncRequest("r4", "REGISTRATION", "{\"email\": \"testovaci@clickbox.test\"}", AIS_URL, null);
        // The HEADERS file sets X-CGM-INVOKE to -1; the asserts below expect the institution to be
        // stored with its test flag true in both the database and its config.
        Files.writeString(dir.resolve("HEADERS"), new Gson().toJson(Map.of("X-CGM-INVOKE", "-1", "X-CGM-AISURL", AIS_URL, "X-CGM-AISTYPE", "POSTGRES")));
        newScheduler().run(true);
        String uid = world.institutionByEmail("testovaci@clickbox.test").uid;
        assertTrue(ais.queryForObject("SELECT test FROM clickbox.institutions WHERE vxinstitutionuid = ?", Boolean.class, uid));
        assertEquals("true", Config.getConfigVariable(Config.getClickboxConfigPath().resolveSibling(uid + ".config"), "institution", "test"));
    }

    @Test
    void registrationWhoseRepositoryFailsKeepsItsUidAndKey() throws Exception {
        ModuleConfiguration.createConfig("test");
        // The registration names the dead AIS database, so the repository step fails after the
        // Life registration.
        Path dir = asyncRequest("r5", "REGISTRATION", "{\"email\": \"bez.db@clickbox.test\"}", AIS_URL.replace("ais_pg", "ais_none"), null);
        ClickboxScheduler scheduler = newScheduler();
        scheduler.run(true);
        // A second run must not register the same e-mail again: exactly one institution with it is
        // expected afterwards, keeping the first uid and key.
        scheduler.run(true);
        assertEquals(1, world.institutions.stream().filter(i -> "bez.db@clickbox.test".equals(i.email)).count());
        String uid = world.institutionByEmail("bez.db@clickbox.test").uid;
        assertEquals("200", asyncStatus(dir));
        assertTrue(Files.readString(dir.resolve("RESPONSE")).contains(uid));
        assertEquals("data/clickbox/" + uid + ".config", Config.getConfigVariable(Config.getClickboxConfigPath(), "config", uid));
    }

    @Test
    void asyncPropertiesAreSetAndParticipantsQueued() throws Exception {
        setUpInstitution("inst-a", true);
        Path dir = asyncRequest("u1", "PROPERTIES", "{\"vxinstitutionuid\": \"inst-a\", \"institutionkey\": \"key-a\", \"properties\": {\"zarizeni\": \"Ordinace A Brno\", \"ico\": \"12121212\"}}", AIS_URL, null);
        newScheduler().run(true);
        // A PROPERTIES request that succeeds gets 300, and its RESPONSE repeats the stored values.
        assertEquals("300", asyncStatus(dir));
        assertEquals("Ordinace A Brno", property("inst-a", "zarizeni"));
        assertEquals("12121212", property("inst-a", "ico"));
        assertTrue(Files.readString(dir.resolve("RESPONSE")).contains("Ordinace A Brno"));
        // the G row queued for the production institution is served by the same Out run
        assertEquals(2, count("participants"));
        assertEquals(0, count("queue"));
    }
}
