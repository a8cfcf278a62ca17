package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elritia.engine.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
    private static final String KEY = "com.elritia.phoenix.DMNotifications.";
    private static final String LOCAL = "DMNotifications.nativeReceiveLocalNotification";

    private static DMNotifications dm()
    {
        return DCCore.getInstance().getDMNotifications();
    }

    /** Scheduled alarms by notification identifier. */
    private static Map<String, ShadowAlarmManager.ScheduledAlarm> alarms()
    {
        Map<String, ShadowAlarmManager.ScheduledAlarm> alarms = new HashMap<>();
        AlarmManager am = (AlarmManager)RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
        {
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra(KEY + "identifier"), alarm);
        }
        return alarms;
    }

    private static void fire(String identifier)
    {
        AlarmManager am = (AlarmManager)RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).fireAlarm(alarms().get(identifier));
        TestHost.idle();
    }

    private static Notification tray(String tag)
    {
        NotificationManager nm = (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(tag, 0);
    }

    /** Identifiers in the private file. */
    private static String stored() throws Exception
    {
        try (ObjectInputStream in = new ObjectInputStream(RuntimeEnvironment.getApplication().openFileInput("pending.not")))
        {
            return new TreeSet<>(((Map<?, ?>)in.readObject()).keySet()).toString();
        }
    }

    /** Ids come from the clock in milliseconds, so each schedule waits for the next tick. */
    private static void schedule(String identifier, long unixMillis, String body) throws Exception
    {
        Thread.sleep(2);
        dm().showNotificationAtUnixTime(identifier, unixMillis, body, "ud-" + identifier);
    }

    @Test
    public void scheduledAlarmGoesToTrayWhilePausedAndToNativeWhileActive() throws Exception
    {
        TestHost.start();
        long at = System.currentTimeMillis() + 3600000;
        schedule("unix", at, "Body unix");
        Thread.sleep(2);
        dm().showNotificationAtTime("epoch", 900000000L, "Body epoch", "ud-epoch");
        Thread.sleep(2);
        long before = System.currentTimeMillis();
        dm().showNotificationDelayed("delay", 60, "Body delay", null);
        long after = System.currentTimeMillis();

        assertEquals(at, alarms().get("unix").getTriggerAtMs());
        assertEquals((900000000L + 978307200L) * 1000, alarms().get("epoch").getTriggerAtMs());
        long delayed = alarms().get("delay").getTriggerAtMs();
        assertTrue(delayed >= before + 60000 && delayed <= after + 60000);
        assertEquals(AlarmManager.RTC_WAKEUP, alarms().get("delay").getType());
        assertEquals("[delay, epoch, unix]", stored());

        fire("unix");
        assertEquals("[" + LOCAL + "(unix, ud-unix)]", NativeCalls.matching(LOCAL).toString());
        assertNull(tray("unix"));

        TestHost.controller.pause();
        fire("epoch");
        assertEquals("Body epoch", tray("epoch").extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, NativeCalls.matching(LOCAL).size());
    }

    @Test
    public void tappedNotificationReachesNativeOnceResumed() throws Exception
    {
        TestHost.start();
        long at = System.currentTimeMillis() + 3600000;
        schedule("tap", at, "Body tap");
        schedule("tap2", at, "Body tap2");
        TestHost.controller.pause();
        fire("tap");
        Intent tap = shadowOf(tray("tap").contentIntent).getSavedIntent();
        assertEquals(PhoenixUnityActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("ud-tap", tap.getStringExtra(KEY + "userdata"));

        // The tap launches the game
        TestHost.start(tap);
        assertEquals("[" + LOCAL + "(tap, ud-tap)]", NativeCalls.matching(LOCAL).toString());
        assertNull(tray("tap"));
        assertEquals("[tap2]", stored());

        // The tap reaches a running game as a new intent
        TestHost.controller.pause();
        fire("tap2");
        NativeCalls.clear();
        TestHost.controller.newIntent(shadowOf(tray("tap2").contentIntent).getSavedIntent());
        assertEquals(0, NativeCalls.matching(LOCAL).size());
        TestHost.controller.resume();
        assertEquals("[" + LOCAL + "(tap2, ud-tap2)]", NativeCalls.matching(LOCAL).toString());
        assertEquals("[]", stored());
    }

    @Test
    public void cancelOneOrAllClearsAlarmTrayAndFile() throws Exception
    {
        TestHost.start();
        long at = System.currentTimeMillis() + 3600000;
        for (String identifier : new String[] {"one", "two", "three", "four"})
        {
            schedule(identifier, at, "Body " + identifier);
        }
        TestHost.controller.pause();
        fire("one");
        fire("three");

        // One delivered to the tray, one still waiting for its alarm
        dm().cancelNotification("one");
        dm().cancelNotification("two");
        assertNull(tray("one"));
        assertEquals("[four]", alarms().keySet().toString());
        assertEquals("[four, three]", stored());

        dm().cancelAllNotifications();
        assertNull(tray("three"));
        assertTrue(alarms().isEmpty());
        assertEquals("[]", stored());
    }

    @Test
    public void restartReschedulesPendingAndDeliversExpired() throws Exception
    {
        TestHost.start();
        long now = System.currentTimeMillis();
        schedule("past", now - 1000, "Body past");
        schedule("future", now + 3600000, "Body future");
        // The device restarts: its alarms are gone
        AlarmManager am = (AlarmManager)RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().values())
        {
            am.cancel(alarm.operation);
        }

        TestHost.start();
        assertEquals("[" + LOCAL + "(past, ud-past)]", NativeCalls.matching(LOCAL).toString());
        assertEquals("[future]", alarms().keySet().toString());
        assertEquals(now + 3600000, alarms().get("future").getTriggerAtMs());
        assertEquals("[future]", stored());
    }

    @Test
    public void remoteRegistrationIsKeptPerVersionAndPushIsShown() throws Exception
    {
        TestHost.start();
        String registered = TestHost.await("GoogleRemoteNotifications.nativeProcessRegistrationID");
        String id = registered.substring(registered.indexOf('(') + 1, registered.length() - 1);
        SharedPreferences prefs = DCCore.getInstance().getSharedPreferences();
        assertEquals(id, prefs.getString("GCMRegistrationID", null));
        assertEquals(12, prefs.getInt("CurrentVersionCode", 0));

        // Next start replays the stored ID without registering
        prefs.edit().putString("GCMRegistrationID", "kept").commit();
        TestHost.start();
        TestHost.frames(1);
        assertEquals("[GoogleRemoteNotifications.nativeProcessRegistrationID(kept)]",
                NativeCalls.matching("GoogleRemoteNotifications.").toString());

        // Another app version registers again
        prefs.edit().putInt("CurrentVersionCode", 11).commit();
        TestHost.start();
        assertEquals(registered, TestHost.await("GoogleRemoteNotifications.nativeProcessRegistrationID"));
        assertEquals(id, prefs.getString("GCMRegistrationID", null));
        assertEquals(12, prefs.getInt("CurrentVersionCode", 0));

        TestHost.controller.pause();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.elritia.hockey2019")
                .putExtra("message", "New season").putExtra("app_data", "season");
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        TestHost.idle();
        assertEquals("New season", tray("gcm_remote_notification").extras.getString(Notification.EXTRA_TEXT));
    }
}
