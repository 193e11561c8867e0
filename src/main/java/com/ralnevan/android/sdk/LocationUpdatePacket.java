/*
 * Builds the XMPP IQ child element for a location update, carrying the serialised location data
 * together with version, user agent and hash strings; LocationUpdateProvider fills response from
 * the server's reply.
 */
package com.ralnevan.android.sdk;

import com.ralnevan.asmack.org.jivesoftware.smack.packet.IQ;

import java.util.HashMap;

class LocationUpdatePacket extends IQ {

    private String locationData;
    private String ralnevanVersion;
    private String userAgent;
    private String ralnevanHash;
    private String response;

    public LocationUpdatePacket() {
    }

    public LocationUpdatePacket(String locationData, String ralnevanVersion, String userAgent, String ralnevanHash) {
        this.locationData = locationData;
        this.ralnevanVersion = ralnevanVersion;
        this.userAgent = userAgent;
        this.ralnevanHash = ralnevanHash;
    }

    /**
     * Writes a locationupdate element in its own namespace with one child per field; child order
     * follows HashMap iteration and is not fixed, a null hash, version or user agent becomes an
     * empty self-closing element, and locationData sits in CDATA so its markup is carried as text.
     */
    @Override
    public String a() {

        StringBuilder builder = new StringBuilder();

        HashMap<String, String> p = new HashMap<String, String>();
        p.put("locationData", "<![CDATA[" + this.locationData + "]]>");
        p.put("ralnevanHash", this.ralnevanHash);
        p.put("ralnevanVersion", this.ralnevanVersion);
        p.put("userAgent", this.userAgent);

        builder.append("<").append("locationupdate").append(" xmlns=\"ralnevan:iq:locationupdate\">");

        for (String key : p.keySet()) {
            String value = p.get(key);
            if (value == null) {
                builder.append("<").append(key).append("/>");
            } else {
                builder.append("<").append(key).append(">");
                builder.append(value);
                builder.append("</").append(key).append(">");
            }
        }
        builder.append("</").append("locationupdate").append(">");

        return builder.toString();
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }
}
