package com.dravizo.context;

import com.fenbetia.obfuscation.NotObfuscated;

/**
 * Status codes used to inform users of internal Accelerator module conditions.
 *
 * Use {@link Accelerator#getErrorCode(Intent)} to determine the specific error
 * value.
 */
@NotObfuscated
public final class AcceleratorStatusCodes {
    /**
     * Indicates that no error has occurred.
     */
    public static final int SUCCESS = 0;

    /**
     * Indicates that an unspecified error has occurred.
     */
    public static final int ERROR = 1;

    /**
     * The specified APIKey does not have authorization for the requested operation.
     * Check that the supplied value is correct. If it is, the value may need to be
     * {@linkplain Accelerator#setKey(String) updated}.
     */
    public static final int ERROR_UNAUTHORIZED = 1000;

    /**
     * Indicates server was unavailable.
     */
    public static final int ERROR_SERVER_UNAVAILABLE = 1001;

    /**
     * Indicates the location could not be determined.
     */
    public static final int ERROR_CANNOT_DETERMINE_LOCATION = 1002;

    /**
     * Indicates the persona is unavailable.
     */
    public static final int ERROR_PERSONA_UNAVAILABLE = 1003;

    /**
     * Operation could not be completed because it was aborted.
     */
    public static final int ERROR_OPERATION_ABORTED = 1004;

    /**
     * Indicates persona not calculated yet.
     */
    public static final int ERROR_PERSONA_NOT_SET = 1005;

    /**
     * Indicates a required permission was denied.
     */
    public static final int ERROR_PERMISSION_DENIED = 1006;

    /**
     * Indicates the API key is not set.
     */
    public static final int ERROR_API_KEY_NOT_SET = 1007;
}
