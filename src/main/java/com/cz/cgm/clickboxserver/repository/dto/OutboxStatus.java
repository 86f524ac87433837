/*
 * The four states an Outbox entry's status field can take.
 */
package com.cz.cgm.clickboxserver.repository.dto;

public enum OutboxStatus {
    SENT,
    DELIVERED,
    READ,
    ERROR
}
