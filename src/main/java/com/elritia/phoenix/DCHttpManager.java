package com.elritia.phoenix;

/**
 * Sends the engine's HTTP requests on background threads and, when asked, hands each response
 * back to native code.
 */
public class DCHttpManager
{
    ////////////////////////////////////////////////////////////////////////////
    public DCHttpManager()
    {
    }

    /**
     * headers holds name/value pairs; method is an HTTP_METHODS ordinal. A request that gets no
     * response completes with success false.
     */
    public void request(String url, int method, String[] headers, byte[] body, int timeoutMillis,
                        final String userData, final boolean notifyNative)
    {
        final DCHttpConnection connection = new DCHttpConnection(url,
                DCHttpConnection.HTTP_METHODS.values()[method], headers, body, timeoutMillis);

        Thread requestThread = new Thread(new Runnable()
        {
            public void run()
            {
                boolean success = connection.send();

                if (notifyNative)
                {
                    nativeRequestComplete(userData, success, connection.getResponseCode(), connection.getResponseBody());
                }
            }
        });

        requestThread.start();
    }

    // Natives
    private native void nativeRequestComplete(String userData, boolean success, int responseCode, byte[] responseBody);
}
