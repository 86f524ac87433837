package com.cz.cgm.clickboxserver.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Captures console output so the log message for a refused login can be checked.
 */
@ExtendWith(OutputCaptureExtension.class)
class CentralServerTest extends SchedulerTestBase {

    @BeforeEach
    void institution() throws Exception {
        setUpInstitution("inst-a", true);
        setUpInstitution("inst-b", true);
        // One queued D request for inst-a. The tests check whether it leaves the queue and becomes
        // a mail.
        queue("D", "{\"vxinstitutionuid\": \"inst-a\", \"institutionkey\": \"key-a\", \"reference\": \"ref-c1\", \"sender\": \"ordinace.a@clickbox.test\", \"receiver\": \"laborator.b@clickbox.test\", \"text\": \"x\"}");
    }

    private void central(String token) throws Exception {
        writeCoreConfig(Map.of("ereceptServerUrl", standInUrl, "authToken", token, "grinderUrl", "http://localhost:9"));
    }

    @Test
    void institutionsLogInThroughTheCentralServer() throws Exception {
        central("central-token");
        newScheduler().run(false);
        assertNotNull(this.loggedUserService.getLoggedUsers().get("inst-a").getJSessionId());
        // Logging in through the central server must open no local shells.
        assertTrue(this.loggedUserService.getShells().isEmpty());
        // One Life session per institution set up above.
        assertEquals(2, world.lifeSessions.size());
        assertEquals(2, ais.queryForObject("SELECT count(*) FROM clickbox.participants", Integer.class));
    }

    @Test
    void wrongTokenSendsNothing(CapturedOutput output) throws Exception {
        central("wrong-token");
        newScheduler().run(false);
        // Both run modes are tried with the bad token. The queued row must survive and no mail may
        // go out.
        newScheduler().run(true);
        assertTrue(this.loggedUserService.getLoggedUsers().isEmpty());
        assertEquals(0, world.mails.size());
        assertEquals(1, ais.queryForObject("SELECT count(*) FROM clickbox.queue", Integer.class));
        // The log text is matched literally, so changing the message breaks this test.
        assertTrue(output.getOut().contains("Nelze se připojit na centrální server"));
    }

    @Test
    void moduleAliveIsTheCentralAnswer() throws Exception {
        central("central-token");
        newScheduler().run(false);
        Map<?, ?> alive = new Gson().fromJson(Files.readString(this.server.resolve("data/clickbox/logger/module-alive")), Map.class);
        assertEquals(true, alive.get("central"));
        assertEquals("prod", alive.get("profile"));
    }

    @Test
    void queuedMessagesGoOutThroughTheCentralServer() throws Exception {
        central("central-token");
        // A send run alone is enough; no earlier login run is needed.
        newScheduler().run(true);
        assertEquals(1, world.mails.size());
        assertEquals("laborator.b@clickbox.test", world.mails.get(0).content.get("receiver"));
        assertEquals(0, ais.queryForObject("SELECT count(*) FROM clickbox.queue", Integer.class));
    }
}
