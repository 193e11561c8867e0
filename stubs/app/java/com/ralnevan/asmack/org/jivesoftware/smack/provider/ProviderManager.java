package com.ralnevan.asmack.org.jivesoftware.smack.provider;

/** Stand-in for asmack's renamed ProviderManager: registers on Smack 3.2.1's ProviderManager. */
public class ProviderManager {
	private static final ProviderManager INSTANCE = new ProviderManager();

	/** The shared instance. */
	public static ProviderManager a() {
		return INSTANCE;
	}

	/** Adds the provider of IQs whose child is elementName in namespace. */
	public void a(String elementName, String namespace, IQProvider provider) {
		org.jivesoftware.smack.provider.ProviderManager.getInstance().addIQProvider(elementName, namespace, provider);
	}
}
