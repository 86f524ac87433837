// Stand-in of the LIFE SDK (CGM's identity service client), which cannot be had here: a shell talks HTTP to the
// /life/** endpoints of the stand-in server (stubs/java/standin) and keeps one institution's LIFE session.
package com.cgm.life.client;

import com.cgm.life.contract.dto.ActivationState;
import com.cgm.life.contract.dto.ParticipantType;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import org.springframework.web.client.RestTemplate;

public class Shell {
    private final String lifeServer;
    private final RestTemplate restTemplate = new RestTemplate();
    private Map<String, String> session;

    public Shell(String lifeServer) {
        this.lifeServer = lifeServer;
    }

    public CatalogService getCatalogService() {
        return new CatalogService();
    }

    public AccountService getAccountService() {
        return new AccountService();
    }

    @SuppressWarnings("unchecked")
    public void login(String institutionUid, String institutionKey) {
        this.session = this.restTemplate.postForObject(this.lifeServer + "/life/login", Map.of("uid", institutionUid, "key", institutionKey), Map.class);
    }

    @SuppressWarnings("unchecked")
    public void refreshToken() {
        Map<String, String> token = this.restTemplate.postForObject(this.lifeServer + "/life/token", Map.of("session", this.session.get("session")), Map.class);
        this.session.put("token", token.get("token"));
    }

    public boolean isLoggedIn() {
        return this.session != null;
    }

    public String getJwtToken() {
        return this.session.get("token");
    }

    public String getActivationDate() {
        return String.valueOf(this.session.get("activationDate"));
    }

    public PublicKey getPublicKey() {
        try {
            return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(this.session.get("publicKey"))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public PrivateKey getPrivateKey() {
        return privateKey("privateKey");
    }

    public PrivateKey getCredentialKey() {
        return privateKey("credentialKey");
    }

    private PrivateKey privateKey(String name) {
        try {
            return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(this.session.get(name))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the LIFE session, if any. */
    public void dispose() {
        if (this.session != null) {
            this.restTemplate.postForObject(this.lifeServer + "/life/logout", Map.of("session", this.session.get("session")), String.class);
            this.session = null;
        }
    }

    public class CatalogService {
        @SuppressWarnings("unchecked")
        public String getVersion() {
            return (String) restTemplate.getForObject(lifeServer + "/life/version", Map.class).get("version");
        }
    }

    public class AccountService {
        @SuppressWarnings("unchecked")
        public ActivationState getActivationStateOfParticipant(String uid, ParticipantType participantType) {
            Map<String, String> state = restTemplate.getForObject(lifeServer + "/life/participants/{type}/{uid}", Map.class, participantType, uid);
            return ActivationState.valueOf(state.get("state"));
        }

        /** Registers a new institution; answers its uid and key. */
        @SuppressWarnings("unchecked")
        public Map<String, String> registerInstitution(String email, String name) {
            return restTemplate.postForObject(lifeServer + "/life/register", Map.of("email", email, "name", name), Map.class);
        }
    }
}
