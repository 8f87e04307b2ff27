/*
 * Parses semicolon-separated "key=value" pairs into a map of trimmed strings, and returns null for
 * null input.
 */
package com.dravizo.context;

import java.util.HashMap;
import java.util.Map;

class MapStringParser implements ResponseParser {
  @Override
  public Map parseParams(final String params) {
    if (params == null) {
      return null;
    }
    final Map result = new HashMap();
    final String[] pairs = params.split(";");
    for (final String pair : pairs) {
      final String[] tuple = pair.split("=");
      // Pairs without exactly one '=' are dropped, as are empty keys or values, and later
      // duplicates overwrite earlier ones. Example: "a=1; b = 2;c;d=" gives {a=1, b=2}.
      if (tuple.length == 2) {
        final String key = tuple[0].trim();
        final String value = tuple[1].trim();
        if (key.length() > 0 && value.length() > 0) {
          result.put(key, value);
        }
      }
    }
    return result;
  }
}
