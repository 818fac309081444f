/*
 * Holds the list of tunnel configurations and stores it in a private file in a binary format: a
 * version byte, a debug flag from version 1 on, a count, then each Tunnel's own record. load
 * returns an empty configuration on any IOException, including a missing file. The debug flag is
 * static, so it is shared by all instances.
 */
package eu.selbevik.tunnel;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Configuration extends Vector<Tunnel> {
	
	private static final String CONFIG_FILE = "config_file";

	private static final byte VERSION = 1;

	public static boolean debug;

	public static Configuration load(Context ctx) {
		Configuration configuration;
		try {
			DataInputStream in = new DataInputStream(ctx.openFileInput(CONFIG_FILE));
			configuration = Configuration.read(in);
			in.close();
		} catch (IOException ex) {
			Util.error("error reading config", ex);
			configuration = new Configuration();
		}
		return configuration;
	}

	public void save(Context ctx) {
		try {
			DataOutputStream out = new DataOutputStream(
					ctx.openFileOutput(CONFIG_FILE,
							Context.MODE_PRIVATE));
			save(out);
			out.close();
		} catch (IOException ex) {
			Util.error("error writing config", ex);
		}
	}

	/**
	 * Always writes version 1, so files written by this code are read back through case 1.
	 */
	private void save(DataOutputStream out) throws IOException {
		out.writeByte(VERSION);
		out.writeBoolean(debug);
		out.writeInt(size());
		for (Tunnel cfg : this) {
			cfg.save(out);
		}
	}

	public static Configuration read(DataInputStream in) throws IOException {
		Configuration res = new Configuration();
		// Version 0 files have no debug byte. Any other unknown version reads nothing more and
		// returns an empty configuration.
		int count, version = in.readByte();
		switch (version) {
		case 0:
			count = in.readInt();
			for (int i = 0; i < count; ++i) {
				res.add(Tunnel.load(in));
			}
			break;
		case 1:
			// The stored flag counts only when BuildConfig.DEBUG is true. Since it is false, debug
			// becomes false after every version 1 read.
			debug = in.readBoolean() && BuildConfig.DEBUG;
			count = in.readInt();
			for (int i = 0; i < count; ++i) {
				res.add(Tunnel.load(in));
			}
			break;
		}
		return res;
	}
}
