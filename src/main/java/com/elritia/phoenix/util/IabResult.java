package com.elritia.phoenix.util;

/**
 * Outcome of one in-app billing operation: the billing service's response code (0 OK, 1 user
 * cancelled, 3 billing unavailable, 4 item unavailable, 5 developer error, 6 error, 7 already
 * owned, 8 not owned) or one of IabHelper's own negative codes.
 */
public class IabResult
{
    private final int m_response;
    private final String m_message;

    public IabResult(int response, String message)
    {
        m_response = response;
        m_message = message;
    }

    public int getResponse() { return m_response; }

    public boolean isSuccess() { return m_response == IabHelper.BILLING_OK; }

    public boolean isFailure() { return !isSuccess(); }

    public String toString() { return "IabResult(" + m_response + ": " + m_message + ")"; }
}
