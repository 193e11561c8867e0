/*
 * Carries pending notification records to the server as one XML string. buildNotificationsXml
 * renders each record with its ids and its list of actions, and a() wraps that string in CDATA
 * inside a notificationstatistics element. When a reply of this type arrives, the provider class
 * fills in only the response field.
 */
package com.ralnevan.android.sdk;

import com.ralnevan.asmack.org.jivesoftware.smack.packet.IQ;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class NotificationStatisticsIq extends IQ {

	private List<NotificationRecord> notifications;

	public NotificationStatisticsIq() {
		super();
	}

	public NotificationStatisticsIq(List<NotificationRecord> notifications) {
		this.notifications = notifications;
	}

	private String buildNotificationsXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<").append("notificationStatistics")
				.append(">");
		for (NotificationRecord n : notifications) {
			sb.append("<").append("notification")
					.append(">");

			final String cpId = n.getCpId();
			final String id = n.getNotificationId();
			final List<ActionRecord> actions = n.getActions();

			// A null id is still written, as an empty element such as <cpId/>. The HashMap's order
			// decides whether cpId or id comes first.
			Map<String, String> elements = new HashMap<String, String>();
			elements.put("cpId", cpId);
			elements.put("id", id);

			for (String key : elements.keySet()) {
				String value = elements.get(key);
				if (value == null) {
					sb.append("<").append(key).append("/>");
				} else {
					sb.append("<").append(key).append(">");
					sb.append(value);
					sb.append("</").append(key).append(">");
				}
			}

			sb.append("<").append("actions")
					.append(">");
			for (ActionRecord action : actions) {
				sb.append("<").append("action")
						.append(">");

				sb.append("<").append("name")
						.append(">");
				// StringBuilder appends a null name as the text null.
				sb.append(action.getName());
				sb.append("</").append("name")
						.append(">");

				String actionClass = action.getActionClass();

				// The class element is written only when the class has non-whitespace text, so a
				// null, empty or blank class is left out.
				if (actionClass != null && !"".equals(actionClass.trim())) {
					sb.append("<")
							.append("class")
							.append(">");
					sb.append(actionClass);
					sb.append("</")
							.append("class")
							.append(">");

				}

				sb.append("<").append("timestamp")
						.append(">");
				sb.append(action.getTimestamp());
				sb.append("</")
						.append("timestamp")
						.append(">");
				sb.append("</").append("action")
						.append(">");
			}
			sb.append("</").append("actions")
					.append(">");
			sb.append("</").append("notification")
					.append(">");
		}
		sb.append("</").append("notificationStatistics")
				.append(">");
		return sb.toString();
	}

	/**
	 * Child element of this IQ, carrying the statistics as CDATA.
	 */
	@Override
	public String a() {
		// Because of the CDATA wrapper, the inner tags reach the server as the text of the outer
		// element rather than as child elements.
		String cdata = "<![CDATA[" + buildNotificationsXml() + "]]>";
		return "<notificationstatistics xmlns=\"ralnevan:iq:notificationstatistics\">"
				+ cdata + "</notificationstatistics>";
	}

	private String response;

	public void setResponse(String response) {
		this.response = response;
	}
}
