/*
 * Offers a list of sleep durations and schedules or cancels a wake-up alarm that starts the sleep
 * activity after the chosen time. The label array from resources and the MINUTES table are read by
 * the same index, so both must list the same choices in the same order.
 */
package app.media.helper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.solnovan.android.R;

/**
 * Sleep timer: at the chosen time the SleepMode activity starts in a cleared task, which closes the app.
 */
public class SleepMode {
    /**
     * Index 0 means cancel; the other entries are minutes from now, matched by position to the
     * helper_SleepDurations labels.
     */
    private static final int[] MINUTES = {0, 15, 30, 45, 60, 90, 120};

    public static void showSleepDialog(Activity activity, boolean dark) {
        String[] labels = activity.getResources().getStringArray(R.array.helper_SleepDurations);
        new AlertDialog.Builder(activity, dark ? R.style.Theme_AppCompat_Dialog_Alert : R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(activity.getString(R.string.action_SleepMode))
                .setItems(labels, (dialog, which) -> {
                    Intent intent = new Intent(activity, com.solnovan.android.activity.SleepMode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The same request code and intent are used on every choice, so a new alarm
                    // replaces the pending one and cancel finds it.
                    PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                    if (MINUTES[which] == 0) {
                        alarmManager.cancel(pendingIntent);
                    } else {
                        // For 30 minutes the alarm fires at the current time plus 1,800,000 ms;
                        // RTC_WAKEUP wakes the device if it is asleep.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + MINUTES[which] * 60000L, pendingIntent);
                    }
                    Toast.makeText(activity, activity.getString(R.string.action_SleepMode) + ": " + labels[which], Toast.LENGTH_SHORT).show();
                })
                .show();
    }
}
