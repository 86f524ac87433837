// Stand-in server state (see StandInServer): institutions, sessions, mails, customer data; seeded from the world file.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

@Component
public class World {
    public final List<Institution> institutions = new ArrayList<>();
    public final Map<String, Map<String, Object>> customerData = new ConcurrentHashMap<>();
    public final Map<String, Map<String, Object>> contracts = new ConcurrentHashMap<>();
    public final Map<String, Map<String, String>> sapReplaces = new ConcurrentHashMap<>();
    public final List<Mail> mails = new ArrayList<>();
    public final Map<String, String> lifeSessions = new ConcurrentHashMap<>();
    public final Map<String, Session> clickboxSessions = new ConcurrentHashMap<>();
    public String authToken = "";
    public long jwtSeconds = 3600;
    public long sessionSeconds = 1800;
    private final byte[] secret = new byte[32];

    public World(@Value("${standin.world}") String worldFile) throws IOException {
        new SecureRandom().nextBytes(this.secret);
        new ObjectMapper().readerForUpdating(this).readValue(new File(worldFile));
    }

    public void setInstitutions(List<Institution> institutions) {
        this.institutions.addAll(institutions);
    }

    public void setCustomerData(Map<String, Map<String, Object>> customerData) {
        this.customerData.putAll(customerData);
    }

    public void setContracts(Map<String, Map<String, Object>> contracts) {
        this.contracts.putAll(contracts);
    }

    public void setSapReplaces(Map<String, Map<String, String>> sapReplaces) {
        this.sapReplaces.putAll(sapReplaces);
    }

    public synchronized Institution institution(String uid) {
        return this.institutions.stream().filter(i -> i.uid.equals(uid)).findFirst()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "unknown institution " + uid));
    }

    public synchronized Institution institutionByEmail(String email) {
        return this.institutions.stream().filter(i -> Objects.equals(i.email, email)).findFirst()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "unknown address " + email));
    }

    /** JWT (HS256, signed by this stand-in) for the institution, expiring after jwtSeconds. */
    public String jwt(String uid) {
        String header = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");
        String payload = encode("{\"sub\":\"" + uid + "\",\"exp\":" + (Instant.now().getEpochSecond() + this.jwtSeconds) + "}");
        return header + "." + payload + "." + sign(header + "." + payload);
    }

    /** The uid of a valid JWT of this stand-in; 401 otherwise. */
    @SuppressWarnings("unchecked")
    public String checkJwt(String jwt) {
        String[] parts = Objects.toString(jwt, "").split("\\.");
        if (parts.length != 3 || !sign(parts[0] + "." + parts[1]).equals(parts[2])) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "invalid JWT");
        }
        try {
            Map<String, Object> payload = new ObjectMapper().readValue(Base64.getUrlDecoder().decode(parts[1]), Map.class);
            if (((Number) payload.get("exp")).longValue() < Instant.now().getEpochSecond()) {
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "expired JWT");
            }
            return (String) payload.get("sub");
        } catch (IOException e) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "invalid JWT");
        }
    }

    /** The institution of a valid Clickbox session cookie; 401 otherwise. */
    public Institution bySession(String jSessionId) {
        Session session = Objects.isNull(jSessionId) ? null : this.clickboxSessions.get(jSessionId);
        if (Objects.isNull(session) || session.expires < Instant.now().getEpochSecond()) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "no session");
        }
        return institution(session.uid);
    }

    private static String encode(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(this.secret, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Institution {
        public String uid;
        public String key;
        public String email;
        public String name;
        public String cgmNumber;
        public String icp;
        public boolean test;
        public boolean active = true;
        public String activationDate;
        public List<Map<String, Object>> properties = new ArrayList<>();
        /** Base64 of the institution's EC key pair and credential key, made at its first login. */
        public Map<String, String> keys;

        synchronized Map<String, String> keys() throws NoSuchAlgorithmException {
            if (Objects.isNull(this.keys)) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(256);
                var pair = generator.generateKeyPair();
                this.keys = new HashMap<>();
                this.keys.put("publicKey", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
                this.keys.put("privateKey", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
                this.keys.put("credentialKey", Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded()));
            }
            return this.keys;
        }
    }

    public static class Session {
        public String uid;
        public long expires;
    }

    public static class Mail {
        public Map<String, Object> content;
        public String deliveredDate;
        /** Status mappings: SENDER first, then RECEIVER. */
        public List<Map<String, Object>> statuses = new ArrayList<>();
        /** Delivery notes in the sender's trash. */
        public boolean inSenderTrash;
        public String trashDate;
    }
}
