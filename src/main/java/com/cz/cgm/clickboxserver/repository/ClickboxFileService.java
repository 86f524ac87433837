/*
 * Moves mail between an institution's folders, its AIS repository and the Clickbox REST service.
 * Outgoing files are parsed as DASTA, sent, recorded as Outbox, Attachments and Dasta rows, and
 * moved to the archive or error folder. For sent mails, the delivery states are polled. Incoming
 * mails are written to disk, recorded and marked delivered at Clickbox. Medicus messages are read
 * from a Firebird table, sent with the given keys, and stamped with their reference and sent date,
 * and later with their delivery date.
 */
package com.cz.cgm.clickboxserver.repository;

import com.cz.cgm.clickboxapi.api.ClickboxRestApiService;
import com.cz.cgm.clickboxapi.api.exchange.AttachmentsRequest;
import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.dto.ContactDto;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.dto.MailDto;
import com.cz.cgm.clickboxserver.common.config.Config;
import com.cz.cgm.clickboxserver.common.util.HtmlCreator;
import com.cz.cgm.clickboxserver.core.AisInfoDto;
import com.cz.cgm.clickboxserver.core.ServerUtils;
import com.cz.cgm.clickboxserver.dasta.dto.Report;
import com.cz.cgm.clickboxserver.firebird.MedicusConnector;
import com.cz.cgm.clickboxserver.repository.dto.Attachments;
import com.cz.cgm.clickboxserver.repository.dto.Dasta;
import com.cz.cgm.clickboxserver.repository.dto.Inbox;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.Outbox;
import com.cz.cgm.clickboxserver.repository.dto.OutboxInfo;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;
import com.cz.cgm.clickboxserver.service.ClickboxService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;

/** The mail folders of an institution (outbox, archive, error, inbox) and Medicus's messages, exchanged through Clickbox. */
public class ClickboxFileService {
    private static final Logger logger = LoggerFactory.getLogger(ClickboxFileService.class);
    /**
     * Its repository receives every row that recordSentMail and recordAttachment write, even when
     * a public method also takes its own aisInfoDto.
     */
    private final AisInfoDto aisInfoDto;
    private final ClickboxRestApiService clickboxRestApiService;

    public ClickboxFileService(AisInfoDto aisInfoDto, ClickboxRestApiService clickboxRestApiService) {
        this.aisInfoDto = aisInfoDto;
        this.clickboxRestApiService = clickboxRestApiService;
    }

    /** Map with "report" (a Report) when the file is a DASTA report, without it otherwise. */
    public static Map<String, Object> parseDasta(Path path, boolean logErrors) {
        // Stays empty when the file is not XML or its root is not dasta, so callers test
        // get("report") for null to tell DASTA files from other files.
        final Map<String, Object> parsed = new HashMap<>();
        try {
            final DocumentBuilderFactory factory = ServerUtils.newDocumentBuilderFactory();
            // Namespace-aware parsing makes getLocalName return the unprefixed name; a
            // non-namespace-aware parser returns null there, and every file would be rejected.
            factory.setNamespaceAware(true);
            final DocumentBuilder builder = factory.newDocumentBuilder();
            // DefaultHandler's error and warning methods do nothing, so recoverable parse errors
            // are not printed; fatal errors still throw and end in the catch.
            builder.setErrorHandler(new DefaultHandler());
            final Document document = builder.parse(path.toFile());
            final Element root = document.getDocumentElement();
            // A root of dasta in any namespace or prefix is accepted, for example ds:dasta; any
            // other root returns the empty map.
            if (!"dasta".equals(root.getLocalName())) return parsed;
            final Report report = new Report();
            report.setVersion(root.getAttribute("verze_ds"));
            report.setFileName(path.getFileName().toString());
            report.setPriority(root.getAttribute("priorita"));
            report.setReportType(root.getAttribute("typ_odesm"));
            // child searches every descendant in any namespace, not only direct children, and
            // takes the first match.
            final Element message = child(root, "zprava");
            report.setReportNumber(Objects.isNull(message) ? null : message.getAttribute("cislo"));
            // A missing odesilatel or prijemce still gives a Party with null fields, so later
            // calls such as getReceiver().getCgmNumber() need no null check.
            report.setSender(party(child(root, "odesilatel")));
            report.setReceiver(party(child(root, "prijemce")));
            final Element patientElement = child(root, "pacient");
            final Report.Patient patient = new Report.Patient();
            if (Objects.nonNull(patientElement)) {
                patient.setPatientFirstName(patientElement.getAttribute("jmeno"));
                patient.setPatientLastName(patientElement.getAttribute("prijmeni"));
                patient.setPatientPrefix(patientElement.getAttribute("titul_pred"));
                patient.setPatientSuffix(patientElement.getAttribute("titul_za"));
                patient.setPatientSSN(patientElement.getAttribute("rodcis"));
                patient.setPatientSex(patientElement.getAttribute("pohlavi"));
                patient.setPatientIdLoIs(patientElement.getAttribute("id"));
                // getAttribute returns "" for a missing attribute, so the other fields become ""
                // in that case; only the birth date is kept as null, so that recordAttachment can
                // skip parsing it.
                patient.setPatientDateOfBirth(patientElement.hasAttribute("dat_dn") ? patientElement.getAttribute("dat_dn") : null);
            }
            report.setPatient(patient);
            parsed.put("report", report);
        } catch (Exception e) {
            // Errors are logged only when logErrors is set; the report is put into the map last,
            // so a failure at any step returns the empty map.
            if (logErrors) logger.error(String.format("DASTA - soubor %s nelze načíst: %s", path, e.getMessage()));
        }
        return parsed;
    }

    private static Element child(Element parent, String name) {
        // With "*" the namespace is ignored and only the local name must match; item(0) is null
        // when nothing matches, and casting null is allowed.
        return (Element) parent.getElementsByTagNameNS("*", name).item(0);
    }

    private static Report.Party party(Element element) {
        final Report.Party party = new Report.Party();
        if (Objects.nonNull(element)) {
            party.setCgmNumber(element.getAttribute("cgm"));
            party.setIcp(element.getAttribute("icp"));
        }
        return party;
    }

    /**
     * Sends one file of an outbox folder to the receiver (the DASTA receiver from the participant directory when null)
     * and moves it to the archive folder, or to the error folder when it has no known receiver. False when sending failed.
     */
    public boolean sendOutboxFile(Path institutionConfig, Path file, LoggedUserDto user, String receiver, boolean isTest, List<ContactDto> contacts) {
        // A non-DASTA file gives a null report; such a file is sent only when a receiver was
        // passed in.
        final Report report = (Report) parseDasta(file, false).get("report");
        String mailReceiver = receiver;
        if (Objects.isNull(mailReceiver) && Objects.nonNull(report)) {
            // The receiver's address comes from the participant directory by the report's receiver
            // CGM number and ICP; a null result sends the file to the error folder below.
            mailReceiver = this.aisInfoDto.getRepositoryBase().getParticipantEmail(report.getReceiver().getCgmNumber(), report.getReceiver().getIcp());
        }
        try {
            // With no receiver, the file is moved to the error folder and true is returned; false
            // is left for failed sending and exceptions.
            if (Objects.isNull(mailReceiver)) {
                logger.error(String.format("Outbox - nenalezen příjemce souboru %s", file));
                moveTo(file, Config.getBoxPath(institutionConfig, "error"));
                return true;
            }
            final String sender = Config.getConfigVariable(institutionConfig, "institution", "email");
            final AttachmentsRequest attachment = new AttachmentsRequest();
            // The file id and the mail reference are fresh random UUIDs; downloadOutbox later
            // matches delivery states to Outbox rows by this reference.
            attachment.setFileid(UUID.randomUUID().toString());
            attachment.setFilename(file.getFileName().toString());
            attachment.setFilepath(file.toString());
            final SendMailRequest sendMailRequest = new SendMailRequest();
            sendMailRequest.setReference(UUID.randomUUID().toString());
            sendMailRequest.setSender(sender);
            sendMailRequest.setReceiver(mailReceiver);
            sendMailRequest.setSubject(file.getFileName().toString());
            sendMailRequest.setAttachments(List.of(attachment));
            if (Objects.nonNull(report)) sendMailRequest.setType("dasta");
            // A DASTA version starting with 04 selects the DASTA 4 stylesheet, and anything else
            // DASTA 3; a missing verze_ds attribute gives "" and so DASTA 3.
            final String reportHtml = Objects.isNull(report) ? "" : new HtmlCreator().createHtmlBodyFromXsl(file.toString(), report.getVersion().startsWith("04"));
            // The body is the report HTML, empty for non-DASTA files or failed transforms,
            // followed by <br> and the escaped attachment list.
            sendMailRequest.setText(reportHtml + HtmlCreator.createHtmlListOfAttachments(List.of(attachment.getFilename())));
            // getContact may add to contacts, so later files sent with the same list reuse
            // contacts already looked up.
            final ContactDto contact = getContact(user, mailReceiver, contacts);
            // On a non-2xx answer nothing is recorded, the file stays where it is, and false is
            // returned.
            if (!this.clickboxRestApiService.sendMail(sendMailRequest, user, contact, contacts, new HashMap<>()).getStatusCode().is2xxSuccessful()) {
                return false;
            }
            // The rows are recorded before the file is moved, so if the move fails the rows remain
            // and the catch returns false.
            recordSentMail(sendMailRequest, attachment.getFileid(), file.getFileName().toString(), report);
            moveTo(file, Config.getBoxPath(institutionConfig, "archive"));
            return true;
        } catch (Exception e) {
            // Any exception from reading config, calling REST, recording or moving is logged and
            // answered with false.
            logger.error(String.format("Outbox - chyba při odesílání %s: %s", file, e.getMessage()));
            return false;
        }
    }

    /**
     * Looks the address up in the contacts list first, by exact case-sensitive match, and then
     * asks Clickbox with the user's session. A contact found that way is appended to the list, so
     * a non-null list must be mutable.
     */
    private ContactDto getContact(LoggedUserDto user, String mailAddress, List<ContactDto> contacts) {
        if (Objects.nonNull(contacts)) {
            for (ContactDto contact : contacts) {
                // mailAddress must not be null; sendOutboxFile calls this only after checking it.
                if (mailAddress.equals(contact.getMailAddress())) return contact;
            }
        }
        final ContactDto contact = this.clickboxRestApiService.getContact(user.getJSessionId(), mailAddress);
        if (Objects.nonNull(contacts) && Objects.nonNull(contact)) contacts.add(contact);
        return contact;
    }

    /**
     * Writes one Outbox row with status SENT and the DASTA flag. When an attachment id exists, it
     * also writes that attachment's rows, stamped with the same time.
     */
    private void recordSentMail(SendMailRequest sendMailRequest, String attachmentReference, String fileName, Report report) {
        final LocalDateTime now = LocalDateTime.now();
        final Outbox outbox = new Outbox();
        outbox.setReference(sendMailRequest.getReference());
        outbox.setSender(sendMailRequest.getSender());
        outbox.setReceiver(sendMailRequest.getReceiver());
        outbox.setFilename(fileName);
        outbox.setDate(now);
        outbox.setStatus(OutboxStatus.SENT);
        outbox.setDasta(Objects.nonNull(report));
        this.aisInfoDto.getRepositoryBase().addToOutbox(outbox);
        // Medicus messages without CONTENT pass null here and get only the Outbox row.
        if (Objects.nonNull(attachmentReference)) recordAttachment(sendMailRequest.getReference(), attachmentReference, fileName, report, now);
    }

    /**
     * Writes an Attachments row linking the mail reference to the attachment id. For a DASTA
     * report, it also copies the report head and patient into a Dasta row.
     */
    private void recordAttachment(String reference, String attachmentReference, String fileName, Report report, LocalDateTime date) {
        final Attachments attachments = new Attachments();
        attachments.setReference(reference);
        attachments.setAttachmentReference(attachmentReference);
        attachments.setDate(date);
        attachments.setName(fileName);
        this.aisInfoDto.getRepositoryBase().addToAttachments(attachments);
        // Non-DASTA attachments stop after the Attachments row.
        if (Objects.isNull(report)) return;
        final Dasta dasta = new Dasta();
        dasta.setAttachmentReference(attachmentReference);
        dasta.setVersion(report.getVersion());
        dasta.setSender(report.getSender().getCgmNumber());
        dasta.setSenderIcp(report.getSender().getIcp());
        dasta.setReceiver(report.getReceiver().getCgmNumber());
        dasta.setReceiverIcp(report.getReceiver().getIcp());
        dasta.setFileName(report.getFileName());
        dasta.setPriority(report.getPriority());
        dasta.setReportNumber(report.getReportNumber());
        dasta.setReportType(report.getReportType());
        // parseDasta always sets a patient, so getPatient is non-null here.
        dasta.setPatientFirstName(report.getPatient().getPatientFirstName());
        dasta.setPatientLastName(report.getPatient().getPatientLastName());
        dasta.setPatientPrefix(report.getPatient().getPatientPrefix());
        dasta.setPatientSuffix(report.getPatient().getPatientSuffix());
        dasta.setPatientSsn(report.getPatient().getPatientSSN());
        dasta.setPatientSex(report.getPatient().getPatientSex());
        dasta.setPatientIdLoIs(report.getPatient().getPatientIdLoIs());
        try {
            if (Objects.nonNull(report.getPatient().getPatientDateOfBirth())) {
                // The birth date is expected as yyyy-MM-dd. SimpleDateFormat is lenient, so
                // 1980-13-01 rolls over to 1981-01-01, and text it cannot parse leaves the date
                // unset without failing the row.
                dasta.setPatientDateOfBirth(new SimpleDateFormat("yyyy-MM-dd").parse(report.getPatient().getPatientDateOfBirth()));
            }
        } catch (ParseException ignored) {
        }
        this.aisInfoDto.getRepositoryBase().addToDasta(dasta);
    }

    /**
     * Creates the target folder when it is missing and replaces any file of the same name there.
     */
    private static Path moveTo(Path file, Path folder) throws IOException {
        Files.createDirectories(folder);
        return Files.move(file, folder.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Delivery states of the sent mails: a mail its receiver downloaded becomes DELIVERED with its date. */
    public void downloadOutbox(boolean isTest, AisInfoDto aisInfoDto, LoggedUserDto user, Path institutionConfig) {
        // The sender address from the config restricts the Outbox lookup to this institution's
        // rows.
        final String sender = Config.getConfigVariable(institutionConfig, "institution", "email");
        final MailDto[] sentMails = this.clickboxRestApiService.getOutbox(user.getJSessionId());
        // A null answer from getOutbox means nothing is processed.
        if (Objects.isNull(sentMails)) return;
        for (MailDto mail : sentMails) {
            // Mails with no delivered date are not yet delivered and are skipped.
            if (Objects.isNull(mail.getDeliveredDate())) continue;
            final List<Outbox> outboxList = aisInfoDto.getRepositoryBase().getOutboxByReference(sender, mail.getReference());
            // Only the first matching row is checked; a mail with no local row, or one already
            // DELIVERED, is skipped, so repeated polls write each delivery only once.
            if (outboxList.isEmpty() || OutboxStatus.DELIVERED.equals(outboxList.get(0).getStatus())) continue;
            final OutboxInfo outboxInfo = new OutboxInfo();
            outboxInfo.setReference(mail.getReference());
            outboxInfo.setStatus(OutboxStatus.DELIVERED);
            // The delivered date must be an ISO local date-time such as yyyy-MM-ddTHH:mm:ss; a
            // value with an offset or any other format throws DateTimeParseException out of the
            // method, which ends the loop.
            outboxInfo.setStatusDate(LocalDateTime.parse(mail.getDeliveredDate()));
            // For a Medicus AIS, the delivery date is also written to the Firebird message row;
            // getAisType must not be null here.
            if (aisInfoDto.getAisType().equalsIgnoreCase("MEDICUS")) doMedicusSetDelivery(aisInfoDto, outboxInfo);
            // The row's DASTA flag is passed along with the delivered state.
            aisInfoDto.getRepositoryBase().addToOutboxInfo(outboxInfo, outboxList.get(0).isDasta());
            logger.info(String.format("Outbox - zpráva %s doručena %s", mail.getReference(), mail.getDeliveredDate()));
        }
    }

    /**
     * Writes new mail into the inbox folder (standalone: the sender's folder of the [inbox] section), records it with
     * its attachments and DASTA reports, and marks it delivered at Clickbox.
     */
    public void downloadInbox(Institutions institution, AisInfoDto aisInfoDto, ClickboxService clickboxService, LoggedUserDto user, Path inboxPath, Path institutionConfig, boolean standalone) throws IOException {
        // In standalone mode the [inbox] section maps sender addresses to folders; otherwise the
        // map is empty and every mail goes to inboxPath.
        final Map<String, String> inboxOverrides = standalone ? Config.getConfigVariablesByName(institutionConfig, "inbox") : Map.of();
        final MailDto[] mails = this.clickboxRestApiService.getInbox(user.getJSessionId());
        if (Objects.isNull(mails)) return;
        for (MailDto mail : mails) {
            // A sender without an entry uses inboxPath; for example, with an entry for sender S,
            // S's mail goes to the folder that entry names.
            final Path folder = inboxOverrides.containsKey(mail.getSender()) ? Paths.get(inboxOverrides.get(mail.getSender())) : inboxPath;
            Files.createDirectories(folder);
            final LocalDateTime now = LocalDateTime.now();
            boolean isDasta = false;
            // A mail without attachments is saved as <reference>.html holding its text, or an
            // empty file when the text is null.
            if (Objects.isNull(mail.getAttachments()) || mail.getAttachments().isEmpty()) {
                Files.writeString(folder.resolve(mail.getReference() + ".html"), Objects.toString(mail.getText(), ""), StandardCharsets.UTF_8);
            } else {
                for (MailDto.Attachment attachment : mail.getAttachments()) {
                    // getFileName drops any directory part of the sent name, so a name such as
                    // ../x.xml is written as x.xml inside the folder.
                    Path file = folder.resolve(Paths.get(attachment.getFilename()).getFileName());
                    // An existing file is not overwritten; the reference is put in front instead,
                    // so report.xml becomes R_report.xml for reference R. If that name also
                    // exists, Files.write replaces it.
                    if (Files.exists(file)) file = folder.resolve(mail.getReference() + "_" + file.getFileName());
                    // Content arrives base64-encoded; invalid base64 throws
                    // IllegalArgumentException out of the method before the mail is recorded or
                    // marked.
                    Files.write(file, Base64.getDecoder().decode(attachment.getContent()));
                    // Each written attachment is parsed; a single DASTA attachment marks the whole
                    // mail as DASTA.
                    final Report report = (Report) parseDasta(file, false).get("report");
                    isDasta = isDasta || Objects.nonNull(report);
                    // Attachment and Dasta rows go through this.aisInfoDto, while the Inbox row
                    // below uses the aisInfoDto parameter.
                    recordAttachment(mail.getReference(), attachment.getFileid(), attachment.getFilename(), report, now);
                }
            }
            final Inbox inbox = new Inbox();
            inbox.setReference(mail.getReference());
            inbox.setSender(mail.getSender());
            // The receiver is the institution's own address from its row, not a value taken from
            // the mail.
            inbox.setReceiver(institution.getEmail());
            inbox.setSubject(mail.getSubject());
            inbox.setDate(now);
            inbox.setDasta(isDasta);
            aisInfoDto.getRepositoryBase().addToInbox(inbox);
            // The mail is marked delivered only after its files and Inbox row are written; an
            // exception earlier in this iteration leaves it unmarked.
            this.clickboxRestApiService.setDelivered(user.getJSessionId(), mail.getReference());
            logger.info(String.format("Inbox - přijata zpráva %s od %s do %s", mail.getReference(), mail.getSender(), folder));
        }
    }

    /** Deletes the delivery notes newer than the last timestamp from the trash; answers the newest timestamp. */
    public LocalDateTime removeDeliveryNotesFromTrash(LoggedUserDto user, LocalDateTime lastTimestamp) {
        // With no last timestamp, the comparison starts from LocalDateTime.MIN. The result is the
        // newest deleted note's date, or the input when nothing newer was deleted.
        LocalDateTime newest = Objects.isNull(lastTimestamp) ? LocalDateTime.MIN : lastTimestamp;
        final MailDto[] trash = this.clickboxRestApiService.getTrash(user.getJSessionId());
        if (Objects.isNull(trash)) return newest;
        for (MailDto note : trash) {
            // Only notes of type delivery are touched; other trash entries stay.
            if (!"delivery".equals(note.getType())) continue;
            final LocalDateTime date = LocalDateTime.parse(note.getDate());
            // The test is strictly after, so a note at exactly lastTimestamp is kept; for example,
            // with last 10:00 and notes at 09:00 and 10:30, only 10:30 is deleted and 10:30 is
            // returned.
            if (Objects.isNull(lastTimestamp) || date.isAfter(lastTimestamp)) {
                this.clickboxRestApiService.deleteFromTrash(user.getJSessionId(), note.getReference());
                if (date.isAfter(newest)) newest = date;
            }
        }
        return newest;
    }

    /**
     * Sends the messages that Medicus queued for the institution (messageId null: all unsent; resend: also those sent
     * before) with the given keys, marks each with its reference and date and records it in outbox.
     */
    public void doMedicus(Institutions institution, AisInfoDto aisInfoDto, Integer messageId, byte[] skey, byte[] skeyatt, byte[] rkey, ClickboxService clickboxService, ClickboxRestApiService clickboxRestApiService, boolean resend) {
        // An unreachable database ends the method; the connector has already logged the error.
        final Connection connection = new MedicusConnector(aisInfoDto.getAisUrl()).getFBConnection();
        if (Objects.isNull(connection)) return;
        // try-with-resources also closes the connection obtained above. Without resend, only rows
        // with no REFERENCE are selected, and messageId is appended as an int literal: resend
        // false with id 7 adds AND REFERENCE IS NULL AND ID = 7.
        try (connection; PreparedStatement select = connection.prepareStatement("SELECT ID, RECEIVER, SUBJECT, BODY, FILENAME, CONTENT FROM CLICKBOX_MESSAGES WHERE INSTITUTION = ?"
                + (resend ? "" : " AND REFERENCE IS NULL") + (Objects.isNull(messageId) ? "" : " AND ID = " + messageId.intValue()) + " ORDER BY ID")) {
            select.setString(1, institution.getVxinstitutionuid());
            // All rows are buffered and the ResultSet closed before any UPDATE runs on the same
            // connection.
            final List<Object[]> rows = new ArrayList<>();
            try (ResultSet resultSet = select.executeQuery()) {
                while (resultSet.next()) {
                    rows.add(new Object[]{resultSet.getInt(1), resultSet.getString(2), resultSet.getString(3), resultSet.getString(4), resultSet.getString(5), resultSet.getBytes(6)});
                }
            }
            // With no queued messages, the method returns before opening a Clickbox session.
            if (rows.isEmpty()) return;
            // One session for the institution serves every message of this run.
            final LoggedUserDto user = LoggedUserDto.builder().jSessionId(clickboxService.getSession(institution.getVxinstitutionuid(), institution.getInstitutionkey())).build();
            // The three key arrays reach sendMail under the names rkey, skey and skeyatt; HashMap
            // keeps null arrays as null entries.
            final Map<String, byte[]> keys = new HashMap<>();
            keys.put("rkey", rkey);
            keys.put("skey", skey);
            keys.put("skeyatt", skeyatt);
            for (Object[] row : rows) {
                final SendMailRequest sendMailRequest = new SendMailRequest();
                sendMailRequest.setReference(UUID.randomUUID().toString());
                sendMailRequest.setSender(institution.getEmail());
                sendMailRequest.setReceiver((String) row[1]);
                sendMailRequest.setSubject((String) row[2]);
                // A null BODY is sent as empty text.
                sendMailRequest.setText(Objects.toString(row[3], ""));
                Path temporary = null;
                AttachmentsRequest attachment = null;
                Report report = null;
                // Only a row with CONTENT gets an attachment; the content is written to a
                // temporary file because the attachment request carries a file path.
                if (Objects.nonNull(row[5])) {
                    temporary = Files.createTempFile("medicus", ".att");
                    Files.write(temporary, (byte[]) row[5]);
                    attachment = new AttachmentsRequest();
                    attachment.setFileid(UUID.randomUUID().toString());
                    // A null FILENAME gives the attachment the name priloha.
                    attachment.setFilename(Objects.toString(row[4], "priloha"));
                    attachment.setFilepath(temporary.toString());
                    attachment.setTemporary(true);
                    sendMailRequest.setAttachments(List.of(attachment));
                    // The temporary file is parsed like an outbox file, and a DASTA report sets
                    // the mail type to dasta.
                    report = (Report) parseDasta(temporary, false).get("report");
                    if (Objects.nonNull(report)) sendMailRequest.setType("dasta");
                }
                try {
                    // contact and contacts are null for Medicus messages; a non-2xx answer leaves
                    // the row unchanged and therefore still unsent.
                    if (clickboxRestApiService.sendMail(sendMailRequest, user, null, null, keys).getStatusCode().is2xxSuccessful()) {
                        // Reference and sent date are stored for each row right after a successful
                        // send, so a later run without resend skips that row.
                        try (PreparedStatement update = connection.prepareStatement("UPDATE CLICKBOX_MESSAGES SET REFERENCE = ?, SENT_DATE = ? WHERE ID = ?")) {
                            update.setString(1, sendMailRequest.getReference());
                            update.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
                            update.setInt(3, (Integer) row[0]);
                            update.executeUpdate();
                        }
                        // parseDasta set the report's file name to the temporary file's name; here
                        // it is replaced with the attachment name stored in the Dasta row.
                        if (Objects.nonNull(report)) report.setFileName(attachment.getFilename());
                        recordSentMail(sendMailRequest, Objects.isNull(attachment) ? null : attachment.getFileid(), Objects.isNull(attachment) ? null : attachment.getFilename(), report);
                        logger.info(String.format("Medicus - zpráva %s odeslána pro %s", row[0], row[1]));
                    }
                } catch (HttpClientErrorException e) {
                    // Only HttpClientErrorException is caught for each message, so a rejected
                    // message does not stop the others; other REST errors propagate out of the
                    // method after the finally block runs.
                    logger.error(String.format("Medicus - zpráva %s pro %s odmítnuta: %s", row[0], row[1], e.getMessage()));
                } finally {
                    // The temporary file is deleted whether sending succeeded, was refused or
                    // threw.
                    if (Objects.nonNull(temporary)) Files.deleteIfExists(temporary);
                }
            }
        } catch (SQLException | IOException e) {
            // An SQL or file error ends the whole run; rows already sent keep their REFERENCE.
            logger.error("Medicus - chyba při odesílání zpráv: " + e.getMessage());
        }
    }

    /** Writes the delivery date to the Medicus message of that reference. */
    public static void doMedicusSetDelivery(AisInfoDto aisInfoDto, OutboxInfo outboxInfo) {
        // Sets DELIVERY_DATE on every message row with that reference; when no row matches,
        // nothing changes.
        final Connection connection = new MedicusConnector(aisInfoDto.getAisUrl()).getFBConnection();
        if (Objects.isNull(connection)) return;
        try (connection; PreparedStatement update = connection.prepareStatement("UPDATE CLICKBOX_MESSAGES SET DELIVERY_DATE = ? WHERE REFERENCE = ?")) {
            // downloadOutbox sets statusDate before calling this, so Timestamp.valueOf receives a
            // non-null value.
            update.setTimestamp(1, Timestamp.valueOf(outboxInfo.getStatusDate()));
            update.setString(2, outboxInfo.getReference());
            update.executeUpdate();
        } catch (SQLException e) {
            logger.error("Medicus - nelze zapsat datum doručení: " + e.getMessage());
        }
    }
}
