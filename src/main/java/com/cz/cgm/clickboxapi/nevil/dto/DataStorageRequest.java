/*
 * Customer data sent to NevilCC storeData: action, timestamp, LIFE uid, SAP ids, ICO, ICZ list,
 * tarif, e-mail and signature info.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

import java.util.List;

@Data
public class DataStorageRequest {
    private DataStorageRequestAction action;
    private String timestamp;
    private String lifeInstitutionUid;
    private String corporateAccountSapId;
    private String tenantSapId;
    private String ico;
    private List<String> icz;
    private String tarif;
    private String communicationEmail;
    private DataStorageRequestSignatureInfo signatureInfo;
}
