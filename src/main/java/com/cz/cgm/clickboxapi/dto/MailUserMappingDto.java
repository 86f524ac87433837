/*
 * Status of one mail for one address: type, service status, read flag and read date.
 */
package com.cz.cgm.clickboxapi.dto;

import lombok.Data;

@Data
public class MailUserMappingDto {
    private String reference;
    private String mailAddress;
    private SecureMailType type;
    private String serviceStatus;
    private boolean read;
    private String readDate;
}
