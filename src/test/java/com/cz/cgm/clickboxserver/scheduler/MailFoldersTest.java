/*
 * Tests the file side of mail exchange between two institutions set up before each test: outbox
 * files sent to their DASTA receiver and archived, standalone mode with per-receiver outgoing and
 * per-sender inbox folders, and downloads into inboxes with delivery state, sender trash and
 * delivery notes. Tests zero the scheduler counters runDownloadIn and runDownloadOut before each
 * run whose download they check. They then compare folder contents, clickbox tables and the mails,
 * statuses and flags kept by the shared world.
 */
package com.cz.cgm.clickboxserver.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cz.cgm.clickboxserver.common.config.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import standin.World;

class MailFoldersTest extends SchedulerTestBase {
    Path configA;
    Path configB;

    @BeforeEach
    void institutions() throws Exception {
        this.configA = setUpInstitution("inst-a", true);
        this.configB = setUpInstitution("inst-b", true);
    }

    /**
     * Counts the entries of a folder under the server directory; the stream is closed because
     * Files.list holds the directory open.
     */
    private long files(String folder) throws Exception {
        try (Stream<Path> list = Files.list(this.server.resolve(folder))) {
            return list.count();
        }
    }

    /**
     * Fails unless exactly one mail was sent, then returns it.
     */
    private static World.Mail onlyMail() {
        assertEquals(1, world.mails.size());
        return world.mails.get(0);
    }

    @Test
    void outboxFilesGoToTheirDastaReceiverAtMost25ARun() throws Exception {
        ClickboxScheduler scheduler = newScheduler();
        scheduler.run(false);
        // a participant known only by the ICP does not outrank the one with the report's CGM number
        ais.update("INSERT INTO clickbox.participants (name, email, icp) VALUES ('Pobočka B', 'pobocka.b@clickbox.test', '22222222')");
        // 26 copies of the same report are put in the outbox.
        for (int i = 0; i < 26; i++) Files.copy(Path.of("src/test/resources/dasta/report3.xml"), this.server.resolve("inst-a/outbox/lab" + i + ".xml"));
        scheduler.run(true);
        // Only 25 of the 26 files are archived and sent in one run, so the run handles at most 25
        // outbox files.
        assertEquals(25, files("inst-a/archive"));
        // Every sent copy goes to the participant matching both the report's CGM number and ICP,
        // not to the branch that shares only the ICP.
        assertEquals(25, world.mails.stream().filter(m -> "laborator.b@clickbox.test".equals(m.content.get("receiver"))).count());
        // Each sent file leaves an outbox row with the sender, status SENT and the dasta flag, and
        // one dasta row per attachment.
        Map<String, Object> outbox = ais.queryForMap("SELECT * FROM clickbox.outbox WHERE filename = 'lab0.xml'");
        assertEquals("ordinace.a@clickbox.test", outbox.get("sender"));
        assertEquals("SENT", outbox.get("status"));
        assertEquals(true, outbox.get("dasta"));
        assertEquals(25, ais.queryForObject("SELECT count(*) FROM clickbox.dasta d JOIN clickbox.attachments a USING (attachment_reference)", Integer.class));

        // A report whose CGM number and ICP match no participant.
        Files.writeString(this.server.resolve("inst-a/outbox/unknown.xml"), Files.readString(Path.of("src/test/resources/dasta/report3.xml")).replace("cgm=\"100002\" icp=\"22222222\"", "cgm=\"999\" icp=\"999\""));
        scheduler.run(true);
        // The next run archives the 26th report left over from the run above, moves the unknown
        // one to the error folder, and leaves the outbox empty.
        assertEquals(26, files("inst-a/archive"));
        assertTrue(Files.exists(this.server.resolve("inst-a/error/unknown.xml")));
        assertEquals(0, files("inst-a/outbox"));
    }

    @Test
    void standaloneSendsOutgoingFoldersAndDownloadsIntoSenderFolders() throws Exception {
        // Switches the clickbox config to standalone mode. Mail for a receiver is then taken from
        // that receiver's outgoing folder, and mail from a sender is downloaded into that sender's
        // inbox folder.
        Config.modifyInstitutionConfigProperty(Config.getClickboxConfigPath(), "mode", "standalone", "1");
        Path outgoing = Files.createDirectories(this.server.resolve("to-b"));
        Config.modifyInstitutionConfigProperty(this.configA, "outgoing", "laborator.b@clickbox.test", outgoing.toString());
        Config.modifyInstitutionConfigProperty(this.configB, "inbox", "ordinace.a@clickbox.test", this.server.resolve("from-a").toString());
        Files.writeString(outgoing.resolve("zprava.txt"), "Dobrý den");
        ClickboxScheduler scheduler = newScheduler();
        scheduler.run(true);
        assertEquals("laborator.b@clickbox.test", onlyMail().content.get("receiver"));
        assertTrue(Files.exists(this.server.resolve("inst-a/archive/zprava.txt")));
        scheduler.run(false);
        assertEquals("Dobrý den", Files.readString(this.server.resolve("from-a/zprava.txt")));
        // The download lands in the per-sender folder and not in inst-b's default inbox.
        assertEquals(0, files("inst-b/inbox"));
    }

    @Test
    void inboxDeliveryStateAndTrashFollowADownload() throws Exception {
        ClickboxScheduler scheduler = newScheduler();
        scheduler.run(false);
        Files.copy(Path.of("src/test/resources/dasta/report4.xml"), this.server.resolve("inst-b/outbox/lab4.xml"));
        scheduler.run(true);
        String reference = (String) onlyMail().content.get("reference");

        // runDownloadIn is zeroed before each run(false) whose inbox download the test checks.
        setCounter("runDownloadIn", 0);
        scheduler.run(false);
        assertTrue(Files.exists(this.server.resolve("inst-a/inbox/lab4.xml")));
        Map<String, Object> inbox = ais.queryForMap("SELECT * FROM clickbox.inbox WHERE reference = ?", reference);
        assertEquals("laborator.b@clickbox.test", inbox.get("sender"));
        assertEquals(true, inbox.get("dasta"));
        // The same AIS database serves both institutions, so the patient has one dasta row from
        // sending and one from receiving.
        assertEquals(2, ais.queryForObject("SELECT count(*) FROM clickbox.dasta WHERE patient_ssn = '9052021234'", Integer.class));
        String delivered = onlyMail().deliveredDate;
        // the sender's trash job of the same run deleted the delivery note and moved its timestamp on
        assertFalse(onlyMail().inSenderTrash);
        // lastTrashTimestamp is a static map keyed by institution uid; after the trash job it
        // holds the mail's delivery date for the sender.
        Map<?, ?> timestamps = (Map<?, ?>) ReflectionTestUtils.getField(ClickboxScheduler.class, "lastTrashTimestamp");
        assertEquals(LocalDateTime.parse(delivered), timestamps.get("inst-b"));
        // The flag is set again by hand; with the timestamp already at the delivery date, the next
        // download run leaves it set.
        onlyMail().inSenderTrash = true;
        setCounter("runDownloadIn", 0);
        scheduler.run(false);
        assertTrue(onlyMail().inSenderTrash);

        // Zeroing runDownloadOut makes the next run(true) read the delivery state back into the
        // sender's outbox row.
        setCounter("runDownloadOut", 0);
        scheduler.run(true);
        assertEquals("DELIVERED", ais.queryForObject("SELECT status FROM clickbox.outbox WHERE reference = ?", String.class, reference));
        assertEquals(LocalDateTime.parse(delivered), ais.queryForObject("SELECT status_date FROM clickbox.outbox_info WHERE reference = ?", LocalDateTime.class, reference));
    }

    @Test
    void waitingDeliveryNoteMarksTheMailDelivered() throws Exception {
        // The D row sends ref-w1 and the outbox row is inserted by hand, so a later delivery note
        // finds it.
        queue("D", "{\"vxinstitutionuid\": \"inst-a\", \"institutionkey\": \"key-a\", \"reference\": \"ref-w1\", \"sender\": \"ordinace.a@clickbox.test\", \"receiver\": \"laborator.b@clickbox.test\", \"text\": \"x\"}");
        ais.update("INSERT INTO clickbox.outbox (reference, sender, receiver, status, dasta) VALUES ('ref-w1', 'ordinace.a@clickbox.test', 'laborator.b@clickbox.test', 'SENT', false)");
        ClickboxScheduler scheduler = newScheduler();
        scheduler.run(true);
        // A W row carries a delivery note: reference, timestamp, institution and the AIS it
        // belongs to.
        queue("W", "{\"reference\": \"ref-w1\", \"timestamp\": \"2026-12-10T10:00:00\", \"institution\": \"inst-a\", \"aistype\": \"POSTGRES\", \"aisurl\": \"" + AIS_URL + "\"}");
        // a note for a mail that has no outbox row is recorded and leaves the queue too
        queue("W", "{\"reference\": \"ref-nikde\", \"timestamp\": \"2026-12-10T10:00:00\", \"institution\": \"inst-a\", \"aistype\": \"POSTGRES\", \"aisurl\": \"" + AIS_URL + "\"}");
        scheduler.run(true);
        assertEquals("DELIVERED", ais.queryForObject("SELECT status FROM clickbox.outbox WHERE reference = 'ref-w1'", String.class));
        assertEquals(LocalDateTime.parse("2026-12-10T10:00:00"), ais.queryForObject("SELECT status_date FROM clickbox.outbox_info WHERE reference = 'ref-w1'", LocalDateTime.class));
        // Only the sender's status of the mail gets the delivery service status; the receiver's
        // entry at index 1 stays null.
        assertEquals("delivered@2026-12-10T10:00", onlyMail().statuses.get(0).get("serviceStatus"));
        assertNull(onlyMail().statuses.get(1).get("serviceStatus"));
        assertEquals(0, ais.queryForObject("SELECT count(*) FROM clickbox.queue", Integer.class));
    }
}
