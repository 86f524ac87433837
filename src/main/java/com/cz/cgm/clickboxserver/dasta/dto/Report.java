/*
 * Plain Lombok beans that ClickboxFileService.parseDasta fills from a DASTA root element and its
 * sender, receiver and patient elements; recordAttachment then copies them into Dasta rows.
 */
package com.cz.cgm.clickboxserver.dasta.dto;

import lombok.Data;

/** Head of a DASTA report: version, sender, receiver and patient. */
@Data
public class Report {
    private String version;
    private String fileName;
    private String priority;
    private String reportNumber;
    private String reportType;
    private Party sender;
    private Party receiver;
    private Patient patient;

    /**
     * A party holds the values of the cgm and icp attributes; the receiver's pair is used to look
     * up the receiver's mail address.
     */
    @Data
    public static class Party {
        private String cgmNumber;
        private String icp;
    }

    /**
     * parseDasta always sets a Patient for a DASTA file; without a pacient element, every field
     * stays null.
     */
    @Data
    public static class Patient {
        private String patientFirstName;
        private String patientLastName;
        private String patientPrefix;
        private String patientSuffix;
        private String patientSSN;
        private String patientSex;
        private String patientIdLoIs;
        private String patientDateOfBirth;
    }
}
