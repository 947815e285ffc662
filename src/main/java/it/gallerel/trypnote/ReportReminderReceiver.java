/*
 * Stores a plan in private preferences: a starting count plus a time-ordered list of changes, each
 * with an "at" time in seconds and a new count. On every update, alarm or boot, refresh works out
 * the count in effect now, arms one alarm for the next future change, and posts or cancels a
 * single low-importance notification that shows that count as its badge. The receiver is itself
 * the alarm target, so each firing runs refresh again and re-arms for the change that follows.
 * postedCount and postedEnglish record what was last shown, so the notification is not re-posted
 * when nothing changed. The static synchronized methods lock on the class, so update and refresh
 * never interleave.
 */
package it.gallerel.trypnote;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the Report notification counter synchronized with a persisted schedule of count changes.
 *
 * <p>Alarms apply each pending change at its deadline so the notification badge does not wait for
 * the application to be launched again.</p>
 */
public final class ReportReminderReceiver extends BroadcastReceiver {

    /** Action used by the notification to open the Report. */
    static final String OPEN_REPORT = "it.example.trypnote.OPEN_REPORT";
    /**
     * Serves as both the preferences file name and the notification channel id.
     */
    private static final String CHANNEL = "report-reminders";
    /**
     * A fixed id means each notify replaces the previous notification and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 1;

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE);
    }

    /** Replaces the persisted schedule and refreshes the notification. */
    static synchronized void update(Context context, JSONObject plan, boolean english)
            throws JSONException {
        // Validate the required fields before storing the plan.
        plan.getInt("count");
        // getInt and getJSONArray throw JSONException on missing fields, so an incomplete plan is
        // never stored.
        plan.getJSONArray("changes");
        preferences(context).edit()
                .putString("plan", plan.toString())
                .putBoolean("english", english)
                .apply();
        // apply updates the in-memory preferences at once, so refresh reads the plan just written.
        refresh(context);
    }

    /** Reconciles the badge, exactly one alarm and the posted notification with the persisted schedule. */
    static synchronized void refresh(Context context) {
        SharedPreferences preferences = preferences(context);
        String serialized = preferences.getString("plan", null);
        // Without a stored plan, the alarm and the notification are left untouched.
        if (serialized == null) return;
        long due = 0;
        int total;
        try {
            JSONObject plan = new JSONObject(serialized);
            total = plan.getInt("count");
            JSONArray changes = plan.getJSONArray("changes");
            long now = System.currentTimeMillis();
            // Applies changes until the first future one. For a count of 2 with changes at 100s to
            // 3 and at 200s to 0, a time of 150s gives a total of 3 and an alarm at 200000 ms.
            for (int i = 0; i < changes.length(); i++) {
                JSONObject change = changes.getJSONObject(i);
                long at = change.getLong("at") * 1000L;
                if (at > now) { due = at; break; }
                total = change.getInt("count");
            }
        } catch (JSONException ex) {
            // A malformed plan leaves the previous alarm and notification as they were.
            return;
        }
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // The same request code and intent each time match the earlier PendingIntent, so setting a
        // new alarm replaces the old one and cancel removes it; a due of 0 means no future change.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0,
                new Intent(context, ReportReminderReceiver.class),
                PendingIntent.FLAG_IMMUTABLE);
        if (due == 0) alarms.cancel(alarm);
        else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, alarm);

        boolean english = preferences.getBoolean("english", false);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel that already exists updates its name, so switching language renames
        // it.
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                english ? "Report reminders" : "Promemoria Report",
                NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(true);
        channel.setSound(null, null);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
        if (total > 0 && manager.areNotificationsEnabled()) {
            // If the user has blocked the channel, nothing is posted, and clearing postedCount
            // makes the notification post again once the channel is allowed.
            if (manager.getNotificationChannel(CHANNEL).getImportance()
                    == NotificationManager.IMPORTANCE_NONE) {
                preferences.edit().remove("postedCount").apply();
                return;
            }
            // Skips posting when the same count in the same language is already recorded as shown.
            if (preferences.getInt("postedCount", 0) == total
                    && preferences.getBoolean("postedEnglish", false) == english) {
                return;
            }
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, which receives
            // OPEN_REPORT.
            PendingIntent open = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class)
                            .setAction(OPEN_REPORT)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE);
            String title = english ? "Report reminders" : "Promemoria Report";
            String text = english
                    ? (total == 1 ? "One report reminder" : total + " report reminders")
                    : (total == 1 ? "Un promemoria Report" : total + " promemoria Report");
            manager.notify(NOTIFICATION_ID, new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_report_notification)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(open)
                    .setNumber(total)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .build());
            // After an auto-cancel tap this record stays, so the notification is not re-posted
            // until the count or language changes.
            preferences.edit()
                    .putInt("postedCount", total)
                    .putBoolean("postedEnglish", english)
                    .apply();
        } else {
            // Covers a total of 0 or disabled notifications; removing postedCount lets a later
            // positive count post again.
            manager.cancel(NOTIFICATION_ID);
            preferences.edit().remove("postedCount").apply();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Force the notification to be posted again after a reboot.
            preferences(context).edit().remove("postedCount").apply();
        }
        // Alarms do not survive a reboot, so running refresh after boot arms the next change
        // again.
        refresh(context);
    }
}
