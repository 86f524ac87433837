package com.cz.cgm.clickboxserver.repository.dto;

import lombok.Data;

/**
 * One row of the cached directory; getParticipantEmail looks it up by CGM number or ICP.
 */
@Data
public class Participants {
    private String name;
    private String email;
    private String cgmNumber;
    private String icp;
}
