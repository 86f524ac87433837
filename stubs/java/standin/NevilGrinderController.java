// Stand-in of NevilCC (customer data and contracts per SAP id) and of Grinder (participant directory built from the
// world's institutions); see StandInServer.
package standin;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
public class NevilGrinderController {
    private final World world;

    public NevilGrinderController(World world) {
        this.world = world;
    }

    @GetMapping("/nevilcc/status")
    public String status() {
        return "OK";
    }

    /** Stores the customer data of its corporate account SAP id. */
    @PostMapping("/nevilcc/data")
    public void store(@RequestBody Map<String, Object> dataStorageRequest) {
        String sapId = (String) dataStorageRequest.get("corporateAccountSapId");
        if (Objects.isNull(sapId) || sapId.isEmpty()) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "no SAP id");
        this.world.customerData.put(sapId, dataStorageRequest);
    }

    @PostMapping("/nevilcc/data/fetch")
    public Map<String, Object> fetch(@RequestBody Map<String, String> fetchDataRequest) {
        Map<String, Map<String, Object>> store = "CLICKBOX_CONTRACT".equals(fetchDataRequest.get("dataType")) ? this.world.contracts : this.world.customerData;
        Map<String, Object> data = store.get(Objects.toString(fetchDataRequest.get("sapId"), ""));
        if (Objects.isNull(data)) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "no data");
        return data;
    }

    @PostMapping("/nevilcc/sap-replaces")
    public Map<String, Object> sapReplaces(@RequestBody Map<String, String> request) {
        Map<String, String> replace = this.world.sapReplaces.get(Objects.toString(request.get("sapid"), ""));
        return Map.of("sapReplaces", Objects.isNull(replace) ? List.of() : List.of(replace));
    }

    /** Stores a signed contract for its SAP id. */
    @PostMapping("/nevilcc/contracts")
    public Map<String, Object> contract(@RequestBody Map<String, Object> request) {
        String sapId = (String) request.get("sapid");
        if (Objects.isNull(sapId) || Objects.isNull(request.get("contract"))) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "no SAP id or contract");
        request.put("contractId", UUID.randomUUID().toString());
        this.world.contracts.put(sapId, request);
        return Map.of("contractId", request.get("contractId"), "sapid", sapId);
    }

    @GetMapping("/grinder/participants")
    public List<Map<String, String>> participants() {
        synchronized (this.world) {
            return this.world.institutions.stream().filter(i -> i.active && Objects.nonNull(i.email))
                    .map(i -> Map.of("name", Objects.toString(i.name, ""), "email", i.email, "cgmNumber", Objects.toString(i.cgmNumber, ""), "icp", Objects.toString(i.icp, "")))
                    .collect(Collectors.toList());
        }
    }
}
