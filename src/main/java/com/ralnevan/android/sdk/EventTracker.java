/*
 * Collects action records per pair of notification id and cp id, and forwards finished records to
 * a StatisticsSender. recordEvent finds or creates the record, adds the action and adjusts its
 * nesting. dispatchNotifications sends only records whose nesting is not positive, then drops them
 * from the tracked list. recordForCpId applies one action to every record of a cp id and
 * dispatches them as one batch.
 */
package com.ralnevan.android.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Events tied to a notification id are only dispatched once the record's view nesting has dropped
 * back to zero; events without a notification id are dispatched immediately. A reboot resets the
 * nesting of a record.
 */
class EventTracker {

	private List<NotificationRecord> entries = new ArrayList<NotificationRecord>();

	/**
	 * Both ids must match, with null matching only null.
	 */
	private NotificationRecord findEntry(String notificationId, String cpId) {
		for (NotificationRecord n : entries) {
			if ((notificationId == null && n.getNotificationId() == null || notificationId != null
					&& notificationId.equals(n.getNotificationId()))
					&& (cpId == null && n.getCpId() == null || cpId != null && cpId.equals(n.getCpId())))
				return n;
		}
		return null;
	}

	private void dumpState() {
		StringBuffer sb = new StringBuffer();
		for (NotificationRecord entry : entries) {
			sb.append("   cp id: ").append(entry.getCpId()).append(" notification id: ").append(entry.getNotificationId())
					.append(" nesting: ").append(entry.getNestingLevel()).append("\n");
			for (ActionRecord record : entry.getActions()) {
				sb.append("      ").append(record.getName()).append(" at time ").append(record.getTimestamp()).append("\n");
			}
		}
	}

	private void recordEvent(String cpId, String notificationId, ActionRecord action, MainService.StatisticsSender sender, boolean dispatch) {
		NotificationRecord entry = findEntry(notificationId, cpId);
		if (entry == null) {
			entry = new NotificationRecord(notificationId, cpId);
			entries.add(entry);
		}
		entry.addAction(action);

		// Example for a notification: view, view, then a terminal action leaves nesting at 1, so
		// the record is held. A second terminal action brings it to 0, and the record is sent with
		// all four actions.
		if (notificationId != null && "view".equals(action.getName()))
			entry.incrementNesting();

		if ("reboot".equals(action.getName())) {
			entry.setNestingLevel(0);
		} else if (notificationId != null && ActionRecord.isTerminalAction(action)) {
			entry.decrementNesting();
		}
		// Records without a notification id are sent after every action, because their nesting is
		// never raised.
		if (dispatch && (notificationId == null || ActionRecord.isTerminalAction(action))) {
			List<NotificationRecord> toSend = new ArrayList<NotificationRecord>();
			toSend.add(entry);
			dispatchNotifications(toSend, sender);
		}
	}

	private void dispatchNotifications(List<NotificationRecord> toSend, MainService.StatisticsSender sender) {
		dumpState();
		// Hold back the records that still have open views
		for (Iterator<NotificationRecord> iterator = toSend.iterator(); iterator.hasNext();) {
			if (iterator.next().getNestingLevel() > 0)
				iterator.remove();
		}
		if (toSend.size() > 0) {
			sender.send(toSend);
			// Sent records are removed, so the next action for the same ids starts a new record.
			for (NotificationRecord b : toSend)
				entries.remove(b);
		}
		dumpState();
	}

	// Dispatch the terminal occurrences unless suppressed by an ongoing View event
	public void recordForCpId(String cpId, ActionRecord record, MainService.StatisticsSender sender) {
		List<NotificationRecord> toSend = new ArrayList<NotificationRecord>();
		// Each matching entry already exists, so the inner recordEvent finds it and never adds to
		// the list being iterated. Dispatch is deferred so that all records for the cp id go out
		// in one call.
		for (NotificationRecord entry : entries) {
			if (cpId != null && cpId.equals(entry.getCpId())) {
				recordEvent(cpId, entry.getNotificationId(), record, sender, false);
				toSend.add(entry);
			}
		}
		if (ActionRecord.isTerminalAction(record)) {
			dispatchNotifications(toSend, sender);
		}
	}

	public void recordEvent(String cpId, String notificationId, ActionRecord action, MainService.StatisticsSender sender) {
		recordEvent(cpId, notificationId, action, sender, true);
	}
}
