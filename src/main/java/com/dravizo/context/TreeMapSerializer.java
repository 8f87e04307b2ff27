/*
 * Joins a map's entries into one string with no trailing separator; an empty map yields an empty
 * string.
 */
package com.dravizo.context;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Serializes params as key=value pairs sorted by key and separated by semicolons.
 */
class TreeMapSerializer implements ParamSerializer {
  @Override
  public String serialize(final Map params) {
    final StringBuilder builder = new StringBuilder();
    String separator = "";
    // Natural ordering requires mutually comparable, non-null keys. Example: {b=2, a=1} becomes
    // "a=1;b=2".
    final Set<?> sorted = new TreeSet(params.keySet());
    for (final Object key : sorted) {
      builder.append(separator);
      builder.append(key);
      builder.append("=");
      builder.append(params.get(key));

      // Assigned after the first entry, so only the later entries are preceded by a semicolon.
      separator = ";";
    }

    return builder.toString();
  }
}
