// Stand-in of the Clickbox REST server and of the central server (see StandInServer): sessions from LIFE JWTs,
// institution properties, contacts, mail with per-user statuses, inbox, outbox, trash and delivery notes.
package standin;

import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
public class ClickboxController {
    private final World world;
    private final LifeController lifeController;

    public ClickboxController(World world, LifeController lifeController) {
        this.world = world;
        this.lifeController = lifeController;
    }

    /** A Clickbox session for a valid LIFE JWT: JSESSIONID cookie with its expiry, and the institution's certificate. */
    @PostMapping("/clickbox/login")
    public ResponseEntity<Map<String, String>> login(@RequestHeader(HttpHeaders.AUTHORIZATION) String authorization) throws NoSuchAlgorithmException {
        World.Institution institution = this.world.institution(this.world.checkJwt(authorization.replaceFirst("^Bearer ", "")));
        World.Session session = new World.Session();
        session.uid = institution.uid;
        session.expires = Instant.now().getEpochSecond() + this.world.sessionSeconds;
        String id = UUID.randomUUID().toString();
        this.world.clickboxSessions.put(id, session);
        String expires = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochSecond(session.expires), ZoneOffset.UTC));
        String certificate = "-----BEGIN CERTIFICATE-----\n" + institution.keys().get("publicKey") + "\n-----END CERTIFICATE-----";
        return ResponseEntity.ok().header(HttpHeaders.SET_COOKIE, "JSESSIONID=" + id + "; Expires=" + expires + "; Path=/")
                .body(Map.of("x509Certificate", certificate));
    }

    @GetMapping("/clickbox/domains")
    public List<String> domains() {
        synchronized (this.world) {
            return this.world.institutions.stream().filter(i -> Objects.nonNull(i.email)).map(i -> i.email.substring(i.email.indexOf('@') + 1)).distinct().collect(Collectors.toList());
        }
    }

    @GetMapping("/clickbox/contacts")
    public Map<String, String> contact(@CookieValue(name = "JSESSIONID", required = false) String jSessionId, @RequestParam String address) {
        this.world.bySession(jSessionId);
        World.Institution institution = this.world.institutionByEmail(address);
        return Map.of("mailAddress", institution.email, "name", Objects.toString(institution.name, ""), "cgmNumber", Objects.toString(institution.cgmNumber, ""), "icp", Objects.toString(institution.icp, ""));
    }

    @GetMapping("/clickbox/properties")
    public List<Map<String, Object>> properties(@CookieValue(name = "JSESSIONID", required = false) String jSessionId) {
        World.Institution institution = this.world.bySession(jSessionId);
        synchronized (institution) {
            return new ArrayList<>(institution.properties);
        }
    }

    @PutMapping("/clickbox/properties")
    public void updateProperties(@CookieValue(name = "JSESSIONID", required = false) String jSessionId, @RequestBody List<Map<String, Object>> properties) {
        World.Institution institution = this.world.bySession(jSessionId);
        synchronized (institution) {
            for (Map<String, Object> property : properties) {
                institution.properties.stream().filter(p -> Objects.equals(p.get("id"), property.get("id")) || Objects.equals(p.get("property"), property.get("property")))
                        .findFirst().ifPresent(p -> p.put("value", property.get("value")));
            }
        }
    }

    @PostMapping("/clickbox/properties")
    public void createProperties(@CookieValue(name = "JSESSIONID", required = false) String jSessionId, @RequestBody List<Map<String, Object>> properties) {
        World.Institution institution = this.world.bySession(jSessionId);
        synchronized (institution) {
            for (Map<String, Object> property : properties) {
                Map<String, Object> created = new HashMap<>(property);
                created.put("id", institution.properties.stream().mapToInt(p -> ((Number) p.get("id")).intValue()).max().orElse(0) + 1);
                institution.properties.add(created);
            }
        }
    }

    /** Keeps a mail from the session's institution, with a SENDER and a RECEIVER status. */
    @PostMapping("/clickbox/mails")
    public synchronized void send(@CookieValue(name = "JSESSIONID", required = false) String jSessionId, @RequestBody Map<String, Object> mail) {
        World.Institution sender = this.world.bySession(jSessionId);
        if (!Objects.equals(mail.get("sender"), sender.email)) throw new ResponseStatusException(HttpStatus.FORBIDDEN, "sender is not the session's institution");
        this.world.institutionByEmail((String) mail.get("receiver"));
        World.Mail kept = new World.Mail();
        mail.put("date", LocalDateTime.now().toString());
        kept.content = mail;
        kept.statuses.add(status(mail, "SENDER", sender.email));
        kept.statuses.add(status(mail, "RECEIVER", (String) mail.get("receiver")));
        this.world.mails.add(kept);
    }

    private static Map<String, Object> status(Map<String, Object> mail, String type, String address) {
        Map<String, Object> status = new HashMap<>();
        status.put("reference", mail.get("reference"));
        status.put("mailAddress", address);
        status.put("type", type);
        status.put("read", false);
        return status;
    }

    /** The statuses of a mail of the session's institution, its own first. */
    @GetMapping("/clickbox/mails/{reference}/status")
    public synchronized List<Map<String, Object>> status(@CookieValue(name = "JSESSIONID", required = false) String jSessionId, @PathVariable String reference) {
        World.Institution institution = this.world.bySession(jSessionId);
        World.Mail mail = mail(reference, institution);
        List<Map<String, Object>> statuses = new ArrayList<>(mail.statuses);
        statuses.sort((a, b) -> Boolean.compare(!institution.email.equals(a.get("mailAddress")), !institution.email.equals(b.get("mailAddress"))));
        return statuses;
    }

    @PutMapping("/clickbox/mails/status")
    public synchronized void updateStatus(@CookieValue(name = "JSESSIONID", required = false) String jSessionId, @RequestBody List<Map<String, Object>> statuses) {
        World.Institution institution = this.world.bySession(jSessionId);
        for (Map<String, Object> status : statuses) {
            mail((String) status.get("reference"), institution).statuses.stream().filter(s -> s.get("type").equals(status.get("type"))).findFirst().ifPresent(s -> {
                s.put("serviceStatus", status.get("serviceStatus"));
                s.put("read", status.get("read"));
                s.put("readDate", status.get("readDate"));
            });
        }
    }

    /** Marks a received mail delivered: the sender gets a delivery note in the trash. */
    @PostMapping("/clickbox/mails/{reference}/delivered")
    public synchronized void delivered(@CookieValue(name = "JSESSIONID", required = false) String jSessionId, @PathVariable String reference) {
        World.Institution institution = this.world.bySession(jSessionId);
        World.Mail mail = mail(reference, institution);
        if (!institution.email.equals(mail.content.get("receiver"))) throw new ResponseStatusException(HttpStatus.FORBIDDEN, "not the receiver");
        mail.deliveredDate = LocalDateTime.now().withNano(0).toString();
        mail.inSenderTrash = true;
        mail.trashDate = mail.deliveredDate;
    }

    @GetMapping("/clickbox/inbox")
    public synchronized List<Map<String, Object>> inbox(@CookieValue(name = "JSESSIONID", required = false) String jSessionId) {
        World.Institution institution = this.world.bySession(jSessionId);
        return this.world.mails.stream().filter(m -> institution.email.equals(m.content.get("receiver")) && Objects.isNull(m.deliveredDate))
                .map(m -> m.content).collect(Collectors.toList());
    }

    @GetMapping("/clickbox/outbox")
    public synchronized List<Map<String, Object>> outbox(@CookieValue(name = "JSESSIONID", required = false) String jSessionId) {
        World.Institution institution = this.world.bySession(jSessionId);
        return this.world.mails.stream().filter(m -> institution.email.equals(m.content.get("sender"))).map(m -> {
            Map<String, Object> listed = new HashMap<>(m.content);
            listed.remove("attachments");
            listed.put("deliveredDate", m.deliveredDate);
            return listed;
        }).collect(Collectors.toList());
    }

    @GetMapping("/clickbox/trash")
    public synchronized List<Map<String, Object>> trash(@CookieValue(name = "JSESSIONID", required = false) String jSessionId) {
        World.Institution institution = this.world.bySession(jSessionId);
        return this.world.mails.stream().filter(m -> m.inSenderTrash && institution.email.equals(m.content.get("sender")))
                .map(m -> Map.<String, Object>of("reference", m.content.get("reference"), "type", "delivery", "date", m.trashDate)).collect(Collectors.toList());
    }

    @DeleteMapping("/clickbox/trash/{reference}")
    public synchronized void deleteFromTrash(@CookieValue(name = "JSESSIONID", required = false) String jSessionId, @PathVariable String reference) {
        World.Institution institution = this.world.bySession(jSessionId);
        this.world.mails.stream().filter(m -> m.inSenderTrash && institution.email.equals(m.content.get("sender")) && reference.equals(m.content.get("reference")))
                .forEach(m -> m.inSenderTrash = false);
    }

    private World.Mail mail(String reference, World.Institution institution) {
        return this.world.mails.stream().filter(m -> reference.equals(m.content.get("reference"))
                        && (institution.email.equals(m.content.get("sender")) || institution.email.equals(m.content.get("receiver"))))
                .findFirst().orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "unknown mail " + reference));
    }

    @PostMapping("/clickbox/central-alive")
    public void centralAlive(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String token) {
        checkToken(token);
    }

    /** Central login: the institution logged in to LIFE by this server, answered as a LoggedInstitution. */
    @PostMapping("/clickbox/institution-login")
    public Map<String, String> institutionLogin(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String token, @RequestBody Map<String, String> request) throws NoSuchAlgorithmException {
        checkToken(token);
        Map<String, String> session = this.lifeController.login(Map.of("uid", request.get("vxinstitutionuid"), "key", Objects.toString(request.get("institutionkey"), "")));
        return Map.of("institutionUid", request.get("vxinstitutionuid"), "jwtToken", session.get("token"), "publicKey", session.get("publicKey"),
                "privateKey", session.get("privateKey"), "credentialKey", session.get("credentialKey"), "activationDate", session.get("activationDate"));
    }

    @GetMapping("/clickbox/life-clickbox-alive")
    public void lifeClickboxAlive(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String token) {
        checkToken(token);
    }

    @PostMapping("/clickbox/module-alive")
    public Map<String, Object> moduleAlive(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String token, @RequestHeader(value = "Invoke", required = false) String invoke) {
        checkToken(token);
        return Map.of("life", true, "clickbox", true, "nevilcc", true, "profile", "-1".equals(invoke) ? "dev" : "prod", "timestamp", LocalDateTime.now().toString(), "central", true);
    }

    @GetMapping("/clickbox/central-reset-sessions")
    public void resetSessions(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String token) {
        checkToken(token);
        this.world.clickboxSessions.clear();
    }

    private void checkToken(String token) {
        if (this.world.authToken.isEmpty() || !this.world.authToken.equals(token)) throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "wrong token");
    }

    /** The whole state, for reading what the program did. */
    @GetMapping("/standin/state")
    public World state() {
        return this.world;
    }
}
