/*
 * Metadata tied to an attachment reference: sender and receiver with their ICP codes, file name,
 * priority, report number and type, and patient identity. Lombok @Data generates getters, setters,
 * equals, hashCode and toString.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import lombok.Data;

import java.util.Date;

@Data
public class Dasta {
    private String attachmentReference;
    private String version;
    private String sender;
    private String senderIcp;
    private String receiver;
    private String receiverIcp;
    private String fileName;
    private String priority;
    private String reportNumber;
    private String reportType;
    private String patientFirstName;
    private String patientLastName;
    private String patientPrefix;
    private String patientSuffix;
    private String patientSsn;
    private String patientSex;
    private String patientIdLoIs;
    private Date patientDateOfBirth;
}
