/*
 * Lombok @Data bean with one mail address; ClickboxFileService matches contacts by comparing this
 * field exactly.
 */
package com.cz.cgm.clickboxapi.dto;

import lombok.Data;

@Data
public class ContactDto {
    private String mailAddress;
}
