package com.ralnevan.android.sdk;

import com.ralnevan.asmack.org.jivesoftware.smack.packet.IQ;

import java.io.IOException;
import java.io.StringWriter;

import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlSerializer;

/**
 * <devicestatistics xmlns="ralnevan:iq:devicestatistics">
 *   <app><packageName></packageName><installed></installed>...</app>    (one per app)
 * </devicestatistics>
 *
 * <devicestatistics xmlns="ralnevan:iq:devicestatistics">
 *   <response></response>
 * </devicestatistics>
 */
class DeviceStatisticsPacket extends IQ {
	private static final String NAMESPACE = "ralnevan:iq:devicestatistics";

	private DeviceStatistics statistics;
	private String response;

	public DeviceStatisticsPacket() {
	}

	public DeviceStatisticsPacket(DeviceStatistics statistics) {
		this.statistics = statistics;
	}

	/**
	 * Child element of this IQ, one app element per app written by AppInfo.writeXml.
	 */
	@Override
	public String a() {
		StringWriter writer = new StringWriter();
		try {
			XmlSerializer serializer = new KXmlSerializer();
			serializer.setOutput(writer);
			serializer.setPrefix("", NAMESPACE);
			serializer.startTag(NAMESPACE, "devicestatistics");
			if (statistics != null) {
				for (AppInfo app : statistics.getApps())
					app.writeXml(serializer, NAMESPACE);
			}
			serializer.endTag(NAMESPACE, "devicestatistics");
			serializer.flush();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return writer.toString();
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getResponse() {
		return response;
	}
}
