/*
 * Interface for a task whose completion flag, integer status code and result object can be
 * queried, and to which completion, success and failure callbacks can be attached. Each setter
 * returns an ITask so calls can be chained; overloads taking a Looper let the caller name a
 * looper.
 */
package com.dravizo.task;

import android.os.Looper;

import com.fenbetia.obfuscation.NotObfuscated;

@NotObfuscated
public interface ITask {
    ITask setOnCompleteListener(OnCompleteListener aOnCompleteListener);

    ITask setOnCompleteListener(OnCompleteListener aOnCompleteListener, Looper aLooper);

    public boolean isComplete();

    public int getStatusCode();

    public Object getResult();

    public ITask setOnSuccessListener(OnSuccessListener listener);

    public ITask setOnSuccessListener(OnSuccessListener listener, Looper looper);

    public ITask setOnFailureListener(OnFailureListener listener);

    public ITask setOnFailureListener(OnFailureListener listener, Looper looper);
}
