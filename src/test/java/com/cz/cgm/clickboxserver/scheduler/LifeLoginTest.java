/*
 * Tests ClickboxScheduler.loginInstitution against Life, cleanup of institutions deactivated
 * there, logout of every shell on destroy, and JWT refresh during a run. The login helper builds
 * new services for each call over the shells held by loggedUserService. The shared world's
 * lifeSessions list therefore shows whether a shell was reused or a new Life session was opened.
 */
package com.cz.cgm.clickboxserver.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.clickboxapi.common.properties.LifeSdkProperties;
import com.cz.cgm.clickboxapi.common.service.LifeSdkService;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.common.util.Converters;
import com.cz.cgm.clickboxapi.crypto.VxCrypto;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.institution.InstitutionService;
import com.cz.cgm.clickboxapi.institution.exchange.LoggedInstitution;
import com.cz.cgm.clickboxapi.institution.exchange.LoginInstitutionRequest;
import com.cz.cgm.clickboxserver.common.config.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class LifeLoginTest extends SchedulerTestBase {

    /**
     * Builds a login request and fresh services over the scheduler's shared shell list. Only the
     * shell list carries state from one call to the next.
     */
    private LoggedInstitution login(ClickboxScheduler scheduler, String uid, String key) {
        ShellService shellService = new ShellService(this.loggedUserService.getShells(), false);
        LoginInstitutionRequest request = new LoginInstitutionRequest();
        request.setVxinstitutionuid(uid);
        request.setInstitutionkey(key);
        return scheduler.loginInstitution(request, new LifeSdkProperties(false), new LifeSdkService(shellService), shellService, new InstitutionService(shellService));
    }

    @Test
    void loginInstitutionAnswersTokenAndKeysAndReusesTheShell() throws Exception {
        ClickboxScheduler scheduler = newScheduler();
        LoggedInstitution first = login(scheduler, "inst-a", "key-a");
        assertEquals("inst-a", first.getInstitutionUid());
        // The JWT expiry read from the token lies in the future, and the three keys decode as
        // PKCS#8 private and X.509 public EC keys.
        assertTrue(Converters.getJwtExpiryEpochMilis(first.getJwtToken()) > System.currentTimeMillis());
        assertNotNull(VxCrypto.createECPrivateKey(Base64.getDecoder().decode(first.getPrivateKey()), "PKCS#8"));
        assertNotNull(VxCrypto.createECPrivateKey(Base64.getDecoder().decode(first.getCredentialKey()), "PKCS#8"));
        assertNotNull(VxCrypto.createECPublicKey(Base64.getDecoder().decode(first.getPublicKey()), "X.509"));
        assertEquals("2026-01-15T10:00:00", first.getActivationDate());
        // A second login with the same uid and key returns the same public key and still only one
        // Life session exists, so the shell is reused.
        assertEquals(first.getPublicKey(), login(scheduler, "inst-a", "key-a").getPublicKey());
        assertEquals(1, world.lifeSessions.size());

        // A wrong key gives null instead of an exception.
        assertNull(login(scheduler, "inst-b", "wrong"));
    }

    @Test
    void institutionDeactivatedInLifeIsCleaned() throws Exception {
        Path config = setUpInstitution("inst-b", true);
        // The institution is marked inactive in Life after its config was set up, so the login
        // fails and its local setup is cleaned.
        world.institution("inst-b").active = false;
        assertNull(login(newScheduler(), "inst-b", "key-b"));
        assertEquals("", Config.getConfigVariable(Config.getClickboxConfigPath(), "config", "inst-b"));
        assertFalse(Files.exists(config));
        // The config file is renamed with a .removed suffix, not deleted, and its clickbox entry
        // is cleared.
        assertTrue(Files.exists(config.resolveSibling("inst-b.config.removed")));
    }

    @Test
    void destroyLogsOutEveryShell() throws Exception {
        setUpInstitution("inst-a", true);
        ClickboxScheduler scheduler = newScheduler();
        scheduler.run(false);
        // The run opened one session for inst-a; a second shell created with the flag true logs in
        // inst-b, so two sessions exist before destroy.
        ShellService testShells = new ShellService(this.loggedUserService.getShells(), true);
        new InstitutionService(testShells).loginInstitution("inst-b", "key-b", "test");
        assertEquals(2, world.lifeSessions.size());
        scheduler.destroy();
        assertEquals(0, world.lifeSessions.size());
        assertTrue(this.loggedUserService.getShells().isEmpty());
    }

    @Test
    void expiredJwtIsRefreshedFromTheLifeSession() throws Exception {
        setUpInstitution("inst-a", true);
        ClickboxScheduler scheduler = newScheduler();
        scheduler.run(false);
        LoggedUserDto user = this.loggedUserService.getLoggedUsers().get("inst-a");
        String oldToken = user.getJwtToken();
        // An expiry of 0 marks the token as expired, and the next token Life issues lives 7200
        // seconds.
        user.setJwtTokenExpiry(0);
        world.jwtSeconds = 7200;
        scheduler.run(false);
        assertNotEquals(oldToken, user.getJwtToken());
        // 3600 * 1000 ms is one hour, so the new expiry must come from the longer-lived token and
        // not from the old one. The session count stays 1, so the refresh used the existing Life
        // session.
        assertTrue(user.getJwtTokenExpiry() > System.currentTimeMillis() + 3600 * 1000);
        assertEquals(1, world.lifeSessions.size());
    }
}
