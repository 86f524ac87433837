/*
 * Logs institutions in to LIFE and out again through ShellService, which keeps each shell under
 * the institution's uid.
 */
package com.cz.cgm.clickboxapi.institution;

import com.cz.cgm.clickboxapi.common.service.ShellService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstitutionService {
    private static final Logger logger = LoggerFactory.getLogger(InstitutionService.class);
    private final ShellService shellService;

    public InstitutionService(ShellService shellService) {
        this.shellService = shellService;
    }

    /** Logs the institution in to LIFE in a kept shell; throws when LIFE refuses. */
    public void loginInstitution(String uid, String key, String lifeServer) {
        // newShell stores the new shell for uid and disposes any earlier one before login runs. A
        // refused login therefore still leaves the new, not-logged-in shell stored.
        this.shellService.newShell(uid).login(uid, key);
        logger.info(String.format("LIFE - instituce %s přihlášena na %s", uid, lifeServer));
    }

    public void logoutAllInstitutions() {
        // Disposes only the shells of this service's server, test or prod.
        this.shellService.disposeAll();
    }
}
