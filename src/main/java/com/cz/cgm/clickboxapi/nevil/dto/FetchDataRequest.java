/*
 * Lombok @Data bean sent by fetchData, carrying the SAP id and the name of the data type.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

@Data
public class FetchDataRequest {
    private String sapId;
    private String dataType;
}
