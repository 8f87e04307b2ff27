/*
 * Reads Android system properties by reflection on the hidden android.os.SystemProperties class.
 * The lookup methods and the PROP_NAME_MAX limit are resolved once, in the static initializer. get
 * rejects keys over that limit with null and then invokes the resolved get(String) method; if the
 * class or method cannot be found, lookups return null instead of throwing.
 */
package com.fenbetia.spi;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class SystemProperties {

    private static final Method getStringMethod;
    private static final Method getIntMethod;
    private static final Integer maxNameLength;

    static {
        Method get = null;
        Method getInt = null;

        Integer length;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");

            // If the class or this field cannot be found, the outer catch runs before any
            // getMethod call, so both methods stay null and get always returns null.
            Field nameMax = systemProperties.getField("PROP_NAME_MAX");
            length = nameMax.getInt(null);

            // A failure here leaves any method already found in place; for example, get stays
            // usable when only getInt cannot be resolved.
            try {
                get = systemProperties.getMethod("get",String.class);
                getInt = systemProperties.getMethod("getInt",String.class,Integer.class);
            } catch (Throwable e) {
                // keep the methods found so far
            }
        } catch (Throwable e) {
            // A null limit turns off the length check in isLengthValid.
            length = null;
        }

        getStringMethod = get;
        getIntMethod = getInt;
        maxNameLength = length;
    }

    /**
     * Returns null for a missing method or a denied access. Exceptions thrown by the property
     * method itself are rethrown unchanged when they are Errors or RuntimeExceptions, and wrapped
     * otherwise.
     */
    private static Object invokeSafely(Method m, Object... args) {
        if (m == null) {
           return null;
        }

        try {
            return (String)m.invoke(null, args);
        } catch (IllegalAccessException e) {
            return null;
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof Error) {
                throw (Error)t;
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException)t;
            }
            throw new RuntimeException(t);
        }
    }

    public static String get(String key) {
        // For example, with a limit of 32, a 33-character key returns null without invoking the
        // reflected method.
        if (!isLengthValid(key)) {
            return null;
        }

        return (String)invokeSafely(getStringMethod, key);
    }

    /**
     * Check the system property name length
     * only in case when <code>android.os.SystemProperties.PROP_NAME_MAX</code> is defined
     * @return if true, length is valid, or it cannot be defined, so no constraints
     *         if false, length is invalid
     */
    private static boolean isLengthValid(String key) {
        // When a limit is known, a null key throws NullPointerException here.
        return maxNameLength == null || key.length() <= maxNameLength ;
    }


}
