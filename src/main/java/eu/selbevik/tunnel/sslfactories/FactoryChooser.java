/*
 * Maps a certificate-mode string to one of the socket factory loaders, and falls back to the
 * platform default factory.
 */
package eu.selbevik.tunnel.sslfactories;

import android.content.Context;

import javax.net.ssl.SSLSocketFactory;

public class FactoryChooser {
	
	public static SSLSocketFactory factoryFor(String certMode, Context ctx)
		throws FactoryLoadingException 
	{
		
		// Matching is exact and case-sensitive, so null or any unrecognised mode such as "CACERT"
		// reaches the default below. Only "custom" uses ctx.
		if (certMode != null) {
			if (certMode.equals("gullible"))
				return GullibleFactory.getLoader();
			if (certMode.equals("cacert"))
				return CaCertFactory.getLoader();
			if (certMode.equals("custom"))
				return CustomFactory.getLoader(ctx);
		}
		
		return (SSLSocketFactory)SSLSocketFactory.getDefault(); 
	}
}
