/*
 * Builds an SSLSocketFactory whose trust decisions rest on the certificates in a BKS keystore
 * bundled as a classpath resource. getLoader reads the resource into a KeyStore, passes that to an
 * X509 TrustManagerFactory, and initialises a TLS SSLContext with the resulting trust managers.
 * Only the trust side is customised, and any security or I/O failure is rethrown as
 * FactoryLoadingException.
 */
package eu.selbevik.tunnel.sslfactories;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class CaCertFactory {
    private static final String CERTFILE = "cacert.bks";
    private static final String KEYSTORE_TYPE = "bks";	
    private static final String TRUST_MANAGER = "X509";

    public static SSLSocketFactory getLoader() throws FactoryLoadingException {
        try {
            // The name is relative, so the resource is looked up in the same package directory as
            // this class.
            InputStream KeyStoreIs = CaCertFactory.class.getResourceAsStream(CERTFILE);
            // getResourceAsStream returns null instead of throwing when the resource is missing;
            // raising an IOException here sends that case to the "Cannot read" message below.
            if (KeyStoreIs == null)
                throw new IOException("resource not found");
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            keyStore.load(KeyStoreIs, "changeit".toCharArray());
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.
                    getInstance(TRUST_MANAGER);
            // Only the loaded keystore's certificates become trust anchors; the platform's default
            // CAs are not added.
            trustManagerFactory.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom make the context fall back to the provider
            // defaults.
            context.init(null, trustManagerFactory.getTrustManagers(), null);
            return context.getSocketFactory();
		}
        catch (GeneralSecurityException ex) {
            throw new FactoryLoadingException(ex.getMessage());
		}
        catch (IOException ex) {
            throw new FactoryLoadingException("Cannot read internal CACert? " +
                    ex.getMessage());
		}
	}
}
