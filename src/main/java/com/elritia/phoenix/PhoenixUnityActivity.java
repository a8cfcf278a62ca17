/*
 * Unity activity that creates the DCCore singleton and forwards each lifecycle, result, permission
 * and intent callback to it, but only once sInitialised is set. Until then it records whether it
 * is started and resumed. finishInitialisation runs on the UI thread, completes core setup and
 * replays the missed start and resume before setting sInitialised.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.unity3d.player.UnityPlayerActivity;

public class PhoenixUnityActivity extends UnityPlayerActivity
{
    /**
     * Static, so they outlive a single activity instance. sStarted and sActive track the
     * onStart/onStop and onResume/onPause pairs for replay.
     */
    private static boolean sStarted;
    private static boolean sActive;
    private static boolean sInitialised;

    /**
     * Latest created activity, used by finishInitialisation to reach the UI thread and pass to the
     * core.
     */
    private static Activity sActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        sActivity = this;

        // Installs the core initializer before the instance is created below.
        loadClasses();

        try
        {
            DCCore.createInstance(this, savedInstanceState);
        }
        catch (Exception e)
        {
            Log.e("Phoenix", "Failed to create DCCore: " + e.getMessage());
            e.printStackTrace();
            // sInitialised stays false here, so every later callback skips the core.
            return;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if (sInitialised)
        {
            DCCore core = DCCore.getInstance();
            core.start(this);
        }

        sStarted = true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (sInitialised)
        {
            DCCore core = DCCore.getInstance();
            core.stop(this);
        }

        sStarted = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (sInitialised)
        {
            DCCore core = DCCore.getInstance();
            core.pause(this);
        }

        sActive = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (sInitialised)
        {
            DCCore core = DCCore.getInstance();
            core.resume(this);
        }

        sActive = true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (sInitialised)
        {
            DCCore core = DCCore.getInstance();
            core.destroy(this);
            // Reset so a later activity instance has to pass through finishInitialisation again
            // before forwarding resumes.
            sInitialised = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (sInitialised)
        {
            DCCore core = DCCore.getInstance();
            core.activityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (sInitialised)
        {
            DCCore core = DCCore.getInstance();
            core.permissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (sInitialised)
        {
            DCCore core = DCCore.getInstance();
            core.saveInstanceState(outState);
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent)
    {
        super.onNewIntent(newIntent);

        if (sInitialised)
        {
            DCCore core = DCCore.getInstance();
            core.newIntent(this, newIntent);
        }
    }

    private static void loadClasses()
    {
        try
        {
            // Loaded by name, so a failure to find or call the class is only printed and core
            // creation is still attempted.
            Class.forName("com.elritia.phoenix.PhoenixLoader").getMethod("doLoad").invoke(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }
    
    
    private static void finishInitialisation()
    {
        sActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The check keeps a second call from initialising the core or replaying start and
                // resume twice.
                if (!sInitialised)
                {
                    DCCore core = DCCore.getInstance();
                    core.finishInitialisation();

                    if (sStarted)
                    {
                        core.start(sActivity);
                    }

                    if (sActive)
                    {
                        core.resume(sActivity);
                    }

                    sInitialised = true;
                }
            }
        });
    }
}
