/*
 * Describes one installed or removed app and writes it as an app element through an XmlSerializer.
 * Times use -1 to mean unset, and values that are unset produce no child element, so the output
 * carries only the facts that are known.
 */
package com.ralnevan.android.sdk;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

class AppInfo {

	/**
	 * Stays -1 until setInstalledTime is called, and while it is -1 writeXml writes no installed
	 * element.
	 */
	private long installedTime = -1L;
	private long uninstalledTime = -1L;
	private boolean usingRalnevanSdk = false;
	private String title;
	private String packageName;
	private Integer sdkVersion;
	private String version;

	public String getPackageName() {
		return packageName;
	}

	public void setInstalledTime(long installedTime) {
		this.installedTime = installedTime;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Child elements whose value is null are omitted, and so is isUsingRalnevanSDK when false.
	 * HashMap iteration means the child order is not fixed.
	 */
	public void writeXml(XmlSerializer serializer, String ns)
			throws IllegalArgumentException, IllegalStateException, IOException {

		// Writes one complete app element and leaves the serializer open, so the caller owns the
		// enclosing document and any sibling elements.
		serializer.startTag(ns, "app");

		Map<String, String> elements = new HashMap<String, String>();
		elements.put("title", title);
		elements.put("packageName", packageName);
		elements.put("version", version);
		elements.put("installed",
				(installedTime == -1L ? null : Long.toString(installedTime)));
		elements.put(
				"uninstalled",
				(uninstalledTime == -1L ? null : Long.toString(uninstalledTime)));
		elements.put("isUsingRalnevanSDK", (usingRalnevanSdk == false ? null
				: Boolean.toString(usingRalnevanSdk)));
		// sdkVersion is boxed, so null rather than -1 marks it as unset.
		elements.put("sdkVersion", (sdkVersion == null ? null : Integer
				.toString(sdkVersion)));

		for (String key : elements.keySet()) {
			String value = elements.get(key);
			if (value != null) {
				serializer.startTag(ns, key);
				serializer.text(value);
				serializer.endTag(ns, key);
			}
		}
		serializer.endTag(ns, "app");
	}

	public void setUninstalledTime(long uninstalledTime) {
		this.uninstalledTime = uninstalledTime;
	}
}
