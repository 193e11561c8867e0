/*
 * Holds one app's registration state (cp id, validity flag, package name, confirmed and pending
 * user keys) together with its SdkSettings. It maps that state to preference keys suffixed with
 * the app's slot index. load and save use the same key names, so a saved app reads back with the
 * same values. Equality and hashing depend only on the cp id.
 */
package com.ralnevan.android.sdk;

import android.content.SharedPreferences;

class ConfiguredApp {

	private static final String DEFAULT_CP_ID = null;
	private static final String DEFAULT_PACKAGE_NAME = null;
	private static final String DEFAULT_USER_KEY = null;
	private static final String DEFAULT_PENDING_USER_KEY = null;

	private String cpId = DEFAULT_CP_ID;
	/**
	 * Starts true; AppRegistry.mergeSettings ignores an app's settings while this is false.
	 */
	private boolean valid = true;
	private String packageName = DEFAULT_PACKAGE_NAME;
	private String userKey = DEFAULT_USER_KEY;
	private String pendingUserKey = DEFAULT_PENDING_USER_KEY;
	private SdkSettings settings = new SdkSettings();

	/**
	 * Never returns null: each missing key falls back to its default, so an empty slot yields an
	 * app with null strings, valid set to true and default settings.
	 */
	public static ConfiguredApp load(SharedPreferences sharedPreferences, String index) {
		SdkSettings settings = SdkSettings.load(sharedPreferences, index);

		String cpId = DEFAULT_CP_ID;
		boolean valid = true;
		String packageName = DEFAULT_PACKAGE_NAME;
		String userKey = DEFAULT_USER_KEY;
		String pendingUserKey = DEFAULT_PENDING_USER_KEY;

		cpId = sharedPreferences.getString("CP_ID" + index, cpId);
		valid = sharedPreferences.getBoolean("CP_ID_IS_VALID" + index, valid);
		packageName = sharedPreferences.getString("PACKAGE_NAME" + index, packageName);
		userKey = sharedPreferences.getString("USER_KEY" + index, userKey);
		pendingUserKey = sharedPreferences.getString("PENDING_USER_KEY" + index, pendingUserKey);

		ConfiguredApp app = new ConfiguredApp();
		app.setCpId(cpId);
		app.setValid(valid);
		app.setPackageName(packageName);
		app.setUserKey(userKey);
		app.setPendingUserKey(pendingUserKey);
		app.setSettings(settings);
		return app;
	}

	public String getCpId() {
		return cpId;
	}

	/**
	 * Settings are written through the same editor, and both this method and SdkSettings.save
	 * commit it.
	 */
	public void save(SharedPreferences.Editor editor, String index) {
		editor.putString("CP_ID" + index, cpId);
		editor.putBoolean("CP_ID_IS_VALID" + index, valid);
		editor.putString("PACKAGE_NAME" + index, packageName);
		editor.putString("USER_KEY" + index, userKey);
		editor.putString("PENDING_USER_KEY" + index, pendingUserKey);
		getSettings().save(editor, index);
		editor.commit();
	}

	public void setSettings(SdkSettings settings) {
		this.settings = settings;
	}

	public void setCpId(String cpId) {
		this.cpId = cpId;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public boolean isValid() {
		return valid;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public String getUserKey() {
		return userKey;
	}

	/**
	 * @param pendingUserKey the pendingUserKey to set
	 */
	public void setPendingUserKey(String pendingUserKey) {
		this.pendingUserKey = pendingUserKey;
	}

	/**
	 * @return the pendingUserKey
	 */
	public String getPendingUserKey() {
		return pendingUserKey;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ConfiguredApp))
			return false;
		ConfiguredApp conf = (ConfiguredApp) obj;
		// Two apps with null cp ids are equal; one null and one non-null cp id are not.
		if (this.getCpId() == null && conf.getCpId() == null)
			return true;
		return this.getCpId() != null && this.getCpId().equals(conf.getCpId());
	}

	public SdkSettings getSettings() {
		return settings;
	}

	@Override
	public int hashCode() {
		// Uses only the cp id, consistent with equals; a null cp id hashes to 31.
		return (this.getCpId() == null ? 0 : this.getCpId().hashCode()) + 31;
	}

}
