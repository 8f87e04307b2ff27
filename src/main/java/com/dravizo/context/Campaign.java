package com.dravizo.context;

import com.fenbetia.obfuscation.NotObfuscated;

/**
 * This class represents a Campaign.
 */
@NotObfuscated
public class Campaign {

    /**
     * The campaign name.
     */
    public final String name;

    /**
     * Represents opaque custom data.
     */
    public final String customData;

    Campaign(final String name, final String customData) {
        this.name = name;
        this.customData = customData;
    }

    @Override
    public String toString() {
        // customData is printed raw inside brackets, so a null shows as [null].
        return "name:'" + name + "' [" + customData + "]";
    }
}
