/*
 * Forwards an async contract upload to NevilCC. It turns transport and HTTP failures into a
 * response instead of an exception.
 */
package com.cz.cgm.clickboxserver.async;

import com.cz.cgm.clickboxapi.nevil.NevilCCRestApiService;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientResponseException;

/** Async CONTRACT: the AIS's signed contract stored at NevilCC. */
public class AsyncContractUpload {
    /** NCC's answer; 503 when NCC cannot be reached. */
    public ResponseEntity<?> uploadContract(byte[] contract, Map<String, Object> request, Map<String, Object> headers, NevilCCRestApiService nevilCCRestApiService) {
        try {
            return nevilCCRestApiService.uploadContract(contract, request);
        } catch (ResourceAccessException e) {
            // A connection or I/O failure becomes 503 with no body.
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
        } catch (RestClientResponseException e) {
            // An HTTP error answer from NevilCC is passed on with its raw status and its body
            // text.
            return ResponseEntity.status(e.getRawStatusCode()).body(e.getResponseBodyAsString());
        }
    }
}
