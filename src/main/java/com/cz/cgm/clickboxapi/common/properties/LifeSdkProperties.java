/*
 * Picks the LIFE server from system property life.server.test or life.server, chosen by the test
 * flag; empty when the property is unset.
 */
package com.cz.cgm.clickboxapi.common.properties;

public class LifeSdkProperties {
    private final boolean isTest;

    public LifeSdkProperties(boolean isTest) {
        this.isTest = isTest;
    }

    public String getLifeServer() {
        return System.getProperty(this.isTest ? "life.server.test" : "life.server", "");
    }
}
