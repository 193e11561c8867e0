/*
 * Parses a notificationstatistics IQ reply and keeps only the text of its response element. It
 * reads parser events until the closing notificationstatistics tag, which leaves the parser at
 * that end tag for the caller.
 */
package com.ralnevan.android.sdk;

import com.ralnevan.asmack.org.jivesoftware.smack.packet.IQ;
import com.ralnevan.asmack.org.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

class NotificationStatisticsProvider implements IQProvider {
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		
		final NotificationStatisticsIq request = new NotificationStatisticsIq();
		
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if ("response".equals(parser.getName())) {
					request.setResponse(parser.nextText());
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("notificationstatistics".equals(parser.getName())) {
					done = true;
				}
			}
		}
		return request;
	}
}
