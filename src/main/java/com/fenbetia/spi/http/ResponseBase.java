package com.fenbetia.spi.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holder for response fields that subclasses fill in; the getters only return them.
 */
public abstract class ResponseBase
{
    protected int               statusCode     = 0;
    /**
     * Defaults to an empty string, while control and contentType default to null, so callers test
     * each differently.
     */
    protected String            statusText     = "";
    protected String            control        = null;
    protected long              retryAfter     = 0;
    protected String            contentType    = null;
    /**
     * -1 means no content length was set.
     */
    protected long              contentLength  = -1;
    protected InputStream       stream         = null;

    protected ResponseBase()
    {
    }

    /**
     * Close the response stream.
     */
    public void close() throws IOException
    {
        // A null stream makes this a no-op.
        if (stream != null) {
            stream.close();
        }
    }

    /**
     * Return the HTTP status code.
     *
     * @return the HTTP status code
     */
    public int getStatusCode()
    {
        // Stays 0 until a subclass sets it.
        return statusCode;
    }

    /**
     * Return the status text (the reason phrase of the status line).
     *
     * @return the status text
     */
    public String getStatusText()
    {
        return statusText;
    }

    /**
     * Return the server's control header (e.g., "MaxRQSize=2048").
     *
     * @return the control header
     */
    public String getControl()
    {
        return control;
    }

    /**
     * Return the Retry-After delay in seconds.
     *
     * @return the Retry-After delay
     */
    public long getRetryAfter()
    {
        return retryAfter;
    }

    public long getContentLength()
    {
        return contentLength;
    }

    public String getContentType()
    {
        return contentType;
    }

    /**
     * Return a stream for the body of the response.
     *
     * @return an input stream, for reading the response body.
     */
    public InputStream getStream()
    {
        return stream;
    }
}
