/*
 * Startup gate that runs on every launch. If the license flag is not set, a license dialog is
 * shown, and accepting it stores the flag and restarts Splash. Otherwise a worker thread fetches a
 * remote license file. Content other than "", "error" or "ok" is parsed as update data, stored,
 * and handed to the update flow. If not, the worker posts device details to the app-start
 * endpoint, saves the device id, update and ad settings and server URLs from the JSON reply, and
 * then runs the update check. The update check either launches another installed package, shows an
 * update dialog, or goes on to Main. Main is opened only when a device number, hash and media
 * server URL are all present.
 */
package com.solnovan.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solnovan.android.R;

import app.media.helper.DeviceUtils;
import app.media.helper.ServerClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Splash extends Activity {
	private long deviceNo;
	/**
	 * Shared by the worker thread and UI callbacks; the fields below start from stored values and
	 * are overwritten by a successful server reply.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private String deviceHash;
	private String mediaServerUrl;
	private String reportServerUrl;

	/**
	 * Add Clickable link to String.
	 * @param textView TextView
	 * @param matchText pattern text
	 * @param url url
	 */
	private void addLink(TextView textView, String matchText, String url) {
		// Each match of matchText becomes a link to url. matchText is compiled as a regular
		// expression, so any regex characters in the resource string take effect.
		LinkUrlFilter transform = new LinkUrlFilter(url);
		Linkify.addLinks(textView, Pattern.compile(matchText), null, null, transform);
	}

	/**
	 * Accept the license agreement and proceed with app flow.
	 */
	private void acceptLicense() {
		SharedPreferences.Editor editor = prefs.edit();
		// The key is the value of a string resource, so if that string changes, the stored flag no
		// longer matches and the license is shown again.
		editor.putBoolean(getString(R.string.license_agreement_LastUpdate), true);
		editor.apply();
		// Restart Splash
		startActivity(new Intent(this, Splash.class));
		finish();
	}

	/**
	 * Handle update status. Check if need to update.
	 */
	private void handleUpdateStatus() {
		// Called after async work, so the activity may already be finishing; in that case nothing
		// is launched or shown.
		if (!isFinishing()) {
			// If need to update
			if (prefs.getBoolean("UpdateStatus", false)) {
				String updatePackageName = prefs.getString("UpdatePackageName", "");
				// If package to update exists
				if (!updatePackageName.equals("")) {
					// If package is installed
					Intent intent = getPackageManager().getLaunchIntentForPackage(updatePackageName);
					if (intent != null) {
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						finish();
						return;
					}
				}
				// If app not installed show update message
				showUpdateDialog();
			}
			// If don't need to update
			else
				proceedToMain();
		}
	}

	/**
	 * Shows the license agreement dialog.
     */
	private void showLicenseDialog() {

		// Set button click listeners
		DialogInterface.OnClickListener positiveButtonOnClickListener = (dialog, button) -> acceptLicense();
		// The dialog can't be cancelled, so the user has to pick either Continue or Exit.
		DialogInterface.OnClickListener negativeButtonOnClickListener = (dialog, button) -> finish();

		// Build Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.license_agreement_Title));
		builder.setView(R.layout.dialog_license_agreement);
		builder.setPositiveButton(getString(R.string.license_agreement_Continue), positiveButtonOnClickListener);
		builder.setNegativeButton(getString(R.string.license_agreement_Exit), negativeButtonOnClickListener);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

		// Make the Dialog TextView clickable
		TextView licenseAgreementMessage = alertDialog.findViewById(R.id.message);
		if (licenseAgreementMessage != null) {
			// The text is set before the links are added, since Linkify scans the text that is
			// currently in the view.
			licenseAgreementMessage.setText(getString(R.string.license_agreement_Message));
			addLink(licenseAgreementMessage, getString(R.string.license_agreement_PrivacyPolicy), "http://www." + getString(R.string.app_host) + "/privacy_policy.html");
			addLink(licenseAgreementMessage, getString(R.string.license_agreement_TermsOfUse), "http://www." + getString(R.string.app_host) + "/terms_and_conditions.html");
		}
	}

	/**
	 * Show update dialog.
	 */
	private void showUpdateDialog() {

		final String updateServer = prefs.getString("UpdateServer", "");

		// Show please update app dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(prefs.getString("UpdateMessage", ""));
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.main_Update), (dialog, which) -> {
			// With no update URL stored, the positive button goes on to Main instead of opening a
			// page.
			if (!updateServer.equals("")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(updateServer));
				startActivity(intent);
				finish();
			} else
				proceedToMain();
		});
		builder.setNegativeButton(getString(R.string.main_NotNow), (dialog, which) -> finish());
		// Cancelling (back button or a tap outside) behaves the same as "Not now" and closes the
		// app screen.
		builder.setOnCancelListener(dialog -> finish());
		builder.show();
	}

	/**
	 * Open the main screen or show a server error.
	 */
	private void proceedToMain() {
		// If not have Device No or Hash or Media Server Url, show error message
		if (deviceNo <= 0 || deviceHash.equals("") || mediaServerUrl.equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.servererror_Title);
			builder.setMessage(R.string.servererror_Message);
			builder.setCancelable(true);
			// Retrying relaunches Splash, which repeats the whole license-file and registration
			// sequence.
			builder.setPositiveButton(R.string.servererror_TryAgain, (dialog, which) -> {
				// Restart Splash
				startActivity(new Intent(this, Splash.class));
				finish();
			});
			builder.setNegativeButton(R.string.servererror_Cancel, (dialog, which) -> finish());
			builder.setOnCancelListener(dialog -> finish());
			builder.show();
		} else {
			startActivity(new Intent(this, Main.class));
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("DB", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// Cached values are used when the server call fails or its reply can't be parsed.
		deviceNo = prefs.getLong("DeviceNo", 0);
		deviceHash = prefs.getString("DeviceHash", "");
		mediaServerUrl = prefs.getString("MediaServerUrl", "");
		reportServerUrl = prefs.getString("ReportServerUrl", "");

		boolean agreeWithLicense = prefs.getBoolean(getString(R.string.license_agreement_LastUpdate), false);

		// If the user has not accepted the license yet
		if (!agreeWithLicense)
			// Show the license agreement dialog
			showLicenseDialog();
		else {
			new Thread(() -> {
				// The license file name is derived from the package name, and the request sends no
				// parameters.
				String url = "https://raw.githubusercontent.com/sample-org/license/master/" + DeviceUtils.toFileName(getPackageName()),
						result;
				result = new ServerClient()
						.request(url, null, null, null).trim();

				// If the license file holds update data, store it and show the update flow
				// Else get remote config parameters
				if (!result.equals("") && !result.equals("error") && !result.equals("ok")) {
					try {
						JSONObject jObject = new JSONObject(result);
						prefsEditor.putString("UpdateMessage", jObject.getString("updateMessage"));
						prefsEditor.putString("UpdatePackageName", jObject.getString("updatePackageName"));
						prefsEditor.putString("UpdateServer", jObject.getString("updateServer"));
						prefsEditor.putBoolean("UpdateStatus", true);
						// commit() is synchronous, so UpdateStatus is true by the time
						// handleUpdateStatus reads it. The return skips registration, so the
						// cached device values stay as they were.
						if (prefsEditor.commit()) {
							runOnUiThread(() -> handleUpdateStatus());
						}
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				String deviceManufacturer = Build.MANUFACTURER;
				// Null Build fields are replaced with "", so the parameter map never holds null.
				if (deviceManufacturer == null)
					deviceManufacturer = "";
				String deviceModel = Build.MODEL;
				if (deviceModel == null)
					deviceModel = "";
				String osVersion = Build.VERSION.RELEASE;
				if (osVersion == null)
					osVersion = "";
				String appName = "";
				String packageName = getPackageName();
				// The version values are fixed in code; versionName also forms part of the
				// endpoint path.
				int versionCode = 10;
				String versionName = "3.0.0";
				Map<String, String> params = new HashMap<>();
				params.put("DeviceNo", String.valueOf(deviceNo));
				params.put("DeviceHash", deviceHash);
				params.put("Token", DeviceUtils.getToken(this));
				params.put("UserID", DeviceUtils.getUserId(this));
				params.put("DeviceManufacturer", deviceManufacturer);
				params.put("DeviceModel", deviceModel);
				params.put("OsLanguage", Locale.getDefault().toString());
				params.put("OsVersion", osVersion);
				// Sent as whole seconds since the epoch, for example 1700000000123 ms becomes
				// "1700000000".
				params.put("Time", String.valueOf(System.currentTimeMillis() / 1000));
				params.put("TimeZone", DeviceUtils.getTimeZone());
				try {
					PackageManager packageManager = getPackageManager();
					// If the package lookup fails, appName stays "".
					appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				params.put("AppName", appName);
				params.put("PackageName", packageName);
				params.put("VersionCode", String.valueOf(versionCode));
				params.put("VersionName", versionName);

				url = "https://apps." + getString(R.string.app_host) + "/" + packageName + "/" + versionName + "/appStart.php";
				result = new ServerClient()
						.request(url, params, null, null);

				final String resultSecure = result;
				// The reply is parsed and the fields are updated on the UI thread, where
				// handleUpdateStatus must run.
				runOnUiThread(() -> {
					// If every thing is ok
					if (!resultSecure.equals("") && !resultSecure.equals("error")) {
						try {
							JSONObject jObject = new JSONObject(resultSecure);
							deviceNo = jObject.getLong("deviceNo");
							deviceHash = jObject.getString("deviceHash");
							prefsEditor.putLong("DeviceNo", deviceNo);
							prefsEditor.putString("DeviceHash", deviceHash);
							prefsEditor.putString("UpdateMessage", jObject.getString("updateMessage"));
							prefsEditor.putString("UpdatePackageName", jObject.getString("updatePackageName"));
							prefsEditor.putString("UpdateServer", jObject.getString("updateServer"));
							prefsEditor.putBoolean("UpdateStatus", jObject.getBoolean("updateStatus"));
							prefsEditor.putInt("AdsPeriod", jObject.getInt("adsPeriod"));
							prefsEditor.putInt("AdsTimeout", jObject.getInt("adsTimeout"));
							prefsEditor.putBoolean("AdMobBannerAds", jObject.getBoolean("adMobBannerAds"));
							prefsEditor.putBoolean("AdMobInterstitialAds", jObject.getBoolean("adMobInterstitialAds"));
							mediaServerUrl = jObject.getString("mediaServerUrl");
							reportServerUrl = jObject.getString("reportServerUrl");
							prefsEditor.putString("MediaServerUrl", mediaServerUrl);
							prefsEditor.putString("ReportServerUrl", reportServerUrl);
							// apply() updates the in-memory preferences at once, so
							// handleUpdateStatus already sees the new UpdateStatus.
							prefsEditor.apply();
							handleUpdateStatus();
							return;
						} catch (Exception ignored) {
						}
					}
					// If Server error
					handleUpdateStatus();
				});
			}).start();
		}
	}

	@Override
	protected void onDestroy() {
		// Does nothing beyond the superclass; the worker thread is not stopped here.
		super.onDestroy();
	}
}
