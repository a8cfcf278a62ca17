/*
 * Robolectric tests for two activity-side features: locating the expansion file behind its
 * storage-permission flow, and forwarding touches from the Unity view to native.
 * ExpansionFileHelper.update is polled repeatedly, and its returned state is checked after each
 * simulated user answer. answer() delivers that answer through the activity-result path
 * Robolectric uses for permission requests. The touch test dispatches hand-built MotionEvents and
 * compares the native calls recorded under the TouchResponder prefix.
 */
package com.elritia.phoenix;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elritia.distinctivetouch.TouchResponder;
import com.elritia.engine.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFileAndTouchTest
{
    private static final String[] STORAGE = {READ_EXTERNAL_STORAGE};

    @Test
    public void theMainExpansionFileOfTheInstalledVersionIsFound() throws Exception
    {
        TestHost.start();
        // The name combines main, version code 12 and the package, under Android/obb/<package> on
        // external storage; the finally block removes the file whatever the outcome.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.elritia.hockey2019/main.12.com.elritia.hockey2019.obb");
        obb.getParentFile().mkdirs();
        assertTrue(obb.createNewFile());
        try
        {
            assertEquals(ExpansionFileHelper.ACCESS_PERMITTED_FOUND, ExpansionFileHelper.update());
        }
        finally
        {
            obb.delete();
        }
    }

    @Test
    public void storagePermissionIsAskedAndAGrantFindsNoFile()
    {
        PhoenixUnityActivity activity = TestHost.start();
        // The first update asks for the permission and reports that it is waiting; a second update
        // while the request is pending stays in that state.
        assertEquals(ExpansionFileHelper.ACCESS_PERMISSION_REQUESTING, ExpansionFileHelper.update());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(32496, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        assertEquals(ExpansionFileHelper.ACCESS_PERMISSION_REQUESTING, ExpansionFileHelper.update());

        // The shadow application must hold the grant as well, because the answer alone does not
        // change the permission state that the later check reads.
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        answer(activity, PERMISSION_GRANTED);
        // The permission is granted but no file was created, so the result is not-found.
        assertEquals(ExpansionFileHelper.ACCESS_PERMITTED_NOT_FOUND, ExpansionFileHelper.update());
    }

    @Test
    public void aFirstRefusalShowsTheRationaleOnceThenARefusalIsFinal()
    {
        PhoenixUnityActivity activity = TestHost.start();
        ExpansionFileHelper.update();
        // With rationale enabled, the denial makes the next update show an explanation dialog
        // instead of giving up.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        answer(activity, PERMISSION_DENIED);

        assertEquals(ExpansionFileHelper.ACCESS_PERMISSION_REQUESTING, ExpansionFileHelper.update());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rationale.isShowing());
        // Accepting the rationale starts a new permission request, which the second answer below
        // consumes; without it getNextStartedActivityForResult would have nothing to return.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();

        answer(activity, PERMISSION_DENIED);
        // The second denial is final and no new dialog appears: the latest dialog is still the
        // rationale.
        assertEquals(ExpansionFileHelper.ACCESS_NOT_PERMITTED, ExpansionFileHelper.update());
        assertEquals(rationale, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void touchesReachNativeWithYFromTheBottomUntilDisabled()
    {
        PhoenixUnityActivity activity = TestHost.start();
        // Setup is expected to return 0 before any touches are checked.
        assertEquals(0, TouchResponder.Setup());
        View unityView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int height = unityView.getHeight();
        assertTrue(height > 100);

        // Native receives y measured from the bottom, so y 20 arrives as height minus 20; the
        // expected list shows the action codes native receives: 2 down, 3 move, 5 up, 1 cancel.
        touch(unityView, MotionEvent.obtain(0, 10, MotionEvent.ACTION_DOWN, 5, 20, 0));
        // Shifting 1 by the pointer-index shift marks index 1 as the pointer going down, so only
        // pointer 1 (x 30, y 40) is reported.
        touch(unityView, twoPointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11));
        // A move of two pointers gives one event per pointer, both at time 12.
        touch(unityView, twoPointers(MotionEvent.ACTION_MOVE, 12));
        MotionEvent batched = MotionEvent.obtain(0, 13, MotionEvent.ACTION_MOVE, 6, 22, 0);
        // The batch puts the historical sample (time 13, x 6, y 22) before the current one (time
        // 14, x 7, y 24); together they arrive as one AddPointerMovements call for pointer 0 with
        // count 2 and parallel arrays.
        batched.addBatch(14, 7, 24, 1, 1, 0);
        touch(unityView, batched);
        touch(unityView, twoPointers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 15));
        touch(unityView, MotionEvent.obtain(0, 16, MotionEvent.ACTION_UP, 5, 20, 0));
        touch(unityView, MotionEvent.obtain(0, 17, MotionEvent.ACTION_CANCEL, 5, 20, 0));
        assertEquals(Arrays.asList(
            "TouchResponder.AddPointerEvent(0, 2, 5, " + (height - 20) + ", 10)",
            "TouchResponder.AddPointerEvent(1, 2, 30, " + (height - 40) + ", 11)",
            "TouchResponder.AddPointerEvent(0, 3, 5, " + (height - 20) + ", 12)",
            "TouchResponder.AddPointerEvent(1, 3, 30, " + (height - 40) + ", 12)",
            "TouchResponder.AddPointerMovements(0, 2, [6, 7], [" + (height - 22) + ", " + (height - 24) + "], [13, 14])",
            "TouchResponder.AddPointerEvent(1, 5, 30, " + (height - 40) + ", 15)",
            "TouchResponder.AddPointerEvent(0, 5, 5, " + (height - 20) + ", 16)",
            "TouchResponder.AddPointerEvent(0, 1, 5, " + (height - 20) + ", 17)"),
            NativeCalls.matching("TouchResponder."));

        NativeCalls.clear();
        // Once disabled, a new down event yields no TouchResponder call.
        TouchResponder.SetEnable(false);
        touch(unityView, MotionEvent.obtain(0, 18, MotionEvent.ACTION_DOWN, 5, 20, 0));
        assertTrue(NativeCalls.matching("TouchResponder.").isEmpty());
    }

    /** The system's permission screen answers the pending request, as the device delivers it. */
    private static void answer(PhoenixUnityActivity activity, int result)
    {
        // Robolectric sends a permission request as an activity started for result; taking that
        // intent and returning the platform's permission-result extras imitates the system's
        // answer.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    private static MotionEvent twoPointers(int action, long time)
    {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        properties[0].id = 0;
        properties[1].id = 1;
        coords[0].x = 5;
        coords[0].y = 20;
        coords[1].x = 30;
        coords[1].y = 40;
        // After the coordinates come meta state 0, button state 0, precision 1 on both axes, then
        // device, edge flags, source and flags, all 0.
        return MotionEvent.obtain(0, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void touch(View view, MotionEvent event)
    {
        view.dispatchTouchEvent(event);
        // Events come from obtain and go back to the pool once dispatched.
        event.recycle();
    }
}
