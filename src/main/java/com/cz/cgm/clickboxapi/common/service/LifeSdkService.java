/*
 * Reads an institution's LIFE session data from the shell that ShellService keeps under its uid.
 * The single getters pass the shell's values straight through. getLoggedInstitution first checks
 * that a logged-in shell exists, then refreshes its token and copies the token, the Base64-encoded
 * keys and the activation date into a LoggedInstitution.
 */
package com.cz.cgm.clickboxapi.common.service;

import com.cgm.life.client.Shell;
import com.cz.cgm.clickboxapi.institution.exchange.LoggedInstitution;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Objects;

/** Token, keys and activation date of the institutions logged in to LIFE. */
public class LifeSdkService {
    private final ShellService shellService;

    public LifeSdkService(ShellService shellService) {
        this.shellService = shellService;
    }

    public String getJwtToken(String uid) {
        // Needs a shell for uid: with none, this getter and the ones below throw
        // NullPointerException.
        return this.shellService.getShell(uid).getJwtToken();
    }

    public PublicKey getPublicKey(String uid) {
        return this.shellService.getShell(uid).getPublicKey();
    }

    public PrivateKey getCredentialKey(String uid) {
        return this.shellService.getShell(uid).getCredentialKey();
    }

    public PrivateKey getPrivateKey(String uid) {
        return this.shellService.getShell(uid).getPrivateKey();
    }

    public String getActivationDate(String uid) {
        return this.shellService.getShell(uid).getActivationDate();
    }

    /** The logged institution with a refreshed JWT; null when it has no LIFE session. */
    public LoggedInstitution getLoggedInstitution(String uid) {
        final Shell shell = this.shellService.getShell(uid);
        // No shell, or a shell that is not logged in, gives null before any refresh is tried.
        if (Objects.isNull(shell) || !shell.isLoggedIn()) return null;
        try {
            // The refresh runs first, so the JWT copied below is the renewed one.
            shell.refreshToken();
            final LoggedInstitution loggedInstitution = new LoggedInstitution();
            loggedInstitution.setInstitutionUid(uid);
            loggedInstitution.setJwtToken(shell.getJwtToken());
            // Each key is stored as the Base64 text of its getEncoded bytes.
            loggedInstitution.setPublicKey(Base64.getEncoder().encodeToString(shell.getPublicKey().getEncoded()));
            loggedInstitution.setCredentialKey(Base64.getEncoder().encodeToString(shell.getCredentialKey().getEncoded()));
            loggedInstitution.setPrivateKey(Base64.getEncoder().encodeToString(shell.getPrivateKey().getEncoded()));
            loggedInstitution.setActivationDate(shell.getActivationDate());
            return loggedInstitution;
        } catch (Exception e) {
            return null;
        }
    }
}
