/*
 * Abstract Base64 decoding contract; create always returns the Android implementation.
 */
package com.fenbetia.spi;

public abstract class Base64Decoder {

    public abstract byte[] decode(byte[] src);

    public static Base64Decoder create() {
        return new AndroidBase64Decoder();
    }

}
