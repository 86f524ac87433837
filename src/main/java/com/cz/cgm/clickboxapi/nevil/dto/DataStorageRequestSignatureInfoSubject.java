/*
 * Lombok @Data bean holding the cn and o values of a certificate subject as strings.
 */
package com.cz.cgm.clickboxapi.nevil.dto;

import lombok.Data;

@Data
public class DataStorageRequestSignatureInfoSubject {
    private String cn;
    private String o;
}
