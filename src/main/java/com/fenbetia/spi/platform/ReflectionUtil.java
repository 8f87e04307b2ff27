/*
 * Shared reflection helpers: one makes a Method accessible, the other classifies invocation
 * failures for callers such as MethodInvoker, which drops its method when handleReflectionError
 * returns false.
 */
package com.fenbetia.spi.platform;

import com.fenbetia.spi.report.Logger;

import java.lang.reflect.Method;

public class ReflectionUtil {
    public static void makeAccessible(Method method) {
        if (!method.isAccessible()) {
            method.setAccessible(true);
        }
    }

    /**
     * Logs a reflection failure; returns false if the method is inaccessible.
     */
    public static boolean handleReflectionError(Logger log, String methodDescription, Throwable e) {
        // Access failures return false so the caller stops using the method; any other throwable
        // returns true and the method stays usable.
        if(e instanceof IllegalAccessException || e instanceof SecurityException) {
            if (log.isDebugEnabled()) {
                log.verbose(methodDescription + " inaccessible", e);
            }

            return false;
        }

        if(log.isDebugEnabled()) {
            log.verbose("exception in " + methodDescription, e);
        }

        return true;
    }
}
