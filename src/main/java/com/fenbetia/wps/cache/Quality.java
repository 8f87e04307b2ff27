package com.fenbetia.wps.cache;

/**
 * Stored by QualifiedLocation; neither Hit nor Observation compares or hashes it.
 */
public enum Quality {
  UNKNOWN, HQ, LQ, VLQ, USER, VENUE;
}
