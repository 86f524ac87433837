/*
 * Mail exchanged with Clickbox, with attachments and keys carried as Base64 text.
 */
package com.cz.cgm.clickboxapi.dto;

import lombok.Data;

import java.util.List;
import java.util.Map;

/** A Clickbox mail as sent and as listed in inbox, outbox and trash. */
@Data
public class MailDto {
    private String reference;
    private String sender;
    private String senderFirstName;
    private String senderLastName;
    private String receiver;
    private String subject;
    private String text;
    private String type;
    private String date;
    private String deliveredDate;
    private List<Attachment> attachments;
    /**
     * Key name to Base64 key; sendMail fills it and leaves out null keys.
     */
    private Map<String, String> keys;

    @Data
    public static class Attachment {
        private String fileid;
        private String filename;
        /**
         * The file bytes as Base64 text.
         */
        private String content;
    }
}
