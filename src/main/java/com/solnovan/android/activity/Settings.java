/*
 * Settings screen whose checkboxes read and write keys in the "DB" preferences through one shared
 * editor, applying each change at once. When an AdMob publisher id is available, it asks the
 * consent SDK for the user's status. If the user is in the EEA or an unknown region and the status
 * is known, it shows the personalized-ads box and a clear-user-data button; otherwise it hides
 * them. Clearing data asks for confirmation, posts the device identifiers to the server and, on
 * "ok", wipes the preferences, resets consent and restarts into SleepMode. Changing the dark theme
 * relaunches Splash so the new theme is applied from the start.
 */
package com.solnovan.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.solnovan.android.R;

import app.media.helper.DeviceUtils;
import app.media.helper.PlayerUtils;
import app.media.helper.ServerClient;
import app.media.helper.AppHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Settings extends AppCompatActivity {
	private CheckBox personalizeAdsBox;
	private long deviceNo;
	private SharedPreferences.Editor prefsEditor;
	private String deviceHash;
	private Button clearDataButton;
	/**
	 * Stays null when no publisher id is available; the clear-data flow checks for that before
	 * resetting consent.
	 */
	private ConsentInformation consentInfo;

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sharedPreferences = getSharedPreferences("DB", MODE_PRIVATE);
		// A single editor is shared by every listener below; each apply or commit writes whatever
		// changes are pending on it.
		prefsEditor = sharedPreferences.edit();
		deviceNo = sharedPreferences.getLong("DeviceNo", 0L);
		deviceHash = sharedPreferences.getString("DeviceHash", "");

		if (sharedPreferences.getBoolean("UseDarkTheme", false))
			setTheme(R.style.BlackTheme);

		setContentView(R.layout.activity_settings);

		DeviceUtils.setupWindow(true, getWindow());

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
		}

		// Fill "Auto Media List Update" checkBox
		CheckBox checkBox = findViewById(R.id.AutoMediaListUpdate);
		// Auto media list update is on by default (true) when the key is missing.
		checkBox.setChecked(sharedPreferences.getBoolean("AutoMediaListUpdate", true));
		checkBox.setOnCheckedChangeListener((compoundButton, checked) -> {
			prefsEditor.putBoolean("AutoMediaListUpdate", checked);
			prefsEditor.apply();
		});

		// If an AdMob publisher id is set
		String adMobPublisherId = sharedPreferences.getString("AdMobPublisherId", getString(R.string.admob_publisherid));
		// A stored id takes precedence over the resource default. An empty id skips the whole
		// consent block, so the clear-data button and ads box keep their layout's own visibility
		// and get no listeners.
		if (!adMobPublisherId.equals("")) {
			// requestConsentInfoUpdate takes an array of publisher ids, so the single id is
			// wrapped in one.
			final String[] publisherIds = {adMobPublisherId};

			// Clear user data button
			clearDataButton = findViewById(R.id.ClearUserData);
			clearDataButton.setOnClickListener(view -> {
				// Passed only as the "yes" handler ("no" has none), so it ignores which button was
				// pressed.
				DialogInterface.OnClickListener dialogClickListener = (dialog, button) -> {
					new Thread(() -> {
						String url = "https://apps." + getString(R.string.app_host) + "/" + getPackageName() + "/3.0.0/clearData.php",
								resultString;
						Map<String, String> params = new HashMap<>();
						params.put("DeviceNo", String.valueOf(deviceNo));
						params.put("DeviceHash", deviceHash);
						params.put("Token", DeviceUtils.getToken(this));
						params.put("UserID", DeviceUtils.getUserId(this));
						resultString = new ServerClient()
								.request(url, params, null, null);
						// Preferences are wiped only after the server answers "ok"; the && skips
						// clear() otherwise. commit() is synchronous, so the data is gone before
						// the relaunch below.
						if (resultString.equals("ok") && prefsEditor.clear().commit()) {
							// Resetting the status to UNKNOWN makes the consent SDK treat the user
							// as not having chosen yet.
							if (consentInfo != null)
								consentInfo.setConsentStatus(ConsentStatus.UNKNOWN);
							Intent intent = new Intent(this, SleepMode.class);
							// NEW_TASK together with CLEAR_TASK drops every existing activity in
							// the task; SleepMode then closes itself after three seconds.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						}
					}).start();
				};
				DeviceUtils.showConfirmDialog(this, getString(R.string.app_name), getString(R.string.settings_ClearUserData_Message),
						getString(android.R.string.yes), dialogClickListener, getString(android.R.string.no), null);
			});

			// "Use personalized ads" checkBox
			personalizeAdsBox = findViewById(R.id.PersonalizeAds);

			// Assigned before the request so that both this callback and the clear-data handler
			// can use it.
			consentInfo = ConsentInformation.getInstance(this);
			consentInfo.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
				@Override
				public void onConsentInfoUpdated(ConsentStatus consentStatus) {
					// User's consent status successfully updated.
					if (consentInfo.isRequestLocationInEeaOrUnknown() && consentStatus != ConsentStatus.UNKNOWN) {
						switch (consentStatus) {
							case PERSONALIZED:
								personalizeAdsBox.setChecked(true);
								break;
							case NON_PERSONALIZED:
								personalizeAdsBox.setChecked(false);
								break;
							case UNKNOWN:
							default:
								break;
						}
						clearDataButton.setVisibility(View.VISIBLE);
						personalizeAdsBox.setVisibility(View.VISIBLE);
						// The click listener is attached only in this branch, so a hidden box
						// never gets one.
						personalizeAdsBox.setOnClickListener(view -> {
							// If Activity is not finishing
							if (!isFinishing()) {
								// A click has already toggled the box. Each branch below sets it
								// back to the SDK's status, unless that status is UNKNOWN.
								List<AdProvider> adProviders = consentInfo.getAdProviders();
								// Show the consent form when ad providers are known
								if (adProviders != null) {
									// The callback syncs the box to whatever status the form left
									// behind.
									AppHelper.showConsentForm(Settings.this, adProviders, consentInfo, message -> {
										switch (consentInfo.getConsentStatus()) {
											case PERSONALIZED:
												personalizeAdsBox.setChecked(true);
												break;
											case NON_PERSONALIZED:
												personalizeAdsBox.setChecked(false);
												break;
											case UNKNOWN:
											default:
												break;
										}
										return false;
									});

								} else
									switch (consentInfo.getConsentStatus()) {
										case PERSONALIZED:
											personalizeAdsBox.setChecked(true);
											break;
										case NON_PERSONALIZED:
											personalizeAdsBox.setChecked(false);
											break;
										case UNKNOWN:
										default:
											break;
									}
							}
						});
					} else {
						// The clear-data button is hidden together with the ads box, so outside
						// the EEA data can't be cleared from this screen.
						clearDataButton.setVisibility(View.GONE);
						personalizeAdsBox.setVisibility(View.GONE);
					}
				}

				// On failure the views keep the visibility set in the layout.
				@Override
				public void onFailedToUpdateConsentInfo(String errorDescription) {
					// User's consent status failed to update.
				}
			});
		}

		// Fill "Use Dark Theme" checkBox
		checkBox = findViewById(R.id.UseDarkTheme);
		checkBox.setChecked(sharedPreferences.getBoolean("UseDarkTheme", false));
		checkBox.setOnCheckedChangeListener((compoundButton, checked) -> {
			prefsEditor.putBoolean("UseDarkTheme", checked);
			prefsEditor.apply();
			// Splash is restarted with the task cleared so that the theme is read again in a fresh
			// onCreate.
			Intent intent = new Intent(this, Splash.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		});

		// Fill "Use MXPlayer" checkBox
		CheckBox mxPlayerCheckBox = findViewById(R.id.UseMXPlayer);
		mxPlayerCheckBox.setChecked(sharedPreferences.getBoolean("UseMXPlayer", false));
		mxPlayerCheckBox.setOnCheckedChangeListener((compoundButton, checked) -> {

			// Without MX Player installed, false is stored and the box is unticked. That
			// setChecked(false) fires this listener once more, which takes the same branch and
			// then stops because the state no longer changes.
			if (PlayerUtils.findMxPlayer(this) == null) {
				prefsEditor.putBoolean("UseMXPlayer", false);
				mxPlayerCheckBox.setChecked(false);
				Toast.makeText(this, getString(R.string.settings_UseMXPlayer_Error), Toast.LENGTH_LONG).show();
			} else
				prefsEditor.putBoolean("UseMXPlayer", checked);

			prefsEditor.apply();
		});

		// Fill "Use Sensor Landscape" checkBox
		checkBox = findViewById(R.id.UseSensorLandscape);
		// The value is stored under the key PLAYER_SENSOR_LANDSCAPE, not under the view's id, and
		// is off by default.
		checkBox.setChecked(sharedPreferences.getBoolean("PLAYER_SENSOR_LANDSCAPE", false));
		checkBox.setOnCheckedChangeListener((compoundButton, checked) -> {
			prefsEditor.putBoolean("PLAYER_SENSOR_LANDSCAPE", checked);
			prefsEditor.apply();
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow behaves like back and just finishes the screen.
		if (item.getItemId() == android.R.id.home)
			onBackPressed();

		return super.onOptionsItemSelected(item);
	}

}
