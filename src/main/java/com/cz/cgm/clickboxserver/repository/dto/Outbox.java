/*
 * Outbox message row whose status takes OutboxStatus values; Lombok @Data generates its accessors
 * and equals.
 */
package com.cz.cgm.clickboxserver.repository.dto;

import lombok.Data;

import java.time.LocalDateTime;

@Data
public class Outbox {
    private String reference;
    private String sender;
    private String receiver;
    private String filename;
    private LocalDateTime date;
    private OutboxStatus status;
    private boolean dasta;
}
