/*
 * A logged-in user built with the Lombok builder: institution, name, e-mail, EC keys, the JWT and
 * the JSESSIONID each with a long expiry, and the activation date. sendMail reads the names and
 * the session id.
 */
package com.cz.cgm.clickboxapi.dto;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class LoggedUserDto {
    private String institutionUid;
    private String email;
    private String firstName;
    private String lastName;
    private ECPublicKey publicKey;
    private ECPrivateKey privateKey;
    private ECPrivateKey credentialKey;
    private String workingCredentials;
    private String jwtToken;
    private long jwtTokenExpiry;
    private String jSessionId;
    private long jSessionIdExpiry;
    private String activationDate;
}
