/*
 * Parses a JSON string into a map of parameters.
 */
package com.dravizo.context;

import java.util.Map;

interface ResponseParser {
   Map parseParams(String json);
}
