package com.ralnevan.asmack.sasl;

import com.ralnevan.asmack.org.apache.harmony.javax.security.auth.callback.CallbackHandler;
import com.ralnevan.asmack.org.apache.harmony.javax.security.sasl.SaslClient;
import com.ralnevan.asmack.org.apache.harmony.javax.security.sasl.SaslException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 * This class supplies a <code>SaslClientFactory</code> instance.
 */
public class SaslClients {

    /**
     * Creates an implementation of a <code>SaslClient</code>.
     * 
     * @param mechanismNames
     *            the specified mechanisms.
     * @param authorizationId
     *            the authorization ID.
     * @param protocol
     *            the protocol.
     * @param serverName
     *            the server's name.
     * @param props
     *            the set of properties that the client requires.
     * @param cbh
     *            the callback handler.
     * @return A <code>SaslClient</code> instance, or <code>null</code> if
     *         none of the mechanisms is supported.
     * @throws SaslException
     *             if failed to create the <code>SaslClient</code> instance.
     */
    public static SaslClient createSaslClient(String[] mechanismNames,
            String authorizationId, String protocol, String serverName,
            Map<String, ?> props, CallbackHandler cbh) throws SaslException {
        // The message is a resource key, not readable text.
        if (mechanismNames == null) {
            throw new NullPointerException("auth.33"); //$NON-NLS-1$
        }
        // The enumeration always holds exactly one factory, which is cast straight to its concrete
        // type.
        PlainAndDigestSaslFactory sf = (PlainAndDigestSaslFactory)getSaslClientFactories().nextElement();
        String[] mechs = sf.getMechanismNames(null);
        boolean found = false;
        if(mechs != null){
            // Checks that at least one requested mechanism is PLAIN or DIGEST-MD5; the inner break
            // only leaves the inner loop.
            for (int i = 0; i < mechs.length; i++) {
                for (int j = 0; j < mechanismNames.length; j++) {
                    if(mechs[i].equals(mechanismNames[j])){
                        found = true;
                        break;
                    }
                }
            }
        }
        if(found){
            // Gets the whole requested list; the factory picks the first mechanism it supports.
            return sf.createSaslClient(mechanismNames, authorizationId, protocol, serverName, props, cbh);
        }
        return null;
    }

    /**
     * Returns a list of factory for the SASL client.
     * 
     * @return A list of factory for the SASL client.
     */
    public static Enumeration<PlainAndDigestSaslFactory> getSaslClientFactories() {
        // A fresh factory is created on every call; the values in the table are only placeholders.
        Hashtable<PlainAndDigestSaslFactory, Object> factories = new Hashtable<PlainAndDigestSaslFactory, Object>();
        factories.put(new PlainAndDigestSaslFactory(), new Object());
        return factories.keys();
    }
}
