/*
 * Runs a full-screen ExoPlayer screen that starts with the media item passed in the launching
 * Intent, then lets the user switch among the items of a filterable list. A new choice can come
 * from a list tap, the D-pad or media keys, typed digits, or a vertical drag. Non-tap choices go
 * through showFooterInfo, which waits 1,500 ms, then calls playWithAd. playWithAd may first show
 * an interstitial ad, then calls playMedia, which resolves the link and hands the result to
 * AppHelper.setMediaSource. The player listener reports status and play events, re-sets the source
 * after errors, and drives the control icon and progress bar. A phone-state receiver, the footer
 * timer and the ad handlers all share currentIndex, the current media fields and flags such as
 * paused and pendingPlay.
 */
package com.solnovan.android.playertype;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solnovan.android.R;
import com.solnovan.android.activity.Main;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GestureDetectorCompat;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import app.media.adapter.Category;
import app.media.core.adapter.MediaAdapter;
import app.media.adapter.MediaItem;
import app.media.helper.AppHelper;
import app.media.helper.DeviceUtils;
import app.media.helper.LinkResolver;
import app.media.core.helper.ReportHelper;
import app.media.helper.SleepMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPlayer extends Activity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    /**
     * Static, so the last seen phone state is kept across instances of this activity. The receiver
     * acts only when the new state differs from it, and onDestroy clears it.
     */
    private static String lastCallState;
    private SimpleExoPlayer player;
    private MediaAdapter mediaAdapter;
    private ListView mediaList;
    private PlayerView playerView;
    private Button categoryButton;
    private ImageButton controlButton;
    private ImageButton favoriteButton;
    private RelativeLayout footerLayout;
    private ImageView footerMediaLogo;
    private TextView footerMediaName;
    private TextView footerDescription;
    private Handler uiHandler;
    private Runnable hideFooterTask;
    private RelativeLayout leftLayout;
    private RelativeLayout rightLayout;
    private RelativeLayout topMenuLayout;
    private RelativeLayout subMenuLayout;
    private ProgressBar progressBar;
    private TextView statusBar;
    /**
     * Interstitial unit id, read from preferences with a string resource as the fallback.
     */
    private String interstitialUnitId;
    private String bannerUnitId;
    private RelativeLayout adContainer;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    /**
     * True for 2,000 ms after a first exit request; a second menuExit inside that window kills the
     * process.
     */
    private boolean exitPending = false;
    /**
     * adsPeriod is how many selections pass between interstitials, and adCountdown counts them
     * down. adsTimeout is a number of seconds added to the shared Main.nextAdTime, so no
     * interstitial appears before that time.
     */
    private int adsPeriod;
    private int adCountdown = 0;
    private int adsTimeout;
    private boolean bannerAdsEnabled = false;
    /**
     * Besides the preference, this also acts as a readiness flag: initInterstitialAd clears it
     * while a load is running, and the ad listener sets it again on load or failure.
     */
    private boolean interstitialAdsEnabled = false;
    private SharedPreferences prefs;
    private AudioManager audioManager;
    private WindowManager.LayoutParams windowParams;
    /**
     * Device identity passed with each status report sent by ReportHelper.sendStatus.
     */
    private long deviceNo;
    private String deviceHash;
    /**
     * Media numbers marked as favorites, stored in preferences as a JSON array string under
     * "Favorites".
     */
    private List<String> favorites;
    private List<Category> categories;
    private List<MediaItem> mediaItems;
    /**
     * filtered and favoritesOnly record which list filter was last applied, so menuFavorite can
     * apply it again after the favorites change.
     */
    private boolean filtered = false;
    private boolean favoritesOnly = false;
    private String mediaNo;
    private String mediaName;
    private String mediaUrl;
    private String mediaType;
    private String playerControl;
    private String headers;
    private String userAgent;
    /**
     * "0" picks allFilter instead of categoryFilter in CategoryButton, FavoriteButton and
     * menuFavorite.
     */
    private String categoryId = "0";
    /**
     * Holds the media number that last had an "ok" or "fail" status sent. The "ok" status and
     * "playing" event are sent only when playback reaches READY for a media number different from
     * this one.
     */
    private String lastReportedMediaNo = "0";
    private int failCount = 0;
    /**
     * Epoch seconds when the "playing" event was prepared. 0 means no watch time is pending for
     * the IDLE-state report.
     */
    private long playStartTime = 0;
    /**
     * Raw Y baseline for drag steps in onScroll. onDown sets it, and each step moves it to the
     * current finger position.
     */
    private float downY;
    private GestureDetectorCompat gestureDetector;
    /**
     * Position in the adapter's current, possibly filtered, list. CategoryButton and
     * FavoriteButton set it to -1, so the next RightButton lands on 0 and the next LeftButton on
     * the last item.
     */
    private int currentIndex = 0;
    /**
     * Digits typed so far by number keys. playMedia, hideFooter and a rejected number clear it.
     */
    private String numberInput = "";
    /**
     * Set once playback first reaches READY while playing; menuScreenMode and
     * onConfigurationChanged change the resize mode only after that.
     */
    private boolean playbackStarted = false;
    /**
     * Mirrors the activity's paused state so the phone receiver does not restart playback in the
     * background.
     */
    private boolean paused = false;
    private boolean muted = false;
    private int currentVolume;
    /**
     * savedVolume and currentVolume are music-stream levels from 0 to maxVolume. currentVolume is
     * also the level menuMute restores when unmuting.
     */
    private int savedVolume;
    private int maxVolume;
    /**
     * True when the player is READY but not set to play, whether after onPause or after a user
     * pause. onResume then calls setPlayWhenReady(true).
     */
    private boolean pendingPlay = false;
    private boolean darkTheme = false;
    /**
     * Cycles 0 to 4 in menuScreenMode and is passed directly as the PlayerView resize mode.
     */
    private int screenModeIndex = 0;
    /**
     * System UI visibility bits built up by setFullscreen; only the hide-navigation and fullscreen
     * bits are ever changed.
     */
    private int systemUiFlags;
    private Handler adHandler;
    /**
     * Window brightness in percent, kept between 10 and 100 by onScroll and applied to the window
     * as a fraction (100 gives 1.0).
     */
    private float brightness = 100.0f;
    /**
     * Pauses playback on incoming or active calls and resumes it when the call ends. onCreate
     * registers it for phone-state changes and onDestroy unregisters it.
     */
    BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String state = extras.getString(TelephonyManager.EXTRA_STATE);
                    // Broadcasts that repeat the stored state are ignored. The new state is stored
                    // before the player is touched, so it stays recorded even when player is null.
                    if (state != null && !state.equals(lastCallState)) {
                        setLastCallState(state);

                        // Reads the activity's player into a local variable, so a null check done
                        // once covers all the branches below.
                        SimpleExoPlayer player = MainPlayer.this.player;
                        if (player != null) {
                            // A ringing call shows the paused toast only when getPlayWhenReady() passes. Off-hook
                            // calls setPlayWhenReady(false) unconditionally, with no toast.
                            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                if (player.getPlayWhenReady()) {
                                    player.setPlayWhenReady(false);
                                    Toast.makeText(context, context.getString(R.string.player_Paused), Toast.LENGTH_LONG).show();
                                }
                            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                                player.setPlayWhenReady(false);
                            } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                                // When the call ends, setPlayWhenReady(true) is skipped while the activity is
                                // paused, so playback does not start in the background.
                                if (!paused) { player.setPlayWhenReady(true); }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shallow copies of Main's lists. removeUnsupportedMedia can then delete entries here without
     * changing Main.categoryList or Main.mediaList.
     */
    public MainPlayer() {
        favorites = new ArrayList<>();
        categories = new ArrayList<>(Main.categoryList);
        mediaItems = new ArrayList<>(Main.mediaList);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView, or the inflated views would not use
        // BlackTheme.
        prefs = getSharedPreferences("DB", MODE_PRIVATE);
        darkTheme = prefs.getBoolean("UseDarkTheme",false);
        if (darkTheme) setTheme(R.style.BlackTheme);
        setContentView(R.layout.activity_player);
        DeviceUtils.setWindowFlags(true, getWindow());
        DeviceUtils.setWindowLayout(getWindow());
        // Either preference locks the screen to sensor landscape; otherwise the orientation is
        // left as it is.
        if(prefs.getBoolean("APP_SENSOR_LANDSCAPE",false) || prefs.getBoolean("PLAYER_SENSOR_LANDSCAPE",false)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        uiHandler = new Handler();
        // Malformed JSON throws from the JSONArray constructor before any item is added, so the
        // list stays empty after the clear.
        String favoritesJson = prefs.getString("Favorites", "[]");
        try {
            favorites.clear();
            JSONArray favoritesArray = new JSONArray(favoritesJson);
            for (int i = 0; i < favoritesArray.length(); i++) {
                favorites.add(favoritesArray.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Starting volumes come from the music stream; currentVolume is clamped to the
            // reported maximum.
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = savedVolume;
            if (currentVolume > maxVolume)
                currentVolume = maxVolume;
        }
        // Kept so onScroll can change screenBrightness on the same attributes object and apply it
        // again.
        windowParams = getWindow().getAttributes();
        deviceNo = prefs.getLong("DeviceNo", 0);
        deviceHash = prefs.getString("DeviceHash", "");
        // AdsPeriod defaults to 5 selections and AdsTimeout to 0 seconds.
        adsPeriod = prefs.getInt("AdsPeriod", 5);
        adsTimeout = prefs.getInt("AdsTimeout", 0);
        bannerUnitId = getString(R.string.admob_bannerunitid2);
        bannerAdsEnabled = prefs.getBoolean("AdMobBannerAds", false);
        interstitialUnitId = prefs.getString("AdMobInterstitialAdUnitId", getString(R.string.admob_interstitialunitid));
        interstitialAdsEnabled = prefs.getBoolean("AdMobInterstitialAds", false);
        // initAds uses the unit ids and enabled flags read just above, so it must run after them.
        initAds();
        Intent intent = getIntent();
        // Extras for the first item; any may be null if the caller left them out, and they are
        // used as they are for the first playback.
        mediaNo = intent.getStringExtra("MediaNo");
        mediaName = intent.getStringExtra("MediaName");
        mediaUrl = intent.getStringExtra("MediaUrl");
        mediaType = intent.getStringExtra("MediaType");
        playerControl= intent.getStringExtra("PlayerControl");
        headers = intent.getStringExtra("Headers");
        userAgent = intent.getStringExtra("UserAgent");
        // The adapter gets the same mediaItems list that removeUnsupportedMedia later trims at the
        // end of onCreate.
        mediaAdapter = new MediaAdapter(this, mediaItems);
        mediaAdapter.setFavorites(favorites);
        footerLayout = (RelativeLayout) findViewById(R.id.footerLayout);
        footerMediaLogo = (ImageView) findViewById(R.id.footerMediaLogo);
        footerMediaName = (TextView) findViewById(R.id.footerMediaName);
        footerDescription = (TextView) findViewById(R.id.footerDescription);
        leftLayout = (RelativeLayout) findViewById(R.id.leftLayout);
        rightLayout = (RelativeLayout) findViewById(R.id.rightLayout);
        topMenuLayout = (RelativeLayout) findViewById(R.id.topmenuLayout);
        subMenuLayout = (RelativeLayout) findViewById(R.id.submenuLayout);
        progressBar =(ProgressBar)findViewById(R.id.progressBar);
        statusBar = (TextView)findViewById(R.id.statusBar);
        playerView = (PlayerView) findViewById(R.id.playerView);
        playerView.requestFocus();
        // When the ExoPlayer controller hides, the app's own menus come back and the controller is
        // switched off again. menuControlBar is therefore the only path that shows it.
        playerView.setControllerVisibilityListener(visibility -> {
            if (visibility != View.VISIBLE) {
                showMenus();
                playerView.setUseController(false);
            }
        });
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        // Builds the player with an adaptive track selector and a bandwidth meter; the same player
        // instance is reused for every item until onDestroy releases it.
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(this, videoTrackSelectionFactory)).setBandwidthMeter(bandwidthMeter).build();
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            }
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }
            @Override
            public void onLoadingChanged(boolean isLoading) {
            }
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // IDLE after a "playing" event closes that watch session. Example: playStartTime
                // 1,000 and now 1,090 seconds give a WatchTime of 90. playStartTime goes back to 0
                // so the same session is not reported twice.
                if (playbackState == Player.STATE_IDLE) {
                    try {
                        if (playStartTime > 0){
                            long watchTime = (System.currentTimeMillis() / 1000) - playStartTime;
                            JSONObject data = new JSONObject();
                            data.put("MediaNo", mediaNo);
                            data.put("MediaName", mediaName);
                            data.put("Action", "stopped");
                            data.put("Player", "MainPlayer");
                            data.put("WatchTime", watchTime);
                            if (prefs.getBoolean("contentReport",false)){
                                ReportHelper.sendEvent("event", data);
                            }
                            playStartTime = 0;
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (playbackState == Player.STATE_READY) {
                    // READY but not playing, for example after onPause or a user pause;
                    // pendingPlay lets onResume start it again.
                    if (!playWhenReady){
                        pendingPlay = true;
                        controlButton.setImageResource(R.drawable.control_play_48dp);
                    } else {
                        // failCount is reset when playback actually starts and on each new
                        // selection. Errors during buffering therefore keep adding up across
                        // retries.
                        failCount = 0;
                        playbackStarted = true;
                        pendingPlay = false;
                        controlButton.setImageResource(R.drawable.control_pause_48dp);
                        progressBar.setVisibility(View.GONE);
                        // The "ok" status and "playing" event go out once per media number, not on
                        // every resume or re-buffer of the same item.
                        if (!lastReportedMediaNo.equals(mediaNo)){
                            lastReportedMediaNo=mediaNo;
                            ReportHelper.sendStatus(MainPlayer.this, deviceNo, deviceHash,
                                    DeviceUtils.getConnectionType(MainPlayer.this), mediaNo, "ok", "exoplayer");
                            try {
                                playStartTime = (System.currentTimeMillis() / 1000);
                                JSONObject data = new JSONObject();
                                data.put("MediaNo", mediaNo);
                                data.put("MediaName", mediaName);
                                data.put("Action", "playing");
                                data.put("Player", "MainPlayer");
                                if (prefs.getBoolean("contentReport",false)){
                                    ReportHelper.sendEvent("event", data);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (playbackState == Player.STATE_ENDED) {
                    pendingPlay = false;
                    controlButton.setImageResource(R.drawable.control_play_48dp);
                    // When the file name guessed from the URL ends in ".bin" or ".ts", the same
                    // source is set again after the end, so that item plays again. Other items
                    // stay ended with the play icon shown.
                    String fileName = URLUtil.guessFileName(mediaUrl, null, null);
                    if (fileName.endsWith(".bin") || fileName.endsWith(".ts")) {
                        AppHelper.setMediaSource(MainPlayer.this, player, mediaUrl, mediaType, headers, userAgent,"true");
                    }
                } else {
                    // Any other state, such as buffering, shows the progress bar and the play
                    // icon.
                    progressBar.setVisibility(View.VISIBLE);
                    controlButton.setImageResource(R.drawable.control_play_48dp);
                }
            }
            @Override
            public void onPositionDiscontinuity(int reason) {
            }
            @Override
            public void onPlaybackParametersChanged(PlaybackParameters cause) {
            }
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Each error clears pendingPlay and counts toward failCount. Errors 1 and 2 set
                // the same source again; from the third on, a "fail" status, a "failed" event and
                // an error toast are sent instead of a retry.
                pendingPlay = false;
                controlButton.setImageResource(R.drawable.control_play_48dp);
                failCount++;
                if(failCount >= 3) {
                    // Recording the media number here means that a later successful start of the
                    // same item sends no "ok" status.
                    lastReportedMediaNo=mediaNo;
                    ReportHelper.sendStatus(MainPlayer.this,deviceNo,deviceHash, DeviceUtils.getConnectionType(MainPlayer.this),mediaNo,"fail","exoplayer");
                    try {
                        JSONObject data = new JSONObject();
                        data.put("MediaNo", mediaNo);
                        data.put("MediaName", mediaName);
                        data.put("Action", "failed");
                        data.put("Player", "MainPlayer");
                        if (prefs.getBoolean("contentReport", false)) {
                            ReportHelper.sendEvent("event", data);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(MainPlayer.this, getString(R.string.player_Error), Toast.LENGTH_LONG).show();
                } else {
                    AppHelper.setMediaSource(MainPlayer.this, player, mediaUrl, mediaType, headers, userAgent,"true");
                }
            }
            @Override
            public void onSeekProcessed() {
            }
            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }
            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }
        });
        // A negative timeout keeps the controller visible until it is hidden; the visibility
        // listener above then switches it off again.
        playerView.setControllerShowTimeoutMs(-1);
        playerView.setPlayer(player);
        mediaList = (ListView) findViewById(R.id.MediaList);
        mediaList.setAdapter(mediaAdapter);
        categoryButton = (Button) findViewById(R.id.CategoryButton);
        favoriteButton = (ImageButton) findViewById(R.id.menuFavorite);
        controlButton = (ImageButton) findViewById(R.id.ControlButton);
        // The heart icon reflects whether the first item's media number is already a favorite.
        if (favorites.contains(mediaNo)) {
            favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp);
        } else {
            favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
        }
        // The first item is played straight from the Intent values, with no LinkResolver call and
        // no interstitial.
        AppHelper.setMediaSource(this, player, mediaUrl, mediaType, headers, userAgent,"true");
        gestureDetector = new GestureDetectorCompat(this, this);
        gestureDetector.setOnDoubleTapListener(this);
        // In landscape the screen starts in fullscreen; in portrait the system bars stay visible.
        if (!isPortrait())
            setFullscreen(true);

        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(phoneStateReceiver, filter);

        // A tap hides all panels and, in landscape, goes fullscreen before playing. A long press
        // plays the item but leaves the panels as they are.
        mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!isPortrait()) setFullscreen(true);
                leftLayout.setVisibility(View.INVISIBLE);
                rightLayout.setVisibility(View.INVISIBLE);
                topMenuLayout.setVisibility(View.INVISIBLE);
                subMenuLayout.setVisibility(View.INVISIBLE);
                currentIndex = position;
                playWithAd();
            }
        });
        mediaList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                currentIndex = position;
                playWithAd();
                return true;
            }
        });
        // Runs last because it calls setSelection on mediaList, which must exist by then. It also
        // sets currentIndex to the first item's position in the trimmed list.
        removeUnsupportedMedia();
    }

    @Override
    protected void onDestroy() {
        // The player is stopped and released, and the reference is cleared. Callbacks that check
        // player != null, such as the link-resolver callback and the delayed ad runnable, then do
        // nothing.
        super.onDestroy();
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        // A pending play from the footer would otherwise run on the released player.
        uiHandler.removeCallbacksAndMessages(null);
        if (adHandler != null) { adHandler.removeCallbacksAndMessages(null); adHandler = null; }
        // The banner is destroyed; the interstitial reference is simply dropped.
        if (bannerAd!=null) { bannerAd.destroy(); bannerAd = null; }
        if (interstitialAd!=null) { interstitialAd = null; }
        // Clearing the static call state lets the next instance treat its first phone broadcast as
        // a change.
        if (lastCallState != null && !lastCallState.equals("")) {
            setLastCallState("");
        }
        // Wrapped in try, so an exception from unregistering is only printed and onDestroy still
        // completes.
        try { unregisterReceiver(phoneStateReceiver); } catch (Exception e) { e.printStackTrace(); }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // paused is set before playback stops, so the phone receiver's IDLE branch sees it. The
        // footer is hidden so its pending delayed play does not fire while the activity is in the
        // background.
        paused = true;
        if (player != null) {
            if(player.getPlayWhenReady()) player.setPlayWhenReady(false);
        }
        hideFooter();
    }
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (player!= null) {
            // Playback restarts only if the player had reached READY while paused; if it had not,
            // the player stays as it is.
            if(pendingPlay) player.setPlayWhenReady(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key handled here returns true and so is consumed. Up and channel-up choose the
        // next item, down and channel-down the previous one, and left and right change the volume.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) { // up / channel up: next media
            RightButton(null); return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) { // down / channel down: previous media
            LeftButton(null); return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_VOLUME_UP) { // right / volume up
            VolUpButton(null); return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { // left / volume down
            VolDownButton(null); return true;
        } else if (keyCode == KeyEvent.KEYCODE_MUTE) { // mute
            menuMute(null); return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { // center / play-pause
            ControlButton(null); return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) { // play
            player.setPlayWhenReady(true); return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) { // pause
            player.setPlayWhenReady(false); return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) { // stop
            player.setPlayWhenReady(false); player.stop(); return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) { // next mediaitem
            RightButton(null); return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) { // prev mediaitem
            LeftButton(null); return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) { // rewind
            // Rewind moves 10,000 ms back and stops at 0. Example: position 7,000 gives -3,000, so
            // the seek goes to 0.
            long pos = player.getCurrentPosition() - 10000;
            if(pos > 0) { player.seekTo(pos); } else { player.seekTo(0); }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { // forward
            // Example: position 50,000 with a duration of 55,000 gives 60,000, which is not less
            // than the duration, so no seek is made.
            long pos = player.getCurrentPosition() + 10000;
            // A target at or past getDuration() is dropped rather than clamped.
            if(pos < player.getDuration()) { player.seekTo(pos); }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_POWER) { // Power (exit)
            menuExit(null); return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) { // back
            // Back first cancels a pending footer selection, then closes visible menus. A null
            // event also hides menus. Otherwise the key falls through to super.onKeyDown.
            if(footerLayout.getVisibility()==View.VISIBLE) {
                hideFooter();
                Toast.makeText(this, getString(R.string.player_media_Cancel), Toast.LENGTH_SHORT).show();
                return true;
            } else if (isMenuVisible()) {
                hideMenus(); return true;
            } else if (event == null) {
                hideMenus(); return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) { // menu
            // With both side panels open, Menu shows a three-item dialog whose indexes 0 to 2
            // match the order of the list built here. Otherwise Menu only shows the panels.
            if (leftLayout.getVisibility() == View.VISIBLE && rightLayout.getVisibility() == View.VISIBLE) {
                List<String> menu = new ArrayList<>();
                if (favorites.contains(mediaNo)) {
                    menu.add(getString(R.string.player_menu_FavoriteRemove));
                } else {
                    menu.add(getString(R.string.player_menu_FavoriteAdd));
                }
                menu.add(getString(R.string.player_menu_Favorite));
                menu.add(getString(R.string.player_menu_Category));
                CharSequence[] items = menu.toArray(new CharSequence[menu.size()]);
                final AlertDialog.Builder builder = new AlertDialog.Builder(MainPlayer.this);
                builder.setTitle(getString(R.string.player_menu_Title));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        switch (index) {
                            case 0:
                                menuFavorite(null);
                                break;
                            case 1:
                                FavoriteButton(null);
                                break;
                            case 2:
                                CategoryButton(null);
                                break;
                        }
                    }
                });
                builder.show();
            } else {
                showMenus();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_1) { // 1
            selectMediaByNumber("1"); return true;
        } else if (keyCode == KeyEvent.KEYCODE_2) { // 2
            selectMediaByNumber("2"); return true;
        } else if (keyCode == KeyEvent.KEYCODE_3) { // 3
            selectMediaByNumber("3"); return true;
        } else if (keyCode == KeyEvent.KEYCODE_4) { // 4
            selectMediaByNumber("4"); return true;
        } else if (keyCode == KeyEvent.KEYCODE_5) { // 5
            selectMediaByNumber("5"); return true;
        } else if (keyCode == KeyEvent.KEYCODE_6) { // 6
            selectMediaByNumber("6"); return true;
        } else if (keyCode == KeyEvent.KEYCODE_7) { // 7
            selectMediaByNumber("7"); return true;
        } else if (keyCode == KeyEvent.KEYCODE_8) { // 8
            selectMediaByNumber("8"); return true;
        } else if (keyCode == KeyEvent.KEYCODE_9) { // 9
            selectMediaByNumber("9"); return true;
        } else if (keyCode == KeyEvent.KEYCODE_0) { // 0
            selectMediaByNumber("0"); return true;
        } else if (keyCode == 1001) { // aspectratio
            menuScreenMode(null); return true;
        } else if (keyCode == 1002) { // favorite
            menuFavorite(null); return true;
        } else if (keyCode == 1003) { // toggle favorites list
            FavoriteButton(null); showMenus(); return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Appends the digit and reads the whole input as an index. Example: "1" then "2" gives 12;
     * with 20 items the footer shows index 12 and playback follows after 1,500 ms unless another
     * digit restarts the timer. "0" then "5" gives 5. An index at or past the count, or too many
     * digits for an int (NumberFormatException), clears the input and sets currentIndex back to 0.
     */
    private void selectMediaByNumber(String num) {
        if (mediaAdapter.getCount() <= 0) {
            Toast.makeText(this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
        } else {
            numberInput += num;
            try {
                currentIndex = Integer.parseInt(numberInput);
                if (currentIndex < mediaAdapter.getCount()) {
                    showFooterInfo();
                } else {
                    numberInput = ""; currentIndex = 0;
                    Toast.makeText(this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
                    hideFooter();
                }
            } catch(Exception ex) {
                numberInput = ""; currentIndex = 0;
                Toast.makeText(this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
                hideFooter();
            }
        }
    }
    /**
     * Loads the item at position in the current filtered list. On success it copies that item's
     * fields into the activity state used by reporting, favorites and menuPopup, then asks
     * LinkResolver for a playable link.
     */
    private void playMedia(final int position) {
        // The player is handed setPlayWhenReady(false) and stop() before the bounds check, so a rejected position
        // still leaves playback halted.
        numberInput = "";
        // A new selection starts with no counted errors, so the three-error limit applies per
        // item.
        failCount = 0;
        player.setPlayWhenReady(false);
        player.stop();
        if (mediaAdapter.getCount() <= position || position < 0) {
            Toast.makeText(this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
        } else {
            mediaList.setSelection(position);
            // From here on, mediaNo and the other fields describe the new item, even before its
            // link resolves or plays.
            mediaNo = mediaAdapter.getItem(position).getMediaNo();
            mediaName = mediaAdapter.getItem(position).getMediaName();
            mediaUrl = mediaAdapter.getItem(position).getMediaUrl();
            mediaType = mediaAdapter.getItem(position).getMediaType();
            playerControl = mediaAdapter.getItem(position).getPlayerControl();
            headers = mediaAdapter.getItem(position).getHeaders();
            userAgent = mediaAdapter.getItem(position).getUserAgent();
            final String playerType = mediaAdapter.getItem(position).getPlayerType();
            final String openType = mediaAdapter.getItem(position).getOpenType();
            final String patternText = mediaAdapter.getItem(position).getPatternText();
            final String staticText = mediaAdapter.getItem(position).getStaticText();
            final String linkIndex = mediaAdapter.getItem(position).getLinkIndex();
            if (favorites.contains(mediaNo)) {
                favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp);
            } else {
                favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
            }
            Toast.makeText(this, mediaName + " " + getString(R.string.main_Opening), Toast.LENGTH_SHORT).show();
            Toast.makeText(this, getString(R.string.main_PleaseWait), Toast.LENGTH_SHORT).show();
            // When the device is offline, nothing else is done: the player stays stopped and the
            // progress bar stays hidden.
            if(DeviceUtils.isOnline(this)){
                progressBar.setVisibility(View.VISIBLE);
                new LinkResolver().resolve(this, mediaNo, mediaName, mediaUrl, mediaType, playerType, playerControl, openType, patternText, staticText, linkIndex, headers, userAgent, msg -> {
                    String newMediaUrl = msg.getData().getString("MediaUrl");
                    // A resolved URL containing "/hls/" is forced to type "m3u8"; otherwise the
                    // type returned by the resolver is used.
                    String newMediaType = (newMediaUrl != null && newMediaUrl.contains("/hls/")) ? "m3u8" : msg.getData().getString("MediaType");
                    String newHeaders = msg.getData().getString("Headers");
                    String newUserAgent = msg.getData().getString("UserAgent");
                    // The callback can arrive after onDestroy has released the player, so a null
                    // player skips the update. The resolved headers and user agent go only to
                    // setMediaSource; the headers and userAgent fields keep the item's values.
                    if (player != null) {
                        player.setPlayWhenReady(false);
                        player.stop();
                        mediaUrl = newMediaUrl;
                        mediaType = newMediaType;
                        AppHelper.setMediaSource(MainPlayer.this, player, mediaUrl, mediaType, newHeaders, newUserAgent, "true");
                    }
                    return false;
                });
            }
        }
    }
    /**
     * Chooses between showing an interstitial and playing currentIndex at once. With adsPeriod 5:
     * a shown ad sets adCountdown to 5, and the decrement below makes it 4. The next four
     * selections play directly and count down to 0. The fifth shows an ad again if Main.nextAdTime
     * has passed. adCountdown starts at 0, so the first selection is already eligible.
     */
    private void playWithAd(){
        if (interstitialAdsEnabled && interstitialAd!=null && adsPeriod > 0) {
            if (adCountdown <= 0 && Main.nextAdTime < System.currentTimeMillis() / 1000){
                if (interstitialAd.isLoaded()) {
                    // Pushes the shared Main.nextAdTime adsTimeout seconds ahead; this counter is
                    // checked in epoch seconds.
                    Main.nextAdTime = System.currentTimeMillis() / 1000 + adsTimeout;
                    final ProgressDialog ringProgressDialog = ProgressDialog.show(MainPlayer.this, "", getString(R.string.admob_loading), true);
                    ringProgressDialog.show();
                    Handler progressDialogRemover = new Handler();
                    // The 1,000 ms delay lets the loading dialog show before show() runs. The isLoaded()
                    // check is repeated because the ad can be cleared or rebuilt within that
                    // delay, for example by onConfigurationChanged. The selection then plays
                    // without it, unless the activity has been destroyed.
                    progressDialogRemover.postDelayed(new Runnable() {
                        public void run() {
                            if (interstitialAd != null && interstitialAd.isLoaded()) {
                                ringProgressDialog.dismiss();
                                // Once the ad is shown, the selection is not played here;
                                // onAdClosed plays currentIndex when the ad is closed.
                                interstitialAd.show();
                            } else if (player != null) {
                                ringProgressDialog.dismiss();
                                playMedia(currentIndex);
                            }
                        }
                    }, 1000);
                    // Resets the counter to adsPeriod; the shared decrement after the branches
                    // then lowers it by one.
                    adCountdown = adsPeriod;
                } else {
                    // The ad is due but not loaded. The flag is cleared until onAdLoaded or
                    // onAdFailedToLoad sets it again, a new load starts, and the selection plays
                    // without an ad. adCountdown keeps falling below zero in this case.
                    interstitialAdsEnabled = false;
                    AdRequest adRequest = AppHelper.buildAdRequest(this);
                    interstitialAd.loadAd(adRequest);
                    playMedia(currentIndex);
                }
            } else {
                playMedia(currentIndex);
            }
            adCountdown--;
        } else {
            playMedia(currentIndex);
        }
    }
    /**
     * Moves to the next index, wrapping from the last item to 0. Example: count 3 and index 2 give
     * 0. It does not play directly; showFooterInfo starts the 1,500 ms timer that plays the item.
     */
    public void RightButton(View v) {
        if (mediaAdapter.getCount() <= 0) {
            Toast.makeText(this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
        } else {
            if (currentIndex < mediaAdapter.getCount() - 1) {
                currentIndex++;
            } else {
                currentIndex = 0;
            }
            showFooterInfo();
        }
    }
    /**
     * Moves to the previous index, wrapping from 0 or -1 to the last item. Example: count 3 and
     * index -1 give 2.
     */
    public void LeftButton(View v) {
        if (mediaAdapter.getCount() <= 0) {
            Toast.makeText(this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
        } else {
            if (currentIndex <= 0) {
                currentIndex = mediaAdapter.getCount() - 1;
            } else {
                currentIndex--;
            }
            showFooterInfo();
        }
    }
    /**
     * Reads the system volume again instead of the cached value, so changes made outside this
     * screen are respected. One step up, clamped to maxVolume, with the system volume UI shown.
     * Any change also counts as unmuting.
     */
    public void VolUpButton(View v) {
        if (audioManager != null) {
            muted = false;
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            currentVolume = savedVolume;
            currentVolume += 1;
            if (currentVolume > maxVolume)
                currentVolume = maxVolume;
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * One step down, with a floor of 0, using the same system-volume read and the same unmute as
     * VolUpButton.
     */
    public void VolDownButton(View v) {
        if (audioManager != null) {
            muted = false;
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            currentVolume = savedVolume;
            currentVolume -= 1;
            if (currentVolume < 0)
                currentVolume = 0;
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Lists only the categories not in Main.hiddenCategories. catShown runs parallel to the dialog
     * items, so the chosen index maps to the category actually shown. The name is kept as the
     * button's tag for FavoriteButton to restore later.
     */
    public void CategoryButton(View v) {
        List<String> catItems = new ArrayList<>();
        List<Category> catShown = new ArrayList<>();
        String catNumber = "";
        for (int i = 0; i < categories.size(); i++) {
            catNumber = categories.get(i).getNumber();
            if (!Main.hiddenCategories.contains(catNumber)) {
                catItems.add(categories.get(i).getName());
                catShown.add(categories.get(i));
            }
        }
        final CharSequence[] catList = catItems.toArray(new CharSequence[catItems.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.action_Category));
        // Any category choice ends favorites-only mode and leaves currentIndex at -1 with the
        // footer hidden, so nothing plays until the next selection.
        builder.setItems(catList, (dialog, which) -> {
            favoritesOnly = false;
            filtered = false;
            mediaAdapter.reset();
            categoryId = catShown.get(which).getNumber();
            categoryButton.setTag(catShown.get(which).getName());
            categoryButton.setText(catShown.get(which).getName());
            if (!categoryId.equals("0")) {
                filtered = true;
                mediaAdapter.categoryFilter().filter(categoryId);
            } else {
                mediaAdapter.allFilter().filter("");
            }
            mediaList.setSelectionAfterHeaderView();
            hideFooter();
            currentIndex = -1;
        });
        builder.create().show();
    }
    /**
     * With the footer visible, the pending selection is cancelled instead of toggling playback.
     * Otherwise it pauses when playing. When idle or ended it plays the current index with a
     * possible interstitial. In any other state, such as READY and paused, it resumes.
     */
    public void ControlButton(View v) {
        if (footerLayout.getVisibility() == View.VISIBLE) {
            hideFooter();
            Toast.makeText(this, getString(R.string.player_media_Cancel), Toast.LENGTH_SHORT).show();
        } else {
            if (player.getPlayWhenReady()){
                player.setPlayWhenReady(false);
            } else if (player.getPlaybackState() == Player.STATE_IDLE || player.getPlaybackState() == Player.STATE_ENDED) {
                if (mediaAdapter.getCount() > 0) {
                    // Clamps a -1 index or one out of range to 0 before playing from an idle or
                    // ended player.
                    if(currentIndex < 0 || currentIndex >= mediaAdapter.getCount()) currentIndex = 0;
                    playWithAd();
                }
            } else {
                player.setPlayWhenReady(true);
            }
        }
    }
    /**
     * Toggles between the favorites list and the last category. Leaving favorites restores the
     * category name from the button tag and applies categoryFilter or allFilter again, depending
     * on categoryId. Either way the selection becomes -1 and the footer is hidden.
     */
    public void FavoriteButton(View v) {
        if(favoritesOnly){
            categoryButton.setText(categoryButton.getTag().toString());
            favoritesOnly = false;
            filtered = true;
            mediaAdapter.reset();
            if (!categoryId.equals("0")) {
                mediaAdapter.categoryFilter().filter(categoryId);
            } else {
                mediaAdapter.allFilter().filter("");
            }
        } else {
            categoryButton.setText(getString(R.string.player_media_Favorites));
            favoritesOnly = true;
            filtered = false;
            mediaAdapter.reset();
            mediaAdapter.favoritesFilter().filter("1");
        }
        mediaList.setSelectionAfterHeaderView();
        hideFooter();
        currentIndex = -1;
    }
    /**
     * Hides the app panels and shows the ExoPlayer controller; the visibility listener in onCreate
     * brings the panels back when the controller hides.
     */
    public void menuControlBar(View v) {
        leftLayout.setVisibility(View.INVISIBLE);
        rightLayout.setVisibility(View.INVISIBLE);
        topMenuLayout.setVisibility(View.INVISIBLE);
        subMenuLayout.setVisibility(View.INVISIBLE);
        if(playerView!=null) {
            playerView.setUseController(true);
            playerView.showController();
        }
    }
    /**
     * A first press only shows a toast and opens a 2,000 ms window. A second press inside the
     * window ends the whole process instead of finishing the activity.
     */
    public void menuExit(View v) {
        if (exitPending) {
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            exitPending = true;
            Toast.makeText(this, R.string.main_exit_Message, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }
    /**
     * Toggles the current mediaNo in favorites. The removal loop steps back after each removal so
     * every duplicate entry is removed. The list is saved as JSON with apply(), then the filter is
     * applied again. A category filter takes precedence over favorites-only, and all items are
     * shown otherwise.
     */
    public void menuFavorite(View v) {
        if (!favorites.contains(mediaNo)) {
            favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp);
            favorites.add(mediaNo);
            Toast.makeText(this, getString(R.string.main_favorite_Added), Toast.LENGTH_SHORT).show();
        } else {
            favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
            for (int i = 0; i < favorites.size(); i++) {
                if (mediaNo.equals(favorites.get(i))) {
                    favorites.remove(i);
                    i--;
                }
            }
            Toast.makeText(this, getString(R.string.main_favorite_Removed), Toast.LENGTH_SHORT).show();
        }
        JSONArray favoritesArray = new JSONArray(favorites);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Favorites", favoritesArray.toString());
        editor.apply();
        mediaAdapter.setFavorites(favorites);
        mediaAdapter.reset();
        if (filtered && categoryId != null && !categoryId.equals("0")) {
            mediaAdapter.categoryFilter().filter(categoryId);
        } else if (favoritesOnly) {
            mediaAdapter.favoritesFilter().filter("1");
        } else {
            mediaAdapter.allFilter().filter("");
        }
    }
    /**
     * Mute sets the music stream to 0. Unmute restores currentVolume, the last level this activity
     * set or read; it is not read again from the system here.
     */
    public void menuMute(View v) {
        if (audioManager != null) {
            if (muted) {
                muted = false;
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                muted = true;
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Hands the current item to PopupPlayer. Playback stops, any running popup service is stopped,
     * and after 500 ms a new one starts only if the old one is gone. On Android 6.0 and later, a
     * missing overlay permission shows a dialog that opens the permission settings, and nothing
     * starts.
     */
    public void menuPopup(View v){
        player.setPlayWhenReady(false);
        player.stop();
        stopService(new Intent(this, PopupPlayer.class));
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!DeviceUtils.isServiceRunning(MainPlayer.this, PopupPlayer.class)) {
                    boolean eligible = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(MainPlayer.this)) {
                            eligible = false;
                            Intent permIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            DialogInterface.OnClickListener permListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        startActivity(permIntent);
                                    } catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            };
                            DeviceUtils.showConfirmDialog(MainPlayer.this,getString(R.string.standoutplayer_Permission_Title),
                                    getString(R.string.standoutplayer_Permission_Message),
                                    getString(android.R.string.ok),permListener,
                                    getString(android.R.string.cancel),null);
                        }
                    }
                    if (eligible) {
                        Toast.makeText(MainPlayer.this, getString(R.string.standoutplayer_ToastMessage), Toast.LENGTH_LONG).show();
                        SharedPreferences settings = getSharedPreferences("DB", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("PopupPlayer_MediaNo", mediaNo);
                        editor.putString("PopupPlayer_MediaName", mediaName);
                        editor.putString("PopupPlayer_MediaUrl", mediaUrl);
                        editor.putString("PopupPlayer_MediaType", mediaType);
                        editor.putString("PopupPlayer_PlayerControl", playerControl);
                        editor.putString("PopupPlayer_Headers", headers);
                        editor.putString("PopupPlayer_UserAgent", userAgent);
                        // commit() writes the PopupPlayer_* keys synchronously and reports
                        // success. The service starts and this activity finishes only if the write
                        // succeeded, so the service is launched only after the values are stored.
                        if (editor.commit()) {
                            AppHelper.startServiceCompat(MainPlayer.this, new Intent(MainPlayer.this, PopupPlayer.class));
                            finish();
                        }
                    }
                }
            }
        }, 500);
    }
    /**
     * Does nothing until playback has started. Otherwise it steps to the next mode and wraps after
     * 4. Example: 4 becomes 5, then 0, with the Origin toast.
     */
    public void menuScreenMode(View v) {
        if(playbackStarted){
            screenModeIndex++;
            if(screenModeIndex>=5) screenModeIndex=0;
            switch(screenModeIndex) {
                case 1:
                    Toast.makeText(this, getString(R.string.screenmode_Scale), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(this, getString(R.string.screenmode_Zoom), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(this, getString(R.string.screenmode_Stretch), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(this, getString(R.string.screenmode_Zoom), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(this, getString(R.string.screenmode_Origin), Toast.LENGTH_SHORT).show();
                    break;
            }
            setResizeMode(screenModeIndex);
        }
    }
    public void menuSleepMode(View v){
        SleepMode.showSleepDialog(this,darkTheme);
    }
    /**
     * Shows all four panels and leaves fullscreen. It shows the existing banner, or builds one on
     * first need when banners are enabled.
     */
    private void showMenus() {
        setFullscreen(false);
        leftLayout.setVisibility(View.VISIBLE);
        rightLayout.setVisibility(View.VISIBLE);
        topMenuLayout.setVisibility(View.VISIBLE);
        subMenuLayout.setVisibility(View.VISIBLE);
        if (adContainer != null && bannerAd != null) {
            adContainer.setVisibility(View.VISIBLE);
        } else if (bannerAdsEnabled) {
            initBannerAd();
        }
    }
    /**
     * Fullscreen comes back only in landscape, and the banner is hidden only in landscape; in
     * portrait both bars and the banner stay.
     */
    private void hideMenus() {
        if (!isPortrait()) setFullscreen(true);
        leftLayout.setVisibility(View.INVISIBLE);
        rightLayout.setVisibility(View.INVISIBLE);
        topMenuLayout.setVisibility(View.INVISIBLE);
        subMenuLayout.setVisibility(View.INVISIBLE);
        if (adContainer != null && !isPortrait()) {
            adContainer.setVisibility(View.GONE);
        }
    }
    /**
     * Double-tap entry point: either side panel being visible counts as the menus being open.
     */
    private void toggleMenus() {
        if (isMenuVisible()) {
            hideMenus();
        } else {
            showMenus();
        }
    }
    /**
     * With the left panel shown and the right hidden, everything is hidden. With both shown, only
     * the left one is hidden. With the left hidden, the right, top and sub panels are shown
     * together with the banner.
     */
    private void toggleLeftPanel() {
        if(leftLayout.getVisibility() == View.VISIBLE) {
            if (rightLayout.getVisibility() == View.INVISIBLE) hideMenus();
            else {
                leftLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            rightLayout.setVisibility(View.VISIBLE);
            subMenuLayout.setVisibility(View.VISIBLE);
            topMenuLayout.setVisibility(View.VISIBLE);
            if (adContainer != null && bannerAd != null) {
                adContainer.setVisibility(View.VISIBLE);
            } else if (bannerAdsEnabled) {
                initBannerAd();
            }
        }
    }
    /**
     * With the right panel shown and the left hidden, everything is hidden. With both shown, the
     * right, top and sub panels are hidden. With the right hidden, only the left panel is shown
     * together with the banner.
     */
    private void toggleRightPanel() {
        if(rightLayout.getVisibility() == View.VISIBLE) {
            if (leftLayout.getVisibility() == View.INVISIBLE) hideMenus();
            else {
                rightLayout.setVisibility(View.INVISIBLE);
                subMenuLayout.setVisibility(View.INVISIBLE);
                topMenuLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            leftLayout.setVisibility(View.VISIBLE);
            if (adContainer != null && bannerAd != null) {
                adContainer.setVisibility(View.VISIBLE);
            } else if (bannerAdsEnabled) {
                initBannerAd();
            }
        }
    }
    /**
     * Keeps only items whose player type is in this list. After a removal, i steps back so the
     * item moved into slot i is checked. Example: [type "x", type "mainplayer" with the current
     * mediaNo] loses index 0, and the match then found at 0 sets currentIndex to 0.
     */
    private void removeUnsupportedMedia() {
        List<String> validTypes = new ArrayList<>();
        validTypes.add("defaultplayer");
        validTypes.add("mainplayer");
        validTypes.add("mediaplayer");
        validTypes.add("vitamioplayer");
        validTypes.add("backgroundplayer");
        validTypes.add("defaultserviceplayer");
        validTypes.add("vitamioserviceplayer");
        for (int i = 0; i < mediaItems.size(); i++) {
            if (!validTypes.contains(mediaItems.get(i).getPlayerType())) {
                mediaItems.remove(i);
                i--;
            } else if (mediaItems.get(i).getMediaNo().equals(mediaNo)) {
                currentIndex = i;
                mediaList.setSelection(i);
            }
        }
    }
    /**
     * Requires currentIndex to be a valid adapter position. It shows the logo, the "index - name"
     * label (with the 0-based index) and the description. It then schedules hiding the footer and
     * playing through playWithAd after 1,500 ms. Each call cancels the previous task, so a fast
     * run of presses plays only the last item chosen.
     */
    private void showFooterInfo() {
        if (!mediaAdapter.getItem(currentIndex).getMediaLogo().equals("")) {
            DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
            options.showImageOnLoading(R.drawable.ic_launcher);
            options.showImageForEmptyUri(R.drawable.ic_launcher);
            options.showImageOnFail(R.drawable.ic_launcher);
            options.cacheInMemory(true);
            options.cacheOnDisk(true);
            options.considerExifParams(true);
            ImageLoader.getInstance().displayImage(mediaAdapter.getItem(currentIndex).getMediaLogo(), footerMediaLogo, options.build());
        } else {
            ImageLoader.getInstance().cancelDisplayTask(footerMediaLogo);
            footerMediaLogo.setImageDrawable(null);
        }
        footerMediaName.setText(String.format(Locale.getDefault(), "%d - %s", currentIndex, mediaAdapter.getItem(currentIndex).getMediaName()));
        footerDescription.setText(mediaAdapter.getItem(currentIndex).getDescription());
        footerLayout.setVisibility(View.VISIBLE);
        if(hideFooterTask!=null) uiHandler.removeCallbacks(hideFooterTask);
        hideFooterTask = () -> uiHandler.post(() -> {
            footerLayout.setVisibility(View.INVISIBLE);
            playWithAd();
        });
        uiHandler.postDelayed(hideFooterTask, 1500);
    }
    /**
     * Cancels the pending footer play and clears typed digits, so a half-typed number does not
     * carry into the next input.
     */
    private void hideFooter() {
        numberInput = "";
        footerLayout.setVisibility(View.INVISIBLE);
        if(hideFooterTask!=null)uiHandler.removeCallbacks(hideFooterTask);
    }
    /**
     * Banners are built at start only in portrait. In landscape, showMenus and the panel toggles
     * create them when the menus open.
     */
    private void initAds() {
        if(isPortrait()) initBannerAd();
        initInterstitialAd();
    }
    /**
     * Each call creates a new AdView, adds it to adMobView and starts a load. Callers avoid a
     * second one by checking bannerAd first, and onConfigurationChanged removes the old view
     * before building again.
     */
    private void initBannerAd() {
        if(bannerAdsEnabled) {
            adContainer = (RelativeLayout) findViewById(R.id.adMobView);
            bannerAd = new AdView(this);
            bannerAd.setAdSize(AdSize.SMART_BANNER);
            bannerAd.setAdUnitId(bannerUnitId);
            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // A new handler replaces adHandler on each onAdFailedToLoad(int) callback. A fresh request is
                    // made after 60,000 ms, but only if the banner still exists. onDestroy and
                    // onConfigurationChanged cancel it.
                    adHandler = new Handler();
                    adHandler.postDelayed(() -> {
                        if(bannerAd!=null) {
                            AdRequest adRequest = AppHelper.buildAdRequest(MainPlayer.this);
                            bannerAd.loadAd(adRequest);
                        }
                    }, 60000);
                }
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The container becomes visible only once an ad has actually loaded.
                    adContainer.setVisibility(View.VISIBLE);
                }
            });
            adContainer.addView(bannerAd);
            AdRequest adRequest = AppHelper.buildAdRequest(this);
            bannerAd.loadAd(adRequest);
        }
    }
    /**
     * Creates the interstitial and clears interstitialAdsEnabled until the first load reports
     * back, so playWithAd skips ads while loading. A failed load also sets the flag again, so the
     * next due selection tries again through playWithAd's reload path.
     */
    private void initInterstitialAd() {
        if(interstitialAdsEnabled) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(interstitialUnitId);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // After the user closes a shown ad, the next ad starts loading and the
                    // selection that was waiting for the ad plays.
                    if (interstitialAd != null) {
                        interstitialAdsEnabled = false;
                        AdRequest adRequest = AppHelper.buildAdRequest(MainPlayer.this);
                        interstitialAd.loadAd(adRequest);
                        playMedia(currentIndex);
                    }
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    interstitialAdsEnabled = true;
                }
                @Override
                public void onAdLoaded() {
                    interstitialAdsEnabled = true;
                }
            });
            interstitialAdsEnabled = false;
            AdRequest adRequest = AppHelper.buildAdRequest(this);
            interstitialAd.loadAd(adRequest);
        }
    }
    /**
     * Goes back to resize mode 0 when playback has started. It tears down the banner and its retry
     * handler, then rebuilds the banner only in portrait or while the menus are open. The
     * interstitial is created again, and fullscreen follows the new orientation and menu state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (playbackStarted) {
            screenModeIndex = 0;
            setResizeMode(0);
        }
        if (adHandler != null) {
            adHandler.removeCallbacksAndMessages(null); adHandler = null;
        }
        if (bannerAd != null) {
            adContainer.setVisibility(View.GONE);
            adContainer.removeView(bannerAd);
            bannerAd.setAdListener(null);
            bannerAd.destroy();
            bannerAd = null;
        }
        // adContainer is non-null only if a banner was built before, so this rebuilds only a
        // banner that already existed once.
        if (bannerAdsEnabled && adContainer != null && (isPortrait() || isMenuVisible())) {
            initBannerAd();
        }
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            interstitialAd = null;
            // initInterstitialAd builds only when the flag is true, so it is raised first; the new
            // ad then clears it until its load reports back.
            interstitialAdsEnabled = true; initInterstitialAd();
        }
        if (!isPortrait() && !isMenuVisible()) setFullscreen(true);
        else setFullscreen(false);
    }
    private boolean isMenuVisible() {
        return (leftLayout.getVisibility() == View.VISIBLE || rightLayout.getVisibility() == View.VISIBLE);
    }
    private boolean isPortrait() {
        int orientation = this.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }
    /**
     * Sets or clears only the hide-navigation and fullscreen bits and leaves the other bits in
     * systemUiFlags as they are. Below API 16 it has no effect.
     */
    private void setFullscreen(boolean fullscreen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (fullscreen) {
                systemUiFlags = (systemUiFlags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else {
                systemUiFlags = (systemUiFlags & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        & ~View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
            playerView.setSystemUiVisibility(systemUiFlags);
        }
    }
    /**
     * The gesture detector sees each event first. The status label is shown while a finger is
     * down, then hidden and cleared on release.
     */
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        gestureDetector.onTouchEvent(evt);
        switch(evt.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                statusBar.setVisibility(View.VISIBLE);
                break;
            case MotionEvent.ACTION_UP:
                statusBar.setVisibility(View.INVISIBLE);
                statusBar.setText("");
                break;
        }
        return super.onTouchEvent(evt);
    }
    public boolean onSingleTapConfirmed(MotionEvent evt) {
        return true;
    }
    public boolean onDoubleTap(MotionEvent evt) {
        toggleMenus();
        return true;
    }
    public boolean onDoubleTapEvent(MotionEvent evt) {
        return true;
    }
    public boolean onSingleTapUp(MotionEvent evt) {
        return true;
    }
    /**
     * Stores the starting raw Y, which onScroll measures drag steps from.
     */
    public boolean onDown(MotionEvent evt) {
        downY = evt.getRawY();
        return true;
    }
    public void onShowPress(MotionEvent evt) {
    }
    public void onLongPress(MotionEvent evt) {
    }
    /**
     * Picks the larger axis, then requires more than 100 px of travel and 100 px/s of speed.
     * Example: dx -150, dy 20 and vx -400 give onSwipeLeft, which toggles the left panel. Any
     * non-null pair returns true, even below the thresholds.
     */
    public boolean onFling(MotionEvent evt1, MotionEvent evt2, float velocityX, float velocityY) {
        boolean handled = false;
        if(evt1 != null && evt2 != null) {
            try {
                float diffY = evt2.getY() - evt1.getY();
                float diffX = evt2.getX() - evt1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
                handled = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return handled;
    }
    /**
     * Ignored while the menus are visible or when the drag starts in the top band of height/20.
     * Example: a height of 1,920 gives a 96 px band. The starting X picks the third of the screen:
     * left for brightness, middle for next or previous item, right for volume.
     */
    public boolean onScroll(MotionEvent evt1, MotionEvent evt2, float distanceX, float distanceY) {
        if (evt1 == null || evt2 == null || isMenuVisible()) return false;
        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int panelHeight = Math.round(displayMetrics.heightPixels/20f);
            // Integer division happens before the float conversion. Example: a width of 1,080
            // gives 360, so the thirds end at 360 and 720.
            float partWidth = displayMetrics.widthPixels / 3;
            if (evt1.getRawY() < panelHeight) {
                return false;
            }
            // The direction comes from the gesture's start point, and the step size from the
            // moving downY baseline. Each further panelHeight of travel gives one more step.
            // Example: a 200 px drag up with a 96 px band gives two steps.
            float dY = downY - evt2.getRawY();
            if (Math.abs(evt1.getRawY() - evt2.getRawY()) > Math.abs(evt1.getRawX() - evt2.getRawX())) {
                if ((evt1.getRawY() - evt2.getRawY()) > 0) {
                    if (dY > panelHeight) {
                        downY = evt2.getRawY();
                        if(evt1.getRawX() < partWidth) {
                            brightness = brightness + 10f;
                            if(brightness>100f) brightness = 100f;
                            statusBar.setText(getString(R.string.player_Brightness, String.valueOf(brightness)));
                            // Brightness is applied as a 0.1 to 1.0 fraction on the saved window
                            // attributes.
                            windowParams.screenBrightness = brightness / 100;
                            getWindow().setAttributes(windowParams);
                        } else if(evt1.getRawX() < partWidth*2) {
                            RightButton(null);
                        } else if (audioManager != null) {
                            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            currentVolume = savedVolume;
                            currentVolume += 1;
                            if(currentVolume > maxVolume) currentVolume = maxVolume;
                            try {
                                // Flag 0 changes the volume without the system UI; the status
                                // label shows the new level instead.
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                            statusBar.setText(getString(R.string.player_Volume, String.valueOf(currentVolume)));
                        }
                    }
                } else {
                    if (-dY > panelHeight) {
                        downY = evt2.getRawY();
                        if(evt1.getRawX() < partWidth) {
                            brightness = brightness - 10f;
                            if (brightness < 10f) {
                                brightness = 10f;
                                statusBar.setText(getString(R.string.player_Brightness, String.valueOf(0.0f)));
                            } else {
                                statusBar.setText(getString(R.string.player_Brightness, String.valueOf(brightness)));
                            }
                            windowParams.screenBrightness = brightness / 100;
                            getWindow().setAttributes(windowParams);
                        } else if(evt1.getRawX() < partWidth*2) {
                            LeftButton(null);
                        } else if (audioManager != null) {
                            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            currentVolume = savedVolume;
                            currentVolume -= 1;
                            if(currentVolume < 0) currentVolume = 0;
                            try {
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                            statusBar.setText(getString(R.string.player_Volume, String.valueOf(currentVolume)));
                        }
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    private void onSwipeLeft() {
        toggleLeftPanel();
    }
    private void onSwipeRight() {
        toggleRightPanel();
    }
    private void onSwipeUp() {
    }
    private void onSwipeDown() {
    }
    /**
     * Static setter used by the receiver and onDestroy; it returns the stored value.
     */
    static String setLastCallState(String state) {
        lastCallState = state;
        return lastCallState;
    }
    /**
     * The index is passed directly as the PlayerView resize mode.
     */
    private void setResizeMode(int mode) {
        playerView.setResizeMode(mode);
    }
}
