/*
 * Exercises the static helpers of Constant under Robolectric, using TermsAndConditionsActivity as
 * the host Activity for each test: turning server timestamps into display text, showing a titled
 * dialog, asking for storage permission, and posting and removing a notification that leads to the
 * home screen.
 */
package ixdavel.com.naturalchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConstantTest extends AppTest {

    @Test
    public void datesFromTheServerAreMadeReadable() {
        // The server form "2024-03-05 14:07:09" becomes "5 Mar '24 02:07:09 PM": the day has no
        // leading zero, the month is abbreviated, the year has two digits, and the hour is on a
        // zero-padded 12-hour clock.
        assertEquals("5 Mar '24 02:07:09 PM", Constant.convertDateTimeToHumanreadable("2024-03-05 14:07:09"));
        // Noon is the edge case of the 12-hour clock, and it must read 12 PM rather than 00 PM.
        assertEquals("5 Mar '24 12:30:00 PM", Constant.convertDateTimeToHumanreadable("2024-03-05 12:30:00"));
        // A null value, the literal text "null", an empty string and unparseable text all give an
        // empty string rather than an exception.
        assertEquals("", Constant.convertDateTimeToHumanreadable(null));
        assertEquals("", Constant.convertDateTimeToHumanreadable("null"));
        assertEquals("", Constant.convertDateTimeToHumanreadable(""));
        assertEquals("", Constant.convertDateTimeToHumanreadable("yesterday"));
    }

    @Test
    public void aSimpleDialogShowsItsTitleAndMessage() {
        Activity a = open(TermsAndConditionsActivity.class);
        Constant.generateSimpleDialog(a, "Error", "Something went wrong");
        // Robolectric keeps the last dialog that was shown, so this picks up the dialog that
        // generateSimpleDialog just built.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals("Something went wrong", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void storagePermissionIsAskedForUntilGranted() {
        Activity a = open(TermsAndConditionsActivity.class);
        // While the permission is not granted, the check returns false and, as a side effect, asks
        // for storage reading and coarse location together under
        // MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE.
        assertFalse(Constant.checkStoragePermission(a));
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals(Constant.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestCode);

        // Granting storage reading alone is enough to turn the result true, so coarse location has
        // no effect on it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(Constant.checkStoragePermission(a));
    }

    @Test
    public void aNotificationOpensHomeUntilItIsKilled() {
        Activity a = open(TermsAndConditionsActivity.class);
        NotificationManager manager = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title comes from the second argument and the text from the fourth; the third
        // argument is not checked here.
        Constant.addNotification(a, "Ann", "New message", "Hi Ben");
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ann", shadowOf(n).getContentTitle().toString());
        assertEquals("Hi Ben", shadowOf(n).getContentText().toString());
        // The saved intent behind contentIntent must name MainActivity, so tapping the
        // notification opens home.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        // After killNotification the manager holds no notifications.
        Constant.killNotification(a);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
