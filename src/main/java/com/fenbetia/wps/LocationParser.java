package com.fenbetia.wps;

import com.fenbetia.spi.Timestamp;
import com.fenbetia.util.Pair;

import org.w3c.dom.Element;

/**
 * A LocationParser parses the location out of the response from the server.
 */
interface LocationParser
{
    /**
     * @param element the root element of the response
     * @param timestamp the timestamp when the request was sent to the server
     *
     * @return a Pair containing the return code and the parsed result
     */
    Pair parse(Element element, Timestamp timestamp, long serverTs);
}
