/*
 * Empty activity that closes itself three seconds after it is created; Settings starts it after
 * wiping user data.
 */
package com.solnovan.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class SleepMode extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new Handler().postDelayed(this::finish, 3000);
	}
}
