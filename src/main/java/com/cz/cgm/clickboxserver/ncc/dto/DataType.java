/*
 * Kinds of NevilCC data; requests carry a constant's name as text.
 */
package com.cz.cgm.clickboxserver.ncc.dto;

public enum DataType {
    CLICKBOX_CONTRACT,
    CUSTOMER_DATA
}
