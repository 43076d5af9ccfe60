/*
 * Robolectric tests that check AlertDialogTools through the dialogs it shows: titles, messages,
 * button texts and their defaults, cancelability, and click callbacks. They also check that a new
 * info dialog closes the one before it. The second test checks the permission dialog: the negative
 * button closes it without a request, the positive button requests the permissions, and an info
 * dialog shown meanwhile leaves it open. Each check reads the latest dialog right after a show
 * call.
 */
package com.sytanor.zeroyeareducation;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogToolsTest {
    /**
     * Built and set up for each test instance, so every test has a live window for its dialogs.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * ShadowAlertDialog records the most recently shown AlertDialog, so this returns the dialog
     * from the last show call.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog d) {
        return shadowOf(d).getTitle().toString();
    }

    @Test
    public void infoDialogsShowGivenOrDefaultTextsAndKeepOneSlot() {
        // A null title and an empty button text fall back to Tips and OK, and this three-argument
        // form gives a cancelable dialog.
        AlertDialogTools.showInfoDialog(activity, null, "m1", "");
        AlertDialog first = latest();
        assertEquals("Tips", title(first));
        assertEquals("m1", shadowOf(first).getMessage().toString());
        assertEquals("OK", first.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(first).isCancelable());

        List<Integer> clicks = new ArrayList<>();
        // Passing a listener makes the dialog not cancelable. Showing it must also dismiss the
        // first dialog.
        AlertDialogTools.showInfoDialog(activity, "T", "m2", "Close", (d, w) -> clicks.add(w));
        AlertDialog second = latest();
        assertFalse(first.isShowing());
        assertEquals("T", title(second));
        assertFalse(shadowOf(second).isCancelable());
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click reaches the listener through the main looper, so the looper is idled before
        // the clicks are counted.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, clicks.size());

        // An empty title also falls back to Tips and a null positive text to OK; only a click on
        // the positive button is counted.
        AlertDialogTools.showInfoDialog(activity, "", null, null, (d, w) -> clicks.add(w), "No", null);
        AlertDialog third = latest();
        assertEquals("Tips", title(third));
        assertEquals("OK", third.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", third.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(third).isCancelable());
        third.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(2, clicks.size());

        AlertDialogTools.showCancelableInfoDialog(activity, "C", "m4", "Yes", null, null, null);
        AlertDialog fourth = latest();
        assertTrue(shadowOf(fourth).isCancelable());
        // On the cancelable variant, a null negative text becomes Cancel.
        assertEquals("Cancel", fourth.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(fourth.isShowing());
        AlertDialogTools.cancelInfoDialog();
        assertFalse(fourth.isShowing());
        // Calling cancel again with nothing showing must not throw.
        AlertDialogTools.cancelInfoDialog();
    }

    @Test
    public void permissionDialogOkRequestsThePermissionsAndAnInfoDialogLeavesItOpen() {
        String[] wanted = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        AlertDialogTools.showPermissionsDialog(activity, activity, wanted, null, null, null, "need camera", 7);
        AlertDialog refused = latest();
        // The negative button only dismisses: no permission request is recorded.
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(refused.isShowing());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        AlertDialogTools.showPermissionsDialog(activity, activity, wanted, "Go", "No", "Camera", "need camera", 7);
        AlertDialog permission = latest();
        assertEquals("Camera", title(permission));
        assertFalse(shadowOf(permission).isCancelable());
        // An info dialog does not replace the permission dialog, which is still showing
        // afterwards.
        AlertDialogTools.showInfoDialog(activity, null, "info", null);
        assertTrue(permission.isShowing());
        permission.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(permission.isShowing());
        // Request code 7 and the exact permission array must reach the activity's permission
        // request.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(wanted, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
