/*
 * Narrows the cipher suites enabled on an SSLSocket using regex filters. A filter keeps a suite
 * only if the suite matches every whitelist pattern and no blacklist pattern. filterSuites runs
 * the socket's currently enabled suites through the filters in order, each working on the previous
 * output, and writes the survivors back. The three presets drop NULL-encryption suites, keep only
 * AES suites, or keep only DHE/ECDHE key exchange.
 */
package eu.selbevik.tunnel.suitefilter;

import java.util.Vector;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;

public class SSLSuiteFilter {

	/**
	 * matches() needs the whole name to match, hence the surrounding .*; for example,
	 * SSL_RSA_WITH_NULL_MD5 is removed.
	 */
	public static final SSLSuiteFilter revertDegration = 
		new SSLSuiteFilter(null, new Pattern[] {
				Pattern.compile(".*_NULL_.*")
		});
	
	/**
	 * Accepts AES, AES128 or AES256 between underscores; for example, TLS_RSA_WITH_AES_128_CBC_SHA
	 * passes through "_AES_".
	 */
	public static final SSLSuiteFilter forceAES = 
			new SSLSuiteFilter(new Pattern[] {
					Pattern.compile(".*_AES(128|256)?_.*")
			}, null);
	
	/**
	 * TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 passes, but TLS_RSA_WITH_AES_128_CBC_SHA does not.
	 */
	public static final SSLSuiteFilter forcePFS = 
			new SSLSuiteFilter(new Pattern[] {
					Pattern.compile(".*_(EC)?DHE_.*")
			}, null);
	
	/**
	 * Filter cipher suites based on list of filters
	 * @param socket
	 * @param filters
	 */
	public static void filterSuites(SSLSocket socket, Vector<SSLSuiteFilter> filters) {
		String[] suites = socket.getEnabledCipherSuites();
		// convert to vector
		Vector<String> sv = new Vector<String>();
		for (String s : suites) sv.add(s);
		// apply filter
		for (SSLSuiteFilter f : filters) sv = f.filter(sv);
		// If the filters reject every suite, an empty array is set.
		socket.setEnabledCipherSuites(sv.toArray(new String[0]));
	}
	
	Pattern[] whitelist;
	Pattern[] blacklist;
	
	/**
	 * Either array may be null to skip that check; with both null, every suite passes.
	 */
	public SSLSuiteFilter(Pattern[] whitelist, Pattern[] blacklist){
		this.whitelist = whitelist; // all that match
		this.blacklist = blacklist; // none that match
		
	}
	
	public Vector<String> filter(Vector<String> suites) {
		Vector<String> res = new Vector<String>();
		for (String suite : suites)
			if (this.good(suite))
				res.add(suite);
		return res;
	}
	
	public boolean good(String suite) {
		// whitelist
		if (this.whitelist != null) {
			// Several whitelist patterns combine with AND, not OR, and an empty array accepts
			// everything.
			for (Pattern w : this.whitelist)
				if (!(w.matcher(suite).matches()))
					return false;
		}
		// blacklist
		if (this.blacklist != null) {
			for ( Pattern b : this.blacklist) {
				if (b.matcher(suite).matches()) return false;
			}
		}
		// all tests passed - good
		return true;

	}
	
}
