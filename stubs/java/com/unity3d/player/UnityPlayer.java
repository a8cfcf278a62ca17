// Stand-in for Unity's player view (Unity's own library, not served): the view the game renders
// into, and the activity that hosts it in the public static field currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    public static Activity currentActivity;

    public UnityPlayer(Activity activity)
    {
        super(activity);
        currentActivity = activity;
    }
}
