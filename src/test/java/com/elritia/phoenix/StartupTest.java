/*
 * Robolectric tests of the plug-in's start-up. Each test builds PhoenixUnityActivity, either
 * directly or through TestHost.start, which first resets the plug-in's statics and then plays the
 * engine's finishInitialisation. The tests then check DCCore's singleton and the calls logged in
 * NativeCalls. Because the log is cleared by each reset or start, every assertion on it sees only
 * the calls made since then. The first test builds the activity itself, so it can observe the
 * plug-in both before and after the engine reports that it is up.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elritia.distinctivemultidex.DistinctiveApplication;
import com.elritia.engine.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
    @Test
    public void startUpBuildsTheGoogleCoreAndForwardsTheLifecycleOnlyOnceInitialised()
    {
        // reset clears the statics left by earlier tests and clears the native log, but it neither
        // builds the activity nor finishes initialisation, so the checks below see the state
        // before the engine is up.
        TestHost.reset();
        ActivityController<PhoenixUnityActivity> controller = Robolectric.buildActivity(PhoenixUnityActivity.class).setup();
        DCCore core = DCCore.getInstance();
        assertTrue(core instanceof DCCoreGoogle);
        assertNotNull(core.getDCPlatform());
        assertNotNull(core.getDCReachability());
        assertNotNull(core.getDCHttpManager());
        assertTrue(core.getDMSocialServices() instanceof DMSocialServicesGoogle);
        // Notifications exist only once initialisation has finished.
        assertNull(core.getDMNotifications());
        // The prefix has no parentheses, so a resume call with any arguments counts.
        assertTrue(NativeCalls.matching("DCCore.nativeResume").isEmpty());

        // The engine is up: store and notifications start, the earlier start and resume are replayed once
        TestHost.finishInitialisation();
        // A second finishInitialisation must not replay again: each count below stays at 1.
        TestHost.finishInitialisation();
        assertNotNull(DDStoreGoogle.getInstance());
        assertTrue(core.getDMNotifications().isActive());
        assertEquals(1, NativeCalls.matching("DCCore.nativeResume()").size());
        assertEquals(1, NativeCalls.matching("DDStore.nativeInit()").size());

        // Pausing forwards exactly one nativePause and stops notifications.
        controller.pause();
        assertEquals(1, NativeCalls.matching("DCCore.nativePause()").size());
        assertFalse(core.getDMNotifications().isActive());

        // A destroyed activity waits for the engine again
        controller.stop().destroy();
        // The log is cleared so that only the new activity's calls are checked. There is no reset
        // here, so the statics left by the first activity remain.
        NativeCalls.clear();
        Robolectric.buildActivity(PhoenixUnityActivity.class).setup();
        assertTrue(NativeCalls.matching("DCCore.nativeResume").isEmpty());
    }

    @Test
    public void appInfoKeepsTheFirstVersionInstalled()
    {
        // start resets the statics, so each start behaves as a fresh launch of the same installed
        // app.
        TestHost.start();
        DCApp app = DCCore.getInstance().getDCApp();
        // The expected values are, in order: package name, app name, current version and first
        // version.
        assertEquals(Arrays.asList("com.elritia.hockey2019", "Game", "1.2", "1.2"),
            Arrays.asList(app.getPackageName(), app.getAppName(), app.getCurrentVersion(), app.getFirstVersion()));
        assertEquals(Collections.singletonList("DCApp.nativeInit(1.2)"), NativeCalls.matching("DCApp."));

        // An update is installed over it
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // Robolectric's package manager now reports 1.3, as if an update had been installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName).versionName = "1.3";
        TestHost.start();
        assertEquals("1.3", DCCore.getInstance().getDCApp().getCurrentVersion());
        // start cleared the log, so this line comes from the second start: native is still given
        // 1.2, the first version, while getCurrentVersion reports 1.3.
        assertEquals(Collections.singletonList("DCApp.nativeInit(1.2)"), NativeCalls.matching("DCApp."));
    }

    @Test
    public void theAssetManagerIsHandedToNative()
    {
        PhoenixUnityActivity activity = TestHost.start();
        // The expected line embeds the AssetManager's toString, so it matches only the object that
        // activity.getAssets returns.
        assertEquals(Collections.singletonList("DCFile.nativeInit(" + activity.getAssets() + ")"), NativeCalls.matching("DCFile."));
    }

    @Test
    public void theApplicationInstallsMultiDex()
    {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DistinctiveApplication);
        // Install is proved by the message MultiDex logs under its tag while the application is
        // created.
        assertTrue(ShadowLog.getLogsForTag("MultiDex").stream().anyMatch(log -> log.msg.contains("Installing application")));
    }

    @Test
    public void timeSynchronicityReachesNativeAtTheNextStartUntilReset()
    {
        String load = "DCCore.nativeLoadTimeSynchronicity";
        TestHost.start();
        assertTrue(NativeCalls.matching(load).isEmpty());
        // Nothing reaches native now; the stored values are loaded at the next start. 1000.9
        // arrives as 1000, so the values reach native truncated to whole numbers.
        DCCore.getInstance().storeTimeSynchronicity(1000.9, 2000, 1700000000123.0);
        TestHost.start();
        assertEquals(Collections.singletonList(load + "(1000, 2000, 1700000000123)"), NativeCalls.matching(load));

        // All three values are needed
        DCCore.getInstance().getSharedPreferences().edit().remove("SyncTime").commit();
        TestHost.start();
        assertTrue(NativeCalls.matching(load).isEmpty());

        DCCore.getInstance().storeTimeSynchronicity(1, 2, 3);
        // reset right after a store leaves nothing for the next start to load.
        DCCore.getInstance().resetTimeSynchronicity();
        TestHost.start();
        assertTrue(NativeCalls.matching(load).isEmpty());
    }
}
