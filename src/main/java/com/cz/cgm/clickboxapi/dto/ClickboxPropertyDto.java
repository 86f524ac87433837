/*
 * Lombok @Data bean holding an id, a CGM number and one property name with its value, all with
 * generated getters and setters.
 */
package com.cz.cgm.clickboxapi.dto;

import lombok.Data;

@Data
public class ClickboxPropertyDto {
    private Integer id;
    private String cgmNumber;
    private String property;
    private String value;
}
