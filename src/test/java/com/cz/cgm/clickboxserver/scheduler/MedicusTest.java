/*
 * Tests the scheduler against a Medicus AIS kept in a separate JDBC database table,
 * CLICKBOX_MESSAGES. A run sends rows that belong to an institution set up in the lookup database,
 * writes the reference and sent date back to each sent row, and records the outbox in the lookup
 * database. A later W delivery note writes the delivery date back. The table is cleared and seeded
 * before each test with a message for inst-a with an attached report, and one for inst-x, which no
 * test sets up.
 */
package com.cz.cgm.clickboxserver.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import standin.World;

class MedicusTest extends SchedulerTestBase {
    /**
     * Direct access to the Medicus database; the scheduler reaches the same database through the
     * AIS registration.
     */
    JdbcTemplate medicus;

    @BeforeEach
    void medicusDatabase() throws Exception {
        this.medicus = new JdbcTemplate(new DriverManagerDataSource(medicusUrl()));
        this.medicus.update("DELETE FROM CLICKBOX_MESSAGES");
        // Row 1 carries a report as CONTENT with a file name; row 2 belongs to an institution that
        // is never set up.
        this.medicus.update("INSERT INTO CLICKBOX_MESSAGES (ID, INSTITUTION, RECEIVER, SUBJECT, BODY, FILENAME, CONTENT) VALUES (1, 'inst-a', 'laborator.b@clickbox.test', 'Výsledky', 'Posíláme výsledky', 'lab.xml', ?)",
                (Object) Files.readAllBytes(Path.of("src/test/resources/dasta/report3.xml")));
        this.medicus.update("INSERT INTO CLICKBOX_MESSAGES (ID, INSTITUTION, RECEIVER, SUBJECT, BODY) VALUES (2, 'inst-x', 'laborator.b@clickbox.test', 'Cizí', 'Jiná instituce')");
    }

    @Test
    void medicusMessagesAreSentAndDeliveryDateWrittenBack() throws Exception {
        // registerAis(true) and setting up inst-a on lookup tie the institution to the Medicus
        // AIS.
        registerAis(true);
        setUpInstitution("inst-a", true, lookup);
        ClickboxScheduler scheduler = newScheduler();
        scheduler.run(true);
        assertEquals(1, world.mails.size());
        World.Mail mail = world.mails.get(0);
        assertEquals("laborator.b@clickbox.test", mail.content.get("receiver"));
        assertEquals("Posíláme výsledky", mail.content.get("text"));
        // A message with an attached report is sent as a dasta mail.
        assertEquals("dasta", mail.content.get("type"));
        Map<String, Object> row = this.medicus.queryForMap("SELECT REFERENCE, SENT_DATE FROM CLICKBOX_MESSAGES WHERE ID = 1");
        assertEquals(mail.content.get("reference"), row.get("REFERENCE"));
        assertNotNull(row.get("SENT_DATE"));
        assertEquals(List.of(Map.of("filename", "lab.xml", "dasta", true)), lookup.queryForList("SELECT filename, dasta FROM clickbox.outbox WHERE reference = ?", row.get("REFERENCE")));
        // Row 2 keeps a null reference because its institution is not set up.
        assertEquals(null, this.medicus.queryForObject("SELECT REFERENCE FROM CLICKBOX_MESSAGES WHERE ID = 2", String.class));

        // The delivery note is inserted straight into the lookup queue with aistype MEDICUS and
        // the Medicus URL, as raw bytes of the JSON.
        lookup.update("INSERT INTO clickbox.queue (type, request) VALUES ('W', ?)", ("{\"reference\": \"" + row.get("REFERENCE") + "\", \"timestamp\": \"2026-12-10T11:30:00\", \"institution\": \"inst-a\", "
                + "\"aistype\": \"MEDICUS\", \"aisurl\": \"" + medicusUrl() + "\"}").getBytes());
        scheduler.run(true);
        assertEquals(LocalDateTime.parse("2026-12-10T11:30:00"), this.medicus.queryForObject("SELECT DELIVERY_DATE FROM CLICKBOX_MESSAGES WHERE ID = 1", LocalDateTime.class));
        assertEquals("DELIVERED", lookup.queryForObject("SELECT status FROM clickbox.outbox WHERE reference = ?", String.class, row.get("REFERENCE")));
        // Handling the note sends no further mail.
        assertEquals(1, world.mails.size());
    }

    @Test
    void refusedMessageIsLeftUnsentAndTheOthersGoOut() throws Exception {
        // Row 0 comes before row 1 and names a receiver the test expects to be refused.
        this.medicus.update("INSERT INTO CLICKBOX_MESSAGES (ID, INSTITUTION, RECEIVER, SUBJECT, BODY) VALUES (0, 'inst-a', 'nikdo@clickbox.test', 'Neznámý', 'Nedoručitelné')");
        registerAis(true);
        setUpInstitution("inst-a", true, lookup);
        newScheduler().run(true);
        // The refused row keeps a null reference, and row 1 after it is still sent.
        assertEquals(null, this.medicus.queryForObject("SELECT REFERENCE FROM CLICKBOX_MESSAGES WHERE ID = 0", String.class));
        assertNotNull(this.medicus.queryForObject("SELECT REFERENCE FROM CLICKBOX_MESSAGES WHERE ID = 1", String.class));
        assertEquals(1, world.mails.size());
    }

    @Test
    void unreachableFirebirdSkipsOnlyThatAis() throws Exception {
        // The Medicus URL is registered with its port changed, so that database cannot be reached.
        registerAis(medicusUrl().replace("3050", "3059"));
        setUpInstitution("inst-a", true, lookup);
        setUpInstitution("inst-b", true);
        Files.writeString(this.server.resolve("inst-b/outbox/zprava.txt"), "Dobrý den");
        newScheduler().run(true);
        // With that AIS registered, inst-b's outbox file ends in its error folder, row 1 is not
        // sent, and no mail at all goes out.
        assertTrue(Files.exists(this.server.resolve("inst-b/error/zprava.txt")));
        assertEquals(null, this.medicus.queryForObject("SELECT REFERENCE FROM CLICKBOX_MESSAGES WHERE ID = 1", String.class));
        assertEquals(0, world.mails.size());
    }
}
