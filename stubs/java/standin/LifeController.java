// Stand-in of LIFE, CGM's identity and key service (see StandInServer): logins, JWTs, keys, activation, registration.
package standin;

import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/life")
public class LifeController {
    private final World world;

    public LifeController(World world) {
        this.world = world;
    }

    @GetMapping("/version")
    public Map<String, String> version() {
        return Map.of("version", "LIFE stand-in 1.0");
    }

    @GetMapping("/participants/{type}/{uid}")
    public Map<String, String> state(@PathVariable String type, @PathVariable String uid) {
        return Map.of("state", this.world.institution(uid).active ? "ACTIVE" : "INACTIVE");
    }

    /** Logs an institution in: a new LIFE session with its JWT, keys and activation date. */
    @PostMapping("/login")
    public Map<String, String> login(@RequestBody Map<String, String> request) throws NoSuchAlgorithmException {
        World.Institution institution = this.world.institution(request.get("uid"));
        if (!institution.key.equals(request.get("key")) || !institution.active) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "wrong institution key");
        }
        return session(institution);
    }

    Map<String, String> session(World.Institution institution) throws NoSuchAlgorithmException {
        String session = UUID.randomUUID().toString();
        this.world.lifeSessions.put(session, institution.uid);
        Map<String, String> answer = new HashMap<>(institution.keys());
        answer.put("session", session);
        answer.put("token", this.world.jwt(institution.uid));
        answer.put("activationDate", String.valueOf(institution.activationDate));
        return answer;
    }

    @PostMapping("/token")
    public Map<String, String> token(@RequestBody Map<String, String> request) {
        String uid = this.world.lifeSessions.get(Objects.toString(request.get("session"), ""));
        if (Objects.isNull(uid)) throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "no LIFE session");
        return Map.of("token", this.world.jwt(uid));
    }

    @PostMapping("/logout")
    public void logout(@RequestBody Map<String, String> request) {
        this.world.lifeSessions.remove(Objects.toString(request.get("session"), ""));
    }

    /** Registers a new active institution with a new uid and key. */
    @PostMapping("/register")
    public Map<String, String> register(@RequestBody Map<String, String> request) {
        World.Institution institution = new World.Institution();
        institution.uid = UUID.randomUUID().toString();
        institution.key = UUID.randomUUID().toString().replace("-", "");
        institution.email = request.get("email");
        institution.name = request.get("name");
        institution.activationDate = LocalDateTime.now().withNano(0).toString();
        synchronized (this.world) {
            this.world.institutions.add(institution);
        }
        return Map.of("uid", institution.uid, "key", institution.key);
    }

    @GetMapping("/sessions")
    public Map<String, Integer> sessions() {
        return Map.of("open", this.world.lifeSessions.size());
    }
}
