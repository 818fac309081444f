package eu.selbevik.tunnel;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
