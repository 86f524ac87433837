/*
 * Tests the queue rows a scheduler run consumes: M and D send mails, R sets or clears a read
 * state, and C syncs the cache. Two institutions are set up before each test. The mail helper
 * builds the JSON payload of M and D rows, and kept finds a sent mail by reference in the shared
 * world. Tests check the sent content, statuses, attachment and dasta rows, the inbox folder and
 * how many queue rows remain, including rows that stay after a failure and rows that are dropped.
 */
package com.cz.cgm.clickboxserver.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.World;

class MessagesTest extends SchedulerTestBase {

    @BeforeEach
    void institutions() throws Exception {
        setUpInstitution("inst-a", true);
        setUpInstitution("inst-b", true);
    }

    /**
     * Map.of accepts at most ten pairs and no null values, so this payload already uses the full
     * ten and attachments must not be null.
     */
    private static String mail(String uid, String key, String reference, String sender, String receiver, Object attachments) {
        return new Gson().toJson(Map.of("vxinstitutionuid", uid, "institutionkey", key, "reference", reference, "sender", sender, "receiver", receiver,
                "senderfirstname", "Jan", "senderlastname", "Novák", "text", "Dobrý den", "subject", "Výsledky", "attachments", attachments));
    }

    /**
     * Returns null when no sent mail has that reference.
     */
    private static World.Mail kept(String reference) {
        return world.mails.stream().filter(m -> reference.equals(m.content.get("reference"))).findFirst().orElse(null);
    }

    private static int count(String table) {
        return ais.queryForObject("SELECT count(*) FROM clickbox." + table, Integer.class);
    }

    @Test
    void queuedDastaMailIsSentWithKeysHtmlBodyAndRecords() throws Exception {
        Path report = this.server.resolve("report3.xml");
        Files.copy(Path.of("src/test/resources/dasta/report3.xml"), report);
        queue("M", mail("inst-a", "key-a", "ref-m1", "ordinace.a@clickbox.test", "laborator.b@clickbox.test",
                List.of(Map.of("fileid", "file-1", "filename", "report3.xml", "filepath", report.toString(), "temporary", true))), "S".getBytes(), "SA".getBytes(), "R".getBytes());
        // A receiver without a domain is not sent, so its row stays and the queue keeps one row.
        queue("M", mail("inst-a", "key-a", "ref-m2", "ordinace.a@clickbox.test", "laborator.b", List.of()));
        newScheduler().run(true);
        Map<String, Object> sent = kept("ref-m1").content;
        assertEquals("laborator.b@clickbox.test", sent.get("receiver"));
        assertEquals("dasta", sent.get("type"));
        String text = (String) sent.get("text");
        // The body becomes the text, two line breaks and a div with the report's results as a
        // table and the attachment names as a list.
        assertTrue(text.startsWith("Dobrý den<br><br><div>") && text.contains("<td>5.4</td><td>mmol/l</td>") && text.contains("<li>report3.xml</li>"), text);
        assertEquals(Map.of("skey", "Uw==", "skeyatt", "U0E=", "rkey", "Ug=="), sent.get("keys"));
        assertTrue(((List<?>) sent.get("attachments")).toString().contains(Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("src/test/resources/dasta/report3.xml")))));
        // The attachment was marked temporary, so its file is deleted after sending.
        assertFalse(Files.exists(report));
        assertEquals("report3.xml", ais.queryForObject("SELECT name FROM clickbox.attachments WHERE reference = 'ref-m1' AND attachment_reference = 'file-1'", String.class));
        Map<String, Object> dasta = ais.queryForMap("SELECT * FROM clickbox.dasta WHERE attachment_reference = 'file-1'");
        // The dasta row holds the receiver's CGM number and the patient data read from the report.
        assertEquals("100002", dasta.get("receiver"));
        assertEquals("8001011234", dasta.get("patient_ssn"));
        assertEquals(java.sql.Date.valueOf("1980-01-01"), dasta.get("patient_date_of_birth"));
        assertNull(kept("ref-m2"));
        assertEquals(1, count("queue"));
    }

    @Test
    void queuedPlainMailIsSentWithoutKeys() throws Exception {
        queue("D", mail("inst-a", "key-a", "ref-d1", "ordinace.a@clickbox.test", "laborator.b@clickbox.test", List.of()));
        newScheduler().run(true);
        Map<String, Object> sent = kept("ref-d1").content;
        assertEquals("Dobrý den", sent.get("text"));
        assertNull(sent.get("type"));
        // A D row without a DASTA attachment sends no type and an empty key map.
        assertEquals(Map.of(), sent.get("keys"));
        assertEquals(0, count("queue"));
    }

    @Test
    void readStateIsSetAndCleared() throws Exception {
        queue("D", mail("inst-b", "key-b", "ref-r1", "laborator.b@clickbox.test", "ordinace.a@clickbox.test", List.of()));
        // The receiver's inbox row is inserted by hand so the R row can set its read date.
        ais.update("INSERT INTO clickbox.inbox (reference, sender, receiver) VALUES ('ref-r1', 'laborator.b@clickbox.test', 'ordinace.a@clickbox.test')");
        queue("R", "{\"vxinstitutionuid\": \"inst-a\", \"institutionkey\": \"key-a\", \"reference\": \"ref-r1\"}");
        ClickboxScheduler scheduler = newScheduler();
        scheduler.run(true);
        // Status index 1 is the receiver's; only it is marked read, and the sender's entry at
        // index 0 stays unread.
        Map<String, Object> receiver = kept("ref-r1").statuses.get(1);
        assertEquals("RECEIVER", receiver.get("type"));
        assertEquals(true, receiver.get("read"));
        assertNotNull(receiver.get("readDate"));
        assertEquals(false, kept("ref-r1").statuses.get(0).get("read"));
        assertNotNull(ais.queryForObject("SELECT read_date FROM clickbox.inbox WHERE reference = 'ref-r1'", Object.class));
        assertEquals(0, count("queue"));

        // An R row with type unread clears the flag, the date and the inbox read_date again.
        queue("R", "{\"vxinstitutionuid\": \"inst-a\", \"institutionkey\": \"key-a\", \"reference\": \"ref-r1\", \"type\": \"unread\"}");
        scheduler.run(true);
        assertEquals(false, receiver.get("read"));
        assertNull(receiver.get("readDate"));
        assertNull(ais.queryForObject("SELECT read_date FROM clickbox.inbox WHERE reference = 'ref-r1'", Object.class));
    }

    @Test
    void readStateOfAnUnknownMailDropsTheRowAndTheRunGoesOn() throws Exception {
        // An R row for a reference that no mail has is dropped, and the D row after it is still
        // sent in the same run.
        queue("R", "{\"vxinstitutionuid\": \"inst-a\", \"institutionkey\": \"key-a\", \"reference\": \"ref-neznama\"}");
        queue("D", mail("inst-a", "key-a", "ref-d2", "ordinace.a@clickbox.test", "laborator.b@clickbox.test", List.of()));
        newScheduler().run(true);
        assertNotNull(kept("ref-d2"));
        assertEquals(0, count("queue"));
    }

    @Test
    void failedReadStateRequestStaysAndTheRunGoesOn() throws Exception {
        queue("D", mail("inst-b", "key-b", "ref-r3", "laborator.b@clickbox.test", "ordinace.a@clickbox.test", List.of()));
        ClickboxScheduler scheduler = newScheduler();
        scheduler.run(true);
        // the Clickbox server forgets its sessions: the read state fails once and the mail behind it drops the dead session
        world.clickboxSessions.clear();
        // The R row fails on the first run and stays queued; the second run serves it, and the D
        // row sends in between.
        queue("R", "{\"vxinstitutionuid\": \"inst-a\", \"institutionkey\": \"key-a\", \"reference\": \"ref-r3\"}");
        queue("D", mail("inst-a", "key-a", "ref-r4", "ordinace.a@clickbox.test", "laborator.b@clickbox.test", List.of()));
        scheduler.run(true);
        scheduler.run(true);
        assertEquals(true, kept("ref-r3").statuses.get(1).get("read"));
        assertNotNull(kept("ref-r4"));
        assertEquals(0, count("queue"));
    }

    @Test
    void institutionWithoutCgmNumberReceives() throws Exception {
        // inst-a has no CGM number but still receives the mail.
        ais.update("UPDATE clickbox.institutions SET cgmnumber = NULL WHERE vxinstitutionuid = 'inst-a'");
        queue("D", mail("inst-b", "key-b", "ref-n1", "laborator.b@clickbox.test", "ordinace.a@clickbox.test", List.of()));
        ClickboxScheduler scheduler = newScheduler();
        scheduler.run(true);
        scheduler.run(false);
        // A mail without attachments is downloaded as an HTML file named after its reference.
        assertTrue(Files.exists(this.server.resolve("inst-a/inbox/ref-n1.html")));
    }

    @Test
    void dastaWithADoctypeIsSentAndReceivedAsDasta() throws Exception {
        Path report = this.server.resolve("lab.xml");
        // The report gets a DOCTYPE declaring an external entity, which is then used in the body.
        Files.writeString(report, Files.readString(Path.of("src/test/resources/dasta/report3.xml"))
                .replace("?>", "?><!DOCTYPE dasta SYSTEM \"ds_dasta.dtd\" [<!ENTITY podpis SYSTEM \"podpis.txt\">]>").replace("</zprava>", "<poznamka>&podpis;</poznamka></zprava>"));
        queue("D", mail("inst-b", "key-b", "ref-x1", "laborator.b@clickbox.test", "ordinace.a@clickbox.test",
                List.of(Map.of("fileid", "file-x1", "filename", "lab.xml", "filepath", report.toString(), "temporary", false))));
        ClickboxScheduler scheduler = newScheduler();
        scheduler.run(true);
        // The results still show in the sent text, and the received copy is marked as dasta.
        assertTrue(((String) kept("ref-x1").content.get("text")).contains("<td>5.4</td>"));
        scheduler.run(false);
        assertTrue(ais.queryForObject("SELECT dasta FROM clickbox.inbox WHERE reference = 'ref-x1'", Boolean.class));
    }

    @Test
    void cacheSyncMakesTheNextInRunDownload() throws Exception {
        // Unlike MailFoldersTest, no download counter is zeroed here; the C row is what the test
        // relies on for the next run(false) to download the mail.
        ClickboxScheduler scheduler = newScheduler();
        scheduler.run(false);
        queue("D", mail("inst-b", "key-b", "ref-c1", "laborator.b@clickbox.test", "ordinace.a@clickbox.test", List.of()));
        queue("C", null);
        scheduler.run(true);
        assertEquals(0, count("queue"));
        scheduler.run(false);
        assertTrue(Files.exists(this.server.resolve("inst-a/inbox/ref-c1.html")));
    }
}
