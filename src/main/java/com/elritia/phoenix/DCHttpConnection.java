/*
 * Performs one blocking HTTP GET or POST and keeps the status code and the whole response body in
 * memory for the caller. The constructor only stores the request; send opens the connection,
 * applies the timeout and headers, writes a POST body, reads the normal or the error stream to its
 * end and disconnects on every path. Read the getters after send returns true; before that the
 * code is 0 and the body null.
 */
package com.elritia.phoenix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one HTTP request and keeps the response code and body.
 */
public class DCHttpConnection
{
    // Callers pass the ordinal, so the order must stay as it is.
    public enum HTTP_METHODS
    {
        /**
         * DCHttpManager indexes values() with the caller's int, so 0 gives GET, 1 gives POST, and
         * any other int throws before a thread starts.
         */
        METHOD_GET,
        METHOD_POST
    }

    private String          mUrl = null;
    private HTTP_METHODS    mMethod = HTTP_METHODS.METHOD_GET;
    private String[]        mHeaders = null;
    private byte[]          mBody = null;
    /**
     * Used as both the connect and the read timeout; with HttpURLConnection, 0 means waiting
     * without limit.
     */
    private int             mTimeoutMillis = 0;
    private int             mResponseCode = 0;
    private byte[]          mResponseBody = null;

    ////////////////////////////////////////////////////////////////////////////
    public DCHttpConnection(String url, HTTP_METHODS method, String[] headers, byte[] body, int timeoutMillis)
    {
        mUrl = url;
        mMethod = method;
        mHeaders = headers;
        mBody = body;
        mTimeoutMillis = timeoutMillis;
    }

    ////////////////////////////////////////////////////////////////////////////
    public int getResponseCode()
    {
        return mResponseCode;
    }

    ////////////////////////////////////////////////////////////////////////////
    public byte[] getResponseBody()
    {
        return mResponseBody;
    }

    /**
     * Blocks until the response has been read; returns false when no response could be had.
     */
    public boolean send()
    {
        HttpURLConnection connection = null;

        try
        {
            connection = (HttpURLConnection)new URL(mUrl).openConnection();
            connection.setConnectTimeout(mTimeoutMillis);
            connection.setReadTimeout(mTimeoutMillis);
            connection.setRequestMethod(mMethod == HTTP_METHODS.METHOD_POST ? "POST" : "GET");

            // Headers come as name/value pairs
            if (mHeaders != null)
            {
                // An odd-length array drops its last entry: with five entries, i takes 0 and 2,
                // and index 4 is never set.
                for (int i = 0; i + 1 < mHeaders.length; i += 2)
                {
                    connection.setRequestProperty(mHeaders[i], mHeaders[i + 1]);
                }
            }

            if (mMethod == HTTP_METHODS.METHOD_POST && mBody != null)
            {
                connection.setDoOutput(true);
                // Fixed-length mode sends the body with a Content-Length of exactly mBody.length
                // bytes.
                connection.setFixedLengthStreamingMode(mBody.length);
                OutputStream out = connection.getOutputStream();
                out.write(mBody);
                out.close();
            }

            mResponseCode = connection.getResponseCode();

            // Error codes carry their body in the error stream
            InputStream in = (mResponseCode >= 400) ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream responseBody = new ByteArrayOutputStream();

            // getErrorStream can give null when the error has no body; the response body is then
            // an empty array, not null.
            if (in != null)
            {
                byte[] buffer = new byte[4096];
                int count;

                while ((count = in.read(buffer)) != -1)
                {
                    responseBody.write(buffer, 0, count);
                }

                in.close();
            }

            mResponseBody = responseBody.toByteArray();
            return true;
        }
        catch (Exception e)
        {
            // Any failure, including a timeout, ends here; a response code read before the failure
            // stays set.
            return false;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
