/*
 * Reads a registration response by pulling parser events until the closing registration tag,
 * copying the success flag, error code and error message into a new RegistrationIq.
 */
package com.ralnevan.android.sdk;

import com.ralnevan.asmack.org.jivesoftware.smack.packet.IQ;
import com.ralnevan.asmack.org.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

class RegistrationIqProvider implements IQProvider {
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		RegistrationIq registrationIq = new RegistrationIq();
		boolean done = false;
		int eventType;
		while (!done) {
			eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if ("registrationSuccesful".equals(parser.getName()))
					registrationIq.setSuccessful(Boolean.parseBoolean(parser.nextText()));
				if ("errorCode".equals(parser.getName()))
					registrationIq.setErrorCode(Integer.parseInt(parser.nextText()));
				if ("errorMessage".equals(parser.getName())) {
					String errorMessage = parser.nextText();
					// A blank message becomes null, so UserKeyRegistrar does not treat whitespace
					// as a final error.
					if (errorMessage != null) {
						errorMessage = errorMessage.trim();
						if (errorMessage.length() <= 0)
							errorMessage = null;
					}
					registrationIq.setErrorMessage(errorMessage);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("registration".equals(parser.getName())) {
					done = true;
				}
			}
		}

		return registrationIq;
	}
}
