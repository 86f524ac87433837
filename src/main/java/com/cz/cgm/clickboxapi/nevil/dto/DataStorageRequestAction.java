/*
 * Enum with two constants, CREATE and UPDATE, for a data storage request.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

public enum DataStorageRequestAction {
    CREATE,
    UPDATE
}
