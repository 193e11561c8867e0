package com.ralnevan.android.sdk;

import com.ralnevan.asmack.org.jivesoftware.smack.packet.IQ;
import com.ralnevan.asmack.org.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

class DeviceStatisticsProvider implements IQProvider {

	/**
	 * Reads until the closing devicestatistics tag, keeping the text of the response element.
	 */
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		final DeviceStatisticsPacket packet = new DeviceStatisticsPacket();

		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if ("response".equals(parser.getName())) {
					packet.setResponse(parser.nextText());
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("devicestatistics".equals(parser.getName())) {
					done = true;
				}
			}
		}
		return packet;
	}
}
