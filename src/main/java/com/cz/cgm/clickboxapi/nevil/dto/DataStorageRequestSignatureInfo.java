/*
 * Lombok @Data bean describing a certificate: its subject, validity end, fingerprint, issuer and
 * serial, each held as a string.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

@Data
public class DataStorageRequestSignatureInfo {
    private DataStorageRequestSignatureInfoSubject subject;
    private String validTo;
    private String fingerprint;
    private String issuer;
    private String serial;
}
