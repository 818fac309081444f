/*
 * Checked exception signalling that an SSL socket factory could not be built; it keeps only a
 * message, not the underlying cause.
 */
package eu.selbevik.tunnel.sslfactories;

public class FactoryLoadingException extends Exception {

	public FactoryLoadingException(String msg) {
		super(msg);
	}
}
