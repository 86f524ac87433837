/*
 * Lombok @Data bean pairing an institution uid with its key, the two values that Institutions rows
 * also carry.
 */
package com.cz.cgm.clickboxapi.institution.exchange;

import lombok.Data;

@Data
public class LoginInstitutionRequest {
    private String vxinstitutionuid;
    private String institutionkey;
}
