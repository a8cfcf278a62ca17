/*
 * Forwards touch input from the activity's content view to native code. Setup finds the current
 * activity by reflection on the Unity player class and attaches one shared listener to the first
 * child of the content view. The listener turns each event into per-pointer calls to
 * AddPointerEvent or, for moves with batched history, AddPointerMovements. Y is flipped so that it
 * counts up from the view's bottom edge. SetEnable turns forwarding on or off for all views, and
 * the listener never consumes events, so the view still handles them.
 */
package com.elritia.distinctivetouch;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class TouchResponder
{
    /**
     * Phases cross to native code as ordinals (Invalid 0, Cancel 1, Down 2, Move 3, Stationary 4,
     * Up 5), so reordering or inserting constants changes the values native code receives.
     */
    private enum TouchPhase
    {
        Invalid,
        Cancel,
        Down,
        Move,
        Stationary,
        Up
    }

    /**
     * Read on every touch; when false the listener returns at once and nothing reaches native
     * code.
     */
    private static boolean _enabled = true;

    // Reusable sample buffers - grown automatically whenever a move event carries more samples than they can hold.
    private static float[] _xPoints = null;
    private static float[] _yPoints = null;
    private static long[] _times = null;

    /**
     * Returns 0 on success, which includes the case where currentActivity is null and nothing is
     * hooked. Otherwise it returns a negative code for the reflective step that failed: -101 class
     * missing, -102 field missing, -103 field inaccessible, -104 anything else.
     */
    public static int Setup()
    {
        try {
            Class upClass = Class.forName("com.unity3d.player.UnityPlayer");
            Activity currentActivity = (Activity) upClass.getField("currentActivity").get(upClass);

            if (currentActivity != null)
            {
                HookUpToActivity(currentActivity);
            }

            return 0;
        }
        catch (ClassNotFoundException e)
        {
            Log.e("TouchResponder", "Could not find the 'com.unity3d.player.UnityPlayer' class.");
            Log.e("TouchResponder", Log.getStackTraceString(e));
            return -101;
        }
        catch (NoSuchFieldException e)
        {
            Log.e("TouchResponder", "Could not find the 'currentActivity' field on the 'com.unity3d.player.UnityPlayer' class.");
            Log.e("TouchResponder", Log.getStackTraceString(e));
            return -102;
        }
        catch (IllegalAccessException e)
        {
            Log.e("TouchResponder", "Could not access the 'currentActivity' value on the 'com.unity3d.player.UnityPlayer' class.");
            Log.e("TouchResponder", Log.getStackTraceString(e));
            return -103;
        }
        catch (Exception e)
        {
            // This also catches exceptions raised inside HookUpToActivity, since that call runs
            // within the same try.
            Log.e("TouchResponder", "A general exception occurred while trying to discover the 'com.unity3d.player.UnityPlayer' class.");
            Log.e("TouchResponder", Log.getStackTraceString(e));
            return -104;
        }
    }

    public static void SetEnable(boolean enable)
    {
        _enabled = enable;
    }

    private static View.OnTouchListener _onTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (! _enabled) return false;

            // The action index picks the pointer that went down or up. It matters only for the
            // Down, Up and Cancel cases, while Move walks every pointer.
            int activePointerIndex = event.getActionIndex();
            int action = event.getActionMasked();
            int activePointerId = event.getPointerId(activePointerIndex);
            int pointerCount = event.getPointerCount();
            // View height is used to flip y so that 0 is the bottom edge: on a 1920-pixel-tall
            // view, a touch at y = 100 is sent as 1820.
            int screenHeight = v.getHeight();

            // One coords object is reused: it is filled here for the acting pointer, then
            // overwritten for each pointer in the move branch.
            MotionEvent.PointerCoords outPointerCoords = new MotionEvent.PointerCoords();
            event.getPointerCoords(activePointerIndex, outPointerCoords);
            long time = event.getEventTime();

            switch (action)
            {
                case MotionEvent.ACTION_MOVE:
                {
                    // Without batched history, each pointer is sent as a single Move sample
                    // carrying the event's own time.
                    if (event.getHistorySize() == 0)
                    {
                        for (int p = 0; p < pointerCount; p++) {
                            event.getPointerCoords(p, outPointerCoords);
                            AddPointerEvent(
                                    event.getPointerId(p),
                                    TouchPhase.Move.ordinal(),
                                    outPointerCoords.x,
                                    screenHeight - outPointerCoords.y,
                                    time);
                        }
                        break;
                    }
                    else
                    {
                        // Historical samples plus the current one
                        int history = event.getHistorySize();
                        // History holds only older samples, so the current position adds one: 3
                        // historical samples give sampleCount 4, with index 3 holding the current
                        // one.
                        int sampleCount = history + 1;

                        // Ensure we have buffers sufficient to maintain the x, y, time info used to submit the event
                        if (_xPoints == null || _xPoints.length < sampleCount)
                            _xPoints = new float[sampleCount];
                        if (_yPoints == null || _yPoints.length < sampleCount)
                            _yPoints = new float[sampleCount];
                        if (_times == null || _times.length < sampleCount)
                            _times = new long[sampleCount];

                        // Create pseudo-collection of pointer data, including historical samples
                        for (int p = 0; p < pointerCount; p++)
                        {
                            // The same arrays are refilled for each pointer, indexed by sample.
                            // Historical times come from getHistoricalEventTime because each
                            // batched sample has its own timestamp.
                            for (int h = 0; h < history; h++) {
                                event.getHistoricalPointerCoords(p, h, outPointerCoords);
                                _xPoints[h] = outPointerCoords.x;
                                _yPoints[h] = screenHeight - outPointerCoords.y;
                                _times[h] = event.getHistoricalEventTime(h);
                            }

                            event.getPointerCoords(p, outPointerCoords);
                            _xPoints[history] = outPointerCoords.x;
                            _yPoints[history] = screenHeight - outPointerCoords.y;
                            _times[history] = time;

                            // After earlier growth the arrays may be longer than sampleCount, so
                            // the count tells native code how many leading entries are valid.
                            AddPointerMovements(
                                    event.getPointerId(p),
                                    sampleCount,
                                    _xPoints,
                                    _yPoints,
                                    _times);
                        }
                    }

                    break;
                }

                // Primary and secondary pointer downs are reported alike, keyed by pointer id
                // rather than index so native code can follow a pointer across events.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    AddPointerEvent(
                            activePointerId,
                            TouchPhase.Down.ordinal(),
                            outPointerCoords.x,
                            screenHeight - outPointerCoords.y,
                            time);
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                // An up reports the lifting pointer's last position, taken from the coords filled
                // before the switch.
                case MotionEvent.ACTION_UP:
                    AddPointerEvent(
                            activePointerId,
                            TouchPhase.Up.ordinal(),
                            outPointerCoords.x,
                            screenHeight - outPointerCoords.y,
                            time);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    AddPointerEvent(
                            activePointerId,
                            TouchPhase.Cancel.ordinal(),
                            outPointerCoords.x,
                            screenHeight - outPointerCoords.y,
                            time);
                    break;
            }

            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs.
            return false;
        }
    };

    /**
     * Replaces any touch listener already set on the first child of the activity's content frame.
     */
    private static void HookUpToActivity(Activity activity)
    {
        ViewGroup cGroup = activity.findViewById(android.R.id.content);
        cGroup.getChildAt(0).setOnTouchListener(_onTouchListener);
    }

    /**
     * Times are the absolute event times in uptime milliseconds.
     */
    private static native void AddPointerEvent(int pointerId, int phase, float xPixel, float yPixel, long eventTime);
    /**
     * Called once per pointer with a count of at least 2: the historical samples come first,
     * oldest first, then the current one. Times are uptime milliseconds, as for AddPointerEvent.
     */
    private static native void AddPointerMovements(int pointerId, int count, float[] xPixels, float[] yPixels, long[] eventTimes);
}
