/*
 * Builds a TLS socket factory whose trust manager accepts every client and server certificate
 * chain without inspecting it. One static trust manager is shared by every context that getLoader
 * creates. Any GeneralSecurityException from creating or initialising the context is rethrown as
 * FactoryLoadingException, which carries only the original message.
 */
package eu.selbevik.tunnel.sslfactories;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts every server certificate chain.
 */
public class GullibleFactory {

    private static final TrustManager GULLIBLE = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            // An empty array means the manager names no acceptable issuers.
            return new X509Certificate[0];
        }
    };

    public static SSLSocketFactory getLoader() throws FactoryLoadingException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null random source leave those parts to the platform
            // defaults.
            context.init(null, new TrustManager[] { GULLIBLE }, null);
            return context.getSocketFactory();
        }
        catch (GeneralSecurityException ex) {
            throw new FactoryLoadingException(ex.getMessage());
        }
    }
}
