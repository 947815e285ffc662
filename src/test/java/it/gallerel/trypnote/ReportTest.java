/*
 * These tests cover the report reminder notification. One asks once for POST_NOTIFICATIONS and
 * replies only after the permission result. Another posts a badge count, schedules an alarm for
 * each planned change, and lets ReportReminderReceiver apply that change when it fires. A third
 * reposts the stored count on boot. The last checks that the OPEN_REPORT action clicks the Report
 * button with injected script, waiting for the page to load if it has not yet loaded.
 */
package it.gallerel.trypnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Report reminders: permission, the planned badge, alarms and boot; opening the Report. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * This is the exact script expected when the Report is opened. Optional chaining makes it do
     * nothing if the badge or its button is absent.
     */
    private static final String CLICK = "document.querySelector('#report-nav-badge')?.closest('button')?.click()";

    @Test public void notificationPermissionIsAskedOnce() throws Exception {
        Page page = new Page();
        // The reply is held back until the permission result comes in, so the request is sent
        // without waiting.
        int id = page.send("requestReportBadge", new JSONObject());
        page.idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        JSONArray answer = page.reply();
        assertEquals(id, answer.getInt(0));
        assertTrue(answer.getBoolean(1));
        // A second request after the first answer replies false, so the permission is asked only
        // once.
        assertFalse(page.request("requestReportBadge", new JSONObject()).getBoolean(1));
    }

    @Test public void plannedChangesUpdateTheNotificationAtTheirTime() throws Exception {
        Page page = new Page();
        NotificationManager notifications = page.activity.getSystemService(NotificationManager.class);
        // Change times are in epoch seconds. The change is 2 seconds ahead, and the alarm is
        // expected at that time × 1000 in milliseconds.
        long change = System.currentTimeMillis() / 1000 + 2;
        assertTrue(page.request("updateReportBadge", new JSONObject().put("count", 2)
            .put("changes", new JSONArray().put(new JSONObject().put("at", change).put("count", 0)))).getBoolean(1));
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(2, posted.number);
        assertEquals("2 report reminders", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(change * 1000,
            shadowOf(page.activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime);
        // An update with a count but no changes array fails.
        assertEquals("Operation failed.", page.request("updateReportBadge", new JSONObject().put("count", 1)).getString(2));

        // The test sleeps until 100 ms past the change time so that the receiver sees the planned
        // count of 0 as due. Applying that count removes the notification.
        Thread.sleep(change * 1000 - System.currentTimeMillis() + 100);
        new ReportReminderReceiver().onReceive(page.activity, new Intent(page.activity, ReportReminderReceiver.class));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test public void bootPostsTheNotificationAgain() throws Exception {
        Page page = new Page();
        NotificationManager notifications = page.activity.getSystemService(NotificationManager.class);
        page.request("updateReportBadge", new JSONObject().put("count", 1).put("changes", new JSONArray()));
        // Cancelling every notification stands in for a reboot clearing them. The boot broadcast
        // must repost the stored count of 1 with its singular text.
        notifications.cancelAll();
        new ReportReminderReceiver().onReceive(page.activity, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("One report reminder",
            shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void openReportClicksTheReportButtonOnceThePageIsReady() throws Exception {
        // Launching with OPEN_REPORT must not inject anything until the page has finished loading.
        Page launched = new Page(new Intent(ReportReminderReceiver.OPEN_REPORT));
        assertNull(shadowOf(launched.view).getLastEvaluatedJavascript());
        launched.finishLoad();
        assertEquals(CLICK, shadowOf(launched.view).getLastEvaluatedJavascript());
        launched.request("language", new JSONObject().put("language", "en"));
        launched.finishLoad();
        // After another script has run, a second page load does not click again, so the click
        // happens only once per open.
        assertFalse(CLICK.equals(shadowOf(launched.view).getLastEvaluatedJavascript()));

        Page running = new Page();
        running.finishLoad();
        assertNull(shadowOf(running.view).getLastEvaluatedJavascript());
        // When the page is already loaded, a new OPEN_REPORT intent clicks at once without waiting
        // for a load.
        running.controller.newIntent(new Intent(ReportReminderReceiver.OPEN_REPORT));
        assertEquals(CLICK, shadowOf(running.view).getLastEvaluatedJavascript());
    }
}
