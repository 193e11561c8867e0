/*
 * Parses a locationupdate IQ reply into a LocationUpdatePacket, keeping only the text of response
 * elements.
 */
package com.ralnevan.android.sdk;

import com.ralnevan.asmack.org.jivesoftware.smack.packet.IQ;
import com.ralnevan.asmack.org.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

class LocationUpdateProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        LocationUpdatePacket lp = new LocationUpdatePacket();

        boolean done = false;

        // Reads events until the closing locationupdate tag; if several response elements appear,
        // the last one's text is kept.
        while (!done) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("response".equals(name)) {
                    lp.setResponse(parser.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("locationupdate".equals(parser.getName())) {
                    done = true;
                }
            }
        }
        return lp;
    }
}
