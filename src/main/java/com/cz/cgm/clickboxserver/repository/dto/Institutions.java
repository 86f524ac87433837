/*
 * Institution record: LIFE uid and key, SAP and CGM numbers, e-mail and language, and status
 * flags. Most LIFE and Clickbox steps are paired with a timestamp, and there are registration
 * metadata and protocol texts. Lombok @Data generates accessors, with is-getters for the booleans.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import lombok.Data;

import java.time.LocalDateTime;

@Data
public class Institutions {
    private String vxinstitutionuid;
    private String institutionkey;
    private String sapid;
    private String cgmnumber;
    private String email;
    private String language;
    private boolean test;
    private boolean active;
    private boolean lifeRegistered;
    private LocalDateTime lifeRegistrationDate;
    private boolean lifeActivated;
    private LocalDateTime lifeActivationDate;
    private boolean superpinCreated;
    private boolean clickboxActivated;
    private LocalDateTime clickboxActivationDate;
    private boolean clickboxActivationLink;
    private LocalDateTime clickboxActivationLinkDate;
    private String registrationMetadata;
    private String registrationProtocol;
}
