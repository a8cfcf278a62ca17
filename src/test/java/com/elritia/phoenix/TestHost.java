/*
 * Static helpers shared by the tests. start chains reset, a fresh Robolectric activity with setup,
 * finishInitialisation and a main-looper idle, and returns that activity. frames drives the
 * engine's per-frame update, idling after each frame so that work posted to the main thread runs.
 * All state is static: the plug-in's statics, the native log and the last controller. Any
 * reflection failure becomes an AssertionError, so the test fails outright.
 */
package com.elritia.phoenix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elritia.distinctivetouch.TouchResponder;
import com.elritia.engine.NativeCalls;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Plays the host's and the engine's part for the tests: Unity launches the activity, the engine
 * calls finishInitialisation and runs frames. The plug-in's own statics outlive a Robolectric
 * test, so start() resets them first.
 */
final class TestHost
{
    /**
     * Controller of the activity built by the last start; each start replaces it, and reset leaves
     * it alone.
     */
    static ActivityController<PhoenixUnityActivity> controller;

    static PhoenixUnityActivity start()
    {
        return start(null);
    }

    static PhoenixUnityActivity start(Intent intent)
    {
        // Reset comes first so that the new activity sees first-launch statics and an empty native
        // log.
        reset();
        controller = Robolectric.buildActivity(PhoenixUnityActivity.class, intent).setup();
        finishInitialisation();
        return controller.get();
    }

    static void reset()
    {
        set(DCCore.class, "sInstance", null);
        set(DCCore.class, "sInitializer", null);
        set(DDStoreGoogle.class, "s_instance", null);
        set(GoogleRemoteNotifications.class, "sInstance", null);
        set(PhoenixUnityActivity.class, "sStarted", false);
        set(PhoenixUnityActivity.class, "sActive", false);
        set(PhoenixUnityActivity.class, "sInitialised", false);
        set(PhoenixUnityActivity.class, "sActivity", null);
        // Each name must be a declared static field of ExpansionFileHelper, or set throws an
        // AssertionError.
        for (String flag : new String[] {"mInitialRequested", "mInitialRequest", "mRequested", "mRequesting"})
        {
            set(ExpansionFileHelper.class, flag, false);
        }
        set(TouchResponder.class, "_enabled", true);
        // Clearing the log makes each test see only the calls made after this reset.
        NativeCalls.clear();
    }

    /** What the engine calls through JNI once it is up. */
    static void finishInitialisation()
    {
        try
        {
            Method method = PhoenixUnityActivity.class.getDeclaredMethod("finishInitialisation");
            method.setAccessible(true);
            // A null receiver works only because the method is static.
            method.invoke(null);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
        // Idling runs the main-thread work that initialisation posted before the test continues.
        idle();
    }

    static void frames(int count)
    {
        for (int i = 0; i < count; i++)
        {
            // DCCore.getInstance must already exist, so start (or an activity set-up) must come
            // first.
            DCCore.getInstance().doUpdate();
            idle();
        }
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs engine frames until the engine has received a call starting with prefix. */
    static String await(String prefix)
    {
        // Up to 500 rounds of one frame and a 10 ms sleep. Returns the newest matching line,
        // including lines logged before the call, so a call already received returns after one
        // frame.
        for (int i = 0; i < 500; i++)
        {
            frames(1);
            List<String> lines = NativeCalls.matching(prefix);
            if (!lines.isEmpty())
            {
                return lines.get(lines.size() - 1);
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // An interrupt stops waiting and falls through to the failure below.
                break;
            }
        }
        fail("the engine never received " + prefix + "; it received " + NativeCalls.lines());
        // fail throws, so this line is never reached.
        return null;
    }

    static void set(Class<?> type, String name, Object value)
    {
        try
        {
            // getDeclaredField finds only fields declared on that exact class, and the null
            // receiver requires the field to be static.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }
}
