/*
 * Lombok @Data bean pairing a SAP id with an ICO string.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

@Data
public class SapReplaceDto {
    private String sapId;
    private String ico;
}
