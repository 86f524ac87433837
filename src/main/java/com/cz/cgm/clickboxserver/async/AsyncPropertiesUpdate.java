/*
 * Flattens an async properties request into one map for ClickboxService and returns the result as
 * JSON.
 */
package com.cz.cgm.clickboxserver.async;

import com.cz.cgm.clickboxserver.service.ClickboxService;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;

/** Async PROPERTIES: {vxinstitutionuid, institutionkey, properties: {name: value}} set at Clickbox. */
public class AsyncPropertiesUpdate {
    /** The institution's properties as JSON; 503 when LIFE or Clickbox cannot be reached. */
    @SuppressWarnings("unchecked")
    public ResponseEntity<String> institutionPropertiesUpdate(Map<String, Object> request, Map<String, Object> headers, ClickboxService clickboxService, String proxy, String centralServer) {
        // A new map is built, so the caller's request map is not changed.
        final Map<String, Object> properties = new HashMap<>();
        // A missing properties entry is allowed. When present it must be a map, or the cast throws
        // ClassCastException.
        if (Objects.nonNull(request.get("properties"))) properties.putAll((Map<String, Object>) request.get("properties"));
        // The uid and key are put after the properties, so they override entries with the same
        // name. Properties {vxinstitutionuid: X} with request uid Y give Y.
        properties.put("vxinstitutionuid", request.get("vxinstitutionuid"));
        properties.put("institutionkey", request.get("institutionkey"));
        try {
            return ResponseEntity.ok(new Gson().toJson(clickboxService.updateClickboxInstitutionProperties(properties)));
        } catch (ResourceAccessException e) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
        } catch (RestClientException e) {
            // Any other REST error becomes 500 with the exception message as body.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }
}
