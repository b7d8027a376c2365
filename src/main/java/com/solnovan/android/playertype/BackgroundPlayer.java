/*
 * Plays a stream as a foreground service with no screen, keeping one ExoPlayer across start
 * commands. Each start command either ends the service, when the intent's action is "stop", or
 * posts the notification and loads the intent's MediaUrl, MediaType, Headers and UserAgent extras
 * into the player. Tapping the notification starts this same service with the "stop" action, so
 * the tap returns through onStartCommand. onDestroy then releases the player. PopupPlayer reuses
 * goForeground with its own notification id.
 */
package com.solnovan.android.playertype;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.solnovan.android.R;

import app.media.helper.AppHelper;

/**
 * Plays a stream without a screen; tapping its notification stops it.
 */
public class BackgroundPlayer extends Service {
    private SimpleExoPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This check comes before goForeground, so a stop request never posts a new notification
        // or loads a stream.
        if ("stop".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Intent stopIntent = new Intent(this, BackgroundPlayer.class).setAction("stop");
        goForeground(this, 1, intent.getStringExtra("MediaName"), getString(R.string.helper_BackgroundPlaying),
                PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // The player is built only on the first start. A later start switches the stream on the
        // same player instead of leaving a second one playing.
        if (player == null) player = new SimpleExoPlayer.Builder(this).build();
        AppHelper.setMediaSource(this, player, intent.getStringExtra("MediaUrl"), intent.getStringExtra("MediaType"),
                intent.getStringExtra("Headers"), intent.getStringExtra("UserAgent"), "true");
        return START_NOT_STICKY;
    }

    /**
     * On Android O and later a notification needs a channel, so the "Player" channel is created
     * first. Creating an existing channel again is allowed. The id keeps the services'
     * notifications apart: this class uses 1 and PopupPlayer uses 2. A null contentIntent leaves
     * the notification without a tap action.
     */
    static void goForeground(Service service, int id, String title, String text, PendingIntent contentIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("Player",
                    service.getString(R.string.helper_NotificationChannel), NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(id, new NotificationCompat.Builder(service, "Player")
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy can run before any start command has built the player, hence the null check.
        if (player != null) player.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
