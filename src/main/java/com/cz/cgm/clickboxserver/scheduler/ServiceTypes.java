/*
 * Four service kinds, named like the timer keys in the module config.
 */
package com.cz.cgm.clickboxserver.scheduler;

public enum ServiceTypes {
    CLICKBOX,
    NCC,
    GRINDER,
    DISTRIBUTOR
}
