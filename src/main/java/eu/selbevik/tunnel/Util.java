/*
 * Static helpers: checking through ActivityManager whether AppService runs, logging that is gated
 * by Configuration.debug, formatting a SHA-1 fingerprint and reading a stream to its end.
 */
package eu.selbevik.tunnel;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class Util {

    private static final String SERVICE_NAME = AppService.class.getName();

    public static boolean serviceRunning(Context ctx) {
	ActivityManager manager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
	boolean running = false;
	// Integer.MAX_VALUE asks for every running service; a match is by fully qualified class name.
	List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
	for (int i = 0; i < services.size(); i++) {
	    ComponentName name = services.get(i).service;
	    if (SERVICE_NAME.equals(name.getClassName())) {
		running = true;
		break;
	    }
	}
	return running;
    }
    
    public static void debug(String message) {
        if (Configuration.debug) {
            Log.d("tunnel", message);
        }
    }

    /**
     * Like debug(), errors are logged only when Configuration.debug is set.
     */
    public static void error(String message) {
        if (Configuration.debug) {
            Log.e("tunnel", message);
        }
    }

    public static void error(String message, Throwable ex) {
        if (Configuration.debug) {
            Log.e("tunnel", message, ex);
        }
    }

    /**
     * Formats the 20-byte digest as uppercase hex pairs joined by colons, 59 characters in all,
     * e.g. bytes 0x0A, 0xFF become "0A:FF"; returns "?" if the platform lacks SHA1.
     */
    public static String sha1(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            byte[] hash = digest.digest(data);
            StringBuilder buf = new StringBuilder();
            String sep = "";
            for (byte b : hash) {
                buf.append(sep).append(String.format("%02X", b & 0xff));
                sep = ":";
            }
            return buf.toString();
        } catch(NoSuchAlgorithmException e) {
	    Log.e("tunnel", "should never happen!", e);
	}
	return "?";
    }

    /**
     * Collects everything in 4096-byte reads; a read returning 0 or -1 ends the loop, so an empty
     * stream yields an empty array.
     */
    public static byte[] readAll(InputStream is) throws IOException {
	ByteArrayOutputStream tmp = new ByteArrayOutputStream();
	byte[] buf = new byte[4096];
	for (;;) {
	    int read = is.read(buf, 0, buf.length);
	    if (read > 0) {
		tmp.write(buf, 0, read);
	    }
	    else {
		break;
	    }
	}
	return tmp.toByteArray();
    }
}
