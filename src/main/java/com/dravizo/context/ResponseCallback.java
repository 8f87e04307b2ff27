package com.dravizo.context;

/**
 * postAsync reports a body that could not be prepared as onResult(null, -1).
 */
interface ResponseCallback {
    /** Be called when response or error occurs.
     *
     * @param data response body if any or null
     * @param responseCode http response code or -1 in case of error
     */
    void onResult(byte[] data, int responseCode);
}
