/*
 * Looks up a public method once, at construction, then invokes it by reflection. invoke returns a
 * Pair whose first element is Boolean TRUE or FALSE and whose second is the return value. If the
 * lookup fails, or a later call fails with an access error, the method is dropped, and every later
 * invoke returns (FALSE, null) without trying again. Other failures keep the method.
 */
package com.fenbetia.spi.platform;

import com.fenbetia.spi.report.Logger;
import com.fenbetia.util.Pair;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Utility class used to invoke a method by reflection
 */
public class MethodInvoker {
    public MethodInvoker(Logger log, Class clazz, String methodName, Class... argTypes) {
        this.log = log;
        // Argument types are added to the description only when debug logging is on, so log text
        // differs by log level.
        description = String.format("%s", methodName) + (log.isDebugEnabled() ? (" " + Arrays.asList(argTypes)) :
                                                                  "");
        try {
            method = clazz.getMethod(methodName, argTypes);
            ReflectionUtil.makeAccessible(method);

            if (log.isDebugEnabled()) {
                log.debug("found " + description);
            }
        } catch (NoSuchMethodException e) {
            method = null;
            if (log.isDebugEnabled()) {
                log.debug(description + " not found");
            }
        } catch (SecurityException e) {
            method = null;
            if (log.isDebugEnabled()) {
                log.debug(description + " inaccessible");
            }
        }
    }

    public Pair invoke(Object object, Object... args) {
        if (method == null) {
            return Pair.of(Boolean.FALSE, null);
        }

        try {
            // A void method or a null return still yields (TRUE, null), so callers must read the
            // first element to learn whether the call succeeded.
            Object result = method.invoke(object, args);
            return Pair.of(Boolean.TRUE, result);
        } catch (Throwable e) {
            // An exception thrown by the target arrives wrapped in InvocationTargetException, so
            // it keeps the method. Only a direct IllegalAccessException or SecurityException
            // clears it, which also turns isAvailable false.
            if (!ReflectionUtil.handleReflectionError(log, description, e)) {
                method = null;
            }
        }

        return Pair.of(Boolean.FALSE, null);
    }

    public boolean isAvailable() {
        return method != null;
    }

    private final Logger log;
    private final String description;
    private Method method;
}
