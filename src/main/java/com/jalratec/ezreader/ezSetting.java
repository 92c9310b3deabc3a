package com.jalratec.ezreader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ezreader.free.R;

/**
 * Settings screen over the default shared preferences that mainwin reads: detect_idle,
 * low_battery_remind and background.
 */
public class ezSetting extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences from R.xml.setting save themselves to the default shared preferences, so
		// no save step follows.
		addPreferencesFromResource(R.xml.setting);
	}
}
