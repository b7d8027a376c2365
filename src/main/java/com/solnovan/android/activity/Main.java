/*
 * Hosts the main screen of a media list app. It loads a JSON playlist from preferences and from a
 * server, and shows it as a draggable list or grid. The list can be filtered by category,
 * favorites or search, and playback starts through LinkResolver and PlayerLauncher. The playlist
 * string in mediaListData is the single source that applyMediaList expands into the static
 * categoryList, mediaList and dragItems, which the adapters, the broadcast receiver and the drag
 * listener all index by position. fetchMediaList does its network work on a worker thread and
 * finishes on the UI thread, where accepted data is stored in preferences before the lists are
 * rebuilt. Ads start only after the consent check, and a socket connection registers the device
 * and reacts to server events.
 */
package com.solnovan.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.solnovan.android.R;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;
import io.socket.client.IO;
import io.socket.client.Socket;

import app.media.adapter.Category;
import app.media.adapter.CategoryAdapter;
import app.media.adapter.MediaAdapter;
import app.media.adapter.MediaItem;
import app.media.helper.AppHelper;
import app.media.helper.DeviceUtils;
import app.media.helper.LinkResolver;
import app.media.helper.PlayerLauncher;
import app.media.helper.ServerClient;
import app.media.helper.SleepMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filter state lives in searchQuery, categoryFilterOn, favoritesOn and selectedCategory. Most
 * actions first reset these four to the unfiltered state and then apply a new filter, so only one
 * kind of filter is active at a time.
 */
public class Main extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    //General
    public static List<Category> categoryList = new ArrayList<>();
    /**
     * Visible media items in display order. The receiver and the drag listener index this list
     * directly by position, and saveMediaList writes its order back to preferences.
     */
    public static List<MediaItem> mediaList = new ArrayList<>();
    /**
     * Category numbers whose media applyMediaList leaves out. It is loaded from the
     * InvisibleCategory preference in onCreate and toggled by VisibilityButton.
     */
    public static List<String> hiddenCategories = new ArrayList<>();
    /**
     * Built in onCreate, and disconnected and cleared in onDestroy. It is static, so it is shared
     * by every instance of the activity in the process.
     */
    public static Socket mediaServer = null;
    /**
     * Unix time in seconds before which no interstitial is shown. It is static, so the pause also
     * holds for a new instance of the activity in the same process.
     */
    public static long nextAdTime = 0;
    /**
     * Holds only the handler that retries a failed banner load. onConfigurationChanged and
     * onDestroy remove its pending retry through this field.
     */
    private Handler handler;

    private String serverUrl;
    /**
     * JSON array text that applyMediaList parses. It starts as the MediaListData preference and is
     * replaced after an accepted server update or a save.
     */
    private String mediaListData;

    private SharedPreferences prefs;
    private MenuItem searchMenuItem;
    private MenuItem favoriteMenuItem;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout adContainer;
    private AdView bannerAd;
    private String bannerAdUnitId;
    /**
     * Number of clicks between interstitials. A value of 0 or less sends every click in
     * playMediaWithAd straight to playback.
     */
    private int adsPeriod;
    /**
     * Seconds added to the current time to form nextAdTime when an interstitial is shown.
     */
    private int adsTimeout;
    private InterstitialAd interstitialAd;
    private String interstitialAdUnitId;
    private ConsentInformation consentInfo;
    /**
     * Seconds timestamp sent with the last fetch. It is stored as LastUpdate once that fetch's
     * result is accepted.
     */
    private long requestTime;

    private ListView categoryListView;
    private CategoryAdapter categoryAdapter;
    private DragListView dragListView;
    private MediaAdapter mediaAdapter;
    private TextView emptyView;
    private ImageButton categoryNavButton;
    private ImageButton sleepNavButton;
    private ImageButton contactNavButton;
    private ImageButton settingsNavButton;
    /**
     * True for two seconds after a top-level back press. A second press within that window
     * finishes the activity.
     */
    private boolean exitPending = false;
    /**
     * Clicks left before the next interstitial may show. It is set to adsPeriod when an ad is
     * shown and decremented on every click while the ad path is active.
     */
    private int adCounter = 0;
    private boolean bannerAdsEnabled = false;
    /**
     * Starts as the user setting, then also serves as a ready flag. It is false while an
     * interstitial load is in flight and turns true again when that load succeeds or fails.
     */
    private boolean interstitialAdsEnabled = false;
    private boolean darkTheme = false;
    private String searchQuery = "";
    /**
     * "0" stands for all categories and matches the first entry that applyMediaList puts in
     * categoryList.
     */
    private String selectedCategory = "0";
    private boolean categoryFilterOn = false;
    private boolean favoritesOn = false;
    /**
     * Item whose playback waits until the interstitial shown for it is closed.
     */
    private MediaItem pendingMedia = null;
    /**
     * Media numbers marked as favorites. This list is mirrored to the Favorites preference as a
     * JSON array.
     */
    private List<String> favorites = new ArrayList<>();
    /**
     * One pair per visible item, used by the drag list adapter. Its long id is the item's index in
     * the full playlist.
     */
    private ArrayList<Pair<Long, String>> dragItems = new ArrayList<>();
    /**
     * Set for one second after a click or long click, so a quick second tap on a row is ignored.
     */
    private boolean clickLocked = false;

    /**
     * Floating view shown while a row is dragged in list mode. It copies the pressed row's images
     * and texts and paints its background in the theme chosen at construction.
     */
    private static class MediaDragItem extends DragItem {

        private boolean dark;

        MediaDragItem(Context context, int layoutId, boolean dark) {
            super(context, layoutId);
            this.dark = dark;
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // The logo image views carry their drawable resource ids as tags. The tags are read
            // back here so the drag view can show the same images.
            int iconID = (Integer) clickedView.findViewById(R.id.DragLogo).getTag();
            int logoID = (Integer) clickedView.findViewById(R.id.MediaLogo).getTag();
            String tvMediaNo = ((TextView) clickedView.findViewById(R.id.MediaNo)).getText().toString();
            String tvMediaName = ((TextView) clickedView.findViewById(R.id.MediaName)).getText().toString();
            String tvDescription = ((TextView) clickedView.findViewById(R.id.Description)).getText().toString();
            String tvUpdateDate = ((TextView) clickedView.findViewById(R.id.MediaDate)).getText().toString();
            String tvMediaUrl = ((TextView) clickedView.findViewById(R.id.MediaUrl)).getText().toString();
            ((ImageView) dragView.findViewById(R.id.DragLogo)).setImageResource(iconID);
            ((ImageView) dragView.findViewById(R.id.MediaLogo)).setImageResource(logoID);
            ((TextView) dragView.findViewById(R.id.MediaNo)).setText(tvMediaNo);
            ((TextView) dragView.findViewById(R.id.MediaName)).setText(tvMediaName);
            ((TextView) dragView.findViewById(R.id.Description)).setText(tvDescription);
            ((TextView) dragView.findViewById(R.id.MediaDate)).setText(tvUpdateDate);
            ((TextView) dragView.findViewById(R.id.MediaUrl)).setText(tvMediaUrl);
            // Both branches look up the same layout; only the background colour differs with the
            // theme.
            View dragItemLayout;
            if (dark) {
                dragItemLayout = dragView.findViewById(R.id.item_layout);
                dragItemLayout.setBackgroundColor(dragView.getResources().getColor(R.color.colorDark));
            } else {
                dragItemLayout = dragView.findViewById(R.id.item_layout);
                dragItemLayout.setBackgroundColor(dragView.getResources().getColor(R.color.colorLight));
            }
        }
    }

    /**
     * Asks the consent SDK for the status under the publisher id, then calls initAds either
     * directly or from the consent form's callback. With an empty publisher id nothing happens
     * here, so initAds is not called on this path.
     */
    private void requestConsent() {
        String admobPublisherId = prefs.getString("AdMobPublisherId", getString(R.string.admob_publisherid));
        if (!admobPublisherId.equals("")) {
            String[] pubIds = {admobPublisherId};
            consentInfo = ConsentInformation.getInstance(this);
            consentInfo.requestConsentInfoUpdate(pubIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // Inside the EEA, or where the location is unknown, an UNKNOWN status needs
                    // the form and initAds waits for the form's callback. Any other status falls
                    // through to initAds.
                    if (consentInfo.isRequestLocationInEeaOrUnknown()) {
                        if (consentStatus == ConsentStatus.UNKNOWN) {
                            if (!isFinishing()) {
                                List<AdProvider> adProviderList = consentInfo.getAdProviders();
                                if (adProviderList != null) {
                                    AppHelper.showConsentForm(Main.this, adProviderList, consentInfo, new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message message) {
                                            initAds();
                                            return false;
                                        }
                                    });
                                } else {
                                    // The provider list may not be available yet. In that case the
                                    // whole request is repeated after ten seconds, provided the
                                    // activity is not finishing.
                                    new Handler().postDelayed(() -> {
                                        if (!isFinishing()) {
                                            requestConsent();
                                        }
                                    }, 10000);
                                }
                            }
                            // Returning here keeps initAds from running before the user has
                            // answered the form.
                            return;
                        }
                    } else {
                        // Outside the EEA the status is set to UNKNOWN before ads are initialised
                        // below.
                        consentInfo.setConsentStatus(ConsentStatus.UNKNOWN);
                    }
                    initAds();
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // A failed update is retried every ten seconds until it succeeds or the
                    // activity finishes. Ads stay uninitialised in the meantime.
                    new Handler().postDelayed(() -> {
                        if (!isFinishing()) {
                            requestConsent();
                        }
                    }, 10000);
                }
            });
        }
    }

    /**
     * Runs the request off the UI thread and always ends on the UI thread, either rebuilding the
     * lists or just stopping the refresh spinner. The request carries the current time together
     * with the time and version of the last accepted list.
     */
    private void fetchMediaList() {
        new Thread(() -> {
            requestTime = System.currentTimeMillis() / 1000;
            HashMap<String, String> request = new HashMap<>();
            request.put("UnixTime", String.valueOf(requestTime));
            request.put("UpdateTime", String.valueOf(prefs.getLong("LastUpdate", 0)));
            request.put("ListVersion", prefs.getString("ListVersion", ""));
            String resultData = new ServerClient().request(serverUrl, request, null, AppHelper.getUserAgent(this, prefs));
            // An empty or error answer keeps the cached list. applyMediaList runs only when
            // nothing is shown yet, so the first launch still shows the cached playlist even when
            // the server fails.
            if (resultData.equals("") || resultData.equals("error")) {
                runOnUiThread(() -> {
                    Toast.makeText(this, getString(R.string.main_server_error), Toast.LENGTH_LONG).show();
                    if (mediaList.size() == 0) { applyMediaList(); } else { swipeRefreshLayout.setRefreshing(false); }
                });
            } else {
                // The digest of the raw answer is compared with the one saved at the last accepted
                // update. An answer identical to the last accepted one is treated the same as
                // pass.
                String digest = DeviceUtils.digest(resultData);
                String oldDigest = prefs.getString("MediaListHash", "");
                if (resultData.equals("pass") || oldDigest.equals(digest)) {
                    runOnUiThread(() -> { if (mediaList.size() == 0) { applyMediaList(); } else { swipeRefreshLayout.setRefreshing(false); } });
                } else {
                    // Parsing runs on the worker thread. Only the MediaList string inside its JSON
                    // result is stored later.
                    String mediaItems = AppHelper.parsePlaylist(this, prefs, resultData);
                    runOnUiThread(() -> {
                        // With AutoMediaListUpdate on, which is the default, the new list is
                        // stored and applied at once. With it off, a snackbar offers the update
                        // while the old list stays in view.
                        if (prefs.getBoolean("AutoMediaListUpdate", true)) {
                            try {
                                JSONObject responseRequest = new JSONObject(mediaItems);
                                // If the parsed result has no MediaList key, nothing is saved, but
                                // applyMediaList still rebuilds from the current mediaListData.
                                if (responseRequest.has("MediaList")) {
                                    try {
                                        mediaListData = responseRequest.getString("MediaList");
                                        SharedPreferences.Editor editor = prefs.edit();
                                        // LastUpdate, ListVersion, the list and its digest are
                                        // saved together. The next request and the next digest
                                        // check therefore both refer to this same list.
                                        editor.putLong("LastUpdate", requestTime);
                                        editor.putString("ListVersion", "3.0.0");
                                        editor.putString("MediaListData", mediaListData);
                                        editor.putString("MediaListHash", digest);
                                        editor.apply();
                                        Toast.makeText(this, getString(R.string.main_update_successfull), Toast.LENGTH_LONG).show();
                                    } catch (Exception ex) {
                                        Toast.makeText(this, getString(R.string.main_MemoryError), Toast.LENGTH_LONG).show();
                                    }
                                }
                                applyMediaList();
                            } catch (Exception ex) {
                                // A result that is not valid JSON keeps the old data. The lists
                                // are rebuilt only if they are empty.
                                Toast.makeText(this, getString(R.string.main_update_error), Toast.LENGTH_LONG).show();
                                if (mediaList.size() == 0) { applyMediaList(); } else { swipeRefreshLayout.setRefreshing(false); }
                            }
                        } else {
                            Snackbar snackbar = Snackbar.make(
                                    dragListView,
                                    getString(R.string.main_update_message),
                                    Snackbar.LENGTH_SHORT
                            );
                            // The action repeats the store-and-apply steps of the automatic
                            // branch. It uses the answer and the digest captured when this fetch
                            // finished.
                            snackbar.setAction(getString(R.string.main_Update), view -> {
                                try {
                                    JSONObject responseRequest = new JSONObject(mediaItems);
                                    if (responseRequest.has("MediaList")) {
                                        try {
                                            mediaListData = responseRequest.getString("MediaList");
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putLong("LastUpdate", requestTime);
                                            editor.putString("ListVersion", "3.0.0");
                                            editor.putString("MediaListData", mediaListData);
                                            editor.putString("MediaListHash", digest);
                                            editor.apply();
                                            Toast.makeText(this, getString(R.string.main_update_successfull), Toast.LENGTH_LONG).show();
                                        } catch (Exception ex) {
                                            Toast.makeText(this, getString(R.string.main_MemoryError), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    applyMediaList();
                                } catch (Exception ex) {
                                    Toast.makeText(this, getString(R.string.main_update_error), Toast.LENGTH_LONG).show();
                                    if (mediaList.size() == 0) { applyMediaList(); } else { swipeRefreshLayout.setRefreshing(false); }
                                }
                            });
                            snackbar.setActionTextColor(getResources().getColor(android.R.color.holo_red_light));
                            // setDuration replaces LENGTH_SHORT and gives the user ten seconds to
                            // tap the update action.
                            snackbar.setDuration(10000);
                            snackbar.show();
                            // The spinner stops at once, and the old list stays on screen unless
                            // the action is tapped.
                            if (mediaList.size() == 0) { applyMediaList(); } else { swipeRefreshLayout.setRefreshing(false); }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reached only after consent handling, so no ad is requested before that point. Each setup
     * method returns at once when its own flag is off.
     */
    private void initAds() {
        MobileAds.initialize(this, getString(R.string.admob_appid));
        //InitBannerAd
        setupBannerAd();
        //InitInterstitialAd
        setupInterstitialAd();
    }

    /**
     * Creates a smart banner inside the adMobView container. The container becomes visible only
     * after a successful load, and a failed load is retried after one minute.
     */
    private void setupBannerAd() {
        if (bannerAdsEnabled) {
            adContainer = (RelativeLayout) findViewById(R.id.adMobView);
            bannerAd = new AdView(this);
            bannerAd.setAdSize(AdSize.SMART_BANNER);
            bannerAd.setAdUnitId(bannerAdUnitId);
            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // The handler is kept in a field so that a configuration change or onDestroy
                    // can remove this pending retry. The null check skips the retry if the banner
                    // has been torn down meanwhile.
                    handler = new Handler();
                    handler.postDelayed(() -> {
                        if (bannerAd != null) {
                            AdRequest adRequest = AppHelper.buildAdRequest(Main.this);
                            bannerAd.loadAd(adRequest);
                        }
                    }, 60000);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adContainer.setVisibility(View.VISIBLE);
                }
            });
            // adContainer is assigned only here, and onConfigurationChanged checks it to tell
            // whether a banner was ever set up.
            adContainer.addView(bannerAd);
            AdRequest adRequest = AppHelper.buildAdRequest(this);
            bannerAd.loadAd(adRequest);
        }
    }

    /**
     * Creates the interstitial and starts its first load. The flag is cleared until onAdLoaded or
     * onAdFailedToLoad sets it again, so playMediaWithAd does not try to show an ad that is still
     * loading.
     */
    private void setupInterstitialAd() {
        if (interstitialAdsEnabled) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(interstitialAdUnitId);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // On close, the next ad starts loading right away and the clicked item is
                    // played. The user reaches the media only after dismissing the ad.
                    if (interstitialAd != null) {
                        interstitialAdsEnabled = false;
                        AdRequest adRequest = AppHelper.buildAdRequest(Main.this);
                        interstitialAd.loadAd(adRequest);
                        if (pendingMedia != null) {
                            playMedia(pendingMedia);
                            pendingMedia = null;
                        }
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // A failure also sets the flag. The next eligible click then takes the
                    // not-loaded branch in playMediaWithAd, which requests a new ad and plays the
                    // item without delay.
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
     * Switches between the favorites filter and the full list, and clears search and category
     * state in both directions. The favorite filter is queried with "1", as in FavoriteButton and
     * onResume.
     */
    private void toggleFavorites() {
        searchQuery = "";
        searchMenuItem.collapseActionView();
        if (favoritesOn) {
            setTitle(getString(R.string.app_name));
            categoryFilterOn = false;
            favoritesOn = false;
            selectedCategory = "0";
            mediaAdapter.resetFilter();
            mediaAdapter.getSearchFilter().filter("");
        } else {
            setTitle(getString(R.string.action_Favorites));
            categoryFilterOn = false;
            favoritesOn = true;
            selectedCategory = "0";
            mediaAdapter.resetFilter();
            mediaAdapter.getFavoriteFilter().filter("1");
        }
        showMediaList();
    }

    /**
     * Writes the current mediaList order into the MediaListData preference. Its only caller is
     * setEditMode when leaving edit mode, so a reordering is kept for the next launch.
     */
    private void saveMediaList() {
        // The worker saves a copy, as the UI thread may change mediaList meanwhile.
        List<MediaItem> items = new ArrayList<>(mediaList);
        new Thread(() -> {
            JSONArray jsonArray = new JSONArray();
            for (MediaItem mediaItem : items) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("MediaNo", mediaItem.getMediaNo());
                    object.put("MediaName", mediaItem.getMediaName());
                    object.put("CategoryNo", mediaItem.getCategoryNo());
                    object.put("CategoryName", mediaItem.getCategoryName());
                    object.put("Description", mediaItem.getDescription());
                    object.put("MediaLogo", mediaItem.getMediaLogo());
                    object.put("MediaUrl", mediaItem.getMediaUrl());
                    object.put("MediaType", mediaItem.getMediaType());
                    object.put("PlayerType", mediaItem.getPlayerType());
                    object.put("PlayerControl", mediaItem.getPlayerControl());
                    object.put("OpenType", mediaItem.getOpenType());
                    object.put("PatternText", mediaItem.getPatternText());
                    object.put("StaticText", mediaItem.getStaticText());
                    object.put("LinkIndex", mediaItem.getLinkIndex());
                    object.put("Headers", mediaItem.getHeaders());
                    object.put("UserAgent", mediaItem.getUserAgent());
                    object.put("LastUpdate", mediaItem.getLastUpdate());
                    jsonArray.put(object);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("MediaListData", jsonArray.toString());
            prefsEditor.apply();
            mediaListData = jsonArray.toString();
        }).start();
    }

    /**
     * Builds a new adapter over the shared lists with the grid row layout. The column count
     * follows the current orientation, 6 in landscape and 3 in portrait, which is why
     * onConfigurationChanged calls this again.
     */
    private void showGridView() {
        int orientation = getResources().getConfiguration().orientation;
        int cols = orientation == Configuration.ORIENTATION_LANDSCAPE ? 6 : 3;
        mediaAdapter = new MediaAdapter(this, dragItems, mediaList, R.layout.mediadraglistgridviewrow, R.id.DragLogo, false, emptyView, darkTheme);
        // The new adapter needs the favorite ids again so it can mark favorite rows and serve the
        // favorite filter.
        mediaAdapter.setFavoriteIds(favorites);
        dragListView.setAdapter(mediaAdapter, true);
        dragListView.setCanDragHorizontally(true);
        dragListView.setCustomDragItem(null);
        dragListView.setLayoutManager(new GridLayoutManager(this, cols));
    }

    /**
     * Builds a new adapter with the list row layout and the themed MediaDragItem. Horizontal
     * dragging is off, so rows move only up and down.
     */
    private void showListView() {
        mediaAdapter = new MediaAdapter(this, dragItems, mediaList, R.layout.mediadraglistlistviewrow, R.id.DragLogo, false, emptyView, darkTheme);
        mediaAdapter.setFavoriteIds(favorites);
        dragListView.setAdapter(mediaAdapter, true);
        dragListView.setCanDragHorizontally(false);
        dragListView.setCustomDragItem(new MediaDragItem(Main.this, R.layout.mediadraglistlistviewrow, darkTheme));
        dragListView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Clears every filter first, so the full list is shown while reordering. Turning edit mode on
     * enables dragging, hides search and favorites and disables pull-to-refresh. Turning it off
     * reverses these steps and saves the new order.
     */
    private void setEditMode(boolean enable) {
        setTitle(getString(R.string.app_name));
        searchQuery = "";
        searchMenuItem.collapseActionView();
        categoryFilterOn = false;
        favoritesOn = false;
        selectedCategory = "0";
        mediaAdapter.resetFilter();
        mediaAdapter.getSearchFilter().filter("");
        if (enable) {
            dragListView.setDragEnabled(true);
            favoriteMenuItem.setVisible(false);
            searchMenuItem.setVisible(false);
            swipeRefreshLayout.setEnabled(false);
            mediaAdapter.setEditMode(true);
        } else {
            dragListView.setDragEnabled(false);
            favoriteMenuItem.setVisible(true);
            searchMenuItem.setVisible(true);
            swipeRefreshLayout.setEnabled(true);
            mediaAdapter.setEditMode(false);
            // The order is saved only when leaving edit mode, not after each individual drag.
            saveMediaList();
        }
        mediaAdapter.refresh();
        mediaAdapter.resetFilter();
    }

    /**
     * Resolves the item's final URL through LinkResolver. From its callback it launches the item's
     * configured player with the resolved URL, type, headers and user agent.
     */
    private void playMedia(MediaItem mediaItem) {
        new LinkResolver().resolve(this, mediaItem.getMediaNo(),
                mediaItem.getMediaName(),
                mediaItem.getMediaUrl(),
                mediaItem.getMediaType(),
                mediaItem.getPlayerType(),
                mediaItem.getPlayerControl(),
                mediaItem.getOpenType(),
                mediaItem.getPatternText(),
                mediaItem.getStaticText(),
                mediaItem.getLinkIndex(),
                mediaItem.getHeaders(),
                mediaItem.getUserAgent(), handlerMsg -> {
            // The launch is posted 100 ms later on a handler of the thread that runs this
            // callback.
            new Handler().postDelayed(() -> {
                String url = handlerMsg.getData().getString("MediaUrl");
                // A resolved URL whose path contains /hls/ is always given the type m3u8, whatever
                // MediaType the resolver returned.
                String type = url != null && url.contains("/hls/") ? "m3u8" : handlerMsg.getData().getString("MediaType");
                String headers = handlerMsg.getData().getString("Headers");
                String agent = handlerMsg.getData().getString("UserAgent");
                PlayerLauncher.launch(
                        Main.this,
                        mediaItem.getPlayerType(),
                        mediaItem.getPlayerControl(),
                        mediaItem.getMediaNo(),
                        mediaItem.getMediaName(),
                        url,
                        type,
                        headers,
                        agent
                );
            }, 100);
            return false;
        });
    }

    /**
     * Decides per click whether to show an interstitial. The ad must be ready, adsPeriod must be
     * positive, the counter must have run down and nextAdTime must have passed. Example with
     * adsPeriod 5: the click that shows an ad sets adCounter to 5, and the decrement below makes
     * it 4. The next four clicks play directly and bring it to 0, and the fifth one may show an ad
     * again.
     */
    private void playMediaWithAd(MediaItem mediaItem) {
        if (interstitialAdsEnabled && interstitialAd != null && adsPeriod > 0) {
            if (adCounter <= 0 && nextAdTime < System.currentTimeMillis() / 1000) {
                // If the ad is not loaded yet, a new load starts with the ready flag cleared, and
                // the item plays at once.
                if (interstitialAd.isLoaded()) {
                    nextAdTime = (System.currentTimeMillis() / 1000) + adsTimeout;
                    interstitialAd.show();
                    // The item is parked in pendingMedia, and onAdClosed plays it after the user
                    // dismisses the ad.
                    pendingMedia = mediaItem;
                    adCounter = adsPeriod;
                } else {
                    interstitialAdsEnabled = false;
                    AdRequest adRequest = AppHelper.buildAdRequest(this);
                    interstitialAd.loadAd(adRequest);
                    playMedia(mediaItem);
                }
            } else {
                playMedia(mediaItem);
            }
            // The decrement runs on every click in this branch, so the counter can drop below zero
            // while ads are blocked by the timeout. Any value of 0 or less counts as run down.
            adCounter--;
        } else {
            playMedia(mediaItem);
        }
    }

    /**
     * The media list and the category list share the same space; these two methods keep exactly
     * one of them visible.
     */
    private void showMediaList() {
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        categoryListView.setVisibility(View.INVISIBLE);
    }

    private void showCategoryList() {
        swipeRefreshLayout.setVisibility(View.INVISIBLE);
        categoryListView.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds categoryList, mediaList and dragItems from mediaListData. The "0" All categories
     * entry always comes first, and each further category number is added once, in first-seen
     * order. An item may belong to several categories joined by "|", and it is left out if any of
     * them is hidden.
     */
    private void applyMediaList() {
        List<String> catList = new ArrayList<>();
        try {
            // The string is parsed before anything is cleared. A malformed string therefore throws
            // before the clears, and the lists keep their old content.
            JSONArray playlist = new JSONArray(mediaListData);
            categoryList.clear();
            dragItems.clear();
            mediaList.clear();
            categoryList.add(new Category("0", getString(R.string.menu_AllCategories), "", ""));
            for (int i = 0; i < playlist.length(); i++) {
                JSONObject val = playlist.getJSONObject(i);
                String catNo = val.getString("CategoryNo");
                String catName = val.getString("CategoryName");
                // Number and name fields are split in parallel, and entries at the same index are
                // paired. For example, CategoryNo 3|7 with CategoryName News|Sport yields category
                // 3 News and category 7 Sport.
                String[] categoryNoArray = catNo.split("\\|");
                String[] categoryNameArray = catName.split("\\|");
                boolean mediaIsVisible = true;
                // With a single category the whole field is used, and an empty value adds no
                // category. The hidden check still applies to it.
                if (categoryNoArray.length == 1) {
                    if (!catNo.equals("") && !catList.contains(catNo)) {
                        catList.add(catNo);
                        categoryList.add(new Category(catNo, catName, "", ""));
                    }
                    if (hiddenCategories.contains(catNo)) {
                        mediaIsVisible = false;
                    }
                } else {
                    for (int j = 0; j < categoryNoArray.length; j++) {
                        if (!categoryNoArray[j].isEmpty() && !catList.contains(categoryNoArray[j])) {
                            catList.add(categoryNoArray[j]);
                            categoryList.add(new Category(categoryNoArray[j], categoryNameArray[j], "", ""));
                        }
                        if (hiddenCategories.contains(categoryNoArray[j])) {
                            mediaIsVisible = false;
                        }
                    }
                }
                if (mediaIsVisible) {
                    // The id is the item's index in the full playlist, not in mediaList, so ids
                    // stay distinct when hidden items are skipped.
                    dragItems.add(new Pair<>((long) i, ""));
                    // Every listed key must be present. A missing key throws JSONException, which
                    // ends the loop, and the lists then hold only the items read so far.
                    mediaList.add(new MediaItem(
                            val.getString("MediaNo"),
                            val.getString("MediaName"),
                            val.getString("CategoryNo"),
                            val.getString("CategoryName"),
                            val.getString("Description"),
                            val.getString("MediaLogo"),
                            val.getString("MediaUrl"),
                            val.getString("MediaType"),
                            val.getString("PlayerType"),
                            val.getString("PlayerControl"),
                            val.getString("OpenType"),
                            val.getString("PatternText"),
                            val.getString("StaticText"),
                            val.getString("LinkIndex"),
                            val.getString("Headers"),
                            val.getString("UserAgent"),
                            val.getString("LastUpdate")
                    ));
                }
            }
            categoryAdapter.notifyDataSetChanged();
            mediaAdapter.refresh();
        } catch (JSONException ex) {
            ex.printStackTrace();
        } finally {
            // Runs on every path, so the refresh spinner always stops. The empty view is hidden
            // only when items exist, and its text changes to the empty-list message after the
            // first load attempt.
            swipeRefreshLayout.setRefreshing(false);
            if (mediaList.size() > 0) {
                emptyView.setVisibility(View.GONE);
            }
            emptyView.setText(getString(R.string.main_DragListEmpty));
        }
    }

    /**
     * Flips the UseGridView preference and rebuilds the adapter in the other layout. All filters
     * are cleared first, because the new adapter is built without the old filter.
     */
    private void toggleViewMode() {
        setTitle(getString(R.string.app_name));
        searchQuery = "";
        searchMenuItem.collapseActionView();
        categoryFilterOn = false;
        favoritesOn = false;
        selectedCategory = "0";
        mediaAdapter.resetFilter();
        mediaAdapter.getSearchFilter().filter("");
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefs.getBoolean("UseGridView", false)) {
            prefsEditor.putBoolean("UseGridView", false);
            prefsEditor.apply();
            showListView();
        } else {
            prefsEditor.putBoolean("UseGridView", true);
            prefsEditor.apply();
            showGridView();
        }
    }

    /**
     * Receives row clicks and long clicks as broadcasts that carry onItem and position. Positions
     * outside mediaList and unknown onItem values are ignored, and a missing position reads as 0.
     */
    BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentResult = intent.getStringExtra("onItem");
            int pos = intent.getIntExtra("position", 0);
            if (intentResult != null && pos >= 0 && pos < mediaList.size()) {
                switch (intentResult) {
                    case "Clicked":
                        onMediaClick(mediaList.get(pos));
                        break;
                    case "LongClicked":
                        showMediaMenu(mediaList.get(pos));
                        break;
                }
            }
        }
    };

    /**
     * Called from a row's favorite button. The media number is read from the MediaNo text view
     * that shares the button's RelativeLayout parent.
     */
    public void FavoriteButton(View view) {
        TextView tvMediaNo = (TextView) ((RelativeLayout) view.getParent()).findViewById(R.id.MediaNo);
        String mediaNo = tvMediaNo.getText().toString();
        int toastMessage;
        if (!favorites.contains(mediaNo)) {
            favorites.add(mediaNo);
            toastMessage = R.string.main_favorite_Added;
        } else {
            // Removes every copy of the number. i steps back after each removal so the element
            // that slides into that slot is checked too.
            for (int i = 0; i < favorites.size(); i++) {
                if (mediaNo.equals(favorites.get(i))) {
                    favorites.remove(i);
                    --i;
                }
            }
            toastMessage = R.string.main_favorite_Removed;
        }
        Toast.makeText(this, getString(toastMessage), Toast.LENGTH_LONG).show();
        // The whole list is stored as one JSON array string, which onResume reads back.
        JSONArray jsonArray = new JSONArray(favorites);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("Favorites", jsonArray.toString());
        prefsEditor.apply();
        mediaAdapter.setFavoriteIds(favorites);
        // After the change, the filter for the current state is applied again, checked in the
        // order category, favorites, search, so the visible rows update at once. onResume uses the
        // same order.
        mediaAdapter.resetFilter();
        Filter filter;
        String query;
        if (categoryFilterOn && !selectedCategory.equals("0")) {
            filter = mediaAdapter.getTagFilter();
            query = selectedCategory;
        } else if (favoritesOn) {
            filter = mediaAdapter.getFavoriteFilter();
            query = "1";
        } else if (!searchQuery.equals("")) {
            filter = mediaAdapter.getSearchFilter();
            query = searchQuery;
        } else {
            filter = mediaAdapter.getSearchFilter();
            query = "";
        }
        filter.filter(query);
    }

    /**
     * Toggles a category's hidden state from its row and rebuilds the lists, so media in that
     * category appear or disappear right away.
     */
    public void VisibilityButton(View view) {
        TextView tvCategoryNo = (TextView) ((RelativeLayout) view.getParent()).findViewById(R.id.CategoryNo);
        String catNo = tvCategoryNo.getText().toString();
        if (!hiddenCategories.contains(catNo)) {
            hiddenCategories.add(catNo);
        } else {
            // Removes every copy of the number, stepping j back after each removal so no adjacent
            // duplicate is skipped.
            for (int j = 0; j < hiddenCategories.size(); j++) {
                if (catNo.equals(hiddenCategories.get(j))) {
                    hiddenCategories.remove(j);
                    --j;
                }
            }
        }
        // The category adapter gets the new hidden ids so it can show each row's state. The
        // preference keeps them for the next onCreate.
        categoryAdapter.setHiddenIds(hiddenCategories);
        JSONArray jsonArray = new JSONArray(hiddenCategories);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("InvisibleCategory", jsonArray.toString());
        prefsEditor.apply();
        applyMediaList();
    }

    /**
     * Ignored in edit mode and within one second of the previous click, so a drag or a double tap
     * does not start playback.
     */
    public void onMediaClick(MediaItem mediaItem) {
        if (!dragListView.isDragEnabled() && !clickLocked) {
            clickLocked = true;
            new Handler().postDelayed(() -> clickLocked = false, 1000);
            playMediaWithAd(mediaItem);
        }
    }

    /**
     * Resolves the link first and then shows a dialog that depends on the player type. Known
     * player types get play, play with, popup, background, sort, reset and view toggle. Any other
     * type gets only sort, reset and view toggle.
     */
    public void showMediaMenu(MediaItem mediaItem) {
        if (!dragListView.isDragEnabled() && !clickLocked) {
            clickLocked = true;
            new Handler().postDelayed(() -> clickLocked = false, 1000);
            new LinkResolver().resolve(this, mediaItem.getMediaNo(),
                    mediaItem.getMediaName(),
                    mediaItem.getMediaUrl(),
                    mediaItem.getMediaType(),
                    mediaItem.getPlayerType(),
                    mediaItem.getPlayerControl(),
                    mediaItem.getOpenType(),
                    mediaItem.getPatternText(),
                    mediaItem.getStaticText(),
                    mediaItem.getLinkIndex(),
                    mediaItem.getHeaders(),
                    mediaItem.getUserAgent(), handlerMsg -> {
                new Handler().postDelayed(() -> {
                    String url = handlerMsg.getData().getString("MediaUrl");
                    // As in playMedia, a resolved URL with /hls/ in its path is given the type
                    // m3u8.
                    String type = url != null && url.contains("/hls/") ? "m3u8" : handlerMsg.getData().getString("MediaType");
                    String headers = handlerMsg.getData().getString("Headers");
                    String agent = handlerMsg.getData().getString("UserAgent");
                    AlertDialog.Builder openMenuDialogBuilder;
                    CharSequence[] options;
                    switch (mediaItem.getPlayerType()) {
                        case "backgroundplayer":
                        case "defaultserviceplayer":
                        case "vitamioserviceplayer":
                        case "defaultplayer":
                        case "mainplayer":
                        case "mediaplayer":
                        case "vitamioplayer":
                            if (!isFinishing()) {
                                List<String> optionsList = new ArrayList<>();
                                optionsList.add(getString(R.string.open_menu_Play));             //0
                                optionsList.add(getString(R.string.open_menu_PlayWith));         //1
                                optionsList.add(getString(R.string.open_menu_PopupPlay));        //2
                                optionsList.add(getString(R.string.open_menu_BackgroundPlay));   //3
                                optionsList.add(getString(R.string.open_menu_Sort));             //4
                                optionsList.add(getString(R.string.open_menu_Reset));            //5
                                // The label names the layout the user would switch to: the list
                                // view while the grid is on, and the grid view otherwise.
                                optionsList.add(prefs.getBoolean("UseGridView", false) ?         //6
                                        getString(R.string.open_menu_ListView) :
                                        getString(R.string.open_menu_GridView));
                                options = optionsList.toArray(new CharSequence[optionsList.size()]);
                                openMenuDialogBuilder = new AlertDialog.Builder(Main.this);
                                openMenuDialogBuilder.setTitle(mediaItem.getMediaName());
                                // The case numbers below must match the order in which the options
                                // were added above, as marked by the index comments.
                                openMenuDialogBuilder.setItems(options, (dialog, selected) -> {
                                    switch (selected) {
                                        case 0:
                                            PlayerLauncher.launch(
                                                    Main.this,
                                                    "mainplayer",
                                                    "true",
                                                    mediaItem.getMediaNo(),
                                                    mediaItem.getMediaName(),
                                                    url,
                                                    type,
                                                    headers,
                                                    agent
                                            );
                                            break;
                                        case 1:
                                            try {
                                                // Play with hands the resolved URL to any installed
                                                // app that handles video. If none does,
                                                // startActivity throws and the catch falls back to
                                                // the main player.
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setDataAndType(Uri.parse(url), "video/*");
                                                startActivity(intent);
                                            } catch (Exception ex) {
                                                // Fall back to the main player
                                                PlayerLauncher.launch(
                                                        Main.this,
                                                        "mainplayer",
                                                        "true",
                                                        mediaItem.getMediaNo(),
                                                        mediaItem.getMediaName(),
                                                        url,
                                                        type,
                                                        headers,
                                                        agent
                                                );
                                            }
                                            break;
                                        case 2:
                                            PlayerLauncher.launch(
                                                    Main.this,
                                                    "popupplayer",
                                                    "true",
                                                    mediaItem.getMediaNo(),
                                                    mediaItem.getMediaName(),
                                                    url,
                                                    type,
                                                    headers,
                                                    agent
                                            );
                                            break;
                                        case 3:
                                            PlayerLauncher.launch(
                                                    Main.this,
                                                    "backgroundplayer",
                                                    "true",
                                                    mediaItem.getMediaNo(),
                                                    mediaItem.getMediaName(),
                                                    url,
                                                    type,
                                                    headers,
                                                    agent
                                            );
                                            break;
                                        case 4:
                                            setEditMode(true);
                                            break;
                                        case 5:
                                            // Reset clears LastUpdate and the stored digest, so
                                            // the next request sends 0 and its answer can't match
                                            // the old digest. commit writes synchronously, and
                                            // onRefresh runs only if the write succeeded.
                                            SharedPreferences.Editor prefsEditor = prefs.edit();
                                            prefsEditor.putLong("LastUpdate", 0);
                                            prefsEditor.putString("MediaListHash", "");
                                            if (prefsEditor.commit()) { onRefresh(); }
                                            break;
                                        case 6:
                                            toggleViewMode();
                                            break;
                                    }
                                });
                            } else { return; }
                            break;
                        default:
                            if (!isFinishing()) {
                                List<String> optionsList = new ArrayList<>();
                                optionsList.add(getString(R.string.open_menu_Sort));       //0
                                optionsList.add(getString(R.string.open_menu_Reset));      //1
                                // Same view-toggle label rule as in the full menu, here at index
                                // 2.
                                optionsList.add(prefs.getBoolean("UseGridView", false) ?   //2
                                        getString(R.string.open_menu_ListView) :
                                        getString(R.string.open_menu_GridView));
                                options = optionsList.toArray(new CharSequence[optionsList.size()]);
                                openMenuDialogBuilder = new AlertDialog.Builder(Main.this);
                                openMenuDialogBuilder.setTitle(mediaItem.getMediaName());
                                openMenuDialogBuilder.setItems(options, (dialog, selected) -> {
                                    switch (selected) {
                                        case 0:
                                            setEditMode(true);
                                            break;
                                        case 1:
                                            // Same reset as option 5 of the full menu: clear the
                                            // update time and digest, then refresh once the write
                                            // succeeds.
                                            SharedPreferences.Editor prefsEditor = prefs.edit();
                                            prefsEditor.putLong("LastUpdate", 0);
                                            prefsEditor.putString("MediaListHash", "");
                                            if (prefsEditor.commit()) { onRefresh(); }
                                            break;
                                        case 2:
                                            toggleViewMode();
                                            break;
                                    }
                                });
                            } else { return; }
                            break;
                    }
                    // Both switch branches either assign the builder or return, so it is always
                    // set when this line runs.
                    openMenuDialogBuilder.show();
                }, 100);
                return false;
            });
        }
    }

    /**
     * A pull while any filter or search is active only clears the filters and stops the spinner.
     * Only a pull on the unfiltered list fetches from the server.
     */
    @Override
    public void onRefresh() {
        // Evaluated before the reset below, because the reset clears the very fields this
        // condition tests.
        boolean generateMediaList = !categoryFilterOn && !favoritesOn && searchQuery.equals("");
        setTitle(getString(R.string.app_name));
        searchQuery = "";
        searchMenuItem.collapseActionView();
        categoryFilterOn = false;
        favoritesOn = false;
        selectedCategory = "0";
        mediaAdapter.resetFilter();
        mediaAdapter.getSearchFilter().filter("");
        swipeRefreshLayout.setRefreshing(generateMediaList);
        if (generateMediaList) { fetchMediaList(); }
    }

    /**
     * Each press undoes one layer in this order: the category list, edit mode, an active filter,
     * and finally the two-second double press to exit.
     */
    @Override
    public void onBackPressed() {
        if (categoryListView.getVisibility() == View.VISIBLE) {
            showMediaList();
        } else if (dragListView.isDragEnabled()) {
            setEditMode(false);
        } else if (categoryFilterOn || favoritesOn) {
            setTitle(getString(R.string.app_name));
            searchQuery = "";
            categoryFilterOn = false;
            favoritesOn = false;
            selectedCategory = "0";
            mediaAdapter.resetFilter();
            mediaAdapter.getSearchFilter().filter("");
        } else if (exitPending) {
            finish();
        } else {
            exitPending = true;
            Toast.makeText(this, R.string.main_exit_Message, Toast.LENGTH_SHORT).show();
            // After two seconds the pending state ends, and the next press shows the message again
            // instead of exiting.
            new Handler().postDelayed(() -> exitPending = false, 2000);
        }
    }

    /**
     * Handles configuration changes in place. Grid mode is rebuilt for the new column count, and
     * both ad views are torn down and created again.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // List mode keeps its adapter and filter. Only grid mode is rebuilt, and because the new
        // adapter starts unfiltered, the filter fields are reset with it.
        if (prefs.getBoolean("UseGridView", false)) {
            showGridView();
            setTitle(getString(R.string.app_name));
            searchQuery = "";
            // The menu may not have been created yet, hence the null check that other filter
            // resets don't make.
            if (searchMenuItem != null) { searchMenuItem.collapseActionView(); }
            categoryFilterOn = false;
            favoritesOn = false;
            selectedCategory = "0";
            mediaAdapter.resetFilter();
            mediaAdapter.getSearchFilter().filter("");
        }

        // The pending banner retry is dropped before the banner is destroyed, so it can't load
        // into a banner that is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (bannerAd != null) {
            adContainer.setVisibility(View.GONE);
            adContainer.removeView(bannerAd);
            bannerAd.setAdListener(null);
            bannerAd.destroy();
            bannerAd = null;
        }

        // adContainer is non-null only if setupBannerAd has run before, so a new banner is created
        // only where one existed.
        if (bannerAdsEnabled && adContainer != null) {
            setupBannerAd();
        }

        // The flag is set first because setupInterstitialAd does nothing when it is false;
        // setupInterstitialAd then clears it until the new ad loads.
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            interstitialAd = null;
            interstitialAdsEnabled = true;
            setupInterstitialAd();
        }
    }

    /**
     * Reads settings and cached data from the DB preferences and builds the views and adapters. It
     * then starts the first list load, registers the row receiver and connects the socket. The
     * theme is set before setContentView so that it applies to the inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);
        darkTheme = prefs.getBoolean("UseDarkTheme", false);
        if (darkTheme) {
            setTheme(R.style.BlackTheme);
        }
        setContentView(R.layout.activity_main);

        DeviceUtils.setStatusBarTransparent(true, getWindow());

        AppHelper.showRatingDialog(this, prefs);

        //Ads
        adsPeriod = prefs.getInt("AdsPeriod", 5);
        // Defaults: one interstitial every five clicks and no minimum pause between them.
        adsTimeout = prefs.getInt("AdsTimeout", 0);
        bannerAdUnitId = prefs.getString("AdMobBannerAdUnitId", getString(R.string.admob_bannerunitid));
        bannerAdsEnabled = prefs.getBoolean("AdMobBannerAds", false);
        interstitialAdUnitId = prefs.getString("AdMobInterstitialAdUnitId", getString(R.string.admob_interstitialunitid));
        interstitialAdsEnabled = prefs.getBoolean("AdMobInterstitialAds", false);

        // The consent request, and through it initAds, runs only if at least one ad kind is
        // enabled.
        if (bannerAdsEnabled || interstitialAdsEnabled) {
            requestConsent();
        }

        // Sets up the shared ImageLoader with low thread priority, one cached size per image in
        // memory, MD5 disk file names and last-in-first-out task order, so the newest requests
        // load first.
        ImageLoaderConfiguration.Builder imageConfigBuilder = new ImageLoaderConfiguration.Builder(this);
        imageConfigBuilder.threadPriority(Thread.MIN_PRIORITY);
        imageConfigBuilder.denyCacheImageMultipleSizesInMemory();
        imageConfigBuilder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        imageConfigBuilder.diskCacheSize(52428800);
        imageConfigBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoaderConfiguration imageConfig = imageConfigBuilder.build();
        ImageLoader.getInstance().init(imageConfig);

        //DataSource
        mediaListData = prefs.getString("MediaListData", "[]");
        serverUrl = prefs.getString("MediaServerUrl", "");

        //CategoryDataSource
        String invisibleCategory = prefs.getString("InvisibleCategory", "[]");
        // The lists are static and may still hold data from an earlier instance, so they start
        // empty here.
        categoryList.clear();
        dragItems.clear();
        mediaList.clear();

        // A malformed InvisibleCategory value is only logged, and whatever was parsed before the
        // error stays hidden.
        try {
            hiddenCategories.clear();
            JSONArray jsonArray = new JSONArray(invisibleCategory);
            for (int i = 0; i < jsonArray.length(); i++) {
                hiddenCategories.add(jsonArray.get(i).toString());
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        //CategoryAdapter
        categoryAdapter = new CategoryAdapter(this, categoryList, darkTheme);
        categoryAdapter.setHiddenIds(hiddenCategories);

        //CategoryListView
        categoryListView = (ListView) findViewById(R.id.CategoryList);
        categoryListView.setAdapter(categoryAdapter);
        // Row "0" is All categories and clears the category filter. Any other row filters by its
        // number through the tag filter and shows its name as the title. searchMenuItem must exist
        // by the time a row is tapped.
        categoryListView.setOnItemClickListener((parent, view, position, id) -> {
            searchQuery = "";
            searchMenuItem.collapseActionView();
            favoritesOn = false;
            mediaAdapter.resetFilter();
            String categoryNo = ((TextView) view.findViewById(R.id.CategoryNo)).getText().toString();
            String categoryName = ((TextView) view.findViewById(R.id.CategoryName)).getText().toString();
            if (!categoryNo.equals("0")) {
                setTitle(categoryName);
                categoryFilterOn = true;
                selectedCategory = categoryNo;
                mediaAdapter.getTagFilter().filter(selectedCategory);
            } else {
                setTitle(getString(R.string.app_name));
                categoryFilterOn = false;
                selectedCategory = "0";
                mediaAdapter.getSearchFilter().filter("");
            }
            showMediaList();
        });

        //DragListAdapter
        emptyView = (TextView) findViewById(R.id.mediaDragListEmpty);
        dragListView = (DragListView) findViewById(R.id.mediaDragList);
        dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);

        // The stored preference picks the starting layout; toggleViewMode later flips it.
        if (prefs.getBoolean("UseGridView", false)) {
            showGridView();
        } else {
            showListView();
        }
        // Dragging stays off until the Sort option turns on edit mode.
        dragListView.setDragEnabled(false);
        dragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) { }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                if (fromPosition != toPosition) {
                    MediaItem mediaItem = mediaList.get(fromPosition);
                    if (fromPosition > toPosition) {
                        while (toPosition < fromPosition) {
                            mediaList.set(fromPosition, mediaList.get(fromPosition - 1));
                            --fromPosition;
                        }
                    } else {
                        while (fromPosition < toPosition) {
                            mediaList.set(fromPosition, mediaList.get(fromPosition + 1));
                            ++fromPosition;
                        }
                    }
                    mediaList.set(toPosition, mediaItem);
                }
            }
        });

        //CategoryNavButton
        categoryNavButton = (ImageButton) findViewById(R.id.nav_Category);
        // Leaving edit mode first saves the current order before the view switches.
        categoryNavButton.setOnClickListener(v -> {
            if (dragListView.isDragEnabled()) { setEditMode(false); }
            if (categoryListView.getVisibility() == View.VISIBLE) {
                showMediaList();
            } else {
                showCategoryList();
            }
        });

        //FavoriteNavButton
        ImageButton favoriteNavButton = (ImageButton) findViewById(R.id.nav_Favorite);
        favoriteNavButton.setOnClickListener(v -> toggleFavorites());

        //SleepNavButton
        sleepNavButton = (ImageButton) findViewById(R.id.nav_SleepMode);
        sleepNavButton.setOnClickListener(v -> SleepMode.showSleepDialog(Main.this, darkTheme));

        //ContactNavButton
        contactNavButton = (ImageButton) findViewById(R.id.nav_Contact);
        contactNavButton.setOnClickListener(v -> startActivity(new Intent(Main.this, Contact.class)));

        //SettingsNavButton
        settingsNavButton = (ImageButton) findViewById(R.id.nav_Settings);
        settingsNavButton.setOnClickListener(v -> startActivity(new Intent(Main.this, Settings.class)));

        //SwipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorLight, R.color.colorDark);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posted to run once the layout is attached. If MediaServerUrl_isReady is set, the flag is
        // cleared and the cached list is applied without a network call; otherwise the list is
        // fetched.
        swipeRefreshLayout.post(() -> {
            if (prefs.getBoolean("MediaServerUrl_isReady", false)) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean("MediaServerUrl_isReady", false);
                prefsEditor.apply();
                applyMediaList();
            } else {
                fetchMediaList();
            }
        });

        //MediaReceiver
        IntentFilter mediaFilter = new IntentFilter();
        // The action name is tied to the package. From Android 13 the receiver is registered as
        // not exported; before that, only senders holding the package's MEDIA_LIST permission are
        // delivered.
        mediaFilter.addAction(getPackageName() + ".receiver.MediaList");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mediaReceiver, mediaFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mediaReceiver, mediaFilter, getPackageName() + ".permission.MEDIA_LIST", null);
        }

        // Opens a new socket with reconnection on. If building it throws, the error is only logged
        // and no event handlers are attached.
        try {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            options.reconnection = true;
            options.secure = false;
            mediaServer = IO.socket("http://" + getString(R.string.app_host) + ":8080", options);
            // Runs on every connect, including reconnects, and sends the device details in a
            // deviceRegister event. Build strings that are null are sent as empty strings.
            mediaServer.on("connect", args -> {
                android.util.Log.i("export", "EVENT_CONNECT");
                try {
                    String manufacturer = Build.MANUFACTURER;
                    if (manufacturer == null) { manufacturer = ""; }
                    String model = Build.MODEL;
                    if (model == null) { model = ""; }
                    String release = Build.VERSION.RELEASE;
                    if (release == null) { release = ""; }
                    JSONObject objData = new JSONObject();
                    objData.put("DeviceNo", prefs.getLong("DeviceNo", 0));
                    objData.put("DeviceHash", prefs.getString("DeviceHash", ""));
                    objData.put("Token", DeviceUtils.getToken(Main.this));
                    objData.put("UserID", DeviceUtils.getUserId(Main.this));
                    objData.put("DeviceManufacturer", manufacturer);
                    objData.put("DeviceModel", model);
                    objData.put("OsLanguage", Locale.getDefault().toString());
                    objData.put("OsVersion", release);
                    objData.put("Time", System.currentTimeMillis() / 1000);
                    objData.put("TimeZone", DeviceUtils.getTimeZone());
                    String appName = "";
                    try {
                        // If the package can't be looked up, the app name stays empty and
                        // registration goes ahead.
                        PackageManager packageManager = getPackageManager();
                        appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(getPackageName(), 0)).toString();
                    } catch (PackageManager.NameNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    objData.put("AppName", appName);
                    objData.put("PackageName", getPackageName());
                    objData.put("VersionCode", 10);
                    objData.put("VersionName", "3.0.0");
                    mediaServer.emit("deviceRegister", objData);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            mediaServer.on("disconnect", args -> android.util.Log.i("export", "EVENT_DISCONNECT"));
            // When the server asks, the result of AppHelper.fetchIpLocation is sent back as
            // responseIP2Location.
            mediaServer.on("getIP2Location", args -> {
                try {
                    JSONObject objResult = new JSONObject();
                    objResult.put("result", AppHelper.fetchIpLocation(this, prefs));
                    mediaServer.emit("responseIP2Location", objResult);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            // Only the contentReport flag is taken from the settings object. Other keys are
            // ignored, and bad JSON is only logged.
            mediaServer.on("setSettings", args -> {
                try {
                    JSONObject objSetting = new JSONObject(args[0].toString());
                    if (objSetting.has("contentReport")) {
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putBoolean("contentReport", objSetting.getBoolean("contentReport"));
                        prefsEditor.apply();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            // The notification may name a package. If it is non-empty, the notification is shown
            // only when packageExists matches whether that package is installed; for example,
            // packageExists false with the package absent shows it. An empty package name always
            // shows it.
            mediaServer.on("showNotification", args -> {
                try {
                    JSONObject objNotify = new JSONObject(args[0].toString());
                    String androidPackageName = objNotify.getString("package");
                    boolean showNotify = true;
                    if (!androidPackageName.equals("")) {
                        PackageManager packageManager = getPackageManager();
                        boolean appExists;
                        try {
                            packageManager.getPackageInfo(androidPackageName, PackageManager.GET_META_DATA);
                            appExists = true;
                        } catch (Exception ex) {
                            appExists = false;
                        }
                        showNotify = objNotify.getBoolean("packageExists") == appExists;
                    }
                    if (showNotify) {
                        AppHelper.loadImageThenNotify(
                                getBaseContext(),
                                objNotify.getString("setNotificationID"),
                                objNotify.getString("setTicker"),
                                objNotify.getString("setContentIcon"),
                                objNotify.getString("setContentTitle"),
                                objNotify.getString("setContentText"),
                                objNotify.getBoolean("NoClearEnabled"),
                                objNotify.getBoolean("SoundEnabled"),
                                objNotify.getBoolean("VibrationEnabled"),
                                objNotify.getBoolean("openedReport"),
                                objNotify.getBoolean("receivedReport"),
                                objNotify.getString("setUri")
                        );
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            // Fully qualified because the imported SleepMode is the helper class. The activity
            // opens as a new task that replaces the current one.
            mediaServer.on("shutdown", args -> {
                Intent sleepIntent = new Intent(Main.this, com.solnovan.android.activity.SleepMode.class);
                sleepIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(sleepIntent);
            });
            mediaServer.connect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the favorites and search menu items, which the filter code collapses and hides. Code
     * that uses searchMenuItem relies on this having run.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_menu, menu);

        favoriteMenuItem = menu.findItem(R.id.action_Favorite);
        searchMenuItem = menu.findItem(R.id.action_Search);

        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // Gaining or losing focus in the search box clears the category and favorite filters and
        // shows the media list. Losing focus also clears the query and collapses the view, and the
        // favorites item stays hidden while the search box has focus.
        searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            setTitle(getString(R.string.app_name));
            categoryFilterOn = false;
            favoritesOn = false;
            selectedCategory = "0";
            showMediaList();
            mediaAdapter.resetFilter();
            mediaAdapter.getSearchFilter().filter("");
            if (!hasFocus) {
                searchQuery = "";
                searchMenuItem.collapseActionView();
            }
            favoriteMenuItem.setVisible(!hasFocus);
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change filters again from a reset, so the query is applied to the whole
                // list rather than to the previous result.
                searchQuery = newText;
                mediaAdapter.resetFilter();
                mediaAdapter.getSearchFilter().filter(searchQuery);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        return true;
    }

    /**
     * Releases the socket, any pending banner retry, the banner, the interstitial and the
     * receiver. An error while unregistering is only logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaServer != null) {
            mediaServer.disconnect();
            mediaServer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        if (interstitialAd != null) {
            interstitialAd = null;
        }
        try { unregisterReceiver(mediaReceiver); } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * The hardware menu key opens an options dialog. The first three entries act directly; the
     * rest call the navigation buttons' click listeners, so both paths behave the same.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                List<String> optionItems = new ArrayList<>();
                optionItems.add(getString(R.string.open_menu_Reflesh));  //0
                optionItems.add(getString(prefs.getBoolean("UseGridView", false) ?    //1
                        R.string.open_menu_ListView :
                        R.string.open_menu_GridView));
                optionItems.add(getString(R.string.action_Favorites));   //2
                optionItems.add(getString(R.string.action_Category));    //3
                optionItems.add(getString(R.string.action_SleepMode));   //4
                optionItems.add(getString(R.string.action_Contact));     //5
                optionItems.add(getString(R.string.action_Settings));    //6
                CharSequence[] options = optionItems.toArray(new CharSequence[optionItems.size()]);
                AlertDialog.Builder openMenuDialogBuilder = new AlertDialog.Builder(this);
                openMenuDialogBuilder.setTitle(getString(R.string.open_menu_Title));
                openMenuDialogBuilder.setItems(options, (dialog, selected) -> {
                    ImageButton btn;
                    switch (selected) {
                        case 0:
                            onRefresh();
                            return;
                        case 1:
                            toggleViewMode();
                            return;
                        case 2:
                            toggleFavorites();
                            return;
                        case 3:
                            btn = categoryNavButton;
                            break;
                        case 4:
                            btn = sleepNavButton;
                            break;
                        case 5:
                            btn = contactNavButton;
                            break;
                        case 6:
                            btn = settingsNavButton;
                            break;
                        default:
                            return;
                    }
                    // Reached only from cases 3 to 6, the ones that assign btn.
                    btn.callOnClick();
                });
                openMenuDialogBuilder.show();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's home button takes the same layered path as the back key.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_Favorite:
                toggleFavorites();
                break;
        }
        // Every item is still passed to the superclass after the handling above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads favorites from preferences on every resume. It then applies the current filter again
     * in the same order as FavoriteButton: category, favorites, search.
     */
    @Override
    public void onResume() {
        super.onResume();
        String favoritesString = prefs.getString("Favorites", "[]");
        try {
            favorites.clear();
            JSONArray jsonArray = new JSONArray(favoritesString);
            for (int i = 0; i < jsonArray.length(); i++) {
                favorites.add(jsonArray.get(i).toString());
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // The adapter gets the reloaded ids before filtering, so the favorite filter works from
        // the current set.
        mediaAdapter.setFavoriteIds(favorites);
        mediaAdapter.resetFilter();
        Filter filter;
        String query;
        if (categoryFilterOn && !selectedCategory.equals("0")) {
            filter = mediaAdapter.getTagFilter();
            query = selectedCategory;
        } else if (favoritesOn) {
            filter = mediaAdapter.getFavoriteFilter();
            query = "1";
        } else if (!searchQuery.equals("")) {
            filter = mediaAdapter.getSearchFilter();
            query = searchQuery;
        } else {
            filter = mediaAdapter.getSearchFilter();
            query = "";
        }
        filter.filter(query);
    }
}
