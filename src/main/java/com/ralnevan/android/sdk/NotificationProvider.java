package com.ralnevan.android.sdk;

import com.ralnevan.asmack.org.jivesoftware.smack.packet.IQ;
import com.ralnevan.asmack.org.jivesoftware.smack.provider.IQProvider;

import java.io.IOException;
import java.io.StringReader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a NotificationPacket from a notification IQ whose messageContent holds escaped XML parsed
 * in a second pass.
 */
class NotificationProvider implements IQProvider {

	@Override
	public IQ parseIQ(final XmlPullParser parser) throws Exception {
		final NotificationPacket notification = new NotificationPacket();
		boolean done = false;

		// Reads until the closing notification tag; a stream that ends first makes next() throw.
		while (!done) {
			final int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				final String elemName = parser.getName();

				if ("messageContent".equals(elemName)) {
					// nextText returns the element text, which is parsed again as its own document
					// with namespace processing.
					final String payload = parser.nextText();

					final XmlPullParser messageParser = new KXmlParser();
					messageParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
					messageParser.setInput(new StringReader(payload));

					parseMessageContent(messageParser, notification);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("notification".equals(parser.getName())) {
					done = true;
				}
			}
		}

		return notification;
	}

	/**
	 * Reads until a messageXml end tag, so the embedded payload must have that element.
	 */
	public void parseMessageContent(final XmlPullParser parser, final NotificationPacket notification) throws XmlPullParserException, IOException {
		boolean done = false;
		String elemName = null;

		while (!done) {
			final int eventType = parser.next();
			elemName = parser.getName();

			if (eventType == XmlPullParser.START_TAG) {
				if ("notificationId".equals(elemName)) {
					// notificationId text goes into notificationName, not notificationId.
					notification.setNotificationName(parser.nextText());
				}

				if ("promotionSubject".equals(elemName)) {
					notification.setPromotionSubject(parser.nextText());
				}

				// The body also fills the summary.
				if ("promotionBody".equals(elemName)) {
					final String promotionSummary = parser.nextText();
					notification.setPromotionBody(promotionSummary);
					notification.setPromotionSummary(promotionSummary);
				}

				// This if is separate from the chain above; the following else-ifs hang off the
				// groupId test.
				if ("groupId".equals(elemName)) {
					final String groupIdStr = parser.nextText();
					try {
						final int groupId = Integer.parseInt(groupIdStr);
						notification.setGroupId(groupId);
					} catch (final NumberFormatException e) {
						// Non-numeric group IDs still get an integer, though different strings may
						// hash to the same value.
						notification.setGroupId(groupIdStr.hashCode());
					}
				} else if ("onClick".equals(elemName)) {
					parseOnClick(parser, notification);
				} else if ("cpId".equals(elemName)) {
					final String cpId = parser.nextText();
					notification.setCpId(cpId);
				} else if ("showThumbs".equals(elemName)) {
					final boolean showThumbs = Boolean.parseBoolean(parser.nextText());
					notification.setShowThumbs(showThumbs);
				} else if ("locationLat".equals(elemName)) {
					// Malformed coordinates raise NumberFormatException and stop the parse.
					final Double latitude = Double.parseDouble(parser.nextText());
					notification.setLatitude(latitude);
				} else if ("locationLong".equals(elemName)) {
					final Double longitude = Double.parseDouble(parser.nextText());
					notification.setLongitude(longitude);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("messageXml".equals(elemName)) {
					done = true;
				}
			}
		}
	}

	/**
	 * Reads children of onClick until its end tag; unknown children are skipped.
	 */
	public void parseOnClick(final XmlPullParser parser, final NotificationPacket notification) throws XmlPullParserException, IOException {
		boolean done = false;
		String elemName = null;

		while (!done) {
			final int eventType = parser.next();
			elemName = parser.getName();

			if (eventType == XmlPullParser.START_TAG) {
				if ("url".equals(elemName)) {
					final String url = parser.nextText();
					notification.setUrl(url);
				} else if ("component".equals(elemName)) {
					final String component = parser.nextText();
					notification.setComponent(component);
				} else if ("label".equals(elemName)) {
					final String label = parser.nextText();
					notification.setLabel(label);
				} else if ("action".equals(elemName)) {
					final String action = parser.nextText();
					notification.setAction(action);
				} else if ("categories".equals(elemName)) {
					final String categories = parser.nextText();
					notification.setCategories(categories);
				} else if ("data".equals(elemName)) {
					final String data = parser.nextText();
					notification.setData(data);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("onClick".equals(elemName)) {
					done = true;
				}
			}
		}
	}
}
