package com.cz.cgm.clickboxserver.repository.util;

import com.cz.cgm.clickboxserver.repository.dto.Attachments;
import com.cz.cgm.clickboxserver.repository.dto.Dasta;
import com.cz.cgm.clickboxserver.repository.dto.Inbox;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.Outbox;
import com.cz.cgm.clickboxserver.repository.dto.OutboxInfo;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;
import com.cz.cgm.clickboxserver.repository.dto.Participants;
import com.cz.cgm.clickboxserver.repository.dto.Queue;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/** The clickbox schema of an AIS database. */
public class RepositoryBase {
    /**
     * Must list the same columns in the same order as INSTITUTION_VALUES. Both are reused as the
     * INSERT lists and as the UPDATE row constructor.
     */
    private static final String INSTITUTION_COLUMNS = "vxinstitutionuid, institutionkey, sapid, cgmnumber, email, language, test, active, "
            + "life_registered, life_registration_date, life_activated, life_activation_date, superpin_created, clickbox_activated, "
            + "clickbox_activation_date, clickbox_activation_link, clickbox_activation_link_date, registration_metadata, registration_protocol";
    /**
     * Names here are Institutions bean properties, not column names: lifeRegistered fills
     * life_registered.
     */
    private static final String INSTITUTION_VALUES = ":vxinstitutionuid, :institutionkey, :sapid, :cgmnumber, :email, :language, :test, :active, "
            + ":lifeRegistered, :lifeRegistrationDate, :lifeActivated, :lifeActivationDate, :superpinCreated, :clickboxActivated, "
            + ":clickboxActivationDate, :clickboxActivationLink, :clickboxActivationLinkDate, :registrationMetadata, :registrationProtocol";
    private final JdbcTemplate jdbcTemplate;
    private final NamedParameterJdbcTemplate namedJdbcTemplate;

    public RepositoryBase(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        // The named template wraps the same JdbcTemplate, so both use one data source.
        this.namedJdbcTemplate = new NamedParameterJdbcTemplate(this.jdbcTemplate);
    }

    /** 1 when the database holds clickbox.institutions, else 0 (also when it cannot be reached). */
    public int checkIfClickboxSchemaAndInstitutionsTableExists() {
        try {
            Integer count = this.jdbcTemplate.queryForObject("SELECT count(*) FROM information_schema.tables WHERE table_schema = 'clickbox' AND table_name = 'institutions'", Integer.class);
            return Objects.nonNull(count) && count > 0 ? 1 : 0;
        } catch (DataAccessException e) {
            // Any data access failure, an unreachable database included, is reported like a
            // missing table. Callers cannot tell the two apart.
            return 0;
        }
    }

    public int countInstitutions() {
        Integer count = this.jdbcTemplate.queryForObject("SELECT count(*) FROM clickbox.institutions", Integer.class);
        return Objects.isNull(count) ? 0 : count;
    }

    public List<Institutions> getInstitutionsActiveDistinctSapId() {
        // DISTINCT ON needs the ORDER BY to start with sapid. Ordering next by id keeps the
        // lowest-id active row per SAP id. Null and empty SAP ids are left out.
        return this.jdbcTemplate.query("SELECT DISTINCT ON (sapid) * FROM clickbox.institutions WHERE active AND sapid IS NOT NULL AND sapid <> '' ORDER BY sapid, id", new BeanPropertyRowMapper<>(Institutions.class));
    }

    public List<Institutions> getInstitutionsAllActive() {
        return this.jdbcTemplate.query("SELECT * FROM clickbox.institutions WHERE active ORDER BY id", new BeanPropertyRowMapper<>(Institutions.class));
    }

    public List<Institutions> getInstitutionByUID(String uid) {
        // Empty list when the uid is unknown; more than one row if the uid is stored twice.
        return this.jdbcTemplate.query("SELECT * FROM clickbox.institutions WHERE vxinstitutionuid = ?", new BeanPropertyRowMapper<>(Institutions.class), uid);
    }

    public void updateInstitutionsNullTest() {
        // Turns unknown test flags into false so later boolean reads get a value.
        this.jdbcTemplate.update("UPDATE clickbox.institutions SET test = false WHERE test IS NULL");
    }

    public void updateInstitutionStatus(String uid, boolean active) {
        this.jdbcTemplate.update("UPDATE clickbox.institutions SET active = ? WHERE vxinstitutionuid = ?", active, uid);
    }

    public void addToInstitutions(Institutions institution) {
        this.namedJdbcTemplate.update("INSERT INTO clickbox.institutions (" + INSTITUTION_COLUMNS + ") VALUES (" + INSTITUTION_VALUES + ")", new BeanPropertySqlParameterSource(institution));
    }

    public void updateInstitutions(Institutions institution) {
        // Rewrites every listed column, the uid included. A null bean property overwrites the
        // stored value with NULL.
        this.namedJdbcTemplate.update("UPDATE clickbox.institutions SET (" + INSTITUTION_COLUMNS + ") = (" + INSTITUTION_VALUES + ") WHERE vxinstitutionuid = :vxinstitutionuid", new BeanPropertySqlParameterSource(institution));
    }

    public void updateInstitutionSapId(String sapId, String cgmNumber) {
        // Sets the SAP id on every row with that CGM number, active or not.
        this.jdbcTemplate.update("UPDATE clickbox.institutions SET sapid = ? WHERE cgmnumber = ?", sapId, cgmNumber);
    }

    public void addToQueue(Queue queue) {
        this.jdbcTemplate.update("INSERT INTO clickbox.queue (type, request, skey, skeyatt, rkey) VALUES (?, ?, ?, ?, ?)", queue.getType(), queue.getRequest(), queue.getSkey(), queue.getSkeyatt(), queue.getRkey());
    }

    public List<Queue> getQueueAll() {
        return this.jdbcTemplate.query("SELECT * FROM clickbox.queue ORDER BY id", new BeanPropertyRowMapper<>(Queue.class));
    }

    public void deleteFromQueue(long id) {
        this.jdbcTemplate.update("DELETE FROM clickbox.queue WHERE id = ?", id);
    }

    public void addToOutbox(Outbox outbox) {
        // The status is stored as the enum constant's name, so renaming a constant changes what is
        // written. A null status throws before anything is inserted.
        this.jdbcTemplate.update("INSERT INTO clickbox.outbox (reference, sender, receiver, filename, date, status, dasta) VALUES (?, ?, ?, ?, ?, ?, ?)",
                outbox.getReference(), outbox.getSender(), outbox.getReceiver(), outbox.getFilename(), outbox.getDate(), outbox.getStatus().name(), outbox.isDasta());
    }

    public List<Outbox> getOutboxByReference(String sender, String reference) {
        return this.jdbcTemplate.query("SELECT * FROM clickbox.outbox WHERE sender = ? AND reference = ?", new BeanPropertyRowMapper<>(Outbox.class), sender, reference);
    }

    /** Records a status of a sent mail and sets it on its outbox row. */
    public void addToOutboxInfo(OutboxInfo outboxInfo, boolean isDasta) {
        // Two separate statements. Unless the caller holds a transaction, a failing UPDATE leaves
        // this history row in place.
        this.jdbcTemplate.update("INSERT INTO clickbox.outbox_info (reference, status, status_date) VALUES (?, ?, ?)", outboxInfo.getReference(), outboxInfo.getStatus().name(), outboxInfo.getStatusDate());
        // Matches every outbox row with this reference and DASTA flag, whatever the sender.
        this.jdbcTemplate.update("UPDATE clickbox.outbox SET status = ? WHERE reference = ? AND dasta = ?", outboxInfo.getStatus().name(), outboxInfo.getReference(), isDasta);
    }

    public void updateOutboxStatus(String reference, OutboxStatus status, LocalDateTime date, boolean isDasta) {
        final OutboxInfo outboxInfo = new OutboxInfo();
        outboxInfo.setReference(reference);
        outboxInfo.setStatus(status);
        outboxInfo.setStatusDate(date);
        addToOutboxInfo(outboxInfo, isDasta);
    }

    public void addToInbox(Inbox inbox) {
        this.jdbcTemplate.update("INSERT INTO clickbox.inbox (reference, sender, receiver, subject, date, dasta) VALUES (?, ?, ?, ?, ?, ?)",
                inbox.getReference(), inbox.getSender(), inbox.getReceiver(), inbox.getSubject(), inbox.getDate(), inbox.isDasta());
    }

    public void updateInboxReadDates(String reference, LocalDateTime readDate) {
        // Sets the read date on every inbox row with that reference.
        this.jdbcTemplate.update("UPDATE clickbox.inbox SET read_date = ? WHERE reference = ?", readDate, reference);
    }

    public void addToAttachments(Attachments attachments) {
        // The parameter names follow JavaBeans naming: a getter getERepositoryFileId gives the
        // property ERepositoryFileId, with its capitals kept. A lower-case e would not resolve.
        this.namedJdbcTemplate.update("INSERT INTO clickbox.attachments (reference, attachment_reference, date, name, e_repository_file_id, e_repository_repo) "
                + "VALUES (:reference, :attachmentReference, :date, :name, :ERepositoryFileId, :ERepositoryRepo)", new BeanPropertySqlParameterSource(attachments));
    }

    public void addToDasta(Dasta dasta) {
        this.namedJdbcTemplate.update("INSERT INTO clickbox.dasta (attachment_reference, version, sender, sender_icp, receiver, receiver_icp, file_name, priority, "
                + "report_number, report_type, patient_first_name, patient_last_name, patient_prefix, patient_suffix, patient_ssn, patient_sex, patient_id_lo_is, "
                + "patient_date_of_birth) VALUES (:attachmentReference, :version, :sender, :senderIcp, :receiver, :receiverIcp, :fileName, :priority, :reportNumber, "
                + ":reportType, :patientFirstName, :patientLastName, :patientPrefix, :patientSuffix, :patientSsn, :patientSex, :patientIdLoIs, :patientDateOfBirth)",
                new BeanPropertySqlParameterSource(dasta));
    }

    /** Replaces the cached participant directory. */
    public void replaceParticipants(List<Participants> participants) {
        // Delete and insert are not atomic by themselves. A reader in between sees an empty
        // directory, and an empty list leaves the table empty.
        this.jdbcTemplate.update("DELETE FROM clickbox.participants");
        this.jdbcTemplate.batchUpdate("INSERT INTO clickbox.participants (name, email, cgm_number, icp) VALUES (?, ?, ?, ?)", participants, participants.size(),
                (ps, p) -> {
                    ps.setString(1, p.getName());
                    ps.setString(2, p.getEmail());
                    ps.setString(3, p.getCgmNumber());
                    ps.setString(4, p.getIcp());
                });
    }

    /** E-mail of the participant with that CGM number or, failing that, ICP; null when unknown. */
    public String getParticipantEmail(String cgmNumber, String icp) {
        // A CGM match sorts before an ICP-only match; rows whose cgm_number is NULL sort last.
        // With a null cgmNumber only the ICP can match.
        return this.jdbcTemplate.query("SELECT email FROM clickbox.participants WHERE cgm_number = ? OR icp = ? ORDER BY (cgm_number = ?) DESC NULLS LAST LIMIT 1",
                rs -> rs.next() ? rs.getString(1) : null, cgmNumber, icp, cgmNumber);
    }

    public void replaceContract(String sapId, String dataType, String content) {
        // Delete-then-insert keeps at most one contract per SAP id and data type. The date is the
        // server's local time at the call.
        this.jdbcTemplate.update("DELETE FROM clickbox.contracts WHERE sapid = ? AND data_type = ?", sapId, dataType);
        this.jdbcTemplate.update("INSERT INTO clickbox.contracts (sapid, data_type, content, date) VALUES (?, ?, ?, ?)", sapId, dataType, content, LocalDateTime.now());
    }
}
