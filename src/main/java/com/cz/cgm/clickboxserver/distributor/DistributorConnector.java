/*
 * Talks to the Distributor over HTTP and reads the files kept in data/clickbox/distributor under
 * the server path. Version lists come back as raw text. A downloaded file is written into that
 * folder under its code name. The static readers take CLICKBOX_SERVERS and version from the same
 * folder. The Distributor base URL is read from the core config on every request, so a changed
 * distributorUrl takes effect without a restart.
 */
package com.cz.cgm.clickboxserver.distributor;

import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.core.ServerCoreConfig;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/** Data files that the Distributor (core config distributorUrl) hands out, kept in data/clickbox/distributor. */
public class DistributorConnector {
    /**
     * One RestTemplate per connector instance, shared by both Distributor calls.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    private static Path getDistributorDir() {
        return Paths.get(Config.getServerPath(), "data", "clickbox", "distributor");
    }

    /** {"prod": url, "test": url} of the Clickbox REST server from CLICKBOX_SERVERS; empty when missing. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getClickboxServerSettings() {
        try {
            // Gson reads the JSON object into a raw Map, and an empty file or a JSON null gives
            // null, hence the check below. A missing file and malformed JSON both end in an empty
            // map.
            final Map<String, String> settings = new Gson().fromJson(Files.readString(getDistributorDir().resolve("CLICKBOX_SERVERS"), StandardCharsets.UTF_8), Map.class);
            return Objects.isNull(settings) ? new HashMap<>() : settings;
        } catch (IOException | RuntimeException e) {
            return new HashMap<>();
        }
    }

    /**
     * The number goes out as the Invoke request header; callers pass these headers to both
     * Distributor calls.
     */
    public static HttpHeaders createHeadersForDistributor(int invoke) {
        final HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("Invoke", String.valueOf(invoke));
        return httpHeaders;
    }

    public ResponseEntity<String> getDistributorVersions(HttpHeaders httpHeaders, String product) {
        // The product fills the {product} template variable, so RestTemplate URL-encodes it. The
        // default error handler raises an exception on 4xx and 5xx answers.
        return this.restTemplate.exchange(ServerCoreConfig.GetCoreConfigVariable("add", "distributorUrl") + "/versions/{product}", HttpMethod.GET, new HttpEntity<>(httpHeaders), String.class, product);
    }

    /** Downloads one version of a data file and saves it in the distributor folder. */
    public ResponseEntity<Resource> getDistributorVersion(HttpHeaders httpHeaders, String code, String version) throws IOException {
        final ResponseEntity<Resource> response = this.restTemplate.exchange(ServerCoreConfig.GetCoreConfigVariable("add", "distributorUrl") + "/files/{code}/{version}", HttpMethod.GET, new HttpEntity<>(httpHeaders), Resource.class, code, version);
        // Only a 2xx answer with a body is saved, and the response is returned either way so the
        // caller can read the status.
        if (response.getStatusCode().is2xxSuccessful() && Objects.nonNull(response.getBody())) {
            Files.createDirectories(getDistributorDir());
            // The whole body is read into memory and written to a file named after the code,
            // replacing any earlier file of that name.
            Files.write(getDistributorDir().resolve(code), response.getBody().getInputStream().readAllBytes());
        }
        return response;
    }

    /** Version of the saved data files; null when none was saved. */
    public static String getFileVersion() {
        try {
            // Surrounding whitespace is trimmed, so a file holding 12 followed by a newline
            // answers "12".
            return Files.readString(getDistributorDir().resolve("version")).trim();
        } catch (IOException e) {
            return null;
        }
    }
}
