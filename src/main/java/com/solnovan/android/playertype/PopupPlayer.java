/*
 * Plays media in a small overlay window drawn over other apps. It reads the stream from the
 * PopupPlayer_* entries in the "DB" preferences, which the caller writes before starting the
 * service, instead of from intent extras. The first start command builds the window, the player
 * and the close button. Later commands reuse them and only load the new source. The close button
 * stops the service, and onDestroy removes the window and releases the player.
 */
package com.solnovan.android.playertype;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.solnovan.android.R;

import app.media.helper.AppHelper;

/**
 * Plays the media handed over in prefs "DB" (PopupPlayer_*) in a small overlay window.
 */
public class PopupPlayer extends Service {
    private WindowManager windowManager;
    private View popupView;
    private SimpleExoPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A key that is missing reads as an empty string, and that empty string is passed on to
        // setMediaSource unchanged.
        SharedPreferences prefs = getSharedPreferences("DB", MODE_PRIVATE);
        // Id 2 keeps this notification apart from BackgroundPlayer's. The null content intent
        // means a tap on it does nothing.
        BackgroundPlayer.goForeground(this, 2, prefs.getString("PopupPlayer_MediaName", ""), getString(R.string.helper_PopupPlaying), null);
        if (popupView == null) {
            // The window size is given in dp and converted to pixels. For example, density 2.0
            // gives 256 × 2 = 512 by 160 × 2 = 320 pixels.
            float density = getResources().getDisplayMetrics().density;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams((int) (256 * density), (int) (160 * density),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.START;
            // popupView is set only here, together with windowManager. onDestroy tests popupView,
            // so it never calls removeView on a window that was never added.
            popupView = LayoutInflater.from(this).inflate(R.layout.popup_player, null);
            popupView.findViewById(R.id.popupClose).setOnClickListener(v -> stopSelf());
            player = new SimpleExoPlayer.Builder(this).build();
            ((PlayerView) popupView.findViewById(R.id.popupPlayerView)).setPlayer(player);
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.addView(popupView, params);
        }
        // This runs on every start command, including the first, after the window exists.
        AppHelper.setMediaSource(this, player, prefs.getString("PopupPlayer_MediaUrl", ""), prefs.getString("PopupPlayer_MediaType", ""),
                prefs.getString("PopupPlayer_Headers", ""), prefs.getString("PopupPlayer_UserAgent", ""), "true");
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The window is removed before the player is released, so the PlayerView is already gone
        // when the player is released.
        if (popupView != null) windowManager.removeView(popupView);
        if (player != null) player.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
