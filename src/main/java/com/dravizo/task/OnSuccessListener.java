/*
 * Callback interface receiving only a result object, without any status code.
 */
package com.dravizo.task;

import com.fenbetia.obfuscation.NotObfuscated;

@NotObfuscated
public interface OnSuccessListener {
    void onSuccess(Object result);
}
