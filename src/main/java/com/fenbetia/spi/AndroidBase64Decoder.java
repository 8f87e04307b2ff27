/*
 * Decodes Base64 bytes with Android's android.util.Base64 using the DEFAULT flags.
 */
package com.fenbetia.spi;

import android.util.Base64;

public class AndroidBase64Decoder extends Base64Decoder {

    @Override
    public byte[] decode(byte[] src) {
        return Base64.decode(src, Base64.DEFAULT);
    }


}
