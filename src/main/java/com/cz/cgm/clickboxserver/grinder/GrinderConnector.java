/*
 * Downloads the participant directory as JSON, saves it as participants.json under
 * data/clickbox/grinder and loads it from there into a repository. Every download goes through
 * download(), which checks that the text parses as a participant array before writing.
 * cacheParticipants() then reads the saved file back, so the repository gets what is on disk, not
 * the response held in memory. Public callers learn of a failure either as a boolean or as an HTTP
 * status.
 */
package com.cz.cgm.clickboxserver.grinder;

import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.core.ServerCoreConfig;
import com.cz.cgm.clickboxserver.repository.dto.Participants;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;

/** The participant directory of Grinder (core config grinderUrl), saved in data/clickbox/grinder and cached in the repositories. */
public class GrinderConnector {
    private static final Logger logger = LoggerFactory.getLogger(GrinderConnector.class);

    private static Path getParticipantsFile() {
        return Paths.get(Config.getServerPath(), "data", "clickbox", "grinder", "participants.json");
    }

    /**
     * Downloads and saves without caching. Any exception, bad JSON included, is logged and turned
     * into false.
     */
    public boolean downloadParticipantDirectory() {
        try {
            download();
            return true;
        } catch (Exception e) {
            logger.error("Grinder - nelze stáhnout Participant Directory: " + e.getMessage());
            return false;
        }
    }

    /** Replaces the repository's participants with the saved directory. */
    public static void cacheParticipants(RepositoryBase repositoryBase) {
        try {
            final Participants[] participants = new Gson().fromJson(Files.readString(getParticipantsFile(), StandardCharsets.UTF_8), Participants[].class);
            // A missing or unreadable file is only logged, and the repository's current
            // participants stay untouched.
            repositoryBase.replaceParticipants(Arrays.asList(participants));
        } catch (IOException e) {
            logger.error("Grinder - Participant Directory nenalezen: " + e.getMessage());
        }
    }

    /** Downloads and caches the directory: 200 with it, 503 when Grinder cannot be reached, else Grinder's status. */
    public ResponseEntity<String> callRefreshParticipantDirectory(RepositoryBase repositoryBase) {
        // cacheParticipants runs only after download returns, so the repository is not touched
        // when the download throws.
        try {
            final String participants = download();
            cacheParticipants(repositoryBase);
            return ResponseEntity.ok(participants);
        } catch (ResourceAccessException e) {
            // Reached when Grinder gives no answer at all, such as on a refused connection or a
            // timeout.
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
        } catch (RestClientResponseException e) {
            // Grinder answered with an error status, which is passed on unchanged; for example,
            // 404 is returned as 404.
            return ResponseEntity.status(e.getRawStatusCode()).build();
        } catch (IOException e) {
            // Only the saving of the file throws IOException here, so a 500 means the download
            // itself worked.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Returns false without caching when the download fails. A true result means the saved file
     * was then loaded, though a failed load is only logged.
     */
    public boolean refreshParticipantDirectoryFromQueue(RepositoryBase repositoryBase) {
        if (!downloadParticipantDirectory()) return false;
        cacheParticipants(repositoryBase);
        return true;
    }

    private String download() throws IOException {
        final String centralServer = ServerCoreConfig.GetCoreConfigVariable("add", "ereceptServerUrl");
        // A non-empty ereceptServerUrl takes precedence over grinderUrl. Both feed the same path,
        // so a base ending in /api yields .../api/grinder/participants.
        final String baseUrl = centralServer.isEmpty() ? ServerCoreConfig.GetCoreConfigVariable("add", "grinderUrl") : centralServer;
        final String participants = new RestTemplate().getForObject(baseUrl + "/grinder/participants", String.class);
        // The parsed result is discarded. Parsing only makes malformed JSON fail here, before the
        // saved file is overwritten.
        new Gson().fromJson(participants, Participants[].class);
        Files.createDirectories(getParticipantsFile().getParent());
        // The raw response text is saved as received, replacing the previous file.
        Files.writeString(getParticipantsFile(), participants, StandardCharsets.UTF_8);
        return participants;
    }
}
