/*
 * Lombok @Data bean of six strings: institution, ICO, new, old and tenant SAP ids, and zarizeni.
 */
package com.cz.cgm.clickboxserver.ncc.dto;

import lombok.Data;

@Data
public class OrganisationChangeRequest {
    private String institution;
    private String ico;
    private String newsapid;
    private String oldsapid;
    private String tenantsapid;
    private String zarizeni;
}
