/*
 * Runs the module's periodic work as a Spring component. Two fixed-delay jobs, one for incoming
 * and one for outgoing traffic, share static tick counters that decide which slower tasks fire on
 * a given pass. Each pass checks disk space and the main config, then handles file-based async
 * requests on the outgoing side. It then walks every AIS database listed by ServletLookup: it
 * syncs institution rows with the per-institution config files, drains the database queue and
 * sends or downloads mail per institution. Logins go either directly through the LIFE SDK and
 * Clickbox REST API or through a central server, and the resulting sessions are cached in
 * LoggedUserService for reuse across passes.
 */
package com.cz.cgm.clickboxserver.scheduler;

import com.cgm.life.client.Shell;
import com.cgm.life.contract.dto.ActivationState;
import com.cgm.life.contract.dto.ParticipantType;
import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxapi.common.exception.UnauthorizedException;
import com.cz.cgm.clickboxapi.common.properties.LifeSdkProperties;
import com.cz.cgm.clickboxapi.common.service.LifeSdkService;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.common.util.Converters;
import com.cz.cgm.clickboxapi.crypto.VxCrypto;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.dto.ContactDto;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.dto.LoginModel;
import com.cz.cgm.clickboxapi.dto.MailUserMappingDto;
import com.cz.cgm.clickboxapi.dto.SecureMailType;
import com.cz.cgm.clickboxapi.institution.InstitutionService;
import com.cz.cgm.clickboxapi.institution.exchange.LoggedInstitution;
import com.cz.cgm.clickboxapi.institution.exchange.LoginInstitutionRequest;
import com.cz.cgm.clickboxapi.nevil.NevilCCRestApiService;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequest;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequestAction;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequestSignatureInfo;
import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequestSignatureInfoSubject;
import com.cz.cgm.clickboxapi.nevil.dto.FetchDataRequest;
import com.cz.cgm.clickboxapi.nevil.dto.SapReplaceDto;
import com.cz.cgm.clickboxapi.nevil.dto.SapReplacesRequest;
import com.cz.cgm.clickboxapi.nevil.dto.SapReplacesResponse;
import com.cz.cgm.clickboxapi.restapi.util.AuthHeaders;
import com.cz.cgm.clickboxapi.restapi.util.Cookies;
import com.cz.cgm.clickboxserver.async.AsyncContractUpload;
import com.cz.cgm.clickboxserver.async.AsyncPropertiesUpdate;
import com.cz.cgm.clickboxserver.async.AsyncRegistration;
import com.cz.cgm.clickboxserver.async.AsyncService;
import com.cz.cgm.clickboxserver.async.DataTypes;
import com.cz.cgm.clickboxserver.async.FileTypes;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.config.ModuleConfiguration;
import com.cz.cgm.clickboxserver.common.util.HtmlCreator;
import com.cz.cgm.clickboxserver.core.AisInfoDto;
import com.cz.cgm.clickboxserver.core.AisInfoWrapper;
import com.cz.cgm.clickboxserver.core.ServerCoreConfig;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.core.ServletLookup;
import com.cz.cgm.clickboxserver.dasta.dto.Report;
import com.cz.cgm.clickboxserver.distributor.DistributionVersion;
import com.cz.cgm.clickboxserver.distributor.DistributorConnector;
import com.cz.cgm.clickboxserver.firebird.MedicusConnector;
import com.cz.cgm.clickboxserver.grinder.GrinderConnector;
import com.cz.cgm.clickboxserver.ncc.contract.ContractService;
import com.cz.cgm.clickboxserver.ncc.dto.DataType;
import com.cz.cgm.clickboxserver.ncc.dto.OrganisationChangeRequest;
import com.cz.cgm.clickboxserver.repository.ClickboxFileService;
import com.cz.cgm.clickboxserver.repository.dto.Attachments;
import com.cz.cgm.clickboxserver.repository.dto.Dasta;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.Outbox;
import com.cz.cgm.clickboxserver.repository.dto.OutboxInfo;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;
import com.cz.cgm.clickboxserver.repository.dto.Queue;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.cz.cgm.clickboxserver.service.LoggedUserService;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;
import javax.sql.DataSource;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.xml.sax.SAXException;

/**
 * Both scheduled methods and the two public maps live on this one bean. The tick counters and
 * lastTrashTimestamp are static, so every pass, in or out, reads and writes the same values.
 */
@Component
@SuppressWarnings("ConstantConditions")
public class ClickboxScheduler {
    /**
     * Maps an institution's cgmnumber to the version string last written to its Clickbox
     * properties. checkInstitutionStatus reconciles properties only while no entry exists for the
     * cgmnumber, so after the first pass that reaches that block the reconciliation is skipped
     * until the process restarts.
     */
    public Map<String, String> versionUsers = new ConcurrentHashMap<>();
    /**
     * Per-institution cache of Clickbox contacts, keyed by institution UID. getContact appends to
     * it on a miss, and sendMessage and the outbox senders pass the whole list along. Nothing in
     * this class removes entries from it.
     */
    public Map<String, List<ContactDto>> usersContacts = new ConcurrentHashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(ClickboxScheduler.class);

    /**
     * Used as fixedDelay, so the 30 s are counted from the end of one pass to the start of the
     * next. Every tick-based period below is therefore at least this long per tick, plus the run
     * time of the pass.
     */
    private static final long FIXED_RATE = 30000;
    /**
     * runIn first fires 60 s after start; runOut uses twice this value, so it first fires after
     * 120 s.
     */
    private static final long INIT_DELAY = 60000;
    /**
     * 1024 × 1024 × 1024 = 1,073,741,824 bytes. The product fits in an int before it is widened to
     * long.
     */
    private static final long GIGABYTE_AS_BYTES = 1024 * 1024 * 1024;
    /**
     * 3,600,000 ms: the pause taken when free disk space drops under a gigabyte.
     */
    private static final long HOUR_AS_MILLIS = 60 * 60 * 1000;
    /**
     * Tick counters. Each one is advanced once per pass, wraps back to 1 after its limit, and the
     * task it guards runs only on the pass where it equals 1. runPD drives the participant
     * directory download; setting it to 0 makes the next in-pass reach 1 and download at once.
     */
    private static Integer runPD = 0;
    /**
     * Drives the NCC contract, customer-data, SapId and tarif checks. doQueue sets it to -60,
     * which delays the next NCC tick by 61 in-passes.
     */
    private static Integer runNCC = 0;
    private static Integer runDISTRIBUTOR = 0;
    /**
     * Gates the inbox download and trash cleanup on in-passes. addCacheSynchronizeRequest sets it
     * to 999, which is above any timer limit, so the next comparison wraps it straight to 1.
     */
    private static Integer runDownloadIn = 0;
    /**
     * Gates the outbox download on out-passes. doQueue forces it to 1 when a message row is
     * queued, so the download happens later in the same pass.
     */
    private static Integer runDownloadOut = 0;
    /**
     * Counts 1..10 on in-passes; on 1 the enabled response-time loggers run, so they run on every
     * tenth in-pass.
     */
    private static Integer runResponseTimeLogger = 0;
    /**
     * Counts 1..120 on in-passes, about an hour at 30 s per tick. sendMessage resets it to 0 after
     * a failure, so the next in-pass writes a fresh module-alive record.
     */
    private static Integer runModuleAlive = 0;
    /**
     * Core config values read once in the constructor. The proxy is passed to every RestTemplate
     * built in this class.
     */
    private final String proxy;
    /**
     * Base URL of the central server. When it is empty, calls go directly to LIFE and Clickbox;
     * otherwise logins and alive checks are routed through the central server.
     */
    private final String centralServer;
    /**
     * When this equals "1", run() returns at once and no scheduled work is done.
     */
    private final String needClientAuth;
    /**
     * Mode flags from the [mode] section of clickbox.config. Each is true only for the exact value
     * "1", and all are false when the file was missing at construction. standalone turns off the
     * NCC contract checks and turns on the extra [outgoing] folders.
     */
    private final boolean standalone;
    /**
     * Skips the GrinderConnector directory download at the start of an in-pass. The per-database
     * participant caching is not affected by this flag.
     */
    private final boolean noGrinder;
    /**
     * Turns off the customer-data, SapId and tarif checks and the contract fetches that run on NCC
     * ticks.
     */
    private final boolean noNcc;
    /**
     * Adds a module-alive record for the test environment in addition to the production one.
     */
    private final boolean enableTest;
    /**
     * Captured once at construction. run() re-resolves Config.getClickboxConfigPath() when it
     * creates the file, but the mode, timer and [config] lookups use this captured path.
     */
    private final Path clickboxConfigPath;
    private final String version;
    /**
     * Value written to the Clickbox "version" property; comparing the stored property with it
     * decides whether the properties need an update.
     */
    private final String cgmSrvVersion;
    /**
     * Ends each CSV row appended by doLogServerResponseTime.
     */
    private final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Parent directory of the server path; its usable space is what the disk check at the start of
     * run() measures.
     */
    private final File localDrive = Paths.get(Config.getServerPath()).getParent().toFile();

    /**
     * Per-institution timestamp returned by the previous trash cleanup and fed back into the next
     * one. There is no entry on the first call after start, so null is passed then.
     */
    private static final Map<String, LocalDateTime> lastTrashTimestamp = new ConcurrentHashMap<>();

    /**
     * Holds the cached sessions (logged users keyed by institution UID) and the LIFE shells.
     * loginUser reads and refreshes entries, and failing downloads remove entries so that the next
     * pass logs in again.
     */
    @Autowired
    private LoggedUserService loggedUserService;

    /**
     * Builds a new ShellService on every call, over the shells held by LoggedUserService; the flag
     * selects the test or the production environment.
     */
    private ShellService initShellService(boolean isTestServer) {
        return new ShellService(this.loggedUserService.getShells(), isTestServer);
    }

    /**
     * Builds a fresh ClickboxService for one environment, wired to the proxy, the central server
     * and the session store.
     */
    private ClickboxService initClickboxService(boolean isTestServer) {
        return new ClickboxService(
            initShellService(isTestServer),
            isTestServer,
            this.proxy,
            this.centralServer,
            loggedUserService
        );
    }

    /**
     * Builds a fresh ClickboxRestApiService. Each call creates its own RestTemplate through the
     * proxy and reads the current distributor server settings.
     */
    private ClickboxRestApiService initClickboxRestApiService(boolean isTestServer) {
        return new ClickboxRestApiService(
            initShellService(isTestServer),
            isTestServer,
            this.centralServer,
            ClickboxService.createRestTemplate(this.proxy),
            DistributorConnector.getClickboxServerSettings()
        );
    }

    /**
     * Builds a fresh NCC client for the environment, with a new proxied RestTemplate; the last
     * constructor argument is false here.
     */
    private NevilCCRestApiService initNevilCCRestApiService(boolean isTestServer) {
        return new NevilCCRestApiService(
            isTestServer,
            this.centralServer,
            ClickboxService.createRestTemplate(this.proxy),
            false
        );
    }

    /**
     * Reads the core config and, if clickbox.config exists, the mode flags. Only the exact value
     * "1" turns a flag on.
     */
    @Autowired
    public ClickboxScheduler(@Value("${app.version}") final String appVersion) {
        this.version = appVersion;
        this.cgmSrvVersion = "CGMSRV " + appVersion;
        this.proxy = ServerCoreConfig.GetCoreConfigVariable("add", "httpsProxy");
        this.centralServer = ServerCoreConfig.GetCoreConfigVariable("add", "ereceptServerUrl");
        this.clickboxConfigPath = Config.getClickboxConfigPath();
        this.needClientAuth = ServerCoreConfig.GetCoreConfigVariable("add", "needClientAuth");
        // The mode flags are read only at construction. A config file created later by run() does
        // not change them until the bean is built again.
        if (Files.exists(this.clickboxConfigPath)) {
            this.standalone = Config.getConfigVariable(this.clickboxConfigPath, "mode", "standalone").equals("1");
            this.noGrinder = Config.getConfigVariable(this.clickboxConfigPath, "mode", "noGrinder").equals("1");
            this.noNcc = Config.getConfigVariable(this.clickboxConfigPath, "mode", "noNcc").equals("1");
            this.enableTest = Config.getConfigVariable(this.clickboxConfigPath, "mode", "enableTest").equals("1");
        } else {
            this.standalone = false;
            this.noGrinder = false;
            this.noNcc = false;
            this.enableTest = false;
        }
    }

    /**
     * On shutdown, logs out every institution in both environments, production first and then
     * test, each through its own ShellService. An exception in the first logout propagates and
     * skips the second.
     */
    @PreDestroy
    public void destroy() {
        ShellService shellService = initShellService(false);
        InstitutionService institutionService = new InstitutionService(shellService);
        institutionService.logoutAllInstitutions();
        ShellService shellServiceTest = initShellService(true);
        InstitutionService institutionServiceTest = new InstitutionService(shellServiceTest);
        institutionServiceTest.logoutAllInstitutions();
    }

    /**
     * Incoming pass: advances the in counters and drives the in-side NCC, participant and inbox
     * work.
     */
    @Scheduled(fixedDelay = FIXED_RATE, initialDelay = INIT_DELAY)
    public void runIn() {
        run(false);
    }

    /**
     * Outgoing pass: handles async requests, the queue and outbox sending. It starts a minute
     * later than runIn.
     */
    @Scheduled(fixedDelay = FIXED_RATE, initialDelay = INIT_DELAY * 2)
    public void runOut() {
        run(true);
    }

    @SuppressWarnings("BusyWait")
    public void run(boolean isOut) {
        // While client authentication is required the scheduler stays idle. The flag is read only
        // at construction.
        if (this.needClientAuth.equals("1")) {
            return;
        }
        try {
            // Example: with 800 MB free, the value is below 1 GB, so the thread sleeps an hour and
            // skips the pass. The error is logged only while free space is still above 512 MB, so
            // any shortage below that pauses without a log line.
            long freeSpace = this.localDrive.getUsableSpace();
            if (freeSpace < GIGABYTE_AS_BYTES) {
                if (freeSpace > GIGABYTE_AS_BYTES / 2) {
                    logger.error(String.format("%s - nedostatek místa (<1 GB)!!! Vlákno %s pozastaveno na 1 hodinu!", this.localDrive, isOut ? "Out" : "In"));
                }
                // The sleep blocks this scheduled method. Because of fixedDelay, the next pass of
                // the same method starts 30 s after the hour ends.
                Thread.sleep(HOUR_AS_MILLIS);
                return;
            }
        } catch (Exception e) {
            // Any failure to read the free space also skips the whole pass.
            logger.error(String.format("%s - nelze ověřit dostatek volného místa!", this.localDrive));
            return;
        }
        try {
            // A config file without any line containing "configuration" is treated as the older
            // format: it is deleted and created again from defaults for this version.
            if (Files.exists(Config.getClickboxConfigPath())) {
                if (Files.readAllLines(Config.getClickboxConfigPath()).stream().noneMatch(s -> s.contains("configuration"))) {
                    //old version of config file
                    Files.deleteIfExists(Config.getClickboxConfigPath());
                    ModuleConfiguration.createConfig(this.version);
                    // Resetting to 0 makes the next in-pass count to 1, so the participant
                    // directory is downloaded right after a new config appears.
                    runPD = 0;
                }
            } else {
                //config file does not exist
                ModuleConfiguration.createConfig(this.version);
                runPD = 0;
            }
        } catch (Exception ignored) {
            logger.error("Nelze vytvořit clickbox.config!");
            // The pass stops when the config cannot be created. runPD is reset so the directory
            // download happens once creation succeeds.
            runPD = 0;
            return;
        }
        if (isOut) {
            // Wraps at the CLICKBOX timer limit. With the default of 5 the limit is 10, so the
            // counter cycles 1..10 and the outbox download fires on every tenth out-pass, about
            // every five minutes.
            runDownloadOut = runDownloadOut < getServiceTimer(ServiceTypes.CLICKBOX) ? runDownloadOut + 1 : 1;
        } else {
            // Same wrap for NCC (default limit 30) and GRINDER (default limit 120). A counter
            // below 1, such as the -60 set by doQueue, climbs by one per pass until it reaches 1.
            runNCC = runNCC < getServiceTimer(ServiceTypes.NCC) ? runNCC + 1 : 1;
            runPD = runPD < getServiceTimer(ServiceTypes.GRINDER) ? runPD + 1 : 1;
            runDownloadIn = runDownloadIn < getServiceTimer(ServiceTypes.CLICKBOX) ? runDownloadIn + 1 : 1;

            // Runs on the first of every ten in-passes. Only servers whose [logger] key is "1" are
            // timed, and exceptions are swallowed so they cannot end the pass.
            runResponseTimeLogger = runResponseTimeLogger < 10 ? runResponseTimeLogger + 1 : 1;
            if (runResponseTimeLogger == 1) {
                try {
                    if (Config.getConfigVariable(Config.getClickboxConfigPath(), "logger", "life").equals("1")) doLogServerResponseTime("life");
                    if (Config.getConfigVariable(Config.getClickboxConfigPath(), "logger", "clickbox").equals("1")) doLogServerResponseTime("clickbox");
                    if (Config.getConfigVariable(Config.getClickboxConfigPath(), "logger", "ncc").equals("1")) doLogServerResponseTime("ncc");
                } catch (Exception ignored) {
                }
            }

            // Module-alive records are written on the first of every 120 in-passes. The test
            // record comes first and only when enableTest is set.
            runModuleAlive = runModuleAlive < 120 ? runModuleAlive + 1 : 1;
            if (runModuleAlive == 1) {
                try {
                    if (this.enableTest) doModuleAlive(true);
                    doModuleAlive(false);
                } catch (Exception ignored) {
                }
            }
        }
        try {
            // The config may have been created above under Config.getClickboxConfigPath(); this
            // check uses the path captured at construction.
            if (!Files.exists(this.clickboxConfigPath)) {
                logger.error("Konfigurační soubor clickbox.config nenalezen");
            } else {
                // Out-passes first process the file-based async requests. Each kind runs in its
                // own try, so a failure only logs and the next kind still runs.
                if (isOut) {
                    try {
                        doAsyncContractUpload();
                    } catch (Exception e) {
                        logger.error("doAsyncContractUpload - chyba při odesílání smlouvy");
                    }
                    try {
                        doAsyncInstitutionRegistration();
                    } catch (Exception e) {
                        logger.error("doAsyncInstitutionRegistration - chyba při registraci");
                    }
                    try {
                        doAsyncInstitutionPropertiesUpdate();
                    } catch (Exception e) {
                        logger.error("doAsyncInstitutionPropertiesUpdate - chyba při updatu instituce");
                    }
                    try {
                        doAsyncParticipantsRefresh();
                    } catch (Exception e) {
                        logger.error("doAsyncParticipantsRefresh - chyba při aktualizaci Participant Directory");
                    }
                } else {
                    // In-passes download the participant directory from Grinder once per GRINDER
                    // period, and only while the central server, if one is configured, answers.
                    if (!this.noGrinder) {
                        if (runPD == 1) {
                            if (checkCentralServerIfNeeded()) {
                                new GrinderConnector().downloadParticipantDirectory();
                            }
                        }
                    }
                }
                // ServletLookup is opened only to read the database list. It is destroyed right
                // after, even when the read fails.
                ServletLookup servletLookup = new ServletLookup();
                Map<String, String> databases;
                try {
                    // If init throws SQLException, the catch below logs it and skips all database
                    // work for this pass.
                    servletLookup.init();
                    try {
                        databases = servletLookup.readDatabases();
                    } finally {
                        servletLookup.destroy();
                    }
                    // A null database list skips all database work.
                    if (Objects.nonNull(databases)) {
                        // Config files are imported into the database only when exactly one
                        // database has the Clickbox schema. With zero or several such databases,
                        // checkIfConfigIsAvailable is skipped for all of them.
                        if (isOnlyOneDBWithCB(databases)) {
                            databases.forEach((key, value) -> {
                                try {
                                    AisInfoWrapper aisInfoWrapper = new AisInfoWrapper(value);
                                    DataSource dataSource = getDataSource(aisInfoWrapper.getAisUrl(), aisInfoWrapper.getAisType());
                                    checkIfConfigIsAvailable(new RepositoryBase(dataSource));
                                } catch (SQLException | ParserConfigurationException | IOException | SAXException e) {
                                    logger.error("Chyba při procházení databází - " + e.getMessage());
                                }
                            });
                        }
                        // Main per-database loop. Each map value is parsed by AisInfoWrapper into
                        // an AIS URL and type, and a DataSource plus RepositoryBase are bundled
                        // into an AisInfoDto that the later steps share.
                        databases.forEach((key, value) -> {
                            try {
                                AisInfoWrapper aisInfoWrapper = new AisInfoWrapper(value);
                                DataSource dataSource = getDataSource(aisInfoWrapper.getAisUrl(), aisInfoWrapper.getAisType());
                                RepositoryBase repositoryBase = new RepositoryBase(dataSource);
                                final AisInfoDto aisInfoDto = new AisInfoDto();
                                aisInfoDto.setAisUrl(aisInfoWrapper.getAisUrl());
                                aisInfoDto.setAisType(aisInfoWrapper.getAisType());
                                aisInfoDto.setDataSource(dataSource);
                                aisInfoDto.setRepositoryBase(repositoryBase);
                                // Databases without the Clickbox schema and institutions table are
                                // skipped entirely.
                                if (repositoryBase.checkIfClickboxSchemaAndInstitutionsTableExists() == 1) {
                                    // On a GRINDER tick, in-passes refresh this database's cached
                                    // participants. This happens only if the database holds
                                    // institutions and the central server check passes.
                                    if (runPD == 1) {
                                        if (!isOut) {
                                            //Get Participant Directory from LIFE server
                                            if (repositoryBase.countInstitutions() > 0) {
                                                if (checkCentralServerIfNeeded()) {
                                                    GrinderConnector.cacheParticipants(repositoryBase);
                                                }
                                            }
                                        }
                                    }
                                    // Contract checks need all of these: not standalone, an
                                    // in-pass, NCC enabled and an NCC tick. Each institution is
                                    // checked in its own try, so one failure only logs.
                                    if (!this.standalone) {
                                        if (!isOut) {
                                            if (!this.noNcc) {
                                                if (runNCC == 1) {
                                                    List<Institutions> institutions = repositoryBase.getInstitutionsActiveDistinctSapId();
                                                    if (Objects.nonNull(institutions)) {
                                                        institutions.forEach(is -> {
                                                            try {
                                                                checkContracts(aisInfoDto, is);
                                                            } catch (Exception e) {
                                                                logger.error("Nelze ověřit smlouvy: " + e.getMessage());
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Runs on every pass in both directions, before the queue and
                                    // mail work. Institutions whose config file appeared or
                                    // vanished are therefore activated or deactivated first.
                                    checkStatusOfInstitutionsWithConfig(repositoryBase);
                                    // The database queue is drained only on out-passes.
                                    if (isOut) {
                                        doQueue(repositoryBase);
                                    }
                                    // For the AIS type handled by MedicusConnector, mail work runs
                                    // only if a Firebird connection can be opened. The connection
                                    // is closed straight away, so it serves only as a reachability
                                    // test.
                                    if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                                        MedicusConnector medicusConnector = new MedicusConnector(aisInfoDto.getAisUrl());
                                        Connection medConnection = medicusConnector.getFBConnection();
                                        if (Objects.nonNull(medConnection)) {
                                            medConnection.close();
                                            doSendAndReceive(aisInfoDto, isOut);
                                        }
                                    } else {
                                        doSendAndReceive(aisInfoDto, isOut);
                                    }
                                }
                            } catch (IOException | SAXException | ParserConfigurationException | SQLException e) {
                                logger.error("Chyba při zpracování dat - " + e.getMessage());
                            }
                        });
                    }
                } catch (SQLException e) {
                    // A database lookup failure ends this pass's database work; the async stage
                    // above has already run.
                    logger.error("Chyba databáze - " + e.getMessage());
                }
            }
        } catch (Exception e) {
            logger.error("Chyba scheduleru - " + e.getMessage());
        }
    }

    @SuppressWarnings("unused")
    private void getDataFromDistributor() {
        DistributorConnector distributorConnector = new DistributorConnector();
        final HttpHeaders httpHeaders = DistributorConnector.createHeadersForDistributor(-1);
        try {
            ResponseEntity<String> distributorVersions = distributorConnector.getDistributorVersions(httpHeaders, "CLICKBOX");
            if (distributorVersions.getStatusCode().is2xxSuccessful()) {
                DistributionVersion[] versions = new Gson().fromJson(distributorVersions.getBody(), DistributionVersion[].class);
                long lastVersion = 0;
                for (DistributionVersion distributionVersion : versions) {
                    if (distributionVersion.getCode().equalsIgnoreCase("CLICKBOX_SERVERS")) {
                        long version = Long.parseLong(distributionVersion.getVersion());
                        if (version > lastVersion) lastVersion = version;
                    }
                }
                final String actVersion = DistributorConnector.getFileVersion();
                if (lastVersion != (Objects.isNull(actVersion) ? -1 : Long.parseLong(actVersion))) {
                    ResponseEntity<Resource> distributorVersion = distributorConnector.getDistributorVersion(httpHeaders, "CLICKBOX_SERVERS", String.valueOf(lastVersion));
                    if (distributorVersion.getStatusCode().is2xxSuccessful()) {
                        Files.write(Paths.get(Config.getServerPath(), "data", "clickbox", "distributor", "version"), String.valueOf(lastVersion).getBytes());
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Nelze aktualizovat data z Distributora");
        }
    }

    /**
     * Opens a DataSource for every database and counts those with the Clickbox schema; a database
     * that fails to open or parse is not counted. Example: three databases, one with the schema
     * and one unreachable, give a count of 1, so the result is true.
     */
    private boolean isOnlyOneDBWithCB(Map<String, String> databases) {
        // AtomicInteger is used because a lambda cannot assign a local variable.
        final AtomicInteger numOfDB = new AtomicInteger(0);
        databases.forEach((key, value) -> {
            try {
                AisInfoWrapper aisInfoWrapper = new AisInfoWrapper(value);
                DataSource dataSource = getDataSource(aisInfoWrapper.getAisUrl(), aisInfoWrapper.getAisType());
                RepositoryBase repositoryBase = new RepositoryBase(dataSource);
                if (repositoryBase.checkIfClickboxSchemaAndInstitutionsTableExists() == 1) numOfDB.addAndGet(1);
            } catch (ParserConfigurationException | IOException | SAXException | SQLException ignored) {
            }
        });
        return numOfDB.get() == 1;
    }

    /**
     * Looks up the receiver in the institution's cached contacts and fetches from Clickbox only on
     * a miss. Any exception is logged and gives null, which sendMessage passes on to sendMail.
     */
    private ContactDto getContact(LoggedUserDto user, String receiver, ClickboxRestApiService clickboxRestApiService) {
        try {
            // A missing cache entry starts a fresh list. That list is stored only after a fetch
            // has returned.
            List<ContactDto> storedContacts = this.usersContacts.get(user.getInstitutionUid());
            if (Objects.isNull(storedContacts)) {
                storedContacts = new ArrayList<>();
            }
            // Matching is exact and case-sensitive on the mail address; the first match is
            // returned.
            List<ContactDto> contacts = storedContacts.stream().filter(ct -> ct.getMailAddress().equals(receiver)).collect(Collectors.toList());
            if (contacts.isEmpty()) {
                ContactDto contact = clickboxRestApiService.getContact(user.getJSessionId(), receiver);
                storedContacts.add(contact);
                this.usersContacts.put(user.getInstitutionUid(), storedContacts);
                return contact;
            } else {
                return contacts.get(0);
            }
        } catch (Exception e) {
            logger.error(String.format("Chyba při stažení kontaktu %s pro %s (%s)", receiver, user.getEmail(), e.getMessage()));
            return null;
        }
    }

    /**
     * Scans each subdirectory of the async dir for a CONTRACT entry. A written RESPONSE file marks
     * the entry done; otherwise the request, headers and contract files must all exist. The STATUS
     * file's "status" field tracks progress: 102 while running, then 100 on success, 103 on HTTP
     * 503 and 199 for other failures. Only the response file stops processing, so entries left at
     * 103 or 199 are tried again on the next out-pass.
     */
    private void doAsyncContractUpload() {
        AsyncService asyncService = new AsyncService();
        AsyncContractUpload asyncContractUpload = new AsyncContractUpload();
        Path asyncDir = AsyncService.getAsyncDir();
        // try-with-resources closes the directory listing. An IOException for one directory is
        // swallowed, so the scan moves on to the next one.
        try (Stream<Path> list = Files.list(asyncDir)) {
            list.filter(Files::isDirectory).forEach(dir -> {
                try {
                    // Only directories that contain a CONTRACT entry are handled here. The other
                    // async kinds look for their own entry in the same directories.
                    if (Files.exists(Paths.get(dir.toString(), DataTypes.CONTRACT.name()))) {
                        // 1) jestliže existuje soubor response, nedělej nic, proces byl vyřízen
                        Path responseFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.CONTRACT.name(), FileTypes.RESPONSE.name());
                        if (!Files.exists(responseFile)) {
                            // 2) jinak existuje-li celý komplet request/headers/contract a soubor status, proceed
                            Path requestPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.CONTRACT.name(), FileTypes.REQUEST.name());
                            Path headersPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.CONTRACT.name(), FileTypes.HEADERS.name());
                            Path contractPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.CONTRACT.name(), FileTypes.CONTRACT.name());
                            // An incomplete set of files is left untouched until a later pass
                            // finds all of them.
                            if (Files.exists(requestPath) && Files.exists(headersPath) && Files.exists(contractPath)) {
                                // 3) proceed async call
                                final byte[] requestFile = Files.readAllBytes(requestPath);
                                final byte[] headersFile = Files.readAllBytes(headersPath);
                                final byte[] contractFile = Files.readAllBytes(contractPath);
                                final String requestContent = new String(requestFile, StandardCharsets.UTF_8);
                                final String headersContent = new String(headersFile, StandardCharsets.UTF_8);
                                // Gson reads the JSON into generic maps, so JSON numbers become
                                // Double and nested objects become maps.
                                @SuppressWarnings("unchecked") final Map<String, Object> requestMap = new Gson().fromJson(requestContent, Map.class);
                                @SuppressWarnings("unchecked") final Map<String, Object> headersMap = new Gson().fromJson(headersContent, Map.class);
                                // The status file is read without an existence check. If it is
                                // missing, the IOException reaches the per-directory catch and the
                                // entry is skipped this pass.
                                Path statusFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.CONTRACT.name(), FileTypes.STATUS.name());
                                final String statusContent = new String(Files.readAllBytes(statusFile), StandardCharsets.UTF_8);
                                @SuppressWarnings("unchecked") Map<String, Object> statusMap = new Gson().fromJson(statusContent, Map.class);
                                // 102 - processing
                                statusMap.put("status", "102");
                                Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                // The environment comes from the first invoke header, falling back
                                // to "Invoke". A negative integer such as "-1" selects the test
                                // server and "1" production. A missing or non-integer value throws
                                // NumberFormatException, which ends this scan and is logged by
                                // run().
                                Object invoke = headersMap.get("X-CGM-INVOKE");
                                if (Objects.isNull(invoke)) invoke = headersMap.get("Invoke");
                                // begin processing of async call
                                final ResponseEntity response = asyncContractUpload.uploadContract(contractFile, requestMap, headersMap, initNevilCCRestApiService(Integer.parseInt(String.valueOf(invoke)) < 0));
                                // 4) pokud dopadne OK => 200, soubor response + status, jinak status != 200
                                if (response.getStatusCode().is2xxSuccessful()) {
                                    // Only a success writes the response file, and the response
                                    // file is what marks the entry done for later scans.
                                    String responseJson = new Gson().toJson(response.getBody());
                                    Files.write(responseFile, responseJson.getBytes(StandardCharsets.UTF_8));
                                    // ok
                                    statusMap.put("status", "100");
                                    Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                } else if (response.getStatusCodeValue() == HttpStatus.SERVICE_UNAVAILABLE.value()) {
                                    // temporary error
                                    statusMap.put("status", "103");
                                    Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                } else {
                                    // error
                                    statusMap.put("status", "199");
                                    Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                }
                            }
                        }
                    }
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }

    /**
     * Same file protocol as the contract upload, for REGISTRATION entries and without a contract
     * file. Codes are 202 while processing, 200 when done, 203 on HTTP 503 and 299 otherwise. An
     * HTTP 400 counts as finished: its body is written as the response and the status becomes 200,
     * so a rejected registration is not retried.
     */
    private void doAsyncInstitutionRegistration() {
        AsyncService asyncService = new AsyncService();
        AsyncRegistration asyncRegistration = new AsyncRegistration();
        Path asyncDir = AsyncService.getAsyncDir();
        try (Stream<Path> list = Files.list(asyncDir)) {
            list.filter(Files::isDirectory).forEach(dir -> {
                try {
                    if (Files.exists(Paths.get(dir.toString(), DataTypes.REGISTRATION.name()))) {
                        // 1) jestliže existuje soubor response, nedělej nic, proces byl vyřízen
                        Path responseFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.REGISTRATION.name(), FileTypes.RESPONSE.name());
                        if (!Files.exists(responseFile)) {
                            // 2) jinak existuje-li celý komplet request/headers soubor status, proceed
                            Path requestPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.REGISTRATION.name(), FileTypes.REQUEST.name());
                            Path headersPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.REGISTRATION.name(), FileTypes.HEADERS.name());
                            if (Files.exists(requestPath) && Files.exists(headersPath)) {
                                // 3) proceed async call
                                final byte[] requestFile = Files.readAllBytes(requestPath);
                                final byte[] headersFile = Files.readAllBytes(headersPath);
                                final String requestContent = new String(requestFile, StandardCharsets.UTF_8);
                                final String headersContent = new String(headersFile, StandardCharsets.UTF_8);
                                @SuppressWarnings("unchecked") final Map<String, Object> requestMap = new Gson().fromJson(requestContent, Map.class);
                                @SuppressWarnings("unchecked") final Map<String, Object> headersMap = new Gson().fromJson(headersContent, Map.class);
                                Path statusFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.REGISTRATION.name(), FileTypes.STATUS.name());
                                final String statusContent = new String(Files.readAllBytes(statusFile), StandardCharsets.UTF_8);
                                @SuppressWarnings("unchecked") Map<String, Object> statusMap = new Gson().fromJson(statusContent, Map.class);
                                // 202 - processing
                                statusMap.put("status", "202");
                                Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                // Same environment rule as for contracts: a negative integer
                                // selects the test server.
                                Object invoke = headersMap.get("X-CGM-INVOKE");
                                if (Objects.isNull(invoke)) invoke = headersMap.get("Invoke");
                                // begin processing of async call
                                final ResponseEntity response = asyncRegistration.institutionRegistration(requestMap, headersMap, initClickboxService(Integer.parseInt(String.valueOf(invoke)) < 0), this.proxy, this.centralServer);
                                // 4) pokud dopadne OK => 200, soubor response + status, jinak status != 200
                                if (!response.getStatusCode().is2xxSuccessful() && !response.getStatusCode().equals(HttpStatus.BAD_REQUEST)) {
                                    if (response.getStatusCodeValue() == HttpStatus.SERVICE_UNAVAILABLE.value()) {
                                        // temporary error
                                        statusMap.put("status", "203");
                                        Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                    } else {
                                        // error
                                        statusMap.put("status", "299");
                                        Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                    }
                                } else {
                                    String responseJson = new Gson().toJson(response.getBody());
                                    Files.write(responseFile, responseJson.getBytes(StandardCharsets.UTF_8));
                                    // ok
                                    statusMap.put("status", "200");
                                    Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                }
                            }
                        }
                    }
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }

    /**
     * Same protocol for PROPERTIES entries, with codes 302, 300, 303 and 399; a 2xx answer with an
     * empty body counts as a failure. After a production success it also queues a "G" row, so a
     * later out-pass refreshes the participant directory. A database failure at that point
     * overwrites the status with 398, while the response file already written keeps the entry
     * finished.
     */
    private void doAsyncInstitutionPropertiesUpdate() {
        AsyncService asyncService = new AsyncService();
        AsyncPropertiesUpdate asyncPropertiesUpdate = new AsyncPropertiesUpdate();
        Path asyncDir = AsyncService.getAsyncDir();
        try (Stream<Path> list = Files.list(asyncDir)) {
            list.filter(Files::isDirectory).forEach(dir -> {
                try {
                    if (Files.exists(Paths.get(dir.toString(), DataTypes.PROPERTIES.name()))) {
                        // 1) jestliže existuje soubor response, nedělej nic, proces byl vyřízen
                        Path responseFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.PROPERTIES.name(), FileTypes.RESPONSE.name());
                        if (!Files.exists(responseFile)) {
                            // 2) jinak existuje-li celý komplet request/headers soubor status, proceed
                            Path requestPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.PROPERTIES.name(), FileTypes.REQUEST.name());
                            Path headersPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.PROPERTIES.name(), FileTypes.HEADERS.name());
                            if (Files.exists(requestPath) && Files.exists(headersPath)) {
                                // 3) proceed async call
                                final byte[] requestFile = Files.readAllBytes(requestPath);
                                final byte[] headersFile = Files.readAllBytes(headersPath);
                                final String requestContent = new String(requestFile, StandardCharsets.UTF_8);
                                final String headersContent = new String(headersFile, StandardCharsets.UTF_8);
                                @SuppressWarnings("unchecked") final Map<String, Object> requestMap = new Gson().fromJson(requestContent, Map.class);
                                @SuppressWarnings("unchecked") final Map<String, Object> headersMap = new Gson().fromJson(headersContent, Map.class);
                                Path statusFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.PROPERTIES.name(), FileTypes.STATUS.name());
                                final String statusContent = new String(Files.readAllBytes(statusFile), StandardCharsets.UTF_8);
                                @SuppressWarnings("unchecked") Map<String, Object> statusMap = new Gson().fromJson(statusContent, Map.class);
                                // 302 - processing
                                statusMap.put("status", "302");
                                Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                Object invoke = headersMap.get("X-CGM-INVOKE");
                                if (Objects.isNull(invoke)) invoke = headersMap.get("Invoke");
                                // Computed once, because it also decides whether a refresh row is
                                // queued below.
                                boolean isTestServer = Integer.parseInt(String.valueOf(invoke)) < 0;
                                // begin processing of async call
                                final ResponseEntity<String> response = asyncPropertiesUpdate.institutionPropertiesUpdate(requestMap, headersMap, initClickboxService(isTestServer), this.proxy, this.centralServer);
                                // 4) pokud dopadne OK => 200, soubor response + status, jinak status != 200
                                if (!response.getStatusCode().is2xxSuccessful() || Objects.isNull(response.getBody())) {
                                    if (response.getStatusCodeValue() == HttpStatus.SERVICE_UNAVAILABLE.value()) {
                                        // temporary error
                                        statusMap.put("status", "303");
                                        Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                    } else {
                                        // error
                                        statusMap.put("status", "399");
                                        Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                    }
                                } else {
                                    Files.write(responseFile, response.getBody().getBytes(StandardCharsets.UTF_8));
                                    // ok
                                    statusMap.put("status", "300");
                                    Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                    try {
                                        // The database is chosen by the request's AIS URL and AIS
                                        // type headers.
                                        final RepositoryBase repositoryBase = new RepositoryBase(getDataSource(String.valueOf(headersMap.get("X-CGM-AISURL")), String.valueOf(headersMap.get("X-CGM-AISTYPE"))));
                                        // Updates for the test environment do not queue a
                                        // participant directory refresh.
                                        if (!isTestServer) {
                                            Queue grinderQueue = new Queue();
                                            grinderQueue.setType("G");
                                            repositoryBase.addToQueue(grinderQueue);
                                        }
                                    } catch (SQLException e) {
                                        // error bd grinder
                                        statusMap.put("status", "398");
                                        Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }

    /**
     * Same protocol for PARTICIPANTS entries. The request file must exist, but only the headers
     * are read. Codes are 402 while processing, 400 when done, 403 on HTTP 503, 499 on other
     * failures and 498 when the database cannot be opened. The refresh goes through
     * GrinderConnector against the database named by the AIS headers.
     */
    private void doAsyncParticipantsRefresh() {
        AsyncService asyncService = new AsyncService();
        Path asyncDir = AsyncService.getAsyncDir();
        try (Stream<Path> list = Files.list(asyncDir)) {
            list.filter(Files::isDirectory).forEach(dir -> {
                try {
                    if (Files.exists(Paths.get(dir.toString(), DataTypes.PARTICIPANTS.name()))) {
                        // 1) jestliže existuje soubor response, nedělej nic, proces byl vyřízen
                        Path responseFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.PARTICIPANTS.name(), FileTypes.RESPONSE.name());
                        if (!Files.exists(responseFile)) {
                            // 2) jinak existuje-li celý komplet request/headers soubor status, proceed
                            Path requestPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.PARTICIPANTS.name(), FileTypes.REQUEST.name());
                            Path headersPath = asyncService.getFile(dir.getFileName().toString(), DataTypes.PARTICIPANTS.name(), FileTypes.HEADERS.name());
                            if (Files.exists(requestPath) && Files.exists(headersPath)) {
                                // 3) proceed async call
                                final byte[] headersFile = Files.readAllBytes(headersPath);
                                final String headersContent = new String(headersFile, StandardCharsets.UTF_8);
                                // Only the headers are parsed here; the request file is checked
                                // for existence but its content is not used.
                                @SuppressWarnings("unchecked") final Map<String, Object> headersMap = new Gson().fromJson(headersContent, Map.class);
                                Path statusFile = asyncService.getFile(dir.getFileName().toString(), DataTypes.PARTICIPANTS.name(), FileTypes.STATUS.name());
                                final String statusContent = new String(Files.readAllBytes(statusFile), StandardCharsets.UTF_8);
                                @SuppressWarnings("unchecked") Map<String, Object> statusMap = new Gson().fromJson(statusContent, Map.class);
                                // 402 - processing
                                statusMap.put("status", "402");
                                Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                try {
                                    // Failing to open the database named in the headers records
                                    // 498.
                                    final RepositoryBase repositoryBase = new RepositoryBase(getDataSource(String.valueOf(headersMap.get("X-CGM-AISURL")), String.valueOf(headersMap.get("X-CGM-AISTYPE"))));
                                    final ResponseEntity<String> response = new GrinderConnector().callRefreshParticipantDirectory(repositoryBase);
                                    // 4) pokud dopadne OK => 200, soubor response + status, jinak status != 200
                                    if (!response.getStatusCode().is2xxSuccessful() || Objects.isNull(response.getBody())) {
                                        if (response.getStatusCodeValue() == HttpStatus.SERVICE_UNAVAILABLE.value()) {
                                            // temporary error
                                            statusMap.put("status", "403");
                                            Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                        } else {
                                            // error
                                            statusMap.put("status", "499");
                                            Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                        }
                                    } else {
                                        Files.write(responseFile, response.getBody().getBytes(StandardCharsets.UTF_8));
                                        // ok
                                        statusMap.put("status", "400");
                                        Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                    }
                                } catch (SQLException e) {
                                    // error
                                    statusMap.put("status", "498");
                                    Files.write(statusFile, new Gson().toJson(statusMap).getBytes(StandardCharsets.UTF_8));
                                }
                            }
                        }
                    }
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }

    /**
     * Writes one JSON health record per environment to data/clickbox/logger, overwriting
     * module-alive or module-alive-test each time. With a central server, the record is whatever
     * the central module-alive call returns. Without one, it is built here from three timed probes
     * (LIFE, Clickbox, NCC), the config path, a timestamp, the profile and the version.
     */
    private void doModuleAlive(boolean isTestServer) {
        String json = null;
        if (!this.centralServer.isEmpty()) {
            ResponseEntity<String> response = callCentralModuleAlive(isTestServer);
            // A null response body leaves json null, and then no file is written.
            json = response.getBody();
        } else {
            Map<String, Object> responseMap = new HashMap<>();
            final ShellService shellService = initShellService(isTestServer);
            // A primary shell probes LIFE by asking for the catalog version. It is disposed in
            // finally, and the elapsed time is recorded whatever the outcome.
            final Shell primaryShell = shellService.newShell(null);
            Instant start = Instant.now();
            try {
                primaryShell.getCatalogService().getVersion();
                responseMap.put("life", true);
            } catch (Exception e) {
                logger.error("moduleAlive - chyba při ověření dostupnosti serveru LIFE: " + e.getMessage());
                responseMap.put("life", false);
            } finally {
                primaryShell.dispose();
                Instant finish = Instant.now();
                long time = Duration.between(start, finish).toMillis();
                responseMap.put("life-time", time);
            }
            ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(isTestServer);
            start = Instant.now();
            try {
                clickboxRestApiService.getDomainNames();
                responseMap.put("clickbox", true);
            } catch (Exception e) {
                logger.error("moduleAlive - chyba při ověření dostupnosti serveru CLICKBOX: " + e.getMessage());
                responseMap.put("clickbox", false);
            } finally {
                Instant finish = Instant.now();
                long time = Duration.between(start, finish).toMillis();
                responseMap.put("clickbox-time", time);
            }
            try {
                // Records the config path, or an empty string if it cannot be resolved.
                responseMap.put("config", Objects.requireNonNull(Config.getClickboxConfigPath()).toString());
            } catch (Exception e) {
                responseMap.put("config", "");
            }
            NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(isTestServer);
            start = Instant.now();
            try {
                final ResponseEntity<String> serverStatusNCC = nevilCCRestApiService.serverStatus();
                // NCC counts as up only for a 2xx status; an exception also records false and
                // logs.
                if (serverStatusNCC.getStatusCode().is2xxSuccessful()) {
                    responseMap.put("nevilcc", true);
                } else {
                    responseMap.put("nevilcc", false);
                }
            } catch (Exception e) {
                logger.error("moduleAlive - chyba při ověření dostupnosti serveru NCC: " + e.getMessage());
                responseMap.put("nevilcc", false);
            } finally {
                Instant finish = Instant.now();
                long time = Duration.between(start, finish).toMillis();
                responseMap.put("nevilcc-time", time);
            }
            responseMap.put("timestamp", LocalDateTime.now().toString());
            // The profile is "dev" for the test environment and "prod" otherwise.
            responseMap.put("profile", isTestServer ? "dev" : "prod");
            // Strips the last "-" suffix: "2.5.1-SNAPSHOT" becomes "2.5.1". A version with no
            // dash, or with a dash only at index 0, is kept whole.
            responseMap.put("version", this.version.lastIndexOf("-") > 0 ? this.version.substring(0, this.version.lastIndexOf("-")) : this.version);
            json = new Gson().toJson(responseMap);
        }
        Path logsDir = Paths.get(Config.getServerPath(), "data", "clickbox", "logger");
        try {
            if (!Files.exists(logsDir)) {
                // createDirectory makes only the last path level, so data/clickbox must already
                // exist; otherwise the catch logs and nothing is written.
                Files.createDirectory(logsDir);
            }
            Path moduleAliveLogFile = Paths.get(logsDir.toString(), isTestServer ? "module-alive-test" : "module-alive");
            if (Objects.nonNull(json)) {
                Files.write(moduleAliveLogFile, json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            logger.error("moduleAlive - chyba při zápisu logu" + e.getMessage());
        }
    }

    /**
     * Times one call to the named server in production and appends "dd/MM/yyyy HH:mm:ss;millis" to
     * a daily CSV named yyyyMMdd.<server>.csv. Any server value other than "life" or "clickbox"
     * probes NCC. A row is written only when both timestamps were set, that is when the call
     * returned normally, so failed calls leave no row.
     */
    private void doLogServerResponseTime(String server) {
        // DateTime is Joda-Time. Because the file name changes each day, each server gets one CSV
        // per day.
        String fileName = String.format("%s.%s.csv", DateTime.now().toString("yyyyMMdd"), server);
        Path logsDir = Paths.get(Config.getServerPath(), "data", "clickbox", "logger");
        Path logFile = Paths.get(logsDir.toString(), fileName);
        if (!Files.exists(logsDir)) {
            try {
                Files.createDirectory(logsDir);
            } catch (IOException e) {
                // A log directory that cannot be created ends the method with a RuntimeException,
                // which run() swallows.
                throw new RuntimeException(e);
            }
        }
        Instant start = null;
        Instant finish = null;
        try {
            if (server.equalsIgnoreCase("life")) {
                ShellService shellService = initShellService(false);
                Shell primaryShell = shellService.newShell(null);
                try {
                    start = Instant.now();
                    primaryShell.getCatalogService().getVersion();
                    finish = Instant.now();
                } catch (Exception ignored) {
                } finally {
                    // The shell is disposed even when the version call fails.
                    primaryShell.dispose();
                }
            } else if (server.equalsIgnoreCase("clickbox")) {
                try {
                    ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(false);
                    start = Instant.now();
                    clickboxRestApiService.getDomainNames();
                    finish = Instant.now();
                } catch (Exception ignored) {
                }
            } else {
                try {
                    NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(false);
                    start = Instant.now();
                    nevilCCRestApiService.serverStatus();
                    finish = Instant.now();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (Objects.nonNull(start) && Objects.nonNull(finish)) {
                long time = Duration.between(start, finish).toMillis();
                // A new SimpleDateFormat is created per call, so no formatter instance is shared
                // between threads.
                DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date date = new Date();
                String content = df.format(date) + ";" + time;
                try {
                    // CREATE with APPEND creates the file on the first row of the day and appends
                    // afterwards; write errors are ignored.
                    Files.write(logFile, (content + this.LINE_SEPARATOR).getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Opens a ServletLookup just for this lookup and destroys it in finally once init has
     * succeeded. Each call therefore pays the init cost, and an init failure throws SQLException
     * to the caller.
     */
    private DataSource getDataSource(String aisUrl, String aisType) throws SQLException {
        final ServletLookup servletLookup = new ServletLookup();
        servletLookup.init();
        try {
            return servletLookup.getDataSourceFromUrlType(aisUrl, aisType);
        } finally {
            servletLookup.destroy();
        }
    }

    /**
     * Turns the [timer] value for a service, keyed by the enum name in lower case, into a tick
     * limit. An empty or non-numeric value falls back to 5 for CLICKBOX, 15 for NCC and 60 for
     * GRINDER, DISTRIBUTOR or anything else. The result is clamped to 1..120 and then doubled,
     * because ticks come about every 30 s. Examples: "10" gives 20 ticks, about ten minutes; "0"
     * gives 2; "500" gives 240.
     */
    private Integer getServiceTimer(ServiceTypes serviceType) {
        final String timer = Config.getConfigVariable(this.clickboxConfigPath, "timer", serviceType.name().toLowerCase());
        int rate;
        if (serviceType.equals(ServiceTypes.CLICKBOX)) {
            try {
                rate = timer.isEmpty() ? 5 : Integer.parseInt(timer);
            } catch (NumberFormatException e) {
                rate = 5;
            }
        } else if (serviceType.equals(ServiceTypes.NCC)) {
            try {
                rate = timer.isEmpty() ? 15 : Integer.parseInt(timer);
            } catch (NumberFormatException e) {
                rate = 15;
            }
        } else if (serviceType.equals(ServiceTypes.GRINDER)) {
            try {
                rate = timer.isEmpty() ? 60 : Integer.parseInt(timer);
            } catch (NumberFormatException e) {
                rate = 60;
            }
        } else if (serviceType.equals(ServiceTypes.DISTRIBUTOR)) {
            try {
                rate = timer.isEmpty() ? 60 : Integer.parseInt(timer);
            } catch (NumberFormatException e) {
                rate = 60;
            }
        } else {
            rate = 60;
        }
        if (rate < 1) rate = 1;
        if (rate > 120) rate = 120;
        rate = rate * 2;
        return rate;
    }

    private Institutions createInstitutionFromConfig(Path institutionConfig) {
        final Institutions institution = new Institutions();
        institution.setCgmnumber(Config.getConfigVariable(institutionConfig, "institution", "cgmnumber"));
        institution.setVxinstitutionuid(Config.getConfigVariable(institutionConfig, "institution", "vxinstitutionuid"));
        institution.setInstitutionkey(Config.getConfigVariable(institutionConfig, "institution", "institutionkey"));
        institution.setEmail(Config.getConfigVariable(institutionConfig, "institution", "email"));
        institution.setLanguage(Config.getConfigVariable(institutionConfig, "institution", "language"));
        institution.setTest(Boolean.parseBoolean(Config.getConfigVariable(institutionConfig, "institution", "test")));
        return institution;
    }

    /**
     * Without a central server, LIFE is probed via the catalog version on a disposable primary
     * shell and Clickbox via its domain names; any exception is logged and gives false. With a
     * central server, the result is whether its life-clickbox-alive call for the environment
     * returns 2xx.
     */
    private boolean isLifeAndClickboxAlive(ShellService shellService, ClickboxRestApiService clickboxRestApiService, boolean isTestServer) {
        if (this.centralServer.equals("")) {
            try {
                final Shell primaryShell = shellService.newShell(null);
                try {
                    primaryShell.getCatalogService().getVersion();
                } finally {
                    primaryShell.dispose();
                }
                clickboxRestApiService.getDomainNames();
            } catch (Exception e) {
                logger.error(e.getMessage());
                return false;
            }
            return true;
        } else {
            return callCentralLifeClickboxAlive(isTestServer).getStatusCode().is2xxSuccessful();
        }
    }

    /**
     * Imports institutions from the *.config files beside clickbox.config into this database and
     * retires those whose file is gone. It starts from the active rows that already have an entry
     * in the [config] section of clickbox.config. For every other *.config file whose name is not
     * in that list, it adds or reactivates the institution, and each seen name is removed from the
     * list. Example: rows A and B are registered, and files A.config and C.config exist, so C is
     * imported and B is deactivated.
     */
    private void checkIfConfigIsAvailable(RepositoryBase repositoryBase) {
        try {
            repositoryBase.updateInstitutionsNullTest();
            List<Institutions> institutions = repositoryBase.getInstitutionsAllActive();
            List<String> activeInstitutions = new ArrayList<>();
            if (!institutions.isEmpty()) {
                institutions.forEach(institution -> {
                    // Only active rows whose UID already has a [config] entry in clickbox.config
                    // count as present.
                    if (!Config.getConfigVariable(Config.getClickboxConfigPath(), "config", institution.getVxinstitutionuid()).isEmpty()) {
                        activeInstitutions.add(institution.getVxinstitutionuid());
                    }
                });
            }
            // check all configs in clickbox dir
            try (Stream<Path> list = Files.list(Objects.requireNonNull(Config.getClickboxConfigPath()).getParent())) {
                list.filter(file -> !file.getFileName().toString().equals("clickbox.config"))
                        .filter(file -> file.getFileName().toString().endsWith(".config"))
                        .forEach(file -> {
                            final String fileName = FilenameUtils.removeExtension(String.valueOf(file.getFileName()));
                            try {
                                if (!activeInstitutions.contains(fileName)) {
                                    // The [institution] and [dir] sections are read into maps, so
                                    // a missing key reads as null.
                                    final Map<String, String> variablesByName = Config.getConfigVariablesByName(file, "institution");
                                    final Map<String, String> dirsByName = Config.getConfigVariablesByName(file, "dir");
                                    final String cgmNumber = variablesByName.get("cgmnumber");
                                    final String id = variablesByName.get("vxinstitutionuid");
                                    final String key = variablesByName.get("institutionkey");
                                    final String email = variablesByName.get("email");
                                    String test = variablesByName.get("test");
                                    final String sapId = variablesByName.get("sapid");
                                    final String tarif = variablesByName.get("tarif");
                                    final String inbox = dirsByName.get("inbox");
                                    final String outbox = dirsByName.get("outbox");
                                    // A file without a test key is treated as "true", so a new
                                    // institution defaults to the test environment.
                                    if (Objects.isNull(test)) test = "true";
                                    // check obligatory parameters
                                    if (Objects.nonNull(key) && Objects.nonNull(email)) {
                                        String language = variablesByName.get("language");
                                        if (Objects.isNull(language)) {
                                            // A missing language falls back to the JVM's
                                            // user.language property.
                                            language = System.getProperty("user.language");
                                        }
                                        // if institution is available
                                        if (!repositoryBase.getInstitutionByUID(id).isEmpty()) {
                                            Config.addInstitutionToClickboxConfigFile(id);
                                            repositoryBase.updateInstitutionStatus(id, true);
                                        } else {
                                            // create config for new institution in /clickbox/*.config
                                            Config.createInstitutionDefaultConfigFile(sapId, cgmNumber, id, key, email, language, test, inbox, outbox, tarif);
                                            // create new record in database
                                            final Institutions institution = new Institutions();
                                            institution.setSapid(sapId);
                                            institution.setCgmnumber(cgmNumber);
                                            institution.setVxinstitutionuid(id);
                                            institution.setInstitutionkey(key);
                                            institution.setEmail(email);
                                            institution.setLanguage(language);
                                            institution.setActive(true);
                                            institution.setTest(Boolean.parseBoolean(test));
                                            repositoryBase.addToInstitutions(institution);
                                        }
                                    } else {
                                        logger.error("Nenalezen institutionKey/Email v configu instituce " + id);
                                    }
                                }
                                // Removing each seen name leaves only registered UIDs that have no
                                // file, and the next block deactivates those.
                                activeInstitutions.remove(fileName);
                            } catch (IllegalArgumentException ignored) {
                            }
                        });
            }
            // deactivate in database and clean dirs
            if (!activeInstitutions.isEmpty()) {
                activeInstitutions.forEach(id -> {
                    repositoryBase.updateInstitutionStatus(id, false);
                    String cleanStatus = ClickboxService.cleanInstitution(id);
                    if (Objects.nonNull(cleanStatus)) logger.error(cleanStatus);
                });
            }
        } catch (Exception e) {
            logger.error("Chyba při ověřování configu - " + e.getMessage());
        }
    }

    /**
     * Lighter version of the import, run on every pass. It compares all active rows with the
     * *.config files. For a file whose name is not an active UID, it registers that file's UID in
     * clickbox.config and activates its row if one exists; it inserts no rows. Active rows without
     * a file are deactivated and cleaned, as in checkIfConfigIsAvailable.
     */
    private void checkStatusOfInstitutionsWithConfig(RepositoryBase repositoryBase) {
        try {
            repositoryBase.updateInstitutionsNullTest();
            List<Institutions> institutions = repositoryBase.getInstitutionsAllActive();
            final List<String> activeInstitutions = new ArrayList<>();
            if (!institutions.isEmpty()) {
                institutions.forEach(institution -> activeInstitutions.add(institution.getVxinstitutionuid()));
            }
            try (Stream<Path> list = Files.list(Objects.requireNonNull(Config.getClickboxConfigPath()).getParent())) {
                list.filter(file -> !file.getFileName().toString().equals("clickbox.config"))
                        .filter(file -> file.getFileName().toString().endsWith(".config"))
                        .forEach(file -> {
                            final String fileName = FilenameUtils.removeExtension(String.valueOf(file.getFileName()));
                            try {
                                if (!activeInstitutions.contains(fileName)) {
                                    final Map<String, String> variablesByName = Config.getConfigVariablesByName(file, "institution");
                                    // The UID registered comes from the file's [institution]
                                    // section, not from the file name.
                                    final String uid = variablesByName.get("vxinstitutionuid");
                                    Config.addInstitutionToClickboxConfigFile(uid);
                                    if (!repositoryBase.getInstitutionByUID(uid).isEmpty())
                                        repositoryBase.updateInstitutionStatus(uid, true);
                                }
                                activeInstitutions.remove(fileName);
                            } catch (IllegalArgumentException ignored) {
                            }
                        });
            }
            if (!activeInstitutions.isEmpty()) {
                activeInstitutions.forEach(id -> {
                    repositoryBase.updateInstitutionStatus(id, false);
                    String cleanStatus = ClickboxService.cleanInstitution(id);
                    if (Objects.nonNull(cleanStatus)) logger.error(cleanStatus);
                });
            }
        } catch (Exception e) {
            logger.error("checkStatusOfInstitutionsWithConfig - chyba při ověřování: " + e.getMessage());
        }
    }

    /**
     * Logs the institution in and returns the session user when mail work may go ahead, or null to
     * skip it. An institution not yet activated is completed here (flags, dates and optional
     * registration metadata) and returned only once LIFE has issued a JWT and working credentials.
     * An activated one gets the periodic NCC checks and a one-time property reconciliation per
     * cgmnumber. It is cleaned and skipped when its tarif is "99", and any exception is logged and
     * gives null.
     */
    private LoggedUserDto checkInstitutionStatus(final AisInfoDto aisInfoDto, final Institutions institution, final String institutionId, final Path institutionConfig, final boolean isOut) {
        try {
            // Inactive rows are skipped without logging in.
            if (!institution.isActive()) return null;
            // All services are built for the environment named by the row's test flag.
            ShellService shellService = initShellService(institution.isTest());
            InstitutionService institutionService = new InstitutionService(shellService);
            LifeSdkService lifeSdkService = new LifeSdkService(shellService);
            LifeSdkProperties lifeSdkProperties = new LifeSdkProperties(institution.isTest());
            ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(institution.isTest());
            ClickboxService clickboxService = initClickboxService(institution.isTest());
            final LoginInstitutionRequest loginInstitutionRequest = new LoginInstitutionRequest();
            loginInstitutionRequest.setVxinstitutionuid(institutionId);
            loginInstitutionRequest.setInstitutionkey(institution.getInstitutionkey());
            final LoggedUserDto user = loginUser(loginInstitutionRequest, lifeSdkProperties, lifeSdkService, shellService, institutionService, clickboxRestApiService);
            // A failed login skips this institution for the current pass.
            if (Objects.isNull(user)) return null;
            // Activation path: LIFE registration and activation get the current time only if they
            // are not set yet. The row is saved once the JWT is non-empty, and again after the
            // Clickbox flags are set.
            if (!institution.isClickboxActivated()) {
                if (!institution.isLifeRegistered()) {
                    institution.setLifeRegistered(true);
                    institution.setLifeRegistrationDate(LocalDateTime.now());
                }
                if (!institution.isLifeActivated()) {
                    institution.setLifeActivated(true);
                    institution.setLifeActivationDate(LocalDateTime.now());
                }
                institution.setSuperpinCreated(true);
                if (Objects.nonNull(user.getJwtToken())) {
                    if (!user.getJwtToken().isEmpty()) {
                        aisInfoDto.getRepositoryBase().updateInstitutions(institution);
                        if (Objects.nonNull(user.getWorkingCredentials())) {
                            // Registration metadata is stored as Base64-encoded JSON. It is
                            // decoded here and cleared on the row together with the protocol, then
                            // pushed to the Clickbox properties with the UID, key and LIFE
                            // activation date added.
                            String registrationMetadata = "";
                            if (Objects.nonNull(institution.getRegistrationMetadata())) {
                                registrationMetadata = new String(Base64.getDecoder().decode(institution.getRegistrationMetadata()));
                            }
                            institution.setRegistrationMetadata(null);
                            institution.setRegistrationProtocol(null);
                            // activate clickbox
                            if (!institution.isClickboxActivated()) {
                                institution.setClickboxActivated(true);
                                institution.setClickboxActivationDate(LocalDateTime.now());
                                if (!institution.isClickboxActivationLink()) {
                                    institution.setClickboxActivationLink(true);
                                    institution.setClickboxActivationLinkDate(LocalDateTime.now());
                                }
                            }
                            institution.setActive(true);
                            aisInfoDto.getRepositoryBase().updateInstitutions(institution);
                            if (!registrationMetadata.equals("")) {
                                @SuppressWarnings("unchecked") Map<String, Object> metaData = new Gson().fromJson(registrationMetadata, Map.class);
                                metaData.put("vxinstitutionuid", institutionId);
                                metaData.put("institutionkey", institution.getInstitutionkey());
                                metaData.put("activationdate", institution.getLifeActivationDate().toString());
                                clickboxService.updateClickboxInstitutionProperties(metaData);
                            }
                            return user;
                        } else {
                            // Without working credentials, nothing more is saved and no user is
                            // returned, so the activation is tried again on a later pass.
                            return null;
                        }
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                // Already activated: on an NCC tick of an in-pass, customer data and SapId/ico
                // replacements are checked, and each failure is only logged.
                if (!isOut) {
                    if (!this.noNcc) {
                        if (runNCC == 1) {
                            try {
                                checkCustomerData(clickboxRestApiService, institution, user, institutionConfig);
                            } catch (Exception e) {
                                logger.error("checkInstitutionStatus - chyba při ověřování CustomerData: " + e.getMessage());
                            }
                            try {
                                ClickboxPropertyDto[] properties = clickboxRestApiService.getClickboxProperties(user.getJSessionId());
                                checkSapReplaces(properties, institution, user, institutionConfig, clickboxRestApiService, aisInfoDto);
                            } catch (Exception e) {
                                logger.error("checkInstitutionStatus - chyba při ověřování změny SapId a IČO: " + e.getMessage());
                            }
                        }
                    }
                }
                // A second properties read on the same NCC tick decides deactivation: a "tarif"
                // value of exactly "99" marks the institution as deactivated.
                boolean isDeactivated = false;
                // tarif 99 marks a deactivated institution
                if (!isOut) {
                    if (!this.noNcc) {
                        if (runNCC == 1) {
                            try {
                                ClickboxPropertyDto[] properties = clickboxRestApiService.getClickboxProperties(user.getJSessionId());
                                for (ClickboxPropertyDto property : properties) {
                                    if (property.getProperty().equalsIgnoreCase("tarif")) {
                                        isDeactivated = property.getValue().equals("99");
                                        if (isDeactivated) {
                                            logger.info("Instituce je deaktivována - UID: {} CGMNUMBER: {}", institution.getVxinstitutionuid(), institution.getCgmnumber());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                logger.error("checkInstitutionStatus - chyba při ověřování změny SapId a IČO instituce {}: " + e.getMessage(), institutionId);
                            }
                        }
                    }
                }
                // Reconciliation runs when the cgmnumber is null or has no cached version. It
                // therefore runs once per cgmnumber per process, while rows without a cgmnumber
                // are reconciled on every pass.
                boolean nullVersion = Objects.isNull(institution.getCgmnumber()) || Objects.isNull(versionUsers.get(institution.getCgmnumber()));
                boolean hasVersion = false;
                boolean updateVersion = false;
                boolean enableDelivery = false;
                boolean isDeliverySet = false;
                boolean hasActivationDate = false;
                boolean updateProperties = false;
                boolean hasAisType = false;
                boolean updateAisType = false;
                boolean hasCustomerData = false;
                boolean hasEmptyCustomerData = true;
                boolean updateSapId = false;
                String sapId  = "";
                String tarif  = "";
                Integer idOfInstitutionKey = -1;
                List<ClickboxPropertyDto> listOfNewProperties = new ArrayList<>();
                if (nullVersion) {
                    // The properties are read once, and every change below is made on these same
                    // objects.
                    ClickboxPropertyDto[] properties = clickboxRestApiService.getClickboxProperties(user.getJSessionId());
                    List<ClickboxPropertyDto> listOfProperties = new ArrayList<>();
                    if (Objects.nonNull(properties)) {
                        for (ClickboxPropertyDto property : properties) {
                            // Each known property is set in place to its wanted value, and flags
                            // record whether it was present and whether it differed; the list is
                            // sent later only if an update flag is set. Example: delivery "0" sets
                            // isDeliverySet, leaves enableDelivery false and changes the value to
                            // "1", which later triggers the update.
                            if (property.getProperty().equalsIgnoreCase("delivery")) {
                                enableDelivery = property.getValue().equals("1");
                                isDeliverySet = true;
                                property.setValue("1");
                            }
                            if (property.getProperty().equalsIgnoreCase("version")) {
                                updateVersion = !property.getValue().equals(this.cgmSrvVersion);
                                hasVersion = true;
                                property.setValue(this.cgmSrvVersion);
                            }
                            if (property.getProperty().equalsIgnoreCase("activationdate")) {
                                hasActivationDate = true;
                                // An activation date equal to the string "null" is never written
                                // over the stored value.
                                if (!user.getActivationDate().equalsIgnoreCase("null")) {
                                    if (!property.getValue().equalsIgnoreCase(user.getActivationDate())) {
                                        updateProperties = true;
                                        property.setValue(user.getActivationDate());
                                    }
                                }
                            }
                            if (property.getProperty().equalsIgnoreCase("aistype")) {
                                // The AIS type is compared in upper case, so a lower-case value in
                                // the database does not by itself cause an update.
                                updateAisType = !property.getValue().equals(aisInfoDto.getAisType().toUpperCase());
                                hasAisType = true;
                                property.setValue(aisInfoDto.getAisType().toUpperCase());
                            }
                            if (property.getProperty().equalsIgnoreCase("institutionkey")) {
                                idOfInstitutionKey = property.getId();
                            }
                            if (property.getProperty().equalsIgnoreCase("customerdata")) {
                                // customerdata "2" means the data was already sent. Any value that
                                // is present is set to "2" in the list, and hasEmptyCustomerData
                                // becomes false because the property exists.
                                hasCustomerData = property.getValue().equals("2");
                                property.setValue("2");
                                hasEmptyCustomerData = false;
                            }
                            if (property.getProperty().equalsIgnoreCase("sapid")) {
                                sapId = property.getValue();
                            }
                            if (property.getProperty().equalsIgnoreCase("tarif")) {
                                // The tarif seen here also overrides the deactivation result from
                                // the NCC-tick check above.
                                isDeactivated = property.getValue().equals("99");
                                tarif = property.getValue();
                            }
                            listOfProperties.add(property);
                        }
                        // Delivery that is disabled but present leads to an update of the list;
                        // delivery that is absent is created with "1".
                        if (!enableDelivery) {
                            if (isDeliverySet) {
                                updateProperties = true;
                            } else {
                                ClickboxPropertyDto deliveryProperty = new ClickboxPropertyDto();
                                deliveryProperty.setCgmNumber(institutionId);
                                deliveryProperty.setProperty("delivery");
                                deliveryProperty.setValue("1");
                                listOfNewProperties.add(deliveryProperty);
                            }
                        }
                        // The version is cached before the property calls below, so later passes
                        // skip this block for this cgmnumber even if those calls throw.
                        if (Objects.nonNull(institution.getCgmnumber())) this.versionUsers.put(institution.getCgmnumber(), this.cgmSrvVersion);
                        // An existing version property forces an update when it differs from this
                        // build or when the AIS type changed; a missing one is created.
                        if (hasVersion) {
                            if (updateVersion || updateAisType) {
                                updateProperties = true;
                            }
                        } else {
                            ClickboxPropertyDto versionProperty = new ClickboxPropertyDto();
                            versionProperty.setCgmNumber(institutionId);
                            versionProperty.setProperty("version");
                            versionProperty.setValue(this.cgmSrvVersion);
                            listOfNewProperties.add(versionProperty);
                        }
                        // A missing activationdate is created from the user's date, even when that
                        // date is the string "null".
                        if (!hasActivationDate) {
                            ClickboxPropertyDto activationDateProperty = new ClickboxPropertyDto();
                            activationDateProperty.setCgmNumber(institutionId);
                            activationDateProperty.setProperty("activationdate");
                            activationDateProperty.setValue(user.getActivationDate());
                            listOfNewProperties.add(activationDateProperty);
                        }
                        if (!hasAisType) {
                            ClickboxPropertyDto aisTypeProperty = new ClickboxPropertyDto();
                            aisTypeProperty.setCgmNumber(institutionId);
                            aisTypeProperty.setProperty("aistype");
                            aisTypeProperty.setValue(aisInfoDto.getAisType().toUpperCase());
                            listOfNewProperties.add(aisTypeProperty);
                        }
                        // 2 => CustomerData was send (asChecked)
                        if (!hasCustomerData || hasEmptyCustomerData) {
                            if (fixCustomerData(institutionId, institution.isTest(), properties)) {
                                if (hasEmptyCustomerData) {
                                    ClickboxPropertyDto customerDataProperty = new ClickboxPropertyDto();
                                    customerDataProperty.setCgmNumber(institutionId);
                                    customerDataProperty.setProperty("customerdata");
                                    customerDataProperty.setValue("2");
                                    listOfNewProperties.add(customerDataProperty);
                                } else {
                                    updateProperties = true;
                                }
                            }
                        }
                        // this means update
                        if (updateProperties) {
                            clickboxRestApiService.updateClickboxProperties(listOfProperties, user.getJSessionId(), institution.getLanguage());
                        }
                        // this means add new property
                        if (!listOfNewProperties.isEmpty()) {
                            clickboxRestApiService.createClickboxProperties(listOfNewProperties, user.getJSessionId(), institution.getLanguage());
                        }
                        // A SapId that differs from the config is written to the config file and
                        // to the database row matched by cgmnumber. This is skipped for
                        // deactivated institutions.
                        if (!isDeactivated) {
                            // if sapId is changed, we need to change it in the repository as well
                            String configSapId = Config.getConfigVariable(institutionConfig, "institution", "sapid");
                            if (!sapId.isEmpty() && !sapId.equals(configSapId)) {
                                Config.modifyInstitutionConfigProperty(institutionConfig, "institution", "sapid", sapId);
                                aisInfoDto.getRepositoryBase().updateInstitutionSapId(sapId, institution.getCgmnumber());
                            }
                        }
                        // keep the tarif in the institution config in sync
                        String configTarif = Config.getConfigVariable(institutionConfig, "institution", "tarif");
                        if (!tarif.isEmpty() && !tarif.equals(configTarif)) {
                            Config.modifyInstitutionConfigProperty(institutionConfig, "institution", "tarif", tarif);
                        }
                    }
                }
                // Deactivated institutions are cleaned and return null, so no mail work runs for
                // them this pass.
                if (isDeactivated) {
                    ClickboxService.cleanInstitution(institution.getVxinstitutionuid());
                    return null;
                } else {
                    return user;
                }
            }
        } catch (Exception e) {
            logger.error("checkInstitutionStatus - chyba při ověřování: " + e.getMessage());
            return null;
        }
    }

    /**
     * Drains this database's queue once per out-pass, after the central server check, and
     * dispatches each row by its type letter. M and D (send), R (read status) and C (sync) rows
     * are deleted inside their handlers. G, T, O and W rows are deleted only when their handler
     * returns true, so failed ones stay for the next pass. Unknown types are deleted outright.
     */
    private void doQueue(RepositoryBase repositoryBase) {
        List<Queue> queueList = repositoryBase.getQueueAll();
        if (!queueList.isEmpty()) {
            // Nothing is processed while the central server is unreachable; the rows wait for a
            // later pass.
            if (!checkCentralServerIfNeeded()) return;
            queueList.forEach(queue -> {
                // A queued message forces runDownloadOut to 1, so doInstitutionSendAndReceive,
                // called later in this same pass, downloads the outbox.
                if (queue.getType().equals("M")) {
                    runDownloadOut = 1;
                }
                // Tarif and organisation rows push runNCC to -60. With one increment per in-pass,
                // it takes 61 in-passes, about half an hour, before the next NCC tick.
                if (queue.getType().equals("T") || queue.getType().equals("O")) {
                    runNCC = -60;
                }
                switch (queue.getType()) {
                    case "C":
                        addCacheSynchronizeRequest(repositoryBase, queue.getId());
                        break;
                    case "M":
                        // M rows carry the stored keys for the message; D rows send the same kind
                        // of request with all keys null.
                        sendMessage(repositoryBase, queue.getId(), queue.getRequest(), queue.getSkey(), queue.getSkeyatt(), queue.getRkey());
                        break;
                    case "D":
                        sendMessage(repositoryBase, queue.getId(), queue.getRequest(), null, null, null);
                        break;
                    case "R":
                        updateReadStatus(repositoryBase, queue.getId(), queue.getRequest());
                        break;
                    case "G":
                        // G rows refresh the participant directory through GrinderConnector.
                        if (new GrinderConnector().refreshParticipantDirectoryFromQueue(repositoryBase)) {
                            repositoryBase.deleteFromQueue(queue.getId());
                        }
                        break;
                    case "T":
                        if (createOrUpdateTarif(queue.getRequest())) {
                            repositoryBase.deleteFromQueue(queue.getId());
                        }
                        break;
                    case "O":
                        if (changeOrganization(queue.getRequest())) {
                            repositoryBase.deleteFromQueue(queue.getId());
                        }
                        break;
                    case "W":
                        if (updateWaitingDeliveryNote(repositoryBase, queue.getRequest())) {
                            repositoryBase.deleteFromQueue(queue.getId());
                        }
                        break;
                    // Unknown types are deleted without processing.
                    default:
                        repositoryBase.deleteFromQueue(queue.getId());
                }
            });
        }
    }

    /**
     * Handles a delivered-note row. Its JSON request gives the reference, an ISO timestamp, the
     * institution UID, the AIS type and the AIS URL. It logs the institution in and records a
     * DELIVERED outbox-info entry, after the AIS-specific update for the MedicusConnector type,
     * then tries to set the Clickbox mail status to "delivered@<time>". Any failure up to the
     * outbox-info write returns false and keeps the row; the status update after it is best
     * effort.
     */
    private boolean updateWaitingDeliveryNote (RepositoryBase repositoryBase, byte[] request) {
        try {
            // The request bytes are decoded with the platform default charset.
            @SuppressWarnings("unchecked") Map<String, String> deliveryNoteRequest = new Gson().fromJson(new String(request), Map.class);
            OutboxInfo outboxInfo = new OutboxInfo();
            outboxInfo.setStatus(OutboxStatus.DELIVERED);
            outboxInfo.setReference(deliveryNoteRequest.get("reference"));
            // LocalDateTime.parse needs the ISO-8601 local form with a "T" between date and time;
            // any other form throws and the method returns false.
            outboxInfo.setStatusDate(LocalDateTime.parse(deliveryNoteRequest.get("timestamp")));
            // The institution's config path comes from the [config] section of clickbox.config and
            // is resolved against the server path.
            String institutionConfigPath = Config.getConfigVariable(Config.getClickboxConfigPath(), "config", deliveryNoteRequest.get("institution"));
            Path institutionConfig = Paths.get(Config.getServerPath(), institutionConfigPath);
            String institutionKey = Config.getConfigVariable(institutionConfig, "institution", "institutionkey");
            boolean isTestServer = Boolean.parseBoolean(Config.getConfigVariable(institutionConfig, "institution", "test"));
            final ShellService shellService = initShellService(isTestServer);
            final ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(isTestServer);
            // LIFE and Clickbox must answer first; otherwise false keeps the row.
            if (!isLifeAndClickboxAlive(shellService, clickboxRestApiService, isTestServer)) return false;
            LifeSdkService lifeSdkService = new LifeSdkService(shellService);
            LifeSdkProperties lifeSdkProperties = new LifeSdkProperties(isTestServer);
            InstitutionService institutionService = new InstitutionService(shellService);
            LoginInstitutionRequest loginInstitutionRequest = new LoginInstitutionRequest();
            loginInstitutionRequest.setVxinstitutionuid(deliveryNoteRequest.get("institution"));
            loginInstitutionRequest.setInstitutionkey(institutionKey);
            final LoggedUserDto user = loginUser(loginInstitutionRequest, lifeSdkProperties, lifeSdkService, shellService, institutionService, clickboxRestApiService);
            if (Objects.isNull(user)) return false;
            AisInfoDto aisInfoDto = new AisInfoDto();
            aisInfoDto.setAisType(deliveryNoteRequest.get("aistype"));
            aisInfoDto.setAisUrl(deliveryNoteRequest.get("aisurl"));
            List<Outbox> outboxList = repositoryBase.getOutboxByReference(user.getEmail(), outboxInfo.getReference());
            if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                ClickboxFileService.doMedicusSetDelivery(aisInfoDto, outboxInfo);
            }
            // The dasta flag comes from the first outbox row that matches the user's email and the
            // reference; with no such row it is false.
            repositoryBase.addToOutboxInfo(outboxInfo, !outboxList.isEmpty() && outboxList.get(0).isDasta());
            // update mail status
            try {
                MailUserMappingDto[] mailStatus = clickboxRestApiService.getMailStatus(user.getJSessionId(), outboxInfo.getReference());
                if (Objects.nonNull(mailStatus) && mailStatus.length > 0) {
                    MailUserMappingDto mailUserMappingDto = mailStatus[0];
                    // The first mapping is used unless it belongs to the receiver, in which case
                    // the second one is taken.
                    if (mailUserMappingDto.getType().equals(SecureMailType.RECEIVER)) {
                        mailUserMappingDto = mailStatus[1];
                    }
                    // The value is "delivered@" followed by the ISO text of the LocalDateTime.
                    mailUserMappingDto.setServiceStatus(String.format("%s@%s", "delivered", outboxInfo.getStatusDate()));
                    try {
                        List<MailUserMappingDto> messagesStatusUpdate = new ArrayList<>();
                        messagesStatusUpdate.add(mailUserMappingDto);
                        clickboxRestApiService.updateMailStatus(messagesStatusUpdate, user.getJSessionId());
                    } catch (Exception e) {
                        logger.error("Inbox - nelze změnit status zpráv");
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        } catch (Exception e) {
            // A failure here leaves the row in the queue for the next pass.
            return false;
        }
        return true;
    }

    /**
     * Applies an organisation-change row to the institution's Clickbox properties: ico, sapid,
     * tenantsapid and zarizeni are replaced when the request holds a different non-empty value. A
     * change to any of the first three is first sent to NCC as a CREATE request; if NCC refuses
     * it, false keeps the row. Returns true when nothing changed or when the property update
     * succeeded.
     */
    private boolean changeOrganization (byte[] request) {
        try {
            // The request is decoded with the platform default charset into an
            // OrganisationChangeRequest.
            OrganisationChangeRequest organisationChangeRequest = new Gson().fromJson(new String(request), OrganisationChangeRequest.class);
            String institutionConfigPath = Config.getConfigVariable(Config.getClickboxConfigPath(), "config", organisationChangeRequest.getInstitution());
            Path institutionConfig = Paths.get(Config.getServerPath(), institutionConfigPath);
            String institutionKey = Config.getConfigVariable(institutionConfig, "institution", "institutionkey");
            boolean isTestServer = Boolean.parseBoolean(Config.getConfigVariable(institutionConfig, "institution", "test"));
            String language = Config.getConfigVariable(institutionConfig, "institution", "language");
            final ShellService shellService = initShellService(isTestServer);
            final ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(isTestServer);
            if (!isLifeAndClickboxAlive(shellService, clickboxRestApiService, isTestServer)) return false;
            NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(isTestServer);
            // NCC must answer with 2xx before anything is changed; otherwise the row stays for the
            // next pass.
            if (!nevilCCRestApiService.serverStatus().getStatusCode().is2xxSuccessful()) {
                return false;
            }
            LifeSdkService lifeSdkService = new LifeSdkService(shellService);
            LifeSdkProperties lifeSdkProperties = new LifeSdkProperties(isTestServer);
            InstitutionService institutionService = new InstitutionService(shellService);
            ContractService contractService = new ContractService();
            LoginInstitutionRequest loginInstitutionRequest = new LoginInstitutionRequest();
            loginInstitutionRequest.setVxinstitutionuid(organisationChangeRequest.getInstitution());
            loginInstitutionRequest.setInstitutionkey(institutionKey);
            final LoggedUserDto user = loginUser(loginInstitutionRequest, lifeSdkProperties, lifeSdkService, shellService, institutionService, clickboxRestApiService);
            // send update to NCC
            DataStorageRequest dataStorageRequest = new DataStorageRequest();
            if (Objects.nonNull(user)) {
                ClickboxPropertyDto[] properties = clickboxRestApiService.getClickboxProperties(user.getJSessionId());
                List<ClickboxPropertyDto> listOfProperties = new ArrayList<>();
                boolean hasChangedSapIdOrIco = false;
                boolean hasChangedProperty = false;
                if (Objects.nonNull(properties)) {
                    for (ClickboxPropertyDto property : properties) {
                        // Each field is changed only when the request value is non-empty and
                        // differs; an empty request field leaves the property as it is.
                        if (property.getProperty().equalsIgnoreCase("ico") && !ServerUtils.isNullOrEmpty(organisationChangeRequest.getIco())) {
                            final String value = property.getValue();
                            if (!value.equals(organisationChangeRequest.getIco())) {
                                property.setValue(organisationChangeRequest.getIco());
                                hasChangedSapIdOrIco = true;
                                hasChangedProperty = true;
                                logger.info("Změna IČO " + value + "->" + organisationChangeRequest.getIco());
                            }
                        }
                        if (property.getProperty().equalsIgnoreCase("sapid") && !ServerUtils.isNullOrEmpty(organisationChangeRequest.getNewsapid())) {
                            final String value = property.getValue();
                            if (!value.equals(organisationChangeRequest.getNewsapid())) {
                                property.setValue(organisationChangeRequest.getNewsapid());
                                hasChangedSapIdOrIco = true;
                                hasChangedProperty = true;
                                logger.info("Změna SapId " + value + "->" + organisationChangeRequest.getNewsapid());
                            }
                        }
                        if (property.getProperty().equalsIgnoreCase("tenantsapid") && !ServerUtils.isNullOrEmpty(organisationChangeRequest.getTenantsapid())) {
                            final String value = property.getValue();
                            if (!value.equals(organisationChangeRequest.getTenantsapid())) {
                                property.setValue(organisationChangeRequest.getTenantsapid());
                                hasChangedSapIdOrIco = true;
                                hasChangedProperty = true;
                                logger.info("Změna Tenant SapId " + value + "->" + organisationChangeRequest.getTenantsapid());
                            }
                        }
                        // A change to zarizeni alone updates Clickbox but is not sent to NCC.
                        if (property.getProperty().equalsIgnoreCase("zarizeni") && !ServerUtils.isNullOrEmpty(organisationChangeRequest.getZarizeni())) {
                            final String value = property.getValue();
                            if (!value.equals(organisationChangeRequest.getZarizeni())) {
                                property.setValue(organisationChangeRequest.getZarizeni());
                                hasChangedProperty = true;
                                logger.info("Změna názvu zařízení " + value + "->" + organisationChangeRequest.getZarizeni());
                            }
                        }
                        // The current tarif is sent along with the NCC request.
                        if (property.getProperty().equalsIgnoreCase("tarif")) {
                            dataStorageRequest.setTarif(property.getValue());
                        }
                        listOfProperties.add(property);
                    }
                }
                if (hasChangedSapIdOrIco) {
                    dataStorageRequest.setAction(DataStorageRequestAction.CREATE);
                    dataStorageRequest.setIco(organisationChangeRequest.getIco());
                    dataStorageRequest.setTimestamp(LocalDateTime.now().toString());
                    dataStorageRequest.setLifeInstitutionUid(organisationChangeRequest.getInstitution());
                    // Example: newsapid empty and oldsapid "A" give corporate "A"; tenantsapid
                    // empty and newsapid "B" give tenant "B". When both newsapid and tenantsapid
                    // are empty, the tenant takes that empty or null newsapid.
                    dataStorageRequest.setCorporateAccountSapId(ServerUtils.isNullOrEmpty(organisationChangeRequest.getNewsapid()) ? organisationChangeRequest.getOldsapid() : organisationChangeRequest.getNewsapid());
                    dataStorageRequest.setTenantSapId(ServerUtils.isNullOrEmpty(organisationChangeRequest.getTenantsapid()) ? organisationChangeRequest.getNewsapid() : organisationChangeRequest.getTenantsapid());
                    if (!contractService.changeTarif(nevilCCRestApiService, dataStorageRequest)) {
                        logger.error(String.format("changeOrganisation - Nepodařilo se odeslat změnu tarifu na NCC pro %s", organisationChangeRequest.getInstitution()));
                        return false;
                    }
                }
                if (hasChangedProperty) {
                    try {
                        clickboxRestApiService.updateClickboxProperties(listOfProperties, user.getJSessionId(), language);
                        return true;
                    } catch (Exception e) {
                        logger.error("changeOrganisation - Nepodařilo se odeslat změnu properties - " + e.getMessage());
                        return false;
                    }
                }
            } else {
                logger.error(String.format("changeOrganisation - Instituci %s nelze přihlásit", organisationChangeRequest.getInstitution()));
                return false;
            }
            // Reached when nothing changed or no properties came back; the row is then deleted.
            return true;
        } catch (Exception e) {
            logger.error("changeOrganisation - chyba při změně organizace: " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds a CREATE customer-data request for NCC from the Clickbox properties and sends it
     * through ContractService.changeTarif. icz is parsed from a bracketed list: "[111, 222,,333]"
     * has its brackets stripped and is split on runs of commas and spaces, giving
     * ["111","222","333"]. tenantsapid falls back to sapid. On success, the sent tarif is stored
     * in <clickbox dir>/<uid>.config when that file exists.
     */
    private boolean fixCustomerData(final String institutionId, final boolean isTestServer, final ClickboxPropertyDto [] properties) {
        DataStorageRequest dataStorageRequest = new DataStorageRequest();
        String sapId = "";
        String tenantSapId = "";
        for (ClickboxPropertyDto clickboxPropertyDto : properties) {
            if (clickboxPropertyDto.getProperty().equalsIgnoreCase("icz")) {
                List<String> iczList = Arrays.asList(clickboxPropertyDto.getValue().replaceAll("\\[", "").replaceAll("]", "").split("\\s*(,\\s*)+"));
                dataStorageRequest.setIcz(iczList);
            }
            if (clickboxPropertyDto.getProperty().equalsIgnoreCase("ico")) {
                dataStorageRequest.setIco(clickboxPropertyDto.getValue());
            }
            if (clickboxPropertyDto.getProperty().equalsIgnoreCase("sapid")) {
                sapId = clickboxPropertyDto.getValue();
            }
            if (clickboxPropertyDto.getProperty().equalsIgnoreCase("tenantsapid")) {
                tenantSapId = clickboxPropertyDto.getValue();
            }
            if (clickboxPropertyDto.getProperty().equalsIgnoreCase("tarif")) {
                dataStorageRequest.setTarif(clickboxPropertyDto.getValue());
            }
            if (clickboxPropertyDto.getProperty().equalsIgnoreCase("communicationemail")) {
                dataStorageRequest.setCommunicationEmail(clickboxPropertyDto.getValue());
            }
        }
        // An empty tenant SapId takes the corporate SapId.
        if (tenantSapId.isEmpty()) {
            tenantSapId = sapId;
        }
        dataStorageRequest.setCorporateAccountSapId(sapId);
        dataStorageRequest.setTenantSapId(tenantSapId);
        dataStorageRequest.setLifeInstitutionUid(institutionId);
        dataStorageRequest.setAction(DataStorageRequestAction.CREATE);
        dataStorageRequest.setTimestamp(LocalDateTime.now().toString());
        DataStorageRequestSignatureInfo signatureInfo = new DataStorageRequestSignatureInfo();
        DataStorageRequestSignatureInfoSubject dataStorageRequestSignatureInfoSubject = new DataStorageRequestSignatureInfoSubject();
        dataStorageRequestSignatureInfoSubject.setCn("");
        dataStorageRequestSignatureInfoSubject.setO("");
        dataStorageRequestSignatureInfoSubject.setCn("");
        signatureInfo.setSubject(dataStorageRequestSignatureInfoSubject);
        signatureInfo.setValidTo("2100-12-31T12:00:00");
        signatureInfo.setFingerprint("");
        signatureInfo.setIssuer("");
        signatureInfo.setSerial("");
        dataStorageRequest.setSignatureInfo(signatureInfo);
        ContractService contractService = new ContractService();
        NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(isTestServer);
        try {
            boolean result = contractService.changeTarif(nevilCCRestApiService, dataStorageRequest);
            // store the sent tarif in the institution config
            if (result && Objects.nonNull(institutionId)) {
                // The config file is found as <uid>.config next to clickbox.config, not through
                // the [config] section.
                Path institutionConfig = Paths.get(Config.getClickboxConfigPath().getParent().toString(), institutionId + ".config");
                if (Files.exists(institutionConfig)) {
                    Config.modifyInstitutionConfigProperty(institutionConfig, "institution", "tarif", dataStorageRequest.getTarif());
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("Nelze odeslat Customer Data - " + e.getMessage());
            return false;
        }
    }

    /**
     * Handles a tarif row whose body is a DataStorageRequest. Once LIFE, Clickbox and NCC respond,
     * it logs the institution in and updates the tarif property and the config file when the value
     * differs. For UPDATE requests it also fills icz, ico and the communication email from the
     * current properties. The request is then sent to NCC with a fresh timestamp, and tarif "99"
     * also cleans the institution. Returns false, keeping the row, if login or NCC fails.
     */
    private boolean createOrUpdateTarif(byte[] request) {
        try {
            DataStorageRequest dataStorageRequest = new Gson().fromJson(new String(request), DataStorageRequest.class);
            String institutionConfigPath = Config.getConfigVariable(Config.getClickboxConfigPath(), "config", dataStorageRequest.getLifeInstitutionUid());
            Path institutionConfig = Paths.get(Config.getServerPath(), institutionConfigPath);
            String institutionKey = Config.getConfigVariable(institutionConfig, "institution", "institutionkey");
            boolean isTestServer = Boolean.parseBoolean(Config.getConfigVariable(institutionConfig, "institution", "test"));
            String language = Config.getConfigVariable(institutionConfig, "institution", "language");
            final ShellService shellService = initShellService(isTestServer);
            final ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(isTestServer);
            // Each of LIFE, Clickbox and NCC must respond before any change; otherwise false keeps
            // the row.
            if (!isLifeAndClickboxAlive(shellService, clickboxRestApiService, isTestServer)) return false;
            NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(isTestServer);
            if (!nevilCCRestApiService.serverStatus().getStatusCode().is2xxSuccessful()) {
                return false;
            }
            LifeSdkService lifeSdkService = new LifeSdkService(shellService);
            LifeSdkProperties lifeSdkProperties = new LifeSdkProperties(isTestServer);
            InstitutionService institutionService = new InstitutionService(shellService);
            ContractService contractService = new ContractService();
            LoginInstitutionRequest loginInstitutionRequest = new LoginInstitutionRequest();
            loginInstitutionRequest.setVxinstitutionuid(dataStorageRequest.getLifeInstitutionUid());
            loginInstitutionRequest.setInstitutionkey(institutionKey);
            final LoggedUserDto user = loginUser(loginInstitutionRequest, lifeSdkProperties, lifeSdkService, shellService, institutionService, clickboxRestApiService);
            if (Objects.nonNull(user)) {
                ClickboxPropertyDto[] properties = clickboxRestApiService.getClickboxProperties(user.getJSessionId());
                List<ClickboxPropertyDto> listOfProperties = new ArrayList<>();
                String tarif = "";
                if (Objects.nonNull(properties)) {
                    for (ClickboxPropertyDto property : properties) {
                        if (property.getProperty().equalsIgnoreCase("tarif")) {
                            tarif = property.getValue();
                            // The list holds the new tarif value; it is sent only if the tarif
                            // differed, which is checked again after the loop.
                            if (!dataStorageRequest.getTarif().equals(tarif)) {
                                property.setValue(dataStorageRequest.getTarif());
                            }
                        }
                        listOfProperties.add(property);
                        // For UPDATE, icz is parsed from the bracketed property value, so "[1, 2]"
                        // gives ["1","2"].
                        if (dataStorageRequest.getAction().equals(DataStorageRequestAction.UPDATE)) {
                            if (property.getProperty().equalsIgnoreCase("icz")) {
                                List<String> iczList = Arrays.asList(property.getValue().replaceAll("\\[", "").replaceAll("]", "").split("\\s*(,\\s*)+"));
                                dataStorageRequest.setIcz(iczList);
                            }
                            if (property.getProperty().equalsIgnoreCase("ico")) {
                                dataStorageRequest.setIco(property.getValue());
                            }
                            if (property.getProperty().equalsIgnoreCase("communicationemail")) {
                                dataStorageRequest.setCommunicationEmail(property.getValue());
                            }
                        }
                    }
                }
                if (!dataStorageRequest.getTarif().equals(tarif)) {
                    logger.info("Změna tarifu: " + tarif + " -> " + dataStorageRequest.getTarif());
                    clickboxRestApiService.updateClickboxProperties(listOfProperties, user.getJSessionId(), language);
                    if (Files.exists(institutionConfig)) {
                        Config.modifyInstitutionConfigProperty(institutionConfig, "institution", "tarif", dataStorageRequest.getTarif());
                    }
                }
                dataStorageRequest.setTimestamp(LocalDateTime.now().toString());
                // The request goes to NCC even when the tarif did not change.
                if (contractService.changeTarif(nevilCCRestApiService, dataStorageRequest)) {
                    // Tarif "99" removes the institution locally once NCC has accepted the
                    // request.
                    if (dataStorageRequest.getTarif().equals("99")) {
                        ClickboxService.cleanInstitution(loginInstitutionRequest.getVxinstitutionuid());
                    }
                } else {
                    logger.error(String.format("changeTarif - Nepodařilo se odeslat změnu tarifu na NCC pro %s", dataStorageRequest.getLifeInstitutionUid()));
                    return false;
                }
            } else {
                logger.error(String.format("changeTarif - Instituci %s nelze přihlásit", dataStorageRequest.getLifeInstitutionUid()));
                return false;
            }
        } catch (Exception e) {
            logger.error("createOrUpdateTarif - chyba při změně tarifu: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Marks a message as read, or as unread when the request type is "unread", on Clickbox and
     * mirrors the read date in the inbox table. The queue row is deleted after a successful
     * update, when Clickbox returns no status for the reference, or on a NullPointerException. A
     * failed login marks the outbox entry ERROR but keeps the row, and other exceptions also keep
     * it.
     */
    private void updateReadStatus(final RepositoryBase repositoryBase, final long id, final byte[] request) {
        try {
            final SendMailRequest sendMailRequest = new Gson().fromJson(new String(request), SendMailRequest.class);
            List<Institutions> institutions = repositoryBase.getInstitutionByUID(sendMailRequest.getVxinstitutionuid());
            if (institutions.isEmpty()) {
                logger.error("Změna stavu přečtení ID: " + id + " - Neplatná instituce: " + sendMailRequest.getVxinstitutionuid());
                return;
            }
            final Institutions institution = institutions.get(0);
            final ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(institution.isTest());
            final ShellService shellService = initShellService(institution.isTest());
            LifeSdkService lifeSdkService = new LifeSdkService(shellService);
            LifeSdkProperties lifeSdkProperties = new LifeSdkProperties(institution.isTest());
            InstitutionService institutionService = new InstitutionService(shellService);
            LoginInstitutionRequest loginInstitutionRequest = new LoginInstitutionRequest();
            loginInstitutionRequest.setVxinstitutionuid(sendMailRequest.getVxinstitutionuid());
            loginInstitutionRequest.setInstitutionkey(sendMailRequest.getInstitutionkey());
            // The login key comes from the queued request, not from the config file.
            LoggedUserDto user = loginUser(loginInstitutionRequest, lifeSdkProperties, lifeSdkService, shellService, institutionService, clickboxRestApiService);
            if (Objects.isNull(user)) {
                logger.error(String.format("Změna stavu přečtení ID: %s - nelze odeslat, instituce %s není aktivována/přihlášena na %s", id, sendMailRequest.getVxinstitutionuid(), lifeSdkProperties.getLifeServer()));
                repositoryBase.updateOutboxStatus(sendMailRequest.getReference(), OutboxStatus.ERROR, LocalDateTime.now(), false);
            } else {
                MailUserMappingDto[] mailStatus = clickboxRestApiService.getMailStatus(user.getJSessionId(), sendMailRequest.getReference());
                if (mailStatus.length > 0) {
                    MailUserMappingDto mailUserMappingDto = mailStatus[0];
                    mailUserMappingDto.setRead(true);
                    // An existing read date is kept; only a missing one is set to the current
                    // time.
                    if (Objects.isNull(mailUserMappingDto.getReadDate())) {
                        mailUserMappingDto.setReadDate(Instant.now().toString());
                    }
                    boolean setUnread = false;
                    // "unread" clears both the flag and the date, and the inbox read date is then
                    // written as null.
                    if (Objects.nonNull(sendMailRequest.getType()) && sendMailRequest.getType().equalsIgnoreCase("unread")) {
                        mailUserMappingDto.setRead(false);
                        mailUserMappingDto.setReadDate(null);
                        setUnread = true;
                    }
                    List<MailUserMappingDto> mailStatusList = new ArrayList<>();
                    mailStatusList.add(mailUserMappingDto);
                    // The row is deleted only when Clickbox accepts the update; otherwise it is
                    // retried on the next pass.
                    if (clickboxRestApiService.updateMailStatus(mailStatusList, user.getJSessionId())) {
                        repositoryBase.updateInboxReadDates(sendMailRequest.getReference(), setUnread ? null : LocalDateTime.now());
                        repositoryBase.deleteFromQueue(id);
                    }
                } else {
                    repositoryBase.deleteFromQueue(id);
                }
            }
        } catch (NullPointerException e) {
            logger.error("updateReadStatus - chyba při změně statusu zprávy: " + e.getMessage());
            repositoryBase.deleteFromQueue(id);
        } catch (Exception e) {
            // the row stays for the next run
            logger.error("updateReadStatus - chyba při změně statusu zprávy: " + e.getMessage());
        }

    }

    /**
     * Runs the mail work for every institution listed in the [config] section of clickbox.config,
     * which maps a UID to a config path relative to the server path. The central server is checked
     * once for the whole batch. Each institution then needs an existing, complete config file and
     * a database row, and checkInstitutionStatus must return a user.
     */
    private void doSendAndReceive(final AisInfoDto aisInfoDto, final boolean isOut) {
        final Map<String, String> institutionConfigs = Config.getConfigVariablesByName(this.clickboxConfigPath, "config");
        if (!institutionConfigs.isEmpty()) {
            if (!checkCentralServerIfNeeded()) return;
            institutionConfigs.forEach((institutionId, configPath) -> {
                final Path institutionConfig = Paths.get(Config.getServerPath(), configPath);
                if (Files.exists(institutionConfig)) {
                    if (checkConfigProperties(institutionConfig)) {
                        List<Institutions> institutions = aisInfoDto.getRepositoryBase().getInstitutionByUID(institutionId);
                        if (!institutions.isEmpty()) {
                            LoggedUserDto loggedUser = checkInstitutionStatus(aisInfoDto, institutions.get(0), institutionId, institutionConfig, isOut);
                            if (Objects.nonNull(loggedUser)) {
                                doInstitutionSendAndReceive(aisInfoDto, institutions.get(0), institutionId, institutionConfig, loggedUser, isOut);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends one queued message for an institution. It checks the addresses and the institution,
     * checks LIFE and Clickbox, logs in, builds the HTML body from the text, any DASTA reports and
     * a list of attachments, and sends it with the stored keys. On success it deletes the queue
     * row and records attachment and DASTA metadata. On other paths the row stays, except that a
     * NullPointerException deletes it.
     */
    private void sendMessage(final RepositoryBase repositoryBase, final long id, final byte[] request, final byte[]skey, final byte[]skeyatt, final byte[]rkey) {
        final List<Institutions> institutions = new ArrayList<>();
        try {
            AtomicBoolean isDasta = new AtomicBoolean(false);
            try {
                final SendMailRequest sendMailRequest = new Gson().fromJson(new String(request), SendMailRequest.class);
                // A sender or receiver without "@" is rejected with a log line. The row is not
                // deleted, so it comes back on the next pass.
                if (!sendMailRequest.getSender().contains("@")) {
                    logger.error("Zpráva ID: " + id + " - Neplatný odesílatel: " + sendMailRequest.getSender());
                    return;
                }
                if (!sendMailRequest.getReceiver().contains("@")) {
                    logger.error("Zpráva ID: " + id + " - Neplatný příjemce: " + sendMailRequest.getReceiver());
                    return;
                }
                institutions.addAll(repositoryBase.getInstitutionByUID(sendMailRequest.getVxinstitutionuid()));
                if (institutions.isEmpty()) {
                    logger.error("Zpráva ID: " + id + " - Neplatná instituce: " + sendMailRequest.getVxinstitutionuid());
                    return;
                }
                Institutions innerInstitution = institutions.get(0);
                ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(innerInstitution.isTest());
                ShellService shellService = initShellService(innerInstitution.isTest());
                LifeSdkService lifeSdkService = new LifeSdkService(shellService);
                LifeSdkProperties lifeSdkProperties = new LifeSdkProperties(innerInstitution.isTest());
                InstitutionService institutionService = new InstitutionService(shellService);
                // LIFE and Clickbox must respond before login is tried; otherwise the method
                // returns and the row waits.
                if (!isLifeAndClickboxAlive(shellService, clickboxRestApiService, innerInstitution.isTest())) return;
                LoginInstitutionRequest loginInstitutionRequest = new LoginInstitutionRequest();
                loginInstitutionRequest.setVxinstitutionuid(sendMailRequest.getVxinstitutionuid());
                loginInstitutionRequest.setInstitutionkey(sendMailRequest.getInstitutionkey());
                final LoggedUserDto user = loginUser(loginInstitutionRequest, lifeSdkProperties, lifeSdkService, shellService, institutionService, clickboxRestApiService);
                if (Objects.isNull(user)) {
                    logger.error(String.format("Zpráva ID: %s - nelze odeslat, instituce %s není aktivována/přihlášena na %s", id, sendMailRequest.getVxinstitutionuid(), lifeSdkProperties.getLifeServer()));
                    // A failed login marks the outbox entry as ERROR with the current time; the
                    // queue row itself is not deleted here.
                    repositoryBase.updateOutboxStatus(sendMailRequest.getReference(), OutboxStatus.ERROR, LocalDateTime.now(), false);
                } else {
                    // The returned user is given the request's sender name and address for this
                    // send.
                    user.setFirstName(sendMailRequest.getSenderfirstname());
                    user.setLastName(sendMailRequest.getSenderlastname());
                    user.setEmail(sendMailRequest.getSender());
                    // AtomicReference lets the attachment lambda rebuild the body text.
                    AtomicReference<String> bodyText = new AtomicReference<>(sendMailRequest.getText());
                    // parse all attachments as DASTA and keep the results by file id
                    Map<String, Map<String, Object>> parsedDastaMap = new HashMap<>();
                    List<String> attachmentFileNames = new ArrayList<>();
                    if (Objects.nonNull(sendMailRequest.getAttachments())) {
                        sendMailRequest.getAttachments().forEach(attachmentsRequest -> {
                            attachmentFileNames.add(attachmentsRequest.getFilename());
                            // Every attachment is parsed. A "report" entry in the result marks it
                            // as DASTA, and each parse is kept by file id for the database records
                            // written after sending.
                            Map<String, Object> parsedDasta = ClickboxFileService.parseDasta(Paths.get(attachmentsRequest.getFilepath()), false);
                            parsedDastaMap.put(attachmentsRequest.getFileid(), parsedDasta);
                            if (Objects.nonNull(parsedDasta.get("report"))) {
                                isDasta.set(true);
                                // add report to the body
                                boolean isDasta4 = false;
                                // create text body from XSL
                                try {
                                    final Report report = new Gson().fromJson(Converters.objectToJson(parsedDasta.get("report")), Report.class);
                                    // A report version whose second character is "4" selects the
                                    // DASTA 4 stylesheet. A missing or short version throws inside
                                    // the try and leaves the flag false.
                                    isDasta4 = String.valueOf(report.getVersion().charAt(1)).equals("4");
                                } catch (Exception ignored) {
                                }
                                final String htmlReport = new HtmlCreator().createHtmlBodyFromXsl(attachmentsRequest.getFilepath(), isDasta4);
                                if (!htmlReport.isEmpty()) {
                                    // add html to body
                                    bodyText.set(bodyText.get().isEmpty() ? bodyText.get().concat(htmlReport) : bodyText.get().concat(HtmlCreator.addBr()).concat(HtmlCreator.addBr()).concat(htmlReport));
                                }
                            }
                        });
                    }
                    if (!attachmentFileNames.isEmpty()) {
                        // An HTML list of all attachment file names is appended at the end of the
                        // body.
                        bodyText.set(bodyText.get().concat(HtmlCreator.createHtmlListOfAttachments(attachmentFileNames)));
                    }
                    sendMailRequest.setText(bodyText.get());
                    // replace text and type if dasta
                    if (isDasta.get()) {
                        sendMailRequest.setType("dasta");
                    }
                    ContactDto contact = getContact(user, sendMailRequest.getReceiver(), clickboxRestApiService);
                    // The institution's whole cached contact list is sent along; an absent list
                    // becomes an empty one.
                    List<ContactDto> contactList = this.usersContacts.get(user.getInstitutionUid());
                    if (Objects.isNull(contactList)) {
                        contactList = Collections.emptyList();
                    }
                    // The keys from the queue row are stored under rkey, skey and skeyatt; for D
                    // rows all three are null.
                    final Map<String, byte[]> keys = new HashMap<>();
                    keys.put("rkey", rkey);
                    keys.put("skey", skey);
                    keys.put("skeyatt", skeyatt);
                    if (!clickboxRestApiService.sendMail(sendMailRequest, user, contact, contactList, keys).getStatusCode().is2xxSuccessful()) {
                        logger.error(String.format("Nelze odeslat zprávu od %s pro %s ", user.getEmail(), sendMailRequest.getReceiver()));
                    } else {
                        // The row is deleted right after the send succeeds and before the
                        // attachment records are written, so an error in that bookkeeping does not
                        // send the message again.
                        repositoryBase.deleteFromQueue(id);
                        LocalDateTime actDate = LocalDateTime.now();
                        if (Objects.nonNull(sendMailRequest.getAttachments())) {
                            sendMailRequest.getAttachments().forEach(attachmentsRequest -> {
                                try {
                                    Attachments attachments = new Attachments();
                                    attachments.setReference(sendMailRequest.getReference());
                                    attachments.setAttachmentReference(attachmentsRequest.getFileid());
                                    attachments.setDate(actDate);
                                    attachments.setName(attachmentsRequest.getFilename());
                                    // Stand Alone (e-Repository)
                                    if (Objects.nonNull(sendMailRequest.getAttachtoerepolinks())) {
                                        attachments.setERepositoryFileId(sendMailRequest.getAttachtoerepolinks().get(attachmentsRequest.getFileid()));
                                        attachments.setERepositoryRepo(attachmentsRequest.getRepository());
                                    }
                                    repositoryBase.addToAttachments(attachments);
                                    // The parse stored before sending is reused. For DASTA
                                    // attachments, the sender, receiver, report and patient fields
                                    // are copied into a new Dasta row.
                                    Map<String, Object> parsedDasta = parsedDastaMap.get(attachmentsRequest.getFileid());
                                    if (Objects.nonNull(parsedDasta.get("report"))) {
                                        Dasta dasta = new Dasta();
                                        final Report report = new Gson().fromJson(Converters.objectToJson(parsedDasta.get("report")), Report.class);
                                        dasta.setSender(report.getSender().getCgmNumber());
                                        dasta.setSenderIcp(report.getSender().getIcp());
                                        dasta.setReceiver(report.getReceiver().getCgmNumber());
                                        dasta.setReceiverIcp(report.getReceiver().getIcp());
                                        dasta.setFileName(report.getFileName());
                                        dasta.setPriority(report.getPriority());
                                        dasta.setReportNumber(report.getReportNumber());
                                        dasta.setReportType(report.getReportType());
                                        dasta.setVersion(report.getVersion());
                                        dasta.setAttachmentReference(attachmentsRequest.getFileid());
                                        dasta.setPatientFirstName(report.getPatient().getPatientFirstName());
                                        dasta.setPatientLastName(report.getPatient().getPatientLastName());
                                        dasta.setPatientPrefix(report.getPatient().getPatientPrefix());
                                        dasta.setPatientSuffix(report.getPatient().getPatientSuffix());
                                        dasta.setPatientSsn(report.getPatient().getPatientSSN());
                                        dasta.setPatientSex(report.getPatient().getPatientSex());
                                        dasta.setPatientIdLoIs(report.getPatient().getPatientIdLoIs());
                                        dasta.setPatientDateOfBirth(null);
                                        // The birth date must be in yyyy-MM-dd form; an unparsable
                                        // value is stored as null.
                                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                        try {
                                            if (Objects.nonNull(report.getPatient().getPatientDateOfBirth())) {
                                                dasta.setPatientDateOfBirth(dateFormat.parse(report.getPatient().getPatientDateOfBirth()));
                                            }
                                        } catch (ParseException e) {
                                            dasta.setPatientDateOfBirth(null);
                                        }
                                        repositoryBase.addToDasta(dasta);
                                    }
                                    // Temporary attachment files are deleted only after the send
                                    // has succeeded and the attachment has been recorded.
                                    if (attachmentsRequest.isTemporary()) {
                                        Files.deleteIfExists(Paths.get(attachmentsRequest.getFilepath()));
                                    }
                                } catch (IOException e) {
                                    // An IOException for one attachment is logged, and the
                                    // remaining attachments are still recorded.
                                    logger.error(e.getMessage());
                                }
                            });
                        }
                    }
                }
            } catch (NullPointerException e) {
                // A NullPointerException anywhere in sending deletes the row, so that message is
                // not retried.
                logger.error(String.format("Chyba při odesílání zpráv od %s (%s)", institutions.isEmpty() ? null : institutions.get(0).getEmail(), e.getMessage()));
                repositoryBase.deleteFromQueue(id);
            }
        } catch (Exception e) {
            logger.error(String.format("Chyba při odesílání zpráv od %s (%s)", institutions.isEmpty() ? null : institutions.get(0).getEmail(), e.getMessage()));
            if (!institutions.isEmpty()) {
                // Logout happens only for exactly these exception classes, because
                // getClass().equals does not match subclasses. Removing the cached session forces
                // a fresh login next time, and runModuleAlive set to 0 makes the next in-pass
                // write a module-alive record.
                if (e.getClass().equals(HttpClientErrorException.class) || e.getClass().equals(UnauthorizedException.class)) {
                    this.loggedUserService.removeLoggedUser(institutions.get(0).getVxinstitutionuid());
                }
            }
            runModuleAlive = 0;
        }
    }

    /**
     * Per-institution mail work for a user who is already logged in. Out-passes send files from
     * the outbox folder and, in standalone mode, from each [outgoing] folder, then run doMedicus
     * for the MedicusConnector AIS type and download outbox statuses on a CLICKBOX tick. In-passes
     * download the inbox and clean delivery notes from the trash, both on a CLICKBOX tick.
     * Exceptions of exactly HttpClientErrorException, UnauthorizedException or ClickboxException
     * drop the cached session.
     */
    private void doInstitutionSendAndReceive(final AisInfoDto aisInfoDto, final Institutions institution, final String institutionId, final Path institutionConfig, final LoggedUserDto user, final boolean isOut) {
        if (Objects.isNull(institution.getEmail())) {
            logger.error("Instituce " + institutionId + " nemá email");
            return;
        }
        // Makes sure the contacts cache exists, so the send calls below receive a list and not
        // null.
        if (Objects.isNull(this.usersContacts.get(institutionId))) {
            this.usersContacts.put(institutionId, new ArrayList<>());
        }
        try {
            ClickboxService clickboxService = initClickboxService(institution.isTest());
            ClickboxRestApiService clickboxRestApiService = initClickboxRestApiService(institution.isTest());
            ClickboxFileService clickboxFileService = new ClickboxFileService(aisInfoDto, clickboxRestApiService);
            if (Objects.nonNull(user)) {
                if (isOut) {
                    final Path outboxPath = Config.getBoxPath(institutionConfig, "outbox");
                    if (Files.exists(outboxPath)) {
                        try (Stream<Path> outboxPaths = Files.list(outboxPath)) {
                            // Only regular files are taken; subfolders are ignored.
                            final List<Path> filteredPaths = outboxPaths.filter(Files::isRegularFile).collect(Collectors.toList());
                            if (!filteredPaths.isEmpty())
                                logger.info(String.format("Outbox - nalezeno %s souborů pro odeslání v %s", filteredPaths.size(), outboxPath));
                            // At most 25 files are sent per pass: with 40 waiting, the first 25 in
                            // listing order go now and the rest on later passes. A failed send
                            // throws ClickboxException from inside the loop or lambda, which stops
                            // the batch and is logged by the catch below.
                            if (filteredPaths.size() > 25) {
                                // send only 25 files per period!
                                for (int i = 0; i < 25; i++) {
                                    if (!clickboxFileService.sendOutboxFile(institutionConfig, filteredPaths.get(i), user, null, institution.isTest(), this.usersContacts.get(institutionId))) {
                                        logger.error(String.format("Outbox - nelze odeslat %s (%s)", filteredPaths.get(i), user.getEmail()));
                                        throw new ClickboxException("Outbox - nelze odeslat zprávy");
                                    }
                                }
                            } else {
                                filteredPaths.forEach(filePath -> {
                                    if (!clickboxFileService.sendOutboxFile(institutionConfig, filePath, user, null, institution.isTest(), this.usersContacts.get(institutionId))) {
                                        logger.error(String.format("Outbox - nelze odeslat %s (%s)", filePath, user.getEmail()));
                                        throw new ClickboxException("Outbox - nelze odeslat zprávy");
                                    }
                                });
                            }
                            // try download report immediately for med
                            if (!filteredPaths.isEmpty()) {
                                clickboxFileService.downloadOutbox(institution.isTest(), aisInfoDto, user, institutionConfig);
                            }
                        } catch (Exception e) {
                            logger.error(String.format("Chyba při odesílání zpráv (%s): %s", user.getEmail(), e.getMessage()));
                        }
                    } else {
                        logger.error(String.format("Adresář %s pro OUTBOX neexistuje", outboxPath));
                    }
                }
                if (this.standalone) {
                    if (isOut) {
                        // The standalone [outgoing] section maps a receiver address to a folder.
                        // Files from that folder are sent to that receiver, with the same 25-file
                        // cap and the same failure handling.
                        final Map<String, String> outgoing = Config.getConfigVariablesByName(institutionConfig, "outgoing");
                        if (!outgoing.isEmpty()) {
                            outgoing.forEach((receiver, outbox) -> {
                                final Path outboxPathOverride = Paths.get(outbox);
                                if (Files.exists(outboxPathOverride)) {
                                    try (Stream<Path> outboxOverrides = Files.list(outboxPathOverride)) {
                                        final List<Path> filteredOverrides = outboxOverrides.filter(Files::isRegularFile).collect(Collectors.toList());
                                        if (!filteredOverrides.isEmpty())
                                            logger.info(String.format("Outgoing - nalezeno %s souborů pro odeslání v %s", filteredOverrides.size(), outboxPathOverride));
                                        if (filteredOverrides.size() > 25) {
                                            // send only 25 files per period!
                                            for (int i = 0; i < 25; i++) {
                                                if (!clickboxFileService.sendOutboxFile(institutionConfig, filteredOverrides.get(i), user, receiver, institution.isTest(), this.usersContacts.get(institutionId))) {
                                                    logger.error(String.format("Outgoing - nelze odeslat %s (%s)", filteredOverrides.get(i), user.getEmail()));
                                                    throw new ClickboxException("Outgoing - nelze odeslat zprávy");
                                                }
                                            }
                                        } else {
                                            filteredOverrides.forEach(filePath -> {
                                                if (!clickboxFileService.sendOutboxFile(institutionConfig, filePath, user, receiver, institution.isTest(), this.usersContacts.get(institutionId))) {
                                                    logger.error(String.format("Outgoing - nelze odeslat %s (%s)", filePath, user.getEmail()));
                                                    throw new ClickboxException("Outgoing - nelze odeslat zprávy");
                                                }
                                            });
                                        }
                                        // try download report immediately for med
                                        if (!filteredOverrides.isEmpty()) {
                                            clickboxFileService.downloadOutbox(institution.isTest(), aisInfoDto, user, institutionConfig);
                                        }
                                    } catch (Exception e) {
                                        logger.error(String.format("Outgoing - chyba při odesílání zpráv (%s): %s", user.getEmail(), e.getMessage()));
                                    }
                                } else {
                                    logger.error(String.format("Adresář %s pro forward-OUTBOX neexistuje", outboxPathOverride));
                                }
                            });
                        }
                    }
                }
                // Sets the user's email to the institution's email for the download calls below.
                user.setEmail(institution.getEmail());

                // only for medicus
                if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) {
                    // doMedicus is called on out-passes only, without any per-message arguments.
                    if (isOut) clickboxFileService.doMedicus(institution, aisInfoDto, null, null, null, null, clickboxService, clickboxRestApiService, false);
                }

                // incoming only
                if (!isOut) {
                    // The inbox is downloaded only on a CLICKBOX tick of an in-pass, or right
                    // after a sync request has forced the counter.
                    if (runDownloadIn == 1) {
                        try {
                            final Path inboxPath = Config.getBoxPath(institutionConfig, "inbox");
                            clickboxFileService.downloadInbox(institution, aisInfoDto, clickboxService, user, inboxPath, institutionConfig, this.standalone);
                        } catch (Exception e) {
                            logger.error(String.format("Chyba při stažení INBOX (%s): %s", user.getEmail(), e.getMessage()));
                            // Only these exact exception classes log the user out; other failures
                            // keep the session.
                            if (e.getClass().equals(HttpClientErrorException.class) || e.getClass().equals(UnauthorizedException.class) || e.getClass().equals(ClickboxException.class)) {
                                this.loggedUserService.removeLoggedUser(institutionId);
                                logger.info(String.format("Odhlášení uživatele (%s): %s", user.getEmail(), e.getMessage()));
                            }
                        }
                    }
                }
                // outgoing only
                if (isOut) {
                    if (runDownloadOut == 1) {
                        try {
                            clickboxFileService.downloadOutbox(institution.isTest(), aisInfoDto, user, institutionConfig);
                        } catch (Exception e) {
                            logger.error(String.format("Chyba při stažení OUTBOX (%s): %s", user.getEmail(), e.getMessage()));
                            if (e.getClass().equals(HttpClientErrorException.class) || e.getClass().equals(UnauthorizedException.class) || e.getClass().equals(ClickboxException.class)) {
                                this.loggedUserService.removeLoggedUser(institutionId);
                                logger.info(String.format("Odhlášení uživatele (%s): %s", user.getEmail(), e.getMessage()));
                            }
                        }
                    }
                }
                if (!isOut && runDownloadIn == 1) {
                    try {
                        // The cleanup receives the timestamp it returned last time, or null on the
                        // first call, and the new value is stored for the next call.
                        final LocalDateTime updatedTimestamp = clickboxFileService.removeDeliveryNotesFromTrash(user, lastTrashTimestamp.get(institutionId));
                        lastTrashTimestamp.put(institutionId, updatedTimestamp);
                    } catch (Exception e) {
                        logger.error(String.format("Chyba při operaci TRASH (%s): %s", user.getEmail(), e.getMessage()));
                        if (e.getClass().equals(HttpClientErrorException.class) || e.getClass().equals(UnauthorizedException.class) || e.getClass().equals(ClickboxException.class)) {
                            this.loggedUserService.removeLoggedUser(institutionId);
                            logger.info(String.format("Odhlášení uživatele (%s): %s", user.getEmail(), e.getMessage()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures not caught above, such as errors while building the services, end up here;
            // an exception of one of these exact classes also drops the session.
            if (e.getClass().equals(HttpClientErrorException.class) || e.getClass().equals(UnauthorizedException.class) || e.getClass().equals(ClickboxException.class)) {
                this.loggedUserService.removeLoggedUser(institutionId);
                logger.info(String.format("Odhlášení uživatele (%s): %s", user.getEmail(), e.getMessage()));
            }
            logger.error(e.getMessage());
        }
    }

    /**
     * Returns true when no central server is configured. Otherwise it POSTs to
     * /clickbox/central-alive with the auth token and Host header and returns whether the status
     * is 2xx; any exception is logged and gives false.
     */
    private boolean checkCentralServerIfNeeded() {
        if (this.centralServer.equals("")) return true;
        try {
            RestTemplate restTemplate = ClickboxService.createRestTemplate(this.proxy);
            HttpHeaders httpHeaders = new HttpHeaders();
            // The Host header is set to the host name of the central server URL.
            httpHeaders.set(HttpHeaders.HOST, URI.create(this.centralServer).getHost());
            httpHeaders.set(HttpHeaders.AUTHORIZATION, AuthHeaders.getAuthToken());
            httpHeaders.set(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
            RequestEntity requestEntity = new RequestEntity(httpHeaders, HttpMethod.POST, URI.create(this.centralServer + "/clickbox/central-alive").normalize());
            return restTemplate.exchange(requestEntity, String.class).getStatusCode().is2xxSuccessful();
        } catch (Exception e) {
            logger.error("Nelze se připojit na centrální server");
            return false;
        }
    }

    /**
     * Asks the central server to log the institution in; the body of a 2xx answer is parsed by
     * loginUser as a LoggedInstitution. The environment header is "-1" when the LIFE server URL
     * contains "int." and "1" otherwise.
     */
    protected ResponseEntity<String> callCentralLoginInstitution(LoginInstitutionRequest loginInstitutionRequest, String lifeServer) {
        RestTemplate restTemplate = ClickboxService.createRestTemplate(this.proxy);
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set(HttpHeaders.HOST, URI.create(this.centralServer).getHost());
        httpHeaders.set(HttpHeaders.AUTHORIZATION, AuthHeaders.getAuthToken());
        httpHeaders.set(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
        httpHeaders.set("Invoke", lifeServer.contains("int.") ? "-1" : "1");
        RequestEntity requestEntity = new RequestEntity(loginInstitutionRequest, httpHeaders, HttpMethod.POST, URI.create(this.centralServer + "/clickbox/institution-login").normalize());
        return restTemplate.exchange(requestEntity, String.class);
    }

    /**
     * GETs life-clickbox-alive for the environment; "-1" marks the test environment.
     */
    protected ResponseEntity<String> callCentralLifeClickboxAlive(boolean isTestServer) {
        RestTemplate restTemplate = ClickboxService.createRestTemplate(this.proxy);
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set(HttpHeaders.HOST, URI.create(this.centralServer).getHost());
        httpHeaders.set(HttpHeaders.AUTHORIZATION, AuthHeaders.getAuthToken());
        httpHeaders.set(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
        httpHeaders.set("Invoke", isTestServer ? "-1" : "1");
        RequestEntity requestEntity = new RequestEntity(httpHeaders, HttpMethod.GET, URI.create(this.centralServer + "/clickbox/life-clickbox-alive").normalize());
        return restTemplate.exchange(requestEntity, String.class);
    }

    /**
     * GETs central-reset-sessions with the same auth and Host headers but no environment header.
     */
    protected ResponseEntity<String> callCentralReset() {
        RestTemplate restTemplate = ClickboxService.createRestTemplate(this.proxy);
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set(HttpHeaders.HOST, URI.create(this.centralServer).getHost());
        httpHeaders.set(HttpHeaders.AUTHORIZATION, AuthHeaders.getAuthToken());
        httpHeaders.set(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
        RequestEntity requestEntity = new RequestEntity(httpHeaders, HttpMethod.GET, URI.create(this.centralServer + "/clickbox/central-reset-sessions").normalize());
        return restTemplate.exchange(requestEntity, String.class);
    }

    /**
     * POSTs module-alive for the environment; doModuleAlive writes the response body as the
     * module-alive record.
     */
    protected ResponseEntity<String> callCentralModuleAlive(boolean isTestServer) {
        RestTemplate restTemplate = ClickboxService.createRestTemplate(this.proxy);
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set(HttpHeaders.HOST, URI.create(this.centralServer).getHost());
        httpHeaders.set(HttpHeaders.AUTHORIZATION, AuthHeaders.getAuthToken());
        httpHeaders.set(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
        httpHeaders.set("Invoke", isTestServer ? "-1" : "1");
        RequestEntity requestEntity = new RequestEntity(httpHeaders, HttpMethod.POST, URI.create(this.centralServer + "/clickbox/module-alive").normalize());
        return restTemplate.exchange(requestEntity, String.class);
    }

    /**
     * Ensures a LIFE shell is logged in for the institution and returns its JWT, its
     * Base64-encoded keys and its activation date. When no logged-in shell exists, the activation
     * state is read on a temporary primary shell. A state other than ACTIVE cleans the institution
     * and returns null, and any exception during that step or the login also returns null. When a
     * shell is already logged in, the login step is skipped.
     */
    public LoggedInstitution loginInstitution(final LoginInstitutionRequest loginInstitutionRequest, final LifeSdkProperties lifeSdkProperties, final LifeSdkService lifeSdkService, ShellService shellService, InstitutionService institutionService) {
        if (!shellService.isShellAvailableAndLoggedIn(loginInstitutionRequest.getVxinstitutionuid())) {
            try {
                final Shell primaryShell = shellService.newShell(null);
                final ActivationState activationState;
                try {
                    activationState = primaryShell.getAccountService().getActivationStateOfParticipant(loginInstitutionRequest.getVxinstitutionuid(), ParticipantType.INSTITUTION);
                } finally {
                    // The temporary shell is disposed before the state is checked, even when the
                    // lookup throws.
                    primaryShell.dispose();
                }
                if (!activationState.equals(ActivationState.ACTIVE)) {
                    logger.error("Login Institution - " + String.format("Instituce %s je deaktivována", loginInstitutionRequest.getVxinstitutionuid()));
                    ClickboxService.cleanInstitution(loginInstitutionRequest.getVxinstitutionuid());
                    return null;
                }
                institutionService.loginInstitution(loginInstitutionRequest.getVxinstitutionuid(), loginInstitutionRequest.getInstitutionkey(), lifeSdkProperties.getLifeServer());
            } catch (Exception ignored) {
                return null;
            }
        }
        final LoggedInstitution loggedInstitution = new LoggedInstitution();
        loggedInstitution.setInstitutionUid(loginInstitutionRequest.getVxinstitutionuid());
        loggedInstitution.setJwtToken(lifeSdkService.getJwtToken(loginInstitutionRequest.getVxinstitutionuid()));
        // Keys are passed as Base64 of their encoded form; createLoggedUser decodes them as PKCS#8
        // for the private and credential keys and X.509 for the public key.
        loggedInstitution.setPublicKey(Base64.getEncoder().encodeToString(lifeSdkService.getPublicKey(loginInstitutionRequest.getVxinstitutionuid()).getEncoded()));
        loggedInstitution.setCredentialKey(Base64.getEncoder().encodeToString(lifeSdkService.getCredentialKey(loginInstitutionRequest.getVxinstitutionuid()).getEncoded()));
        loggedInstitution.setPrivateKey(Base64.getEncoder().encodeToString(lifeSdkService.getPrivateKey(loginInstitutionRequest.getVxinstitutionuid()).getEncoded()));
        loggedInstitution.setActivationDate(lifeSdkService.getActivationDate(loginInstitutionRequest.getVxinstitutionuid()));
        return loggedInstitution;
    }

    /**
     * Checks an institution config: vxinstitutionuid and institutionkey must be non-empty, and the
     * archive, error, outbox and inbox directories must be set. Missing directories are created
     * one level deep. Missing values are collected and logged together, and any missing value
     * makes the result false.
     */
    private boolean checkConfigProperties(final Path institutionConfig) {
        if (Files.notExists(institutionConfig)) {
            logger.error(institutionConfig.toAbsolutePath().normalize() + " nenalezen");
            return false;
        } else {
            final List<String> errors = new ArrayList<>();
            try {
                if (Config.getConfigVariable(institutionConfig, "institution", "vxinstitutionuid").equals("")) {
                    errors.add("institution-vxinstitutionuid");
                }
                if (Config.getConfigVariable(institutionConfig, "institution", "institutionkey").equals("")) {
                    errors.add("institution-institutionkey");
                }
                String clickboxDataDirectory = Config.getConfigVariable(institutionConfig, "dir", "archive");
                if (!clickboxDataDirectory.equals("")) {
                    if (!Files.exists(Paths.get(clickboxDataDirectory))) {
                        Files.createDirectory(Paths.get(clickboxDataDirectory));
                    }
                } else {
                    errors.add("dir-archive");
                }
                clickboxDataDirectory = Config.getConfigVariable(institutionConfig, "dir", "error");
                if (!clickboxDataDirectory.equals("")) {
                    if (!Files.exists(Paths.get(clickboxDataDirectory))) {
                        Files.createDirectory(Paths.get(clickboxDataDirectory));
                    }
                } else {
                    errors.add("dir-error");
                }
                clickboxDataDirectory = Config.getConfigVariable(institutionConfig, "dir", "outbox");
                if (!clickboxDataDirectory.equals("")) {
                    if (!Files.exists(Paths.get(clickboxDataDirectory))) {
                        Files.createDirectory(Paths.get(clickboxDataDirectory));
                    }
                } else {
                    errors.add("dir-outbox");
                }
                clickboxDataDirectory = Config.getConfigVariable(institutionConfig, "dir", "inbox");
                if (!clickboxDataDirectory.equals("")) {
                    if (!Files.exists(Paths.get(clickboxDataDirectory))) {
                        Files.createDirectory(Paths.get(clickboxDataDirectory));
                    }
                } else {
                    errors.add("dir-inbox");
                }
            } catch (IOException e) {
                logger.error("CheckConfig - nelze vytvořit adresář " + e.getMessage());
            }
            if (errors.isEmpty()) {
                return true;
            } else {
                logger.error("Chybějící údaje v configu " + institutionConfig.toAbsolutePath() + ": " + errors);
                return false;
            }
        }
    }

    private void doOverrides(final Path institutionConfigPath) {
        final Map<String, String> inboxOverrides = Config.getConfigVariablesByName(institutionConfigPath, "inbox");
        final Map<String, String> forwardOverrides = Config.getConfigVariablesByName(institutionConfigPath, "forward");
        if (inboxOverrides.size() > 0) {
            inboxOverrides.forEach((sender, inbox) -> {
            });
        }
        if (forwardOverrides.size() > 0) {
            forwardOverrides.forEach((outbox, receiver) -> {
            });
        }
    }

    /**
     * Fetches the CLICKBOX_CONTRACT data for the institution's SapId through ContractService; rows
     * without a SapId are skipped.
     */
    private void checkContracts(final AisInfoDto aisInfoDto, final Institutions institution) {
        if (Objects.nonNull(institution.getSapid())) {
            ContractService contractService = new ContractService();
            FetchDataRequest fetchDataRequest = new FetchDataRequest();
            fetchDataRequest.setSapId(institution.getSapid());
            fetchDataRequest.setDataType(
                    // only clickbox
                    DataType.CLICKBOX_CONTRACT.name()
            );
            contractService.fetchContract(aisInfoDto, initNevilCCRestApiService(institution.isTest()), fetchDataRequest, institution.isTest());
        }
    }

    /**
     * Asks NCC whether the institution's SapId and ico pair has been replaced, and needs both
     * properties to be present. If the answer lists any replacement, the first one's SapId and ico
     * overwrite the properties and the full list is sent to Clickbox. The new SapId is then
     * written to the config file and to the database row matched by cgmnumber.
     */
    private void checkSapReplaces(final ClickboxPropertyDto[] properties, final Institutions institution, final LoggedUserDto user, final Path institutionConfig, final ClickboxRestApiService clickboxRestApiService, final AisInfoDto aisInfoDto) {
        String sapid = null;
        String ico = null;
        if (Objects.nonNull(properties)) {
            for (ClickboxPropertyDto property : properties) {
                if (property.getProperty().equalsIgnoreCase("sapid")) {
                    sapid = property.getValue();
                }
                if (property.getProperty().equalsIgnoreCase("ico")) {
                    ico = property.getValue();
                }
            }
            if (Objects.nonNull(sapid) && Objects.nonNull(ico)) {
                NevilCCRestApiService nevilCCRestApiService = initNevilCCRestApiService(institution.isTest());
                SapReplacesRequest sapReplacesRequest = new SapReplacesRequest();
                sapReplacesRequest.setSapid(sapid);
                sapReplacesRequest.setIco(ico);
                final ResponseEntity<SapReplacesResponse> sapReplacesResponse = nevilCCRestApiService.loadSapReplaces(sapReplacesRequest);
                if (sapReplacesResponse.hasBody()) {
                    SapReplacesResponse body = sapReplacesResponse.getBody();
                    if (Objects.nonNull(body)) {
                        List<SapReplaceDto> sapReplaces = body.getSapReplaces();
                        if (Objects.nonNull(sapReplaces) && !sapReplaces.isEmpty()) {
                            List<ClickboxPropertyDto> listOfPropeties = new ArrayList<>();
                            for (ClickboxPropertyDto property : properties) {
                                if (property.getProperty().equalsIgnoreCase("sapid")) {
                                    // A SapId change is logged only when the value differs, but
                                    // the value is set in either case.
                                    if (!property.getValue().equals(sapReplaces.get(0).getSapId())) {
                                        logger.info("checkSapReplaces - změna SapId {} -> {}", property.getValue(), sapReplaces.get(0).getSapId());
                                    }
                                    property.setValue(sapReplaces.get(0).getSapId());
                                }
                                if (property.getProperty().equalsIgnoreCase("ico")) {
                                    // The ico line is logged even when the value does not change.
                                    logger.info("checkSapReplaces - změna IČO {} -> {}", property.getValue(), sapReplaces.get(0).getIco());
                                    property.setValue(sapReplaces.get(0).getIco());
                                }
                                listOfPropeties.add(property);
                            }
                            clickboxRestApiService.updateClickboxProperties(listOfPropeties, user.getJSessionId(), institution.getLanguage());
                            // change in config and repository
                            Config.modifyInstitutionConfigProperty(institutionConfig, "institution", "sapid", sapReplaces.get(0).getSapId());
                            aisInfoDto.getRepositoryBase().updateInstitutionSapId(sapReplaces.get(0).getSapId(), institution.getCgmnumber());
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands the customer-data check to ContractService for institutions that have a SapId.
     */
    private void checkCustomerData(final ClickboxRestApiService clickboxRestApiService, final Institutions institution, final LoggedUserDto user, final Path institutionConfig) {
        if (Objects.nonNull(institution.getSapid())) {
            ContractService contractService = new ContractService();
            contractService.checkCustomerData(clickboxRestApiService, initNevilCCRestApiService(institution.isTest()), user, institution.getSapid(), institution.getLanguage());
        }
    }

    /**
     * Returns a Clickbox session for the institution, reusing the cached one in LoggedUserService
     * when possible. Without a cached entry, it logs in through LIFE or the central server and
     * opens a session with the JWT. With one, it refreshes the JWT when it expires within a
     * minute, and reuses the JSESSIONID unless that also expires within a minute, in which case it
     * opens a new session. Returns null whenever login or session creation fails.
     */
    private LoggedUserDto loginUser(final LoginInstitutionRequest loginInstitutionRequest, final LifeSdkProperties lifeSdkProperties, final LifeSdkService lifeSdkService, final ShellService shellService, final InstitutionService institutionService, final ClickboxRestApiService clickboxRestApiService) {
        if (Objects.isNull(this.loggedUserService.getLoggedUsers().get(loginInstitutionRequest.getVxinstitutionuid()))) {
            // With no central server, the login runs locally through the LIFE SDK; otherwise the
            // central server performs it.
            if (this.centralServer.isEmpty()) {
                final LoggedInstitution loggedInstitution = loginInstitution(loginInstitutionRequest, lifeSdkProperties, lifeSdkService, shellService, institutionService);
                if (Objects.nonNull(loggedInstitution)) {
                    try {
                        // The Clickbox session is opened with the JWT; a non-2xx answer or any
                        // exception gives null.
                        final ResponseEntity<LoginModel> loginModelResponseEntity = clickboxRestApiService.loginLifeUser(loggedInstitution.getJwtToken());
                        if (!loginModelResponseEntity.getStatusCode().is2xxSuccessful()) {
                            return null;
                        }
                        return createLoginSession(loggedInstitution, loginModelResponseEntity);
                    } catch (Exception e) {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                ResponseEntity<String> response = callCentralLoginInstitution(loginInstitutionRequest, lifeSdkProperties.getLifeServer());
                if (response.getStatusCode().is2xxSuccessful()) {
                    // The central server's body is parsed with Gson into a LoggedInstitution
                    // holding the JWT and the Base64 keys.
                    LoggedInstitution loggedInstitution = new Gson().fromJson(response.getBody(), LoggedInstitution.class);
                    try {
                        ResponseEntity<LoginModel> loginModelResponseEntity = clickboxRestApiService.loginLifeUser(loggedInstitution.getJwtToken());
                        if (!loginModelResponseEntity.getStatusCode().is2xxSuccessful())
                            return null;
                        return createLoginSession(loggedInstitution, loginModelResponseEntity);
                    } catch (Exception e) {
                        logger.error(String.format("loginUser - přes centrální server nelze přihlásit %s (%s)", loginInstitutionRequest.getVxinstitutionuid(), e.getMessage()));
                        return null;
                    }
                } else {
                    return null;
                }
            }
        } else {
            LoggedInstitution loggedInstitution = null;
            LoggedUserDto loggedUserDto = this.loggedUserService.getLoggedUsers().get(loginInstitutionRequest.getVxinstitutionuid());
            // check and maybe refresh JWT token
            long threshold = Instant.now().toEpochMilli() + 60 * 1000;
            if (threshold >= loggedUserDto.getJwtTokenExpiry()) {
                if (this.centralServer.isEmpty()) {
                    loggedInstitution = lifeSdkService.getLoggedInstitution(loginInstitutionRequest.getVxinstitutionuid());
                } else {
                    ResponseEntity<String> response = callCentralLoginInstitution(loginInstitutionRequest, lifeSdkProperties.getLifeServer());
                    if (response.getStatusCode().is2xxSuccessful())
                        loggedInstitution = new Gson().fromJson(response.getBody(), LoggedInstitution.class);
                }
                if (Objects.nonNull(loggedInstitution)) {
                    loggedUserDto.setJwtToken(loggedInstitution.getJwtToken());
                    // The new expiry is read from the new JWT itself.
                    loggedUserDto.setJwtTokenExpiry(Converters.getJwtExpiryEpochMilis(loggedInstitution.getJwtToken()));
                }
            }
            // check and refresh JSessionId
            threshold = Instant.now().toEpochMilli() + 60 * 1000;
            if (threshold < loggedUserDto.getJSessionIdExpiry()) {
                return loggedUserDto;
            } else {
                // A new session needs a LoggedInstitution. The one fetched by the JWT refresh is
                // reused if there is one; otherwise it is obtained now.
                if (Objects.isNull(loggedInstitution)) {
                    if (this.centralServer.isEmpty()) {
                        loggedInstitution = lifeSdkService.getLoggedInstitution(loginInstitutionRequest.getVxinstitutionuid());
                    } else {
                        ResponseEntity<String> response = callCentralLoginInstitution(loginInstitutionRequest, lifeSdkProperties.getLifeServer());
                        if (response.getStatusCode().is2xxSuccessful())
                            loggedInstitution = new Gson().fromJson(response.getBody(), LoggedInstitution.class);
                    }
                }
                if (Objects.nonNull(loggedInstitution)) {
                    try {
                        // create login session with clickbox
                        ResponseEntity<LoginModel> loginModelResponseEntity = clickboxRestApiService.loginLifeUser(loggedInstitution.getJwtToken());
                        return createLoginSession(loggedInstitution, loginModelResponseEntity);
                    } catch (Exception e) {
                        logger.error(String.format("loginUser - nelze přihlásit %s (%s)", loggedInstitution.getInstitutionUid(), e.getMessage()));
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Builds the cached user from the login response and the LoggedInstitution. The keys are
     * decoded from Base64, private and credential keys as PKCS#8 and the public key as X.509, and
     * the session id and its expiry come from cookies. Only Cookie or Set-Cookie values containing
     * "expir" in any case are kept: "JSESSIONID=x; Expires=...; Path=/" stays, while a bare "a=b"
     * is dropped. Returns null on an empty body, when no cookie is usable, or on any exception.
     */
    private LoggedUserDto createLoggedUser(final ResponseEntity<LoginModel> loginModelResponseEntity, final LoggedInstitution loggedInstitution) {
        try {
            LoginModel loginModel = loginModelResponseEntity.getBody();
            if (Objects.isNull(loginModel)) return null;
            byte[] credKey = Base64.getDecoder().decode(loggedInstitution.getCredentialKey().getBytes(StandardCharsets.UTF_8));
            ECPrivateKey credentialKey = VxCrypto.createECPrivateKey(credKey, "PKCS#8");
            byte[] privKey = Base64.getDecoder().decode(loggedInstitution.getPrivateKey().getBytes(StandardCharsets.UTF_8));
            ECPrivateKey privateKey = VxCrypto.createECPrivateKey(privKey, "PKCS#8");
            byte[] pubKey = Base64.getDecoder().decode(loggedInstitution.getPublicKey().getBytes(StandardCharsets.UTF_8));
            ECPublicKey publicKey = VxCrypto.createECPublicKey(pubKey, "X.509");
            HttpHeaders headers = loginModelResponseEntity.getHeaders();
            Map<String, String> cookiesMap = null;
            List<String> cookiesAll = new ArrayList<>();
            List<String> cookies = headers.get(HttpHeaders.COOKIE);
            List<String> cookiesSet = headers.get(HttpHeaders.SET_COOKIE);
            if (Objects.nonNull(cookies)) cookiesAll.addAll(cookies);
            if (Objects.nonNull(cookiesSet)) cookiesAll.addAll(cookiesSet);
            if (!cookiesAll.isEmpty()) {
                List<String> nCookies = new ArrayList<>();
                cookiesAll.forEach(c -> {
                    if (c.toUpperCase().contains("EXPIR")) {
                        nCookies.add(c);
                    }
                });
                cookiesMap = Cookies.createCookiesMap(nCookies);
            }
            if (Objects.isNull(cookiesMap)) return null;
            return LoggedUserDto.builder()
                    .institutionUid(loggedInstitution.getInstitutionUid())
                    .publicKey(publicKey)
                    .privateKey(privateKey)
                    .credentialKey(credentialKey)
                    .workingCredentials(loginModel.getX509Certificate())
                    .jwtToken(loggedInstitution.getJwtToken())
                    .jwtTokenExpiry(Converters.getJwtExpiryEpochMilis(loggedInstitution.getJwtToken()))
                    .jSessionId(cookiesMap.get("JSESSIONID"))
                    .jSessionIdExpiry(Converters.getExpiryEpochMilis(cookiesMap.get("Expires")))
                    .activationDate(loggedInstitution.getActivationDate())
                    .build();
        } catch (Exception e) {
            logger.error(String.format("createLoggedUser - chyba při přihlášení uživatele %s (%s)", loggedInstitution.getInstitutionUid(), e.getMessage()));
            return null;
        }
    }

    private LoggedUserDto createLoginSession(final LoggedInstitution loggedInstitution, final ResponseEntity<LoginModel> loginModelResponseEntity) {
        // Needs a Set-Cookie or Cookie header. A user that was built is stored in
        // LoggedUserService under the UID, and its session expiry is logged in Europe/Berlin time.
        // Returns that user, or null.
        if (Objects.isNull(loginModelResponseEntity.getHeaders().get(HttpHeaders.SET_COOKIE)) && Objects.isNull(loginModelResponseEntity.getHeaders().get(HttpHeaders.COOKIE))) {
            return null;
        } else {
            LoggedUserDto loggedUserDto = createLoggedUser(loginModelResponseEntity, loggedInstitution);
            if (Objects.nonNull(loggedUserDto)) {
                this.loggedUserService.putLoggedUser(loggedInstitution.getInstitutionUid(), loggedUserDto);
                // The log shows the session expiry as local time in the Europe/Berlin zone.
                String expJsession = LocalDateTime.ofInstant(Instant.ofEpochMilli(loggedUserDto.getJSessionIdExpiry()), ZoneId.of("Europe/Berlin")).toString();
                logger.info(String.format("Přihlášení uživatele - UID: %s (exp: %s)", loggedUserDto.getInstitutionUid(), expJsession));
            }
            return loggedUserDto;
        }
    }

    /**
     * Deletes the row and sets both download counters to 999, above any timer limit (240 at most).
     * Each counter therefore wraps to 1 on its next pass, and the inbox and outbox downloads run
     * then.
     */
    private void addCacheSynchronizeRequest(RepositoryBase repositoryBase, long id) {
        try {
            // The row is deleted first; if that throws, the counters stay unchanged.
            repositoryBase.deleteFromQueue(id);
            // force cache sync receive
            runDownloadIn = 999;
            runDownloadOut = 999;
        } catch (Exception e) {
            logger.error("Chyba při požadavku na synchronizaci zpráv: " + e.getMessage());
        }
    }
}
