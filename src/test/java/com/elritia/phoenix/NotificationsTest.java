/*
 * Robolectric tests for local and remote notifications. Alarms are scheduled through
 * DMNotifications, found again in the shadow AlarmManager by the identifier extra on each pending
 * intent, and fired by hand. The tests then check where a notification went (native while the game
 * is active, the tray otherwise), which alarms remain, and the identifiers kept in the private
 * pending.not file, which must follow delivery and cancellation. TestHost.start and reset and the
 * activity controller's pause, resume and newIntent act out the game's lifecycle.
 */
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
    /**
     * Prefix of the extra names the plug-in puts on its intents, such as identifier and userdata.
     */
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
            // A later alarm with the same identifier replaces an earlier one in this map;
            // scheduled() keeps duplicates instead.
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra(KEY + "identifier"), alarm);
        }
        return alarms;
    }

    private static void fire(String identifier)
    {
        AlarmManager am = (AlarmManager)RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).fireAlarm(alarms().get(identifier));
        // Firing only queues the broadcast; idling the main looper lets the receiver run.
        TestHost.idle();
    }

    private static Notification tray(String tag)
    {
        NotificationManager nm = (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up by the identifier as tag with id 0; null means nothing with
        // that tag is in the tray.
        return shadowOf(nm).getNotification(tag, 0);
    }

    /** Identifiers in the private file. */
    private static String stored() throws Exception
    {
        try (ObjectInputStream in = new ObjectInputStream(RuntimeEnvironment.getApplication().openFileInput("pending.not")))
        {
            // The file holds a serialized map keyed by identifier; sorting the keys in a TreeSet
            // gives a fixed text to compare.
            return new TreeSet<>(((Map<?, ?>)in.readObject()).keySet()).toString();
        }
    }

    /** Identifiers of the scheduled alarms, one entry per alarm. */
    private static String scheduled()
    {
        List<String> identifiers = new ArrayList<>();
        AlarmManager am = (AlarmManager)RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
        {
            identifiers.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra(KEY + "identifier"));
        }
        Collections.sort(identifiers);
        return identifiers.toString();
    }

    private static void schedule(String identifier, long unixMillis, String body)
    {
        // Userdata is "ud-" plus the identifier, which the expected native calls repeat.
        dm().showNotificationAtUnixTime(identifier, unixMillis, body, "ud-" + identifier);
    }

    @Test
    public void scheduledAlarmGoesToTrayWhilePausedAndToNativeWhileActive() throws Exception
    {
        TestHost.start();
        long at = System.currentTimeMillis() + 3600000;
        schedule("unix", at, "Body unix");
        // This variant takes seconds and adds a fixed offset: 900000000 plus 978307200 is
        // 1878307200 seconds, so the alarm is due at 1878307200000 ms.
        dm().showNotificationAtTime("epoch", 900000000L, "Body epoch", "ud-epoch");
        long before = System.currentTimeMillis();
        // The delay is 60 seconds against the real clock, so the trigger must lie 60000 ms after
        // some moment between the two clock reads.
        dm().showNotificationDelayed("delay", 60, "Body delay", null);
        long after = System.currentTimeMillis();

        assertEquals(at, alarms().get("unix").getTriggerAtMs());
        assertEquals((900000000L + 978307200L) * 1000, alarms().get("epoch").getTriggerAtMs());
        long delayed = alarms().get("delay").getTriggerAtMs();
        assertTrue(delayed >= before + 60000 && delayed <= after + 60000);
        assertEquals(AlarmManager.RTC_WAKEUP, alarms().get("delay").getType());
        // All three identifiers are persisted before any alarm fires.
        assertEquals("[delay, epoch, unix]", stored());

        fire("unix");
        // While the activity runs, the alarm goes straight to native, posts nothing to the tray
        // and leaves the file.
        assertEquals("[" + LOCAL + "(unix, ud-unix)]", NativeCalls.matching(LOCAL).toString());
        assertNull(tray("unix"));
        assertEquals("[delay, epoch]", stored());

        TestHost.controller.pause();
        fire("epoch");
        // Paused, the alarm posts its body to the tray instead, and native gets no new call.
        assertEquals("Body epoch", tray("epoch").extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, NativeCalls.matching(LOCAL).size());
    }

    @Test
    public void alarmsWithTheGameClosedGoToTrayAndEachTapReachesNativeOnce() throws Exception
    {
        TestHost.start();
        long past = System.currentTimeMillis() - 1000;
        schedule("tap", past, "Body tap");
        schedule("tap2", past, "Body tap2");
        // The alarms fire after the game's process has gone
        TestHost.reset();
        fire("tap");
        fire("tap2");
        assertEquals("Body tap", tray("tap").extras.getString(Notification.EXTRA_TEXT));
        assertEquals("[]", NativeCalls.matching("DMNotifications.").toString());
        // Tray delivery keeps both identifiers stored so that a later start can deliver them.
        assertEquals("[tap, tap2]", stored());

        // Tapping the older one launches the game with it; the other expired one is delivered as such
        Intent tap = shadowOf(tray("tap").contentIntent).getSavedIntent();
        assertEquals(PhoenixUnityActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("ud-tap", tap.getStringExtra(KEY + "userdata"));
        // The expected order puts tap2 ahead of the tapped one; afterwards the tapped tray entry
        // and the file are both empty.
        TestHost.start(tap);
        assertEquals("[" + LOCAL + "(tap2, ud-tap2), " + LOCAL + "(tap, ud-tap)]", NativeCalls.matching(LOCAL).toString());
        assertNull(tray("tap"));
        assertEquals("[]", stored());

        // The tap reaches a running game as a new intent
        schedule("tap3", past, "Body tap3");
        TestHost.controller.pause();
        fire("tap3");
        NativeCalls.clear();
        // Delivered as a new intent while paused, the tap is held and reaches native only on
        // resume.
        TestHost.controller.newIntent(shadowOf(tray("tap3").contentIntent).getSavedIntent());
        assertEquals(0, NativeCalls.matching(LOCAL).size());
        TestHost.controller.resume();
        assertEquals("[" + LOCAL + "(tap3, ud-tap3)]", NativeCalls.matching(LOCAL).toString());
        assertEquals("[]", stored());
    }

    /** Instrumented, the plug-in reads Robolectric's clock, which stands still: all schedules fall in one millisecond, as in one engine frame. */
    @Test
    @Config(instrumentedPackages = "com.elritia.phoenix")
    public void scheduleAgainMovesAlarmAndCancelClearsAlarmTrayAndFile() throws Exception
    {
        TestHost.start();
        long at = System.currentTimeMillis() + 3600000;
        for (String identifier : new String[] {"one", "two", "three", "four"})
        {
            // Four alarms share one trigger time and, with the clock frozen, one millisecond, so
            // only their identifiers tell them apart.
            schedule(identifier, at, "Body " + identifier);
        }
        // Scheduling again moves the alarm
        schedule("two", at + 60000, "Body two moved");
        // Four entries, not five: scheduling two again replaced its old alarm.
        assertEquals("[four, one, three, two]", scheduled());
        assertEquals(at + 60000, alarms().get("two").getTriggerAtMs());
        TestHost.controller.pause();
        // Paused, so both fired alarms go to the tray and drop out of the scheduled list.
        fire("one");
        fire("three");

        // One delivered to the tray, one still waiting for its alarm
        dm().cancelNotification("one");
        dm().cancelNotification("two");
        // One leaves the tray and two leaves the alarms, and both leave the file, while three (in
        // the tray) and four (waiting) stay stored.
        assertNull(tray("one"));
        assertEquals("[four]", scheduled());
        assertEquals("[four, three]", stored());

        // Cancelling all clears every place at once: the tray entry of three, the alarm of four
        // and the whole file.
        dm().cancelAllNotifications();
        assertNull(tray("three"));
        assertEquals("[]", scheduled());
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
        // Cancelling every alarm imitates a device restart; the stored file is left as it was.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().values())
        {
            am.cancel(alarm.operation);
        }

        // Starting again delivers the overdue one to native and schedules the future one at its
        // original trigger.
        TestHost.start();
        assertEquals("[" + LOCAL + "(past, ud-past)]", NativeCalls.matching(LOCAL).toString());
        assertEquals("[future]", scheduled());
        assertEquals(now + 3600000, alarms().get("future").getTriggerAtMs());
        assertEquals("[future]", stored());
    }

    @Test
    public void remoteRegistrationIsKeptPerVersionAndPushIsShown() throws Exception
    {
        TestHost.start();
        String registered = TestHost.await("GoogleRemoteNotifications.nativeProcessRegistrationID");
        // The ID is the text between the opening parenthesis and the closing final character of
        // the recorded call.
        String id = registered.substring(registered.indexOf('(') + 1, registered.length() - 1);
        SharedPreferences prefs = DCCore.getInstance().getSharedPreferences();
        assertEquals(id, prefs.getString("GCMRegistrationID", null));
        // The version code stored beside the ID decides whether a later start registers again.
        assertEquals(12, prefs.getInt("CurrentVersionCode", 0));

        // Next start replays the stored ID without registering
        prefs.edit().putString("GCMRegistrationID", "kept").commit();
        TestHost.start();
        // One frame gives the replayed ID time to reach native; only the stored value is passed.
        TestHost.frames(1);
        assertEquals("[GoogleRemoteNotifications.nativeProcessRegistrationID(kept)]",
                NativeCalls.matching("GoogleRemoteNotifications.").toString());

        // Another app version registers again
        prefs.edit().putInt("CurrentVersionCode", 11).commit();
        TestHost.start();
        // Registering again yields the same ID as the first run, and the stored version goes back
        // to 12.
        assertEquals(registered, TestHost.await("GoogleRemoteNotifications.nativeProcessRegistrationID"));
        assertEquals(id, prefs.getString("GCMRegistrationID", null));
        assertEquals(12, prefs.getInt("CurrentVersionCode", 0));

        TestHost.controller.pause();
        // A push is a c2dm RECEIVE broadcast in the package's category; with the game paused, its
        // message shows in the tray under a fixed tag.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.elritia.hockey2019")
                .putExtra("message", "New season").putExtra("app_data", "season");
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        TestHost.idle();
        assertEquals("New season", tray("gcm_remote_notification").extras.getString(Notification.EXTRA_TEXT));
    }
}
