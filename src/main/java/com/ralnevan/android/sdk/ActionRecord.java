/*
 * Holds one user action on a notification: its name, its class and its timestamp. It is copied
 * into and out of an Android Bundle under keys that end with a tag the caller supplies, so several
 * records can share one Bundle without their keys colliding.
 */
package com.ralnevan.android.sdk;

import android.os.Bundle;

class ActionRecord {

	private String name;
	private long timestamp;
	private String actionClass;

	public ActionRecord() {
		super();
	}

	/**
	 * The terminal names are clear, view, close and reboot, matched exactly and case-sensitively.
	 * A null name is never terminal, but the record itself must not be null.
	 */
	static boolean isTerminalAction(ActionRecord lastAction) {
		return ("clear".equals(lastAction.getName())
				|| "view".equals(lastAction.getName())
				|| "close".equals(lastAction.getName()) || "reboot"
					.equals(lastAction.getName()));
	}

	public ActionRecord readFromBundle(Bundle b, String tag) {
		name = b.getString("ACTION_NAME" + tag);
		actionClass = b.getString("ACTION_CLASS" + tag);
		timestamp = b.getLong("ACTION_TIMESTAMP" + tag);

		return this;
	}

	public String getName() {
		return name;
	}

	public void setTimestamp(long currentTimeMillis) {
		timestamp = currentTimeMillis;
	}

	public void setName(String string) {
		name = string;
	}

	public String getActionClass() {
		return actionClass;
	}

	public void writeToBundle(Bundle b, String tag) {
		b.putString("ACTION_NAME" + tag, name);
		b.putString("ACTION_CLASS" + tag, actionClass);
		b.putLong("ACTION_TIMESTAMP" + tag, timestamp);
	}

	public void setActionClass(String string) {
		actionClass = string;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
