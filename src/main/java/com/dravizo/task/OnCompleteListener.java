/*
 * Callback interface taking a status code and result in one call.
 */
package com.dravizo.task;

import com.fenbetia.obfuscation.NotObfuscated;

@NotObfuscated
public interface OnCompleteListener {
    public void onComplete(int statusCode, Object result);
}
