/*
 * Gives access to one ContextStore and one ValueProvider, as ContextBundle wires them.
 */
package com.dravizo.context;

interface ContextProvider {
    ContextStore getContextManager();

    ValueProvider getContextProvider();
}
