/*
 * Lets the user send an email address and a message to the app's server, tagged with the device
 * number and hash that onCreate reads from the "DB" preferences. Send needs onCreate to have run
 * first. It checks the network and the two fields in order, then posts the data on a worker
 * thread. The screen closes itself only when the server replies "ok". Every call to Send ends in
 * exactly one toast.
 */
package com.solnovan.android.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solnovan.android.R;

import app.media.helper.DeviceUtils;
import app.media.helper.ServerClient;

import java.util.HashMap;
import java.util.Map;

public class Contact extends AppCompatActivity {

	private long deviceNo;
	private EditText emailInput, messageInput;
	private String deviceHash;

	public void Send(View view) {
		// Starts as the no-connection message and changes only when the network is available, so
		// an offline tap falls through to this toast.
		int Message = R.string.contact_internet_connection_Error;
		if (DeviceUtils.isNetworkAvailable(this)) {
			// Both fields are trimmed before the check, so whitespace-only input counts as empty.
			// The email is checked before the message, so only one error shows.
			if (emailInput.getText().toString().trim().equals(""))
				Message = R.string.contact_email_Notfound;
			else if (messageInput.getText().toString().trim().equals(""))
				Message = R.string.contact_message_Notfound;
			else {
				// The request runs off the UI thread. The field texts are read again here, at send
				// time.
				new Thread(() -> {
					String Url = "https://apps." + getString(R.string.app_host) + "/" + getPackageName() + "/3.0.0/sendMessage.php",
							Result;
					Map<String, String> Params = new HashMap<>();
					Params.put("DeviceNo", String.valueOf(deviceNo));
					Params.put("DeviceHash", deviceHash);
					Params.put("Token", DeviceUtils.getToken(this));
					Params.put("UserID", DeviceUtils.getUserId(this));
					Params.put("Email", emailInput.getText().toString().trim());
					Params.put("Message", messageInput.getText().toString().trim());

					Result = new ServerClient()
							.request(Url, Params, null, null);
					// Only the exact reply "ok" closes the screen; any other reply leaves it open.
					if (Result.equals("ok"))
						finish();
				}).start();
				// Set as soon as the thread is started, without waiting for the server's reply.
				Message = R.string.contact_send_Successful;
			}
		}
		Toast.makeText(this, getString(Message), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme has to be set before setContentView so that the layout is inflated with it.
		SharedPreferences sharedPreferences = getSharedPreferences("DB", MODE_PRIVATE);
		if (sharedPreferences.getBoolean("UseDarkTheme", false))
			setTheme(R.style.BlackTheme);

		setContentView(R.layout.activity_contact);

		DeviceUtils.setupWindow(true, getWindow());

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
		}

		// If nothing is stored yet, these are 0 and "", and they are sent to the server as they
		// are.
		deviceNo = sharedPreferences.getLong("DeviceNo", 0);
		deviceHash = sharedPreferences.getString("DeviceHash", "");

		emailInput = findViewById(R.id.edt_EmailAdress);
		messageInput = findViewById(R.id.edt_Message);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow is handled the same way as the back button.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

}
