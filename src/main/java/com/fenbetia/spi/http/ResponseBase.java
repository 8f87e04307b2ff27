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
     * Defaults to an empty string, while contentEncoding and etag default to null, so callers test
     * each differently.
     */
    protected String            contentType     = "";
    protected String            contentEncoding = null;
    protected long              contentLength  = 0;
    protected String            etag           = null;
    /**
     * -1 means no Last-Modified value was set.
     */
    protected long              lastModified   = -1;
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
     * Return the content type.
     *
     * @return the content type
     */
    public String getContentType()
    {
        return contentType;
    }

    /**
     * Return the content encoding (e.g., "deflate", "gzip").
     *
     * @return the content encoding string
     */
    public String getContentEncoding()
    {
        return contentEncoding;
    }

    /**
     * Return the content length.
     *
     * @return the content length
     */
    public long getContentLength()
    {
        return contentLength;
    }

    public long getLastModified()
    {
        return lastModified;
    }

    public String getEtag()
    {
        return etag;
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
