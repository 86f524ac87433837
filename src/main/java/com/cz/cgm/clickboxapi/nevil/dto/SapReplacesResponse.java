/*
 * Response of loadSapReplaces, holding the list of SAP replacements.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

import java.util.List;

@Data
public class SapReplacesResponse {
    private List<SapReplaceDto> sapReplaces;
}
