package com.cz.cgm.clickboxserver.repository.dto;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * One status change of a sent mail, keyed by the outbox reference it belongs to.
 */
@Data
public class OutboxInfo {
    private String reference;
    private OutboxStatus status;
    private LocalDateTime statusDate;
}
