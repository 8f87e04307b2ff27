/*
 * Turns a map of parameters into a single string.
 */
package com.dravizo.context;

import java.util.Map;

interface ParamSerializer {
    String serialize(Map params);
}
