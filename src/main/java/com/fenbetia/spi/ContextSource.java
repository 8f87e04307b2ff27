package com.fenbetia.spi;

/**
 * Source of an Android <code>Context</code> for the library.
 */
public interface ContextSource {

}
