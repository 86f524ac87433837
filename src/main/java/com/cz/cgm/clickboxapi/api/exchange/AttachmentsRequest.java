/*
 * One attachment of a send request; sendMail reads the file from filepath.
 */
package com.cz.cgm.clickboxapi.api.exchange;

import lombok.Data;

@Data
public class AttachmentsRequest {
    private String fileid;
    private String filename;
    private String filepath;
    private String repository;
    private boolean temporary;
}
