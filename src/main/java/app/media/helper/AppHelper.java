/*
 * Static helpers for a media app: building ad requests that follow the stored consent status,
 * showing a consent dialog that records the user's choice, turning playlist text in several
 * formats into one JSON media list, preparing an ExoPlayer source chosen by URL scheme and stream
 * type, and posting notifications after an optional image download. setMediaSource is the public
 * way into the private createMediaSource, and loadImageThenNotify is the public way into the
 * private showNotification. parsePlaylist and fetchIpLocation read the device user agent through
 * getUserAgent. Rating feedback and notification receipts are sent to the app's server on
 * background threads, each retried once when the reply is the string "error".
 */
package app.media.helper;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.browser.customtabs.CustomTabsIntent;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.solnovan.android.R;
import com.solnovan.android.activity.Splash;

import app.media.adapter.AdProvider2;
import app.media.adapter.AdProviderAdapter;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so callers use it without an instance and nothing is
 * shared between calls.
 */
public class AppHelper {
    /**
     * Both branches cap ad content at rating "G". Only a stored NON_PERSONALIZED status adds "npa"
     * set to "1", the AdMob flag for non-personalized ads. Any other status, including unknown,
     * sends the bundle without that flag.
     */
    public static AdRequest buildAdRequest(Context context) {
        Bundle bundle;
        AdRequest.Builder builder;
        if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            bundle = new Bundle();
            bundle.putString("max_ad_content_rating", "G");
            bundle.putString("npa", "1");
            builder = new AdRequest.Builder();
        } else {
            bundle = new Bundle();
            bundle.putString("max_ad_content_rating", "G");
            builder = new AdRequest.Builder();
        }
        // The bundle is attached as extras for the AdMob adapter, which is how the network
        // receives these keys.
        builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        return builder.build();
    }

    private static MediaSource createMediaSource(Context context, String url, String type, String headers, String userAgent) {
        // A null or empty user agent falls back to ExoPlayer's default string built from the app
        // name.
        if (userAgent == null || userAgent.equals("")) {
            userAgent = Util.getUserAgent(context, context.getString(R.string.app_name));
        }
        ProgressiveMediaSource.Factory sourceFactory;
        // The "http" prefix also matches "https". Other schemes either use DefaultDataSourceFactory (any scheme but rtmp)
        // or the rtmp factory below.
        if (url.startsWith("http")) {
            HttpDataSource.Factory httpFactory = new DefaultHttpDataSourceFactory(userAgent);
            // Headers arrive as a JSON object string. For {"Referer":"r","Range":"x"}, every key
            // except Range and User-Agent (compared case-insensitively) becomes a default request
            // property, so only Referer is sent. If the string is not valid JSON, the error is
            // logged and the source is still built without extra headers.
            if (headers != null && !headers.equals("")) {
                try {
                    JSONObject jsonHeaders = new JSONObject(headers);
                    JSONArray names = jsonHeaders.names();
                    for (int i = 0; i < jsonHeaders.length(); i++) {
                        // Range and User-Agent headers are skipped
                        if (names != null && !names.getString(i).toLowerCase(Locale.ENGLISH).equals("range")
                                && !names.getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                            httpFactory.getDefaultRequestProperties().set(names.getString(i), jsonHeaders.get(names.getString(i)).toString());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // These are substring tests, so ".m3u8" anywhere in the URL, even in a query string,
            // selects HLS. HLS is checked before DASH, so a URL containing both picks HLS.
            if (url.contains(".m3u8") || (type != null && type.equals("m3u8"))) {
                return new HlsMediaSource.Factory(httpFactory).createMediaSource(Uri.parse(url));
            }
            if (url.contains(".mpd") || (type != null && type.equals("mpd"))) {
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(httpFactory), httpFactory).createMediaSource(Uri.parse(url));
            }
            sourceFactory = new ProgressiveMediaSource.Factory(httpFactory);
        } else {
            // Non-http, non-rtmp URLs such as file or content URIs go through
            // DefaultDataSourceFactory. On this path the headers and type arguments are not used.
            if (!url.startsWith("rtmp")) {
                DefaultDataSourceFactory defaultFactory = new DefaultDataSourceFactory(context, userAgent);
                return url.contains(".m3u8") ? new HlsMediaSource.Factory(defaultFactory).createMediaSource(Uri.parse(url))
                        : url.contains(".mpd") ? new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(defaultFactory), defaultFactory).createMediaSource(Uri.parse(url))
                        : new ProgressiveMediaSource.Factory(defaultFactory).createMediaSource(Uri.parse(url));
            }
            // rtmp URLs are always played as progressive streams, and headers and user agent are
            // not applied to them.
            RtmpDataSourceFactory rtmpFactory = new RtmpDataSourceFactory();
            sourceFactory = new ProgressiveMediaSource.Factory(rtmpFactory);
        }
        return sourceFactory.createMediaSource(Uri.parse(url));
    }

    /**
     * Detects the format from the start of the trimmed text: "#EXTM3U" means M3U, "<?xml" means an
     * XML item list, and anything else is tried as JSON with a "Kanallar" or "Y" array. Each
     * recognised format becomes {"MediaList":[...]}, and every entry carries the same seventeen
     * keys, so later code reads one shape. trim is called on data directly, so data must not be
     * null.
     */
    public static String parsePlaylist(Context context, SharedPreferences preferences, String data) {
        String trimmed = data.trim();
        try {
            if (trimmed.startsWith("#EXTM3U")) {
                String[] lines = trimmed.split("\n");
                JSONArray mediaArray = new JSONArray();
                Pattern groupPattern = Pattern.compile("group-title=\"(.*?)\"");
                // Group 1 is greedy up to the last comma, and group 2 is the name after it. For
                // #EXTINF:-1 tvg-logo="l.png" group-title="News",Chan, group 1 is -1
                // tvg-logo="l.png" group-title="News" and group 2 is Chan.
                Pattern extinfPattern = Pattern.compile("#EXTINF:(.*),(.*?)$");
                Pattern logoPattern = Pattern.compile("tvg-logo=\"(.*?)\"");
                // These hold metadata from the latest #EXTINF line until the next URL line
                // consumes them as one entry.
                String logo = "";
                String mediaNo = "";
                String mediaName = "";
                String categoryNo = "";
                String categoryName = "";
                for (String rawLine : lines) {
                    String line = rawLine.trim();
                    if (line.equals("")) {
                        continue;
                    }
                    Matcher matcher = extinfPattern.matcher(line);
                    if (matcher.find()) {
                        // Attributes are searched only in the text before the last comma, so
                        // quotes inside a channel name cannot supply a group or a logo.
                        Matcher groupMatcher = groupPattern.matcher(matcher.group(1));
                        Matcher logoMatcher = logoPattern.matcher(matcher.group(1));
                        if (groupMatcher.find()) {
                            categoryName = groupMatcher.group(1);
                            // An empty group-title makes categoryName empty but leaves categoryNo
                            // as it was.
                            if (categoryName != null && !categoryName.equals("")) {
                                categoryNo = DeviceUtils.createId(categoryName);
                            }
                        } else {
                            categoryNo = "";
                            categoryName = "";
                        }
                        logo = logoMatcher.find() ? logoMatcher.group(1) : "";
                        mediaName = matcher.group(2);
                        mediaNo = DeviceUtils.createId(mediaName);
                    } else if (!line.startsWith("#")) {
                        try {
                            JSONObject media = new JSONObject();
                            media.put("MediaNo", mediaNo);
                            media.put("MediaName", mediaName);
                            media.put("CategoryNo", categoryNo);
                            media.put("CategoryName", categoryName);
                            // M3U has no description field, so the category name is reused.
                            media.put("Description", categoryName);
                            media.put("MediaLogo", logo);
                            media.put("MediaUrl", line);
                            media.put("MediaType", "");
                            media.put("PlayerType", "defaultplayer");
                            media.put("PlayerControl", "true");
                            media.put("OpenType", "direct");
                            media.put("PatternText", "");
                            media.put("StaticText", "");
                            media.put("LinkIndex", "");
                            media.put("Headers", "");
                            // M3U carries no user agent, so each entry gets the device default.
                            media.put("UserAgent", getUserAgent(context, preferences));
                            media.put("LastUpdate", "");
                            mediaArray.put(media);
                            // Clearing the fields after each entry stops one #EXTINF line from
                            // labelling later URLs.
                            categoryName = "";
                            categoryNo = "";
                            mediaName = "";
                            mediaNo = "";
                            logo = "";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                JSONObject mediaList = new JSONObject();
                try {
                    mediaList.put("MediaList", mediaArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return mediaList.toString();
            }
            // Items are found with regular expressions rather than an XML parser. Because "." does
            // not match line breaks here, an <item> whose content spans several lines is not
            // matched.
            if (trimmed.startsWith("<?xml")) {
                JSONArray mediaArray = new JSONArray();
                Matcher itemMatcher = Pattern.compile("<item>(.*?)</item>").matcher(trimmed);
                String title = "";
                String url = "";
                String mediaNo = "";
                String thumbnail = "";
                while (itemMatcher.find()) {
                    String item = itemMatcher.group(1);
                    Matcher titleMatcher = Pattern.compile("<title>(.*?)</title>").matcher(item);
                    if (titleMatcher.find()) {
                        title = titleMatcher.group(1);
                        mediaNo = DeviceUtils.createId(title);
                    }
                    Matcher thumbnailMatcher = Pattern.compile("<thumbnail>(.*?)</thumbnail>").matcher(item);
                    if (thumbnailMatcher.find()) {
                        thumbnail = thumbnailMatcher.group(1);
                    }
                    Matcher linkMatcher = Pattern.compile("<link>(.*?)</link>").matcher(item);
                    if (linkMatcher.find()) {
                        Matcher urlMatcher = Pattern.compile("url=(.*?)$").matcher(linkMatcher.group(1));
                        if (urlMatcher.find()) {
                            url = urlMatcher.group(1);
                        }
                    }
                    // Items lacking a title or a url produce no entry.
                    if (title != null && !title.equals("") && url != null && !url.equals("")) {
                        try {
                            JSONObject media = new JSONObject();
                            media.put("MediaNo", mediaNo);
                            media.put("MediaName", title);
                            media.put("CategoryNo", "");
                            media.put("CategoryName", "");
                            media.put("Description", "");
                            media.put("MediaLogo", thumbnail);
                            media.put("MediaUrl", url);
                            media.put("MediaType", "");
                            media.put("PlayerType", "defaultplayer");
                            media.put("PlayerControl", "true");
                            media.put("OpenType", "direct");
                            media.put("PatternText", "");
                            media.put("StaticText", "");
                            media.put("LinkIndex", "");
                            media.put("Headers", "");
                            media.put("UserAgent", getUserAgent(context, preferences));
                            media.put("LastUpdate", "");
                            mediaArray.put(media);
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                    }
                    // Clearing the fields per item stops a tag missing from one item from
                    // inheriting the previous item's value.
                    title = "";
                    url = "";
                    mediaNo = "";
                    thumbnail = "";
                }
                JSONObject mediaList = new JSONObject();
                try {
                    mediaList.put("MediaList", mediaArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return mediaList.toString();
            }
            try {
                JSONObject root = new JSONObject(trimmed);
                if (root.has("Kanallar")) {
                    // On Android, getString turns a nested array into its text, so the key may
                    // hold either a JSON array or a string containing one. Both are reparsed here.
                    JSONArray channels = new JSONArray(root.getString("Kanallar"));
                    JSONArray mediaArray = new JSONArray();
                    int length = channels.length();
                    for (int i = 0; i < length; i++) {
                        // Every field read below is required. getString throws on a missing key,
                        // which abandons the whole conversion and returns the raw text. MediaType
                        // is always empty for this format.
                        JSONObject channel = channels.getJSONObject(i);
                        JSONObject media = new JSONObject();
                        media.put("MediaNo", channel.getString("KanalNo"));
                        media.put("MediaName", channel.getString("KanalAdi"));
                        media.put("CategoryNo", channel.getString("KategoriNo"));
                        media.put("CategoryName", channel.getString("KategoriAdi"));
                        media.put("Description", channel.getString("Aciklama"));
                        media.put("MediaLogo", channel.getString("KanalLogo"));
                        media.put("MediaUrl", channel.getString("ServerUrl"));
                        media.put("MediaType", "");
                        media.put("PlayerType", channel.getString("PlayerType"));
                        media.put("PlayerControl", channel.getString("PlayerControl"));
                        media.put("OpenType", channel.getString("OpenType"));
                        media.put("PatternText", channel.getString("PatternText"));
                        media.put("StaticText", channel.getString("StaticText"));
                        media.put("LinkIndex", channel.getString("LinkIndex"));
                        media.put("Headers", channel.getString("Headers"));
                        media.put("UserAgent", channel.getString("UserAgent"));
                        media.put("LastUpdate", channel.getString("SonGuncellemeTarihi"));
                        mediaArray.put(media);
                    }
                    JSONObject mediaList = new JSONObject();
                    try {
                        mediaList.put("MediaList", mediaArray);
                    } catch (Exception putException) {
                        putException.printStackTrace();
                    }
                    return mediaList.toString();
                }
                if (root.has("Y")) {
                    // Same conversion and failure rule as the branch above, but the fields are
                    // read from single-letter keys.
                    JSONArray channels = new JSONArray(root.getString("Y"));
                    JSONArray mediaArray = new JSONArray();
                    int length = channels.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject channel = channels.getJSONObject(i);
                        JSONObject media = new JSONObject();
                        media.put("MediaNo", channel.getString("A"));
                        media.put("MediaName", channel.getString("B"));
                        media.put("CategoryNo", channel.getString("C"));
                        media.put("CategoryName", channel.getString("D"));
                        media.put("Description", channel.getString("E"));
                        media.put("MediaLogo", channel.getString("F"));
                        media.put("MediaUrl", channel.getString("G"));
                        media.put("MediaType", "");
                        media.put("PlayerType", channel.getString("H"));
                        media.put("PlayerControl", channel.getString("I"));
                        media.put("OpenType", channel.getString("J"));
                        media.put("PatternText", channel.getString("K"));
                        media.put("StaticText", channel.getString("L"));
                        media.put("LinkIndex", channel.getString("M"));
                        media.put("Headers", channel.getString("R"));
                        media.put("UserAgent", channel.getString("N"));
                        media.put("LastUpdate", channel.getString("O"));
                        mediaArray.put(media);
                    }
                    JSONObject mediaList = new JSONObject();
                    try {
                        mediaList.put("MediaList", mediaArray);
                    } catch (Exception putException) {
                        putException.printStackTrace();
                    }
                    return mediaList.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached for text in no known format, for JSON without either key, and after any JSON
            // failure. The input comes back unchanged apart from trimming.
            return trimmed;
        } catch (OutOfMemoryError error) {
            JSONObject emptyList = new JSONObject();
            try {
                emptyList.put("MediaList", new JSONArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return emptyList.toString();
        }
    }

/**
 * Shows a non-cancelable dialog with two panels, the consent text and the provider list; the
 * details and back buttons swap between them. Accept stores PERSONALIZED and reject stores
 * NON_PERSONALIZED, which buildAdRequest reads later. Both dismiss the dialog and then call the
 * callback with an empty Message. Tapping a provider opens its privacy policy in a Custom Tab.
 */
static public void showConsentForm(final Activity activity, final List<AdProvider> adProviders, final ConsentInformation consentInformation, final Handler.Callback callback) {
    // The tapped list position is used to index this copy, so it must stay in the same order as
    // the list given to the adapter.
    final List<AdProvider2> adProviders2 = new ArrayList<>();
    for (AdProvider adProvider : adProviders) {
        adProviders2.add(new AdProvider2(adProvider.getId(), adProvider.getName(), adProvider.getPrivacyPolicyUrlString()));
    }

    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setCancelable(false);
    builder.setView(R.layout.dialog_admob_consentform);
    final AlertDialog dialog = builder.create();
    // The dialog is shown before the lookups, because an AlertDialog built with a layout resource
    // creates its views only when it is shown.
    dialog.show();

    final LinearLayout consentform = dialog.findViewById(R.id.adMobConsentForm);
    final RelativeLayout providersLayout = dialog.findViewById(R.id.adMobProviderLayout);
    final ListView adProvidersView = dialog.findViewById(R.id.adProviders);
    final Button accept = dialog.findViewById(R.id.accept);
    final Button back = dialog.findViewById(R.id.back);
    final Button reject = dialog.findViewById(R.id.reject);
    final TextView description = dialog.findViewById(R.id.description);
    final TextView details = dialog.findViewById(R.id.details);
    final TextView information = dialog.findViewById(R.id.information);

    // If any view is missing, the method returns with the dialog open, no buttons wired and the
    // callback never called.
    if (consentform == null || providersLayout == null || adProvidersView == null || accept == null || back == null || reject == null ||
            description == null || details == null || information == null)
        return;

    accept.setOnClickListener(view -> {
        dialog.dismiss();
        // The status is stored before the callback runs, so an ad request built from the callback
        // already reflects the choice.
        consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
        Message message = new Message();
        callback.handleMessage(message);
    });

    reject.setOnClickListener(view -> {
        dialog.dismiss();
        consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        Message message = new Message();
        callback.handleMessage(message);
    });

    back.setOnClickListener(view -> {
        consentform.setVisibility(View.VISIBLE);
        providersLayout.setVisibility(View.GONE);
    });

    description.setText(activity.getString(R.string.admob_consent_form_text3, activity.getString(R.string.app_name)));

    details.setOnClickListener(view -> {
        consentform.setVisibility(View.GONE);
        providersLayout.setVisibility(View.VISIBLE);
    });

    information.setText(activity.getString(R.string.admob_consent_form_text3, activity.getString(R.string.app_name)));

    adProvidersView.setAdapter(new AdProviderAdapter(activity, adProviders2));

    adProvidersView.setOnItemClickListener((parent, view, position, id) -> {
        CustomTabsIntent.Builder customTabsBuilder = new CustomTabsIntent.Builder();
        customTabsBuilder.setExitAnimations(activity, android.R.anim.fade_in, android.R.anim.fade_out);
        customTabsBuilder.setStartAnimations(activity, android.R.anim.fade_in, android.R.anim.fade_out);
        customTabsBuilder.setToolbarColor(Color.BLACK);
        customTabsBuilder.build().launchUrl(activity, Uri.parse(adProviders2.get(position).getPrivacyPolicyUrl()));
    });
}

/**
 * From Android O on, startForegroundService is used. The started service must then call
 * startForeground promptly or the system stops it.
 */
static public void startServiceCompat(final Context context, Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        context.startForegroundService(intent);
    else
        context.startService(intent);
}

static public void showRatingDialog(final Context context, final SharedPreferences preferences) {
    RatingDialog.Builder builder = new RatingDialog.Builder(context);
    builder.setSessionCount(15);
    builder.setThreshold(4.0f);
    builder.setTitle(context.getString(R.string.rating_dialog_experience));
    builder.setTextColor(R.color.colorBlack);
    builder.setMaybeLaterText(context.getString(R.string.rating_dialog_maybe_later));
    builder.setNeverText(context.getString(R.string.rating_dialog_never));
    builder.setButtonTextColor(R.color.colorBlack);
    builder.setHintColor(R.color.grey_500);
    builder.setFeedbackTitle(context.getString(R.string.rating_dialog_feedback_title));
    builder.setFeedbackHint(context.getString(R.string.rating_dialog_feedback_hint));
    builder.setSubmitText(context.getString(R.string.rating_dialog_submit));
    builder.setCancelText(context.getString(R.string.rating_dialog_cancel));
    builder.setRatingBarColor(R.color.colorYellow);
    builder.setStoreUrl("https://play.google.com/store/apps/details?id=" + context.getPackageName());
    builder.setRatingListener((rating, thank) -> {

    });
    builder.setFeedbackListener(message -> {
        // The upload runs on a new thread. The toast below shows at once on the caller's thread,
        // without waiting for the result.
        new Thread(() -> {
            HashMap<String, String> params = new HashMap<>();
            // DeviceNo defaults to 0 and DeviceHash to an empty string when neither has been
            // stored.
            params.put("DeviceNo", String.valueOf(preferences.getLong("DeviceNo", 0)));
            params.put("DeviceHash", preferences.getString("DeviceHash", ""));
            params.put("Token", DeviceUtils.getToken(context));
            params.put("UserID", DeviceUtils.getUserId(context));
            params.put("Email", "RateMe Form");
            params.put("Message", message);

            String result = new ServerClient().request("https://apps." + context.getString(R.string.app_host) + "/" + context.getPackageName() + "/3.0.0/sendMessage.php", params, null, null);

            // One retry is made when the first reply is "error". The second reply is not checked.
            if (result.equals("error"))
                new ServerClient().request("https://apps." + context.getString(R.string.app_host) + "/" + context.getPackageName() + "/3.0.0/sendMessage.php", params, null, null);
        }).start();
        Toast.makeText(context, context.getString(R.string.rating_dialog_feedback_success), Toast.LENGTH_LONG).show();
    });
    RatingDialog ratingDialog = builder.build();
    ratingDialog.show();
}

/**
 * Playback starts automatically only when playWhenReady is exactly the string "true". Any other
 * value leaves the player's current play-when-ready setting unchanged.
 */
static public void setMediaSource(Context context, SimpleExoPlayer player, String url, String type, String headers, String userAgent, String playWhenReady) {
    player.prepare(createMediaSource(context, url, type, headers, userAgent));

    if (playWhenReady.equals("true"))
        player.setPlayWhenReady(true);
}

/**
 * With a non-empty picture URL, the notification is posted only after the image loader reports
 * back: with the bitmap as large icon on success, or without an image on failure. A null or empty
 * URL posts the notification immediately.
 */
static public void loadImageThenNotify(final Context context, final String notificationID, final String ticker, final String picture, final String title, final String message, final boolean sticky, final boolean sound, final boolean vibration, final boolean mixpanelToken, final boolean onesignalToken, final String action) {
    if (picture != null && !picture.equals("")) {
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context);
        configBuilder.threadPriority(Thread.MIN_PRIORITY);
        configBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoaderConfiguration config = configBuilder.build();

        // The loader is configured for low thread priority and LIFO order, so the newest picture
        // request is served first.
        ImageLoader.getInstance().init(config);
        ImageLoader.getInstance().loadImage(picture, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                showNotification(context, notificationID, ticker, loadedImage, title, message, sticky, sound, vibration, mixpanelToken, onesignalToken, action);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                showNotification(context, notificationID, ticker, null, title, message, sticky, sound, vibration, mixpanelToken, onesignalToken, action);
            }
        });
    } else
        showNotification(context, notificationID, ticker, null, title, message, sticky, sound, vibration, mixpanelToken, onesignalToken, action);
}

    /**
     * A saved DefaultUserAgent preference takes priority. When it is empty or absent, the phone or
     * tablet string is chosen by the isTablet resource flag.
     */
    static public String getUserAgent(Context context, SharedPreferences preferences) {
        String preference = preferences.getString("DefaultUserAgent", "");
        if (preference.equals("")) {
            return context.getString(context.getResources().getBoolean(R.bool.isTablet) ? R.string.settings_AndroidTabletUserAgent : R.string.settings_AndroidPhoneUserAgent);
        } else {
            return preference;
        }
    }

    /**
     * Builds and posts the notification. Then, only when there is a notification id and at least
     * one of the two token flags is true, it reports receipt to the server on a background thread.
     */
    static private void showNotification(final Context context, final String notificationID, String ticker, Bitmap picture, String title, String message, boolean sticky, boolean sound, boolean vibration, boolean mixpanelToken, boolean onesignalToken, String action) {
        // Android reads this as alternating off/on times in milliseconds: wait 500, vibrate 500,
        // pause 500, vibrate 500.
        long[] VIBRATION = new long[] {500, 500, 500, 500};

        Intent intent;
        // action is either "startApp", which opens Splash, or a URI handed to ACTION_VIEW.
        // NEW_TASK is needed because the context may not be an activity.
        if (action.equals("startApp")) {
            intent = new Intent(context, Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(action));
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent for an equal
        // intent is reused and its extras are replaced.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(message);

        // This channel id must match the channel created below for Android O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "MessagingService");
        builder.setStyle(style);
        builder.setTicker(ticker);
        builder.setContentText(message);
        builder.setContentTitle(title);
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        builder.setShowWhen(true);
        builder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        if (picture != null)
            builder.setLargeIcon(picture);
        if (vibration)
            builder.setVibrate(VIBRATION);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;

        // The channel is created on every call. On Android, creating an existing channel again
        // does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("MessagingService", "Messaging Service", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }

        Notification notification = builder.build();
        // These flags are set on the built Notification. FLAG_NO_CLEAR keeps it from being removed
        // by clear-all.
        if (sticky)
            notification.flags |= Notification.FLAG_NO_CLEAR;
        if (sound)
            notification.defaults |= Notification.DEFAULT_SOUND;
        // The id is the current time in seconds minus a fixed offset, cast to int. For example,
        // 1500000123456 ms gives 1500000123 s and id 123. Notifications from different seconds get
        // distinct ids and coexist; a second one within the same second replaces the first.
        manager.notify((int) ((System.currentTimeMillis() / 1000L) - 1500000000L), notification);

        if (notificationID == null || notificationID.equals("") || (!mixpanelToken && !onesignalToken))
            return;

        // Any exception during the report, including a failed request, is only logged. One retry
        // is made when the reply is "error".
        new Thread(() -> {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("Action", "received");
                params.put("NotificationID", notificationID);
                params.put("Locale", Locale.getDefault().toString());
                params.put("Time", String.valueOf(System.currentTimeMillis() / 1000L));
                params.put("TimeZone", DeviceUtils.getTimeZone());
                params.put("Token", DeviceUtils.getToken(context));
                params.put("UserID", DeviceUtils.getUserId(context));
                String data = new ServerClient().request("https://apps." + context.getString(R.string.app_host) + "/" + context.getPackageName() + "/3.0.0/notificationFeedback.php", params, null, null);

                if (data.equals("error")) {
                    new ServerClient().request("https://apps." + context.getString(R.string.app_host) + "/" + context.getPackageName() + "/3.0.0/notificationFeedback.php", params, null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

/**
 * The reply is returned directly, so the call waits on the network and belongs off the main
 * thread. A reply is accepted only if it contains "country_code". Anything else becomes "error",
 * the same marker the other requests here are checked against.
 */
static public String fetchIpLocation(Context context, SharedPreferences preferences) {
    String response = new ServerClient().request("https://api.ip2location.com/v2/?key=demo&lang=en&package=WS24&addon=continent,country,region,city,geotargeting,country_groupings,time_zone_info", null, null, getUserAgent(context, preferences));
    if (response.contains("country_code"))
        return response;
    else
        return "error";
}
}
