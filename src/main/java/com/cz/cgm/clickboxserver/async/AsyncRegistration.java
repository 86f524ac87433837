/*
 * Registers a new institution in four steps: it checks the e-mail, has ClickboxService register
 * the institution in LIFE, stores an Institutions row in the AIS repository database reached
 * through ServletLookup, and writes the institution's default config file. The LIFE uid and key
 * always reach the answer once LIFE registration has succeeded. If storing the row fails, the
 * config file is still written and the answer is 202, carrying both the uid and key and the
 * database message.
 */
package com.cz.cgm.clickboxserver.async;

import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.core.ServletLookup;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.util.RepositoryBase;
import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;

import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;

/**
 * Async REGISTRATION: a new institution registered in LIFE, with its row (registration metadata = base64 JSON of the
 * request's properties), its config and [config] entry; the next runs activate it.
 */
public class AsyncRegistration {
    public ResponseEntity<Map<String, String>> institutionRegistration(Map<String, Object> request, Map<String, Object> headers, ClickboxService clickboxService, String proxy, String centralServer) {
        final String email = value(request, "email");
        // A missing or empty email stops the method before any remote call, and the answer is 400
        // with a Czech message.
        if (Objects.isNull(email) || email.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("error", "Chybí e-mail instituce"));
        }
        final Map<String, String> registered;
        try {
            // The name falls back to the e-mail when the request has none. ResourceAccessException
            // extends RestClientException, so its catch must come first: an unreachable server
            // maps to 503 with no body, and any other REST error maps to 500 with its message.
            registered = clickboxService.registerInstitution(email, Objects.toString(value(request, "name"), email));
        } catch (ResourceAccessException e) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
        } catch (RestClientException e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(Map.of("error", e.getMessage()));
        }
        // uid and key are read from the map returned by registerInstitution; Map.of in the answers
        // rejects null values, so both must be present.
        final String uid = registered.get("uid");
        final String key = registered.get("key");
        // The test flag as the text "true" or "false", as the config file expects.
        final String test = String.valueOf(clickboxService.isTest());
        final ServletLookup servletLookup = new ServletLookup();
        String error = null;
        try {
            // init opens the lookup database connection; the finally block's destroy closes it
            // whether or not the insert succeeds.
            servletLookup.init();
            // The data source is chosen from the X-CGM-AISURL and X-CGM-AISTYPE headers, and
            // getDataSourceFromUrlType opens and closes a test connection, so an unreachable
            // database shows up here as SQLException.
            final RepositoryBase repositoryBase = new RepositoryBase(servletLookup.getDataSourceFromUrlType(value(headers, "X-CGM-AISURL"), value(headers, "X-CGM-AISTYPE")));
            final Institutions institution = new Institutions();
            institution.setVxinstitutionuid(uid);
            institution.setInstitutionkey(key);
            institution.setSapid(value(request, "sapid"));
            institution.setCgmnumber(value(request, "cgmnumber"));
            institution.setEmail(email);
            institution.setLanguage(value(request, "language"));
            // The row is stored as active and LIFE-registered at once, with the current local time
            // as its registration date.
            institution.setTest(clickboxService.isTest());
            institution.setActive(true);
            institution.setLifeRegistered(true);
            institution.setLifeRegistrationDate(LocalDateTime.now());
            if (Objects.nonNull(request.get("properties"))) {
                // The properties, whatever their JSON shape, are serialised by Gson and stored as
                // base64 of their UTF-8 bytes; for example {"a":"b"} is stored as eyJhIjoiYiJ9.
                institution.setRegistrationMetadata(Base64.getEncoder().encodeToString(new Gson().toJson(request.get("properties")).getBytes(StandardCharsets.UTF_8)));
            }
            repositoryBase.addToInstitutions(institution);
        } catch (SQLException | DataAccessException e) {
            // registered in LIFE already: the config keeps the uid and key, and the answer hands them on with the error
            error = String.valueOf(e.getMessage());
        } finally {
            servletLookup.destroy();
        }
        // This call runs after the finally block, so the config file is written both when the row
        // was stored and when storing it failed.
        Config.createInstitutionDefaultConfigFile(value(request, "sapid"), value(request, "cgmnumber"), uid, key, email, value(request, "language"), test, value(request, "inbox"), value(request, "outbox"), null);
        // The answer is 202 instead of an error status, so the caller still receives the uid and
        // key together with the database message.
        if (Objects.nonNull(error)) return ResponseEntity.status(HttpStatus.ACCEPTED).body(Map.of("vxinstitutionuid", uid, "institutionkey", key, "error", error));
        return ResponseEntity.ok(Map.of("vxinstitutionuid", uid, "institutionkey", key));
    }

    /**
     * Returns the text of a map entry through String.valueOf, or null when the entry is absent or
     * mapped to null; for example a number 5 becomes "5".
     */
    private static String value(Map<String, Object> map, String name) {
        return Objects.isNull(map.get(name)) ? null : String.valueOf(map.get(name));
    }
}
