/*
 * Inbox message header with parties, subject, time and a dasta flag; Lombok @Data adds accessors.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import lombok.Data;

import java.time.LocalDateTime;

@Data
public class Inbox {
    private String reference;
    private String sender;
    private String receiver;
    private String subject;
    private LocalDateTime date;
    private boolean dasta;
}
