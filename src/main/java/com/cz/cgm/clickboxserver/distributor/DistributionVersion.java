/*
 * Lombok @Data bean pairing a code string with a version string.
 */
package com.cz.cgm.clickboxserver.distributor;

import lombok.Data;

@Data
public class DistributionVersion {
    private String code;
    private String version;
}
