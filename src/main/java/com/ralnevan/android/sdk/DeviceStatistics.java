package com.ralnevan.android.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The device statistics sent to Ralnevan: the apps installed on or removed from the device.
 */
class DeviceStatistics {
	private List<AppInfo> apps = new ArrayList<AppInfo>();

	public void addApp(AppInfo app) {
		apps.add(app);
	}

	public List<AppInfo> getApps() {
		return apps;
	}
}
