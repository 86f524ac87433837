package com.cz.cgm.clickboxserver.scheduler;

import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.service.LoggedUserService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.util.ReflectionTestUtils;

import standin.StandInServer;
import standin.World;

/**
 * Runs ClickboxScheduler against the PostgreSQL and Firebird of stubs/services.sh and the stand-in server, in a new
 * server folder per test. The lookup table registers only the PostgreSQL AIS unless a test says otherwise.
 */
abstract class SchedulerTestBase {
    /**
     * The lookup database holds cgmsrv.databases, which tells the scheduler which AIS databases
     * exist; both URLs point at the same local PostgreSQL server.
     */
    static final String LOOKUP_URL = "jdbc:postgresql://localhost:5432/cgmsrv_lookup?user=clickbox&password=clickbox";
    static final String AIS_URL = "jdbc:postgresql://localhost:5432/ais_pg?user=clickbox&password=clickbox";
    /**
     * DriverManagerDataSource opens a new connection for every operation and pools none, which is
     * enough for these few statements.
     */
    static final JdbcTemplate lookup = new JdbcTemplate(new DriverManagerDataSource(LOOKUP_URL));
    static final JdbcTemplate ais = new JdbcTemplate(new DriverManagerDataSource(AIS_URL));
    static ConfigurableApplicationContext standIn;
    static String standInUrl;
    static World world;

    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    Path server;
    /**
     * Holds the service that the latest newScheduler call put into its scheduler, so a test can
     * reach it.
     */
    LoggedUserService loggedUserService;

    @BeforeEach
    void setUpServer() throws IOException {
        if (standIn == null) {
            standIn = StandInServer.start("0", "stubs/world.json");
            standInUrl = "http://localhost:" + standIn.getEnvironment().getProperty("local.server.port");
            world = standIn.getBean(World.class);
        }
        // The world is reset before the URLs are set, so mails, sessions and customer data from an
        // earlier test never reach this one.
        resetWorld();
        System.setProperty("cgmsrv.path", this.server.toString());
        for (String name : new String[]{"life.server", "life.server.test", "nevilcc.server", "nevilcc.server.test"}) System.setProperty(name, standInUrl);
        writeCoreConfig(Map.of("grinderUrl", standInUrl));
        Files.createDirectories(this.server.resolve("data/clickbox/distributor"));
        Files.writeString(this.server.resolve("data/clickbox/distributor/CLICKBOX_SERVERS"), "{\"prod\": \"" + standInUrl + "\", \"test\": \"" + standInUrl + "\"}");
        for (JdbcTemplate db : new JdbcTemplate[]{lookup, ais}) {
            // The same table list is emptied in both databases, so each must have the full
            // clickbox schema.
            db.execute("TRUNCATE clickbox.institutions, clickbox.queue, clickbox.outbox, clickbox.outbox_info, clickbox.inbox, clickbox.attachments, clickbox.dasta, clickbox.participants, clickbox.contracts");
        }
        registerAis(false);
        // Resetting these static counters to 0 makes each run start from the same point;
        // setCounter lets a test pick other values.
        for (String counter : new String[]{"runPD", "runNCC", "runDISTRIBUTOR", "runDownloadIn", "runDownloadOut", "runResponseTimeLogger", "runModuleAlive"}) {
            ReflectionTestUtils.setField(ClickboxScheduler.class, counter, 0);
        }
        ((Map<?, ?>) ReflectionTestUtils.getField(ClickboxScheduler.class, "lastTrashTimestamp")).clear();
    }

    private static void resetWorld() throws IOException {
        synchronized (world) {
            world.institutions.clear();
            world.customerData.clear();
            world.contracts.clear();
            world.sapReplaces.clear();
            world.mails.clear();
            world.lifeSessions.clear();
            world.clickboxSessions.clear();
            world.jwtSeconds = 3600;
            world.sessionSeconds = 1800;
            new ObjectMapper().readerForUpdating(world).readValue(new File("stubs/world.json"));
        }
    }

    /** Registers the PostgreSQL AIS, and with medicus also the Medicus AIS of stubs/services.sh. */
    static void registerAis(boolean medicus) throws IOException {
        registerAis(medicus ? medicusUrl() : null);
    }

    /**
     * Every registration is deleted first; ais_pg is always registered again, and medicus only for
     * a non-null URL.
     */
    static void registerAis(String medicusUrl) {
        lookup.update("DELETE FROM cgmsrv.databases");
        lookup.update("INSERT INTO cgmsrv.databases (name, aisinfo) VALUES ('ais_pg', ?)", aisInfo(AIS_URL, "POSTGRES"));
        if (medicusUrl != null) lookup.update("INSERT INTO cgmsrv.databases (name, aisinfo) VALUES ('medicus', ?)", aisInfo(medicusUrl, "MEDICUS"));
    }

    /**
     * The URL sits inside XML, so & must become &amp;; for example user=clickbox&password=clickbox
     * becomes user=clickbox&amp;password=clickbox.
     */
    static String aisInfo(String url, String type) {
        return "<aisinfo><aisurl>" + url.replace("&", "&amp;") + "</aisurl><aistype>" + type + "</aistype></aisinfo>";
    }

    /** The Firebird database of the Medicus stand-in, with the SYSDBA password of this machine. */
    static String medicusUrl() throws IOException {
        // Takes the first line starting with ISC_PASSWORD=, cuts that prefix and drops every
        // double quote, so ISC_PASSWORD="abc" gives abc. Without such a line orElseThrow throws
        // NoSuchElementException.
        String password = Files.readAllLines(Path.of("/etc/firebird/3.0/SYSDBA.password")).stream().filter(l -> l.startsWith("ISC_PASSWORD="))
                .findFirst().orElseThrow().substring("ISC_PASSWORD=".length()).replace("\"", "");
        return "jdbc:firebirdsql://localhost:3050//var/lib/firebird/3.0/data/medicus.fdb?user=SYSDBA&password=" + password + "&encoding=UTF8";
    }

    /**
     * Overwrites the whole cgmsrv.config each time, with lookupDatabase first and then the given
     * keys in the map's own order. Keys and values are copied into the XML without escaping.
     */
    void writeCoreConfig(Map<String, String> values) throws IOException {
        StringBuilder xml = new StringBuilder("<configuration><appSettings>");
        xml.append("<add key=\"lookupDatabase\" value=\"").append(LOOKUP_URL.replace("&", "&amp;")).append("\"/>");
        values.forEach((key, value) -> xml.append("<add key=\"").append(key).append("\" value=\"").append(value).append("\"/>"));
        Files.writeString(this.server.resolve("cgmsrv.config"), xml.append("</appSettings></configuration>"));
    }

    /**
     * Each call makes a new scheduler and a new LoggedUserService. With no Spring context the
     * service is put into the private field by reflection, and the loggedUserService field of the
     * test is replaced.
     */
    ClickboxScheduler newScheduler() {
        ClickboxScheduler scheduler = new ClickboxScheduler("1.2.3-SNAPSHOT");
        this.loggedUserService = new LoggedUserService();
        ReflectionTestUtils.setField(scheduler, "loggedUserService", this.loggedUserService);
        return scheduler;
    }

    /** An institution of the world, configured ([config] entry and config file with its folders) and in the AIS database, activated. */
    Path setUpInstitution(String uid, boolean activated) throws IOException {
        return setUpInstitution(uid, activated, ais);
    }

    /**
     * Takes the institution's data from the world and uses its sapid property. It writes the
     * institution config with inbox and outbox paths under a folder named after the uid, creates
     * the box folders, and inserts the row as active, with clickbox_activated set by the flag.
     */
    Path setUpInstitution(String uid, boolean activated, JdbcTemplate repository) throws IOException {
        World.Institution institution = world.institution(uid);
        Path folder = this.server.resolve(uid);
        Files.createDirectories(folder);
        // The module config is created only when it is missing, so setting up a second institution
        // in one test keeps the first one's config.
        if (!Files.exists(Config.getClickboxConfigPath())) com.cz.cgm.clickboxserver.common.config.ModuleConfiguration.createConfig("test");
        Config.createInstitutionDefaultConfigFile(sapId(uid), institution.cgmNumber, uid, institution.key, institution.email, "cs", String.valueOf(institution.test),
                folder.resolve("inbox").toString(), folder.resolve("outbox").toString(), null);
        for (String dir : new String[]{"inbox", "outbox", "archive", "error"}) Files.createDirectories(folder.resolve(dir));
        repository.update("INSERT INTO clickbox.institutions (vxinstitutionuid, institutionkey, sapid, cgmnumber, email, language, test, active, clickbox_activated) VALUES (?, ?, ?, ?, ?, 'cs', ?, true, ?)",
                uid, institution.key, sapId(uid), institution.cgmNumber, institution.email, institution.test, activated);
        // The returned path is the uid.config file beside the module config, which the tests read
        // afterwards.
        return Config.getClickboxConfigPath().resolveSibling(uid + ".config");
    }

    /**
     * Gives null when the institution has no sapid property.
     */
    static String sapId(String uid) {
        return (String) world.institution(uid).properties.stream().filter(p -> p.get("property").equals("sapid")).findFirst().map(p -> p.get("value")).orElse(null);
    }

    /**
     * Locks the institution just as the controller does when it changes properties. A property
     * whose value is null gives the text "null", because String.valueOf turns it into that string;
     * a missing property gives null.
     */
    static String property(String uid, String name) {
        synchronized (world.institution(uid)) {
            return world.institution(uid).properties.stream().filter(p -> p.get("property").equals(name)).findFirst().map(p -> String.valueOf(p.get("value"))).orElse(null);
        }
    }

    /**
     * Only an existing property is changed; an unknown name does nothing.
     */
    static void setProperty(String uid, String name, String value) {
        synchronized (world.institution(uid)) {
            world.institution(uid).properties.stream().filter(p -> p.get("property").equals(name)).findFirst().ifPresent(p -> p.put("value", value));
        }
    }

    /** Sets the counters so that the next In run downloads, checks NCC and Grinder, or not. */
    static void setCounter(String counter, int value) {
        ReflectionTestUtils.setField(ClickboxScheduler.class, counter, value);
    }

    /** An async request of the AIS (production, for the AIS's URL when given) with its STATUS file, and its contract when given. */
    Path asyncRequest(String id, String type, String request, String aisUrl, String contract) throws IOException {
        // Lays out data/clickbox/async/<id>/<type> with REQUEST, HEADERS and STATUS. HEADERS
        // always has X-CGM-INVOKE 1, and with an AIS URL also that URL and the POSTGRES type.
        Path dir = Files.createDirectories(this.server.resolve("data/clickbox/async/" + id + "/" + type));
        Files.writeString(dir.resolve("REQUEST"), request);
        Files.writeString(dir.resolve("HEADERS"), new Gson().toJson(aisUrl == null ? Map.of("X-CGM-INVOKE", "1") : Map.of("X-CGM-INVOKE", "1", "X-CGM-AISURL", aisUrl, "X-CGM-AISTYPE", "POSTGRES")));
        // STATUS starts as an empty object, so asyncStatus gives null until the scheduler writes a
        // status.
        Files.writeString(dir.resolve("STATUS"), "{}");
        if (contract != null) Files.writeString(dir.resolve("CONTRACT"), contract);
        return dir;
    }

    static Object asyncStatus(Path dir) throws IOException {
        // Gson maps a JSON string to a String but a JSON number to a Double, so the tests'
        // comparisons with "100" expect the status written as a string.
        return new Gson().fromJson(Files.readString(dir.resolve("STATUS")), Map.class).get("status");
    }

    /**
     * The optional keys fill skey, skeyatt and rkey in that order, and each one not passed is
     * stored as null. The request is stored as bytes in the platform's default charset, and a null
     * request stays null.
     */
    static void queue(String type, String request, byte[]... keys) {
        ais.update("INSERT INTO clickbox.queue (type, request, skey, skeyatt, rkey) VALUES (?, ?, ?, ?, ?)", type, request == null ? null : request.getBytes(),
                keys.length > 0 ? keys[0] : null, keys.length > 1 ? keys[1] : null, keys.length > 2 ? keys[2] : null);
    }
}
