/*
 * Enum with two constants, SENDER and RECEIVER, naming the two sides of a mail.
 */
package com.cz.cgm.clickboxapi.dto;

public enum SecureMailType {
    SENDER,
    RECEIVER
}
