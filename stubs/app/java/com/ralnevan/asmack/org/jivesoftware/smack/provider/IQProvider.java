package com.ralnevan.asmack.org.jivesoftware.smack.provider;

import com.ralnevan.asmack.org.jivesoftware.smack.packet.IQ;

import org.xmlpull.v1.XmlPullParser;

/** Stand-in for asmack's renamed IQProvider: a Smack 3.2.1 IQ provider giving the renamed IQ. */
public interface IQProvider extends org.jivesoftware.smack.provider.IQProvider {
	IQ parseIQ(XmlPullParser parser) throws Exception;
}
