/*
 * Backs the settings provider with the app's default shared preferences, and supplies system
 * functions and the network error reply text from the service context.
 */
package com.teltavio.jarvis.home.common.config.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teltavio.jarvis.home.common.config.SettingsProvider;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;
import com.teltavio.jarvis.home.v2.R;

public class PreferenceConfig extends SettingsProvider {

	private Context context;

	public PreferenceConfig(JarvisControlerService context) {
		// The super constructor gets a function provider built from the same service, so system
		// values such as the Wi-Fi SSID are available.
		super(new SystemFunctionProvider(context));

		this.context = context;
	}

	@Override
	protected String readString(String paramName) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(paramName, null);
	}

	@Override
	protected void writeString(String paramName, String value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString(paramName, value);
		// commit writes synchronously, so the value is stored when this method returns.
		edit.commit();
	}

	@Override
	protected Integer readInteger(String paramName) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Integer.MIN_VALUE marks a missing key, so a stored Integer.MIN_VALUE also reads back as
		// null.
		Integer value = settings.getInt(paramName, Integer.MIN_VALUE);
		return value == Integer.MIN_VALUE ? null : value;
	}

	@Override
	protected void writeInteger(String paramName, Integer value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		edit.putInt(paramName, value);
		edit.commit();
	}

	@Override
	protected String defaultErrorMessage() {
		return context.getString(R.string.NetworkProblemReply);
	}

	
}
