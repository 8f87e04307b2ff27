package com.dravizo.context;

import com.fenbetia.obfuscation.NotObfuscated;

/**
 * Defines enums for location type
 */
@NotObfuscated
public enum IPLocationType {

    /**
     * Indicates FIXED Type.
     */
    FIXED,

    /**
     * Indicates UNKNOWN Type.
     */
    UNKNOWN,

    /**
     * Indicates MOBILE Type.
     */
    MOBILE
}
