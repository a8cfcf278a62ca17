package com.elritia.example;

import android.content.ComponentName;

import com.android.vending.billing.PlayStoreBillingStandIn;
import com.elritia.engine.NativeCalls;
import com.elritia.stubs.PlayGamesServer;
import com.elritia.phoenix.DCCore;
import com.elritia.phoenix.PhoenixUnityActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static com.google.android.gms.games.achievement.Achievement.TYPE_INCREMENTAL;
import static com.google.android.gms.games.achievement.Achievement.TYPE_STANDARD;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host's part under Robolectric (the Android host here; JUnit is only how
 * Robolectric boots). Unity launches PhoenixUnityActivity, the engine calls finishInitialisation
 * once it is up and then runs a few frames; the lines the engine's stand-in received are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    public static void main(String[] args)
    {
        Result result = new JUnitCore().run(Example.class);
        for (Failure failure : result.getFailures())
        {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception
    {
        // The device's stand-ins: the Play Store's billing service with the game's products, and
        // the game's achievements on the Play Games server (Play services, the advertising ID and
        // messaging are there by default)
        PlayStoreBillingStandIn billing = new PlayStoreBillingStandIn(RuntimeEnvironment.getApplication());
        billing.addProduct("gems", "$1.99", "USD", 1990000);
        billing.addProduct("coins", "$0.99", "USD", 990000);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            PlayStoreBillingStandIn.bindIntent(), new ComponentName(PlayStoreBillingStandIn.PACKAGE, "Billing"), billing);
        PlayGamesServer.addAchievement("first_goal", TYPE_STANDARD, 1);
        PlayGamesServer.addAchievement("hundred_goals", TYPE_INCREMENTAL, 100);

        // Unity launches the activity
        PhoenixUnityActivity activity = Robolectric.buildActivity(PhoenixUnityActivity.class).setup().get();

        // The engine is up
        Method finishInitialisation = PhoenixUnityActivity.class.getDeclaredMethod("finishInitialisation");
        finishInitialisation.setAccessible(true);
        finishInitialisation.invoke(null);

        // A few frames
        for (int frame = 0; frame < 5; frame++)
        {
            DCCore.getInstance().doUpdate();
            shadowOf(activity.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println("The engine received:");
        for (String line : NativeCalls.lines())
        {
            System.out.println("  " + line);
        }
    }
}
