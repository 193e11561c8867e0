/*
 * Tracks the actions taken on one notification, identified by a notification id and a cp id,
 * together with a nesting counter. Actions are appended through addAction, which stops the list
 * growing after a terminal action unless the nesting is above zero. The whole record round-trips
 * through a Bundle, and each action gets keys derived from the record's tag.
 */
package com.ralnevan.android.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

class NotificationRecord {

	private List<ActionRecord> actions = new ArrayList<ActionRecord>();
	private String cpId;
	private int nestingLevel = 0;
	private String notificationId;

	public NotificationRecord() {
		super();
	}

	public NotificationRecord(String notificationId, String cpId) {
		this.notificationId = notificationId;
		this.cpId = cpId;
	}

	public NotificationRecord readFromBundle(Bundle b, String tag) {
		notificationId = b.getString("NOTIFICATION_ID" + tag);
		cpId = b.getString("CP_ID" + tag);
		nestingLevel = b.getInt("NESTING_LEVEL" + tag);
		// Clearing first lets a record be reused; without it, actions already held would stay in
		// front of the ones read here.
		actions.clear();

		int sz = b.getInt("ACTION_LIST_SIZE" + tag);
		for (int i = 0; i < sz; ++i) {
			// Action keys extend the record's tag with -index, matching writeToBundle; for
			// example, tag 3 gives actions tagged 3-0 and 3-1.
			ActionRecord a = new ActionRecord()
					.readFromBundle(b, tag + "-" + i);
			actions.add(a);
		}
		return this;
	}

	public String getNotificationId() {
		return notificationId;
	}

	public void setNestingLevel(int i) {
		nestingLevel = i;
	}

	public void addAction(ActionRecord actionRecord) {
		ActionRecord last = null;
		int nActions = actions.size();
		// For example, after a view action a later close is dropped at nesting 0 but kept at
		// nesting 1.
		if (nActions > 0) {
			last = actions.get(nActions - 1);
		}

		// If the last action is terminal, don't add another one
		// unless we are in a nesting condition
		if (last == null
				|| !ActionRecord.isTerminalAction(last)
				|| (nestingLevel > 0)) {
			actions.add(actionRecord);
		}
	}

	public String getCpId() {
		return cpId;
	}

	public void writeToBundle(Bundle b, String tag) {
		b.putString("NOTIFICATION_ID" + tag, notificationId);
		b.putString("CP_ID" + tag, cpId);
		b.putInt("NESTING_LEVEL" + tag, nestingLevel);

		int sz = actions.size();
		b.putInt("ACTION_LIST_SIZE" + tag, sz);
		for (int i = 0; i < sz; ++i) {
			ActionRecord a = actions.get(i);
			a.writeToBundle(b, tag + "-" + i);
		}
	}

	public int getNestingLevel() {
		return nestingLevel;
	}

	/**
	 * Nothing bounds the counter, so extra decrements can push it below zero, and addAction treats
	 * any value of zero or less as not nested.
	 */
	public void incrementNesting() {
		nestingLevel++;
	}

	public void decrementNesting() {
		nestingLevel--;
	}

	public List<ActionRecord> getActions() {
		return actions;
	}
}
