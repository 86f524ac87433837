package com.cz.cgm.clickboxserver.async;

public enum DataTypes {
    CONTRACT,
    REGISTRATION,
    PROPERTIES,
    PARTICIPANTS
}
