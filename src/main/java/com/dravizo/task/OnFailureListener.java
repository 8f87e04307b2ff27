/*
 * Callback interface receiving only an integer status code, no result.
 */
package com.dravizo.task;

import com.fenbetia.obfuscation.NotObfuscated;

@NotObfuscated
public interface OnFailureListener {
    void onFailure(int statusCode);
}
