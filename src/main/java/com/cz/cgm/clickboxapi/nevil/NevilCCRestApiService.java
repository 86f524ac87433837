package com.cz.cgm.clickboxapi.nevil;

import com.cz.cgm.clickboxapi.nevil.dto.DataStorageRequest;
import com.cz.cgm.clickboxapi.nevil.dto.FetchDataRequest;
import com.cz.cgm.clickboxapi.nevil.dto.SapReplacesRequest;
import com.cz.cgm.clickboxapi.nevil.dto.SapReplacesResponse;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/** Client of NevilCC, the store of the customers' data and contracts. */
public class NevilCCRestApiService {
    private final String baseUrl;
    private final RestTemplate restTemplate;

    public NevilCCRestApiService(boolean isTest, String centralServer, RestTemplate restTemplate, boolean needClientAuth) {
        this.baseUrl = (Objects.nonNull(centralServer) && !centralServer.isEmpty() ? centralServer : System.getProperty(isTest ? "nevilcc.server.test" : "nevilcc.server", "")) + "/nevilcc";
        this.restTemplate = restTemplate;
    }

    public ResponseEntity<String> serverStatus() {
        return this.restTemplate.getForEntity(this.baseUrl + "/status", String.class);
    }

    public ResponseEntity<SapReplacesResponse> loadSapReplaces(SapReplacesRequest sapReplacesRequest) {
        return this.restTemplate.postForEntity(this.baseUrl + "/sap-replaces", sapReplacesRequest, SapReplacesResponse.class);
    }

    /** Stores the customer data (tarif, ICO, ICZ, SAP ids, e-mail, signature info) of an institution. */
    public ResponseEntity<String> storeData(DataStorageRequest dataStorageRequest) {
        return this.restTemplate.postForEntity(this.baseUrl + "/data", dataStorageRequest, String.class);
    }

    /** The data of one type (DataType) kept for a SAP id, as JSON; 404 when NCC has none. */
    public ResponseEntity<String> fetchData(FetchDataRequest fetchDataRequest) {
        try {
            return this.restTemplate.postForEntity(this.baseUrl + "/data/fetch", fetchDataRequest, String.class);
        } catch (HttpClientErrorException.NotFound e) {
            return ResponseEntity.notFound().build();
        }
    }

    /** Stores a signed contract with the AIS's request fields. */
    @SuppressWarnings("rawtypes")
    public ResponseEntity<Map> uploadContract(byte[] contract, Map<String, Object> request) {
        Map<String, Object> body = new HashMap<>(request);
        body.put("contract", Base64.getEncoder().encodeToString(contract));
        return this.restTemplate.postForEntity(this.baseUrl + "/contracts", body, Map.class);
    }
}
