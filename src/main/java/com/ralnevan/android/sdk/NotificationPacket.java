package com.ralnevan.android.sdk;

import com.ralnevan.asmack.org.jivesoftware.smack.packet.IQ;

/**
 * This class provides a Java representation of a notification object.
 * 
 */
class NotificationPacket extends IQ {
	/**
	 * Fields filled by NotificationProvider from the message content; all but showThumbs stay null
	 * when absent.
	 */
	private String notificationId;
	private String notificationName;
	private String promotionSubject;
	private String promotionBody;
	private String promotionSummary;
	/**
	 * Either the parsed integer or the hash of the text when it is not a number.
	 */
	private Integer groupId;
	private String cpId;
	private boolean showThumbs = false;
	private String url;
	private String component;
	private String label;
	private String action;
	private String categories;
	private String data;
	/**
	 * Boxed so that a missing location can be told apart from zero.
	 */
	private Double latitude;
	private Double longitude;

	public NotificationPacket() {
	}

	public void setNotificationId(final String notificationId) {
		this.notificationId = notificationId;
	}

	public String getNotificationId() {
		return notificationId;
	}

	public void setNotificationName(final String notificationName) {
		this.notificationName = notificationName;
	}

	public String getNotificationName() {
		return notificationName;
	}

	public void setPromotionSubject(final String promotionSubject) {
		this.promotionSubject = promotionSubject;
	}

	public String getPromotionSubject() {
		return promotionSubject;
	}

	public void setPromotionBody(final String body) {
		promotionBody = body;
	}

	public String getPromotionBody() {
		return promotionBody;
	}

	public void setPromotionSummary(final String summary) {
		promotionSummary = summary;
	}

	public String getPromotionSummary() {
		return promotionSummary;
	}

	public void setCpId(final String cpId) {
		this.cpId = cpId;
	}

	public String getCpId() {
		return cpId;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setComponent(final String component) {
		this.component = component;
	}

	public String getComponent() {
		return component;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setAction(final String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public void setCategories(final String categories) {
		this.categories = categories;
	}

	public String getCategories() {
		return categories;
	}

	public void setData(final String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}

	public void setLatitude(final Double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(final Double longitude) {
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setGroupId(final Integer groupId) {
		this.groupId = groupId;
	}

	public Integer getGroupId() {
		return groupId;
	}

	// Builds the child element XML of this IQ.
	@Override
	public String a() {
		final StringBuilder buf = new StringBuilder();
		// Element name and namespace have to match what NotificationProvider looks for when
		// reading this packet.
		buf.append("<").append("notification").append(" xmlns=\"").append("ralnevan:iq:notification").append("\">");
		if (notificationId != null) {
			buf.append("<notificationId>").append(getNotificationId()).append("</notificationId>");
		}
		// Trailing space after the closing tag is part of the output.
		buf.append("</").append("notification").append("> ");
		return buf.toString();
	}

	public void setShowThumbs(final boolean showThumbs) {
		this.showThumbs = showThumbs;
	}

	public boolean getShowThumbs() {
		return showThumbs;
	}
}
