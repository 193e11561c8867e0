package com.ralnevan.asmack.sasl;

import com.ralnevan.asmack.org.apache.harmony.javax.security.auth.callback.CallbackHandler;
import com.ralnevan.asmack.org.apache.harmony.javax.security.sasl.SaslClient;
import com.ralnevan.asmack.org.apache.harmony.javax.security.sasl.SaslClientFactory;
import com.ralnevan.asmack.org.apache.harmony.javax.security.sasl.SaslException;

import java.util.Map;

/**
 * Handles PLAIN and DIGEST-MD5 only.
 */
public class PlainAndDigestSaslFactory implements SaslClientFactory {

    @Override
    public SaslClient createSaslClient(String[] mechanisms,
            String authorizationId, String protocol, String serverName, Map<String, ?> props,
            CallbackHandler cbh) throws SaslException {
        SaslClient client = null;
        // Order of the requested list decides the mechanism; null comes back when neither name is
        // present.
        for (String element : mechanisms) {
            if("PLAIN".equals(element)){
                client = new com.ralnevan.asmack.org.apache.a.a.a.a.a(authorizationId, cbh);
                break;
            } else if("DIGEST-MD5".equals(element)) {
                client = com.ralnevan.asmack.com.a.a.a.b.a(authorizationId, protocol, serverName, props, cbh);
                break;
            }
        }
        return client;
    }

    @Override
    public String[] getMechanismNames(Map<String, ?> props) {
        // A new array each call, so callers can change it freely; props are ignored.
        return new String[] {"PLAIN", "DIGEST-MD5"};
    }
}
