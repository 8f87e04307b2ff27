package com.dravizo.context;

/**
 * Represents where persona was created
 */
enum PersonaSource {

    /**
     * Persona source is unknown
     */
    UNKNOWN,

    /**
     * Persona from the user
     */
    USER,

    /**
     * Persona from location
     */
    LOCATION,

    /**
     * Persona from IP address
     */
    IP
}
