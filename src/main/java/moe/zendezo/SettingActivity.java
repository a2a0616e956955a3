/*
 * Shows one switch for the remove_ads key, read through Settings and false when unset. Each toggle
 * is saved at once into the same preferences file.
 */
package moe.zendezo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.CompoundButton;

import moe.zendezo.content.Settings;

/**
 * The download settings the app reads: whether a playlist's ad segments are left out by default.
 */
public class SettingActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_setting);
		CompoundButton removeAds = findViewById(R.id.remove_ads);
		removeAds.setChecked(Settings.getAsBoolean(this, "remove_ads", false));
		removeAds.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Writes to the file that Settings reads; apply writes to disk in the background.
		getSharedPreferences(Settings.NAME, Context.MODE_PRIVATE).edit().putBoolean("remove_ads", isChecked).apply();
	}
}
