package com.dravizo.context;

import com.fenbetia.obfuscation.NotObfuscated;

/**
 * This class represents a behavior entry of the persona.
 */
@NotObfuscated
public class Behavior {

    /**
     * Identifier of the behavior.
     */
    public final String id;

    /**
     * Name of the behavior.
     */
    public final String name;

    Behavior(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return "id:" + id + " name:" + name;
    }
}
