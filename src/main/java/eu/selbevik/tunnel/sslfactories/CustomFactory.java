/*
 * Builds the same keystore-to-SSLSocketFactory chain as the bundled CA variant, but reads the BKS
 * keystore stream from CertsActicity.getStore for the given Android Context. Security and I/O
 * failures both become FactoryLoadingException, which carries only the original message.
 */
package eu.selbevik.tunnel.sslfactories;

import android.content.Context;

import eu.selbevik.tunnel.CertsActicity;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class CustomFactory {
	
	private static final String KEYSTORE_TYPE = "bks";	
	private static final String TRUST_MANAGER = "X509";

	public static SSLSocketFactory getLoader(Context ctx) throws FactoryLoadingException {
		try {
			InputStream KeyStoreIs = CertsActicity.getStore(ctx);
			KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
			// The password must match the one the store was written with; a wrong one surfaces as
			// an IOException.
			keyStore.load(KeyStoreIs,"changeit".toCharArray());
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.
					getInstance(TRUST_MANAGER);
			// Only the certificates in this store are trusted, not the platform's default CAs.
			trustManagerFactory.init(keyStore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trustManagerFactory.getTrustManagers(), null);
			return context.getSocketFactory();
		} 
		catch(GeneralSecurityException e) {
			throw new FactoryLoadingException(e.getMessage());
		}
		catch(IOException e) {
			throw new FactoryLoadingException(e.getMessage());
		}
	}
}
