// Stand-in of the LIFE SDK (CGM's identity service client), which cannot be had here: only what the project calls.
package com.cgm.life.contract.dto;

public enum ActivationState {
    ACTIVE,
    INACTIVE
}
