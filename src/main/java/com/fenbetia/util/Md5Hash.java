package com.fenbetia.util;

import com.fenbetia.spi.report.Logger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 hash algorithm.
 */
public class Md5Hash
{
  /**
   * Calculates the MD5 hash of a string.
   * <p>
   * 
   * @param data
   *          the input string to hash
   * @return the MD5 hash of the string as lowercase hex, or null if it could not be computed
   */
  
  public static String hash(String data)
  {
    MessageDigest md;
    
    try {
      md = MessageDigest.getInstance("MD5");
      // A null data throws NullPointerException here, outside both catch blocks.
      md.update(data.getBytes("UTF-8"));
    } catch (NoSuchAlgorithmException e) {
      Logger.forClass(CollectionUtils.class).error("MD5", e);
      return null;
    } catch (UnsupportedEncodingException e) {
      Logger.forClass(CollectionUtils.class).error("UTF-8", e);
      return null;
    }
    
    // The 16-byte digest becomes 32 hex digits. %02x keeps leading zeros, so byte 0x0a gives "0a",
    // and a negative byte such as -1 gives "ff".
    StringBuilder sb = new StringBuilder(32);
    
    for (byte b : md.digest()) {
      sb.append(String.format("%02x", b));
    }
    
    return sb.toString();
  }
}
