/*
 * Names of the files kept for each async request and data type.
 */
package com.cz.cgm.clickboxserver.async;

public enum FileTypes {
    REQUEST,
    HEADERS,
    CONTRACT,
    STATUS,
    RESPONSE
}
