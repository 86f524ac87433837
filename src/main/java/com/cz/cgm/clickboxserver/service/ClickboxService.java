/*
 * Handles an institution's side of Clickbox: building the REST client, registering institutions in
 * LIFE, removing them from the local config and writing Clickbox properties. getSession is the
 * hub. Property updates first obtain a JSESSIONID from it. It reuses the session kept in
 * LoggedUserService while more than a minute remains. Otherwise it logs the institution into LIFE
 * if needed, then into Clickbox with a LIFE JWT. The REST client is built once in the constructor,
 * with the proxy and the Clickbox server settings read from the distributor folder at that moment.
 */
package com.cz.cgm.clickboxserver.service;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.common.exception.ClickboxException;
import com.cz.cgm.clickboxapi.common.properties.LifeSdkProperties;
import com.cz.cgm.clickboxapi.common.service.LifeSdkService;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.dto.LoginModel;
import com.cz.cgm.clickboxapi.institution.InstitutionService;
import com.cz.cgm.clickboxapi.restapi.util.Cookies;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.distributor.DistributorConnector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class ClickboxService {
    private final ShellService shellService;
    private final boolean isTest;
    private final LoggedUserService loggedUserService;
    private final ClickboxRestApiService clickboxRestApiService;

    public ClickboxService(ShellService shellService, boolean isTest, String proxy, String centralServer, LoggedUserService loggedUserService) {
        this.shellService = shellService;
        this.isTest = isTest;
        this.loggedUserService = loggedUserService;
        // CLICKBOX_SERVERS is read once here, so a later change to that file needs a new
        // ClickboxService. A missing file passes an empty map.
        this.clickboxRestApiService = new ClickboxRestApiService(shellService, isTest, centralServer, createRestTemplate(proxy), DistributorConnector.getClickboxServerSettings());
    }

    public boolean isTest() {
        return this.isTest;
    }

    /** A RestTemplate that goes through the core config's httpsProxy (host:port) when one is set. */
    public static RestTemplate createRestTemplate(String proxy) {
        final SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        // A null proxy, or one without a colon, leaves the factory with no proxy. For example,
        // proxy.local:3128 splits into host proxy.local and port 3128. The port is trimmed, so a
        // trailing newline does no harm, while a non-numeric port throws NumberFormatException.
        if (Objects.nonNull(proxy) && proxy.contains(":")) {
            final String[] hostPort = proxy.split(":");
            requestFactory.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1].trim()))));
        }
        return new RestTemplate(requestFactory);
    }

    /** Removes the institution's [config] entry and renames its config so that it no longer ends in .config; an error text or null. */
    public static String cleanInstitution(String uid) {
        try {
            final Path clickboxConfig = Config.getClickboxConfigPath();
            // The [config] entry is removed before the file is moved. If the move fails, the entry
            // is already gone and the error text is returned.
            Config.removeInstitutionFromClickboxConfigFile(uid);
            final Path institutionConfig = clickboxConfig.resolveSibling(uid + ".config");
            if (Files.exists(institutionConfig)) {
                // Renaming to uid.config.removed keeps the file. REPLACE_EXISTING lets an
                // institution be removed again after an earlier removal left such a file. A
                // missing institution config is no error.
                Files.move(institutionConfig, clickboxConfig.resolveSibling(uid + ".config.removed"), StandardCopyOption.REPLACE_EXISTING);
            }
            return null;
        } catch (IOException | RuntimeException e) {
            // Both I/O and runtime failures become a message naming the uid; null signals success.
            return String.format("Instituci %s nelze vyřadit: %s", uid, e.getMessage());
        }
    }

    /** Registers a new institution in LIFE; answers its uid and key. */
    public Map<String, String> registerInstitution(String email, String name) {
        return this.shellService.newShell(null).getAccountService().registerInstitution(email, name);
    }

    /**
     * Sets the map's properties (vxinstitutionuid and institutionkey among them) at Clickbox, updating those the
     * institution has and creating the others; logs the institution in when it has no session. Answers the properties.
     */
    public ClickboxPropertyDto[] updateClickboxInstitutionProperties(Map<String, Object> properties) {
        // String.valueOf turns a missing uid or key into the text null instead of failing.
        final String uid = String.valueOf(properties.get("vxinstitutionuid"));
        // A missing language stays null rather than becoming the text null.
        final String language = Objects.isNull(properties.get("language")) ? null : String.valueOf(properties.get("language"));
        final String jSessionId = getSession(uid, String.valueOf(properties.get("institutionkey")));
        // The current properties are copied into a mutable list. Matched entries are edited in
        // place and reused for the update call.
        final List<ClickboxPropertyDto> existing = new ArrayList<>(Arrays.asList(this.clickboxRestApiService.getClickboxProperties(jSessionId)));
        final List<ClickboxPropertyDto> updated = new ArrayList<>();
        final List<ClickboxPropertyDto> created = new ArrayList<>();
        properties.forEach((name, value) -> {
            // Null values are skipped, so they neither clear nor create a property.
            if (Objects.isNull(value)) return;
            // Whole-number Doubles lose their fraction, so 42.0 becomes 42 while 1.5 stays 1.5.
            // Any other type is turned into text as it is.
            final String text = value instanceof Double && (Double) value % 1 == 0 ? String.valueOf(((Double) value).longValue()) : String.valueOf(value);
            // Names match case-insensitively and the first match wins, so vxInstitutionUid updates
            // an existing vxinstitutionuid.
            final ClickboxPropertyDto property = existing.stream().filter(p -> p.getProperty().equalsIgnoreCase(name)).findFirst().orElse(null);
            if (Objects.nonNull(property)) {
                property.setValue(text);
                updated.add(property);
            } else {
                final ClickboxPropertyDto newProperty = new ClickboxPropertyDto();
                // New properties are tied to the institution by setting the uid as their CGM
                // number.
                newProperty.setCgmNumber(uid);
                newProperty.setProperty(name);
                newProperty.setValue(text);
                created.add(newProperty);
            }
        });
        // Updates go before creations. Each is sent as one batch, and only when non-empty. The
        // properties are then read again, so the answer shows the server's state.
        if (!updated.isEmpty()) this.clickboxRestApiService.updateClickboxProperties(updated, jSessionId, language);
        if (!created.isEmpty()) this.clickboxRestApiService.createClickboxProperties(created, jSessionId, language);
        return this.clickboxRestApiService.getClickboxProperties(jSessionId);
    }

    /** The institution's Clickbox session: the kept one while valid, else a new login (LIFE, then Clickbox). */
    public String getSession(String uid, String institutionKey) {
        final LoggedUserDto user = this.loggedUserService.getLoggedUsers().get(uid);
        // A kept session counts only if it expires more than 60000 ms from now. With expiry at
        // now+90s it is reused; with now+30s a new login follows.
        if (Objects.nonNull(user) && user.getJSessionIdExpiry() > Instant.now().toEpochMilli() + 60 * 1000) {
            return user.getJSessionId();
        }
        // The LIFE login runs only when no logged-in shell exists for the uid, and only then is
        // the institution key used.
        if (!this.shellService.isShellAvailableAndLoggedIn(uid)) {
            new InstitutionService(this.shellService).loginInstitution(uid, institutionKey, new LifeSdkProperties(this.isTest).getLifeServer());
        }
        // The Clickbox login uses a JWT that LIFE issues for the uid.
        final ResponseEntity<LoginModel> login = this.clickboxRestApiService.loginLifeUser(new LifeSdkService(this.shellService).getJwtToken(uid));
        final List<String> cookies = login.getHeaders().get(HttpHeaders.SET_COOKIE);
        // A login answer without Set-Cookie headers raises ClickboxException.
        if (Objects.isNull(cookies)) throw new ClickboxException("Clickbox - přihlášení instituce " + uid + " bez session");
        // The new JSESSIONID is returned without being put into LoggedUserService.
        return Cookies.createCookiesMap(cookies).get("JSESSIONID");
    }
}
