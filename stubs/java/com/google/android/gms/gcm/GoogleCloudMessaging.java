// Stand-in for Google Cloud Messaging (play-services-gcm is not served); see the class comment.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Cloud Messaging (play-services-gcm is not served): plays the part of the
 * messaging service on this device. register issues a registration ID of its own for the app and
 * sender, generated on the first registration and kept, so the same app and sender always get the
 * same ID; a missing sender is refused with an IOException.
 */
public class GoogleCloudMessaging
{
    private static GoogleCloudMessaging sInstance = null;

    // The service's registrations on this device, keyed by package name and sender IDs
    private static final Map<String, String> sRegistrations = new HashMap<String, String>();

    private final Context mContext;

    private GoogleCloudMessaging(Context context)
    {
        mContext = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Blocks like the real call; returns the registration ID for this app and the given senders.
     */
    public String register(String... senderIds) throws IOException
    {
        if (senderIds == null || senderIds.length == 0)
        {
            throw new IOException("No sender ID given");
        }

        StringBuilder senders = new StringBuilder();
        for (String senderId : senderIds)
        {
            if (senderId == null || senderId.isEmpty())
            {
                throw new IOException("No sender ID given");
            }
            senders.append(senders.length() == 0 ? "" : ",").append(senderId);
        }

        String key = mContext.getPackageName() + "|" + senders;
        synchronized (sRegistrations)
        {
            String registrationId = sRegistrations.get(key);
            if (registrationId == null)
            {
                registrationId = newRegistrationId();
                sRegistrations.put(key, registrationId);
            }
            return registrationId;
        }
    }

    private static String newRegistrationId()
    {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes)
        {
            id.append(String.format("%02x", b & 0xff));
        }
        return id.toString();
    }
}
