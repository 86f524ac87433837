/*
 * Lombok @Data bean posted to sap-replaces, carrying the sapid and ico strings.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

@Data
public class SapReplacesRequest {
    private String sapid;
    private String ico;
}
