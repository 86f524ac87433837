/*
 * Lombok @Data bean grouping an institution uid with its JWT, three key strings and an activation
 * date, all held as strings.
 */
package com.cz.cgm.clickboxapi.institution.exchange;

import lombok.Data;

@Data
public class LoggedInstitution {
    private String institutionUid;
    private String jwtToken;
    private String publicKey;
    private String credentialKey;
    private String privateKey;
    private String activationDate;
}
