/*
 * Declares one int size() query; HitCollection answers it with its count of distinct cell
 * addresses.
 */
package com.fenbetia.wps.cache;

public interface Countable {
  int size();
}
