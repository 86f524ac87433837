package com.cz.cgm.clickboxapi.common.service;

import com.cgm.life.client.Shell;
import com.cz.cgm.clickboxapi.common.properties.LifeSdkProperties;

import java.util.Map;
import java.util.Objects;

/** LIFE shells of the institutions of one LIFE server (production or test), kept in the shared map. */
public class ShellService {
    private final Map<String, Shell> shells;
    private final boolean isTest;

    public ShellService(Map<String, Shell> shells, boolean isTest) {
        this.shells = shells;
        this.isTest = isTest;
    }

    /** A new shell; kept for the institution uid, not kept when uid is null. */
    public Shell newShell(String uid) {
        final Shell shell = new Shell(new LifeSdkProperties(this.isTest).getLifeServer());
        if (Objects.nonNull(uid)) {
            final Shell old = this.shells.put(key(uid), shell);
            if (Objects.nonNull(old)) old.dispose();
        }
        return shell;
    }

    public Shell getShell(String uid) {
        return this.shells.get(key(uid));
    }

    public boolean isShellAvailableAndLoggedIn(String uid) {
        final Shell shell = getShell(uid);
        return Objects.nonNull(shell) && shell.isLoggedIn();
    }

    /** Disposes and forgets every shell of this LIFE server. */
    public void disposeAll() {
        final String prefix = key("");
        this.shells.keySet().stream().filter(k -> k.startsWith(prefix)).forEach(k -> {
            final Shell shell = this.shells.remove(k);
            if (Objects.nonNull(shell)) shell.dispose();
        });
    }

    private String key(String uid) {
        return (this.isTest ? "test:" : "prod:") + uid;
    }
}
