package com.fenbetia.wps.fixes;

/**
 * Empty class that represents a logger tag
 */
class LogTag
{
    /**
     * Private so that no instance is created; only the class serves as a logger tag.
     */
    private LogTag()
    {
    }
}
