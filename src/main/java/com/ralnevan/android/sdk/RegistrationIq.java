/*
 * Represents the registration IQ exchanged with the server. The five-argument constructor fills
 * the request fields that a() serializes. The no-argument constructor makes an empty instance
 * whose result fields the parser fills from the response.
 */
package com.ralnevan.android.sdk;

import com.ralnevan.asmack.org.jivesoftware.smack.packet.IQ;

import java.util.HashMap;

/**
 * <registration xmlns="ralnevan:iq:registration">
 *	  <cpId></cpId>
 *	  <userKey></userKey>
 *	  <deviceId></deviceId>
 *	  <gmtOffset></gmtOffset>
 *   <serviceRelocation>true</serviceRelocation>    (only sent when set)
 * </registration>
 *
 * <registration xmlns="ralnevan:iq:registration">
 *	  <registrationSuccesful>true|false</registrationSuccesful>
 *	  <errorCode></errorCode>
 *	  <errorMessage></errorMessage>
 * </registration>
 */
class RegistrationIq extends IQ {
	private String cpId;
	private String userKey;
	private String deviceId;
	private Integer gmtOffset;
	private boolean serviceRelocation;
	/**
	 * Result fields, filled from the response by RegistrationIqProvider rather than sent.
	 */
	private boolean successful;
	private int errorCode;
	private String errorMessage;

	public RegistrationIq() {
	}

	public RegistrationIq(String cpId, String userKey, String deviceId, Integer gmtOffset, boolean serviceRelocation) {
		this.cpId = cpId;
		this.userKey = userKey;
		this.deviceId = deviceId;
		this.gmtOffset = gmtOffset;
		this.serviceRelocation = serviceRelocation;
	}

	@Override
	public String a() {
		StringBuilder sb = new StringBuilder();

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("cpId", cpId);
		map.put("userKey", userKey);
		map.put("deviceId", deviceId);
		map.put("gmtOffset", Integer.toString(gmtOffset));
		// When false the element is left out entirely rather than sent as false.
		if (serviceRelocation)
			map.put("serviceRelocation", Boolean.toString(serviceRelocation));
		sb.append("<registration xmlns=\"ralnevan:iq:registration\">");
		for (String key : map.keySet()) {
			String value = map.get(key);
			if (value == null) {
				sb.append("<").append(key).append("/>");
			} else {
				sb.append("<").append(key).append(">");
				sb.append(value);
				sb.append("</").append(key).append(">");
			}
		}
		sb.append("</registration>");

		return sb.toString();
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
