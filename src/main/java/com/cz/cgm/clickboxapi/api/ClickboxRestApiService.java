/*
 * Calls the Clickbox REST server under baseUrl for login, domain names, contacts, institution
 * properties, mail status, sending mail and the inbox, outbox and trash lists. Every call goes
 * through exchange, which puts baseUrl in front of the path and turns a 401 into
 * UnauthorizedException. Calls made within a session go through session, which adds the JSESSIONID
 * cookie and, when given, an Accept-Language header. loginLifeUser authenticates with a bearer JWT
 * instead, and getDomainNames sends no entity at all. The service keeps no per-user state: the
 * caller passes the session id on each call.
 */
package com.cz.cgm.clickboxapi.api;

import com.cz.cgm.clickboxapi.api.exchange.SendMailRequest;
import com.cz.cgm.clickboxapi.common.exception.UnauthorizedException;
import com.cz.cgm.clickboxapi.common.service.ShellService;
import com.cz.cgm.clickboxapi.dto.ClickboxPropertyDto;
import com.cz.cgm.clickboxapi.dto.ContactDto;
import com.cz.cgm.clickboxapi.dto.LoggedUserDto;
import com.cz.cgm.clickboxapi.dto.LoginModel;
import com.cz.cgm.clickboxapi.dto.MailDto;
import com.cz.cgm.clickboxapi.dto.MailUserMappingDto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/** Client of the Clickbox REST server (secure mail, contacts, institution properties). */
public class ClickboxRestApiService {
    /**
     * Root of every request path: the chosen server with /clickbox appended, fixed at
     * construction.
     */
    private final String baseUrl;
    private final RestTemplate restTemplate;

    public ClickboxRestApiService(ShellService shellService, boolean isTest, String centralServer, RestTemplate restTemplate, Map<String, String> settings) {
        // A non-empty centralServer wins; otherwise the settings entry "test" or "prod" is used,
        // chosen by isTest. Example: centralServer null, isTest true and settings test=T give
        // T/clickbox.
        this.baseUrl = (Objects.nonNull(centralServer) && !centralServer.isEmpty() ? centralServer : settings.get(isTest ? "test" : "prod")) + "/clickbox";
        this.restTemplate = restTemplate;
    }

    /**
     * Returns the whole ResponseEntity, so the caller gets the response headers as well as the
     * LoginModel body.
     */
    public ResponseEntity<LoginModel> loginLifeUser(String jwtToken) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(jwtToken);
        // The entity carries headers only, with no body.
        return exchange(HttpMethod.POST, "/login", new HttpEntity<>(headers), LoginModel.class);
    }

    public String[] getDomainNames() {
        // No entity, so the domain list is fetched without a session cookie or token.
        return exchange(HttpMethod.GET, "/domains", null, String[].class).getBody();
    }

    public ContactDto getContact(String jSessionId, String mailAddress) {
        // The template fills the {address} placeholder from mailAddress and encodes it, so the
        // caller does not escape the address.
        return exchange(HttpMethod.GET, "/contacts?address={address}", session(jSessionId, null, null), ContactDto.class, mailAddress).getBody();
    }

    public ClickboxPropertyDto[] getClickboxProperties(String jSessionId) {
        return exchange(HttpMethod.GET, "/properties", session(jSessionId, null, null), ClickboxPropertyDto[].class).getBody();
    }

    public void updateClickboxProperties(List<ClickboxPropertyDto> properties, String jSessionId, String language) {
        // The body is the property list and the language goes out as Accept-Language. The String
        // response body is discarded.
        exchange(HttpMethod.PUT, "/properties", session(jSessionId, language, properties), String.class);
    }

    public void createClickboxProperties(List<ClickboxPropertyDto> properties, String jSessionId, String language) {
        // Same entity as updateClickboxProperties, sent with POST.
        exchange(HttpMethod.POST, "/properties", session(jSessionId, language, properties), String.class);
    }

    /** Status mappings of a mail: the caller's own first, then the other party's. */
    public MailUserMappingDto[] getMailStatus(String jSessionId, String reference) {
        try {
            return exchange(HttpMethod.GET, "/mails/{reference}/status", session(jSessionId, null, null), MailUserMappingDto[].class, reference).getBody();
        } catch (HttpClientErrorException.NotFound e) {
            // A 404 becomes an empty array instead of an exception.
            return new MailUserMappingDto[0];
        }
    }

    public boolean updateMailStatus(List<MailUserMappingDto> mailStatus, String jSessionId) {
        // True only for a 2xx status. Exceptions thrown by the template are not caught here, apart
        // from the 401 mapping in exchange.
        return exchange(HttpMethod.PUT, "/mails/status", session(jSessionId, null, mailStatus), String.class).getStatusCode().is2xxSuccessful();
    }

    /** Sends the request's text and attachments (read from their paths) to the contact, with the AIS's keys. */
    public ResponseEntity<String> sendMail(SendMailRequest sendMailRequest, LoggedUserDto user, ContactDto contact, List<ContactDto> contacts, Map<String, byte[]> keys) throws IOException {
        MailDto mail = new MailDto();
        mail.setReference(sendMailRequest.getReference());
        mail.setSender(sendMailRequest.getSender());
        mail.setSenderFirstName(user.getFirstName());
        mail.setSenderLastName(user.getLastName());
        // The known contact's address takes precedence over the receiver given in the request.
        mail.setReceiver(Objects.nonNull(contact) ? contact.getMailAddress() : sendMailRequest.getReceiver());
        mail.setSubject(sendMailRequest.getSubject());
        mail.setText(sendMailRequest.getText());
        mail.setType(sendMailRequest.getType());
        // Starts as an empty list, so attachments is never null even when the request has none.
        mail.setAttachments(new ArrayList<>());
        if (Objects.nonNull(sendMailRequest.getAttachments())) {
            for (var attachmentsRequest : sendMailRequest.getAttachments()) {
                MailDto.Attachment attachment = new MailDto.Attachment();
                attachment.setFileid(attachmentsRequest.getFileid());
                attachment.setFilename(attachmentsRequest.getFilename());
                // Each file is read whole into memory from its local path and Base64-encoded. A
                // missing file raises IOException before anything is sent.
                attachment.setContent(Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(attachmentsRequest.getFilepath()))));
                mail.getAttachments().add(attachment);
            }
        }
        Map<String, String> encodedKeys = new HashMap<>();
        if (Objects.nonNull(keys)) {
            keys.forEach((name, key) -> {
                // Null keys are skipped and the others are Base64-encoded under their name; a
                // 3-byte key {1,2,3} becomes "AQID".
                if (Objects.nonNull(key)) encodedKeys.put(name, Base64.getEncoder().encodeToString(key));
            });
        }
        mail.setKeys(encodedKeys);
        // The session cookie comes from the logged user, not from the request. The raw response is
        // returned to the caller.
        return exchange(HttpMethod.POST, "/mails", session(user.getJSessionId(), null, mail), String.class);
    }

    /** Received mails not yet delivered to the caller. */
    public MailDto[] getInbox(String jSessionId) {
        return exchange(HttpMethod.GET, "/inbox", session(jSessionId, null, null), MailDto[].class).getBody();
    }

    /** Mails sent by the caller, with their delivery dates. */
    public MailDto[] getOutbox(String jSessionId) {
        return exchange(HttpMethod.GET, "/outbox", session(jSessionId, null, null), MailDto[].class).getBody();
    }

    public MailDto[] getTrash(String jSessionId) {
        return exchange(HttpMethod.GET, "/trash", session(jSessionId, null, null), MailDto[].class).getBody();
    }

    public void deleteFromTrash(String jSessionId, String reference) {
        // The response is discarded, so a failure shows only as an exception.
        exchange(HttpMethod.DELETE, "/trash/{reference}", session(jSessionId, null, null), String.class, reference);
    }

    /** Marks a received mail delivered; the sender gets a delivery note in the trash. */
    public void setDelivered(String jSessionId, String reference) {
        exchange(HttpMethod.POST, "/mails/{reference}/delivered", session(jSessionId, null, null), String.class, reference);
    }

    /**
     * Builds the entity for session calls: the JSESSIONID cookie always, Accept-Language only for
     * a non-null language, and a body that is null for GET and DELETE.
     */
    private HttpEntity<Object> session(String jSessionId, String language, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, "JSESSIONID=" + jSessionId);
        if (Objects.nonNull(language)) headers.add(HttpHeaders.ACCEPT_LANGUAGE, language);
        return new HttpEntity<>(body, headers);
    }

    /**
     * Single point of HTTP access. It prefixes baseUrl, expands the {…} placeholders of path from
     * variables in order, and maps only a 401 to UnauthorizedException. Every other exception
     * reaches the caller unchanged.
     */
    private <T> ResponseEntity<T> exchange(HttpMethod method, String path, HttpEntity<?> entity, Class<T> type, Object... variables) {
        try {
            return this.restTemplate.exchange(this.baseUrl + path, method, entity, type, variables);
        } catch (HttpClientErrorException.Unauthorized e) {
            // The message keeps the server's error text after a fixed prefix.
            throw new UnauthorizedException("Clickbox - neplatná session: " + e.getMessage());
        }
    }
}
