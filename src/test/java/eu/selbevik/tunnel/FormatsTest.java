/*
 * Checks the binary formats that tunnels and configurations are read from, the Parcel round trip
 * of a tunnel, and the Util helpers. The tunnel helper writes a version byte, name, host, remote
 * port, local port and certificate mode, followed by as many boolean flags as the caller passes.
 */
package eu.selbevik.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatsTest {

	static DataInputStream in(ByteArrayOutputStream b) {
		return new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
	}

	/** A tunnel as the given version writes it, with its flags. */
	static void tunnel(DataOutputStream out, int version, boolean... flags) throws IOException {
		out.writeByte(version);
		out.writeUTF("n");
		out.writeUTF("h");
		out.writeInt(443);
		out.writeInt(10001);
		out.writeUTF("cacert");
		for (boolean f : flags) out.writeBoolean(f);
	}

	static ByteArrayOutputStream bytes(int version, boolean... flags) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		tunnel(new DataOutputStream(b), version, flags);
		return b;
	}

	static String load(int version, boolean... flags) throws IOException {
		return Tunnel.load(in(bytes(version, flags))).toString();
	}

	@Test
	public void tunnelReadsEveryVersionAndTravelsAsParcel() throws Exception {
		// Traced from these strings, the flags read are AES, then non-degradation, then PFS.
		// Absent flags default to NDeg and PFS on and AES off. For example, version 2 with true,
		// false gives AES and PFS without NDeg, and version 3 with true, false, false gives AES
		// alone.
		assertEquals("10001 -> h:443 (cacert) NDeg PFS", load(0));
		assertEquals("10001 -> h:443 (cacert) NDeg AES PFS", load(1, true));
		assertEquals("10001 -> h:443 (cacert) AES PFS", load(2, true, false));
		assertEquals("10001 -> h:443 (cacert) AES", load(3, true, false, false));
		// For unknown version 9, the fields come back unset: local port 10000, null host, port 0,
		// null mode, with NDeg on.
		assertEquals("10000 -> null:0 (null) NDeg", load(9));

		Tunnel t = Tunnel.load(in(bytes(3, true, true, true)));
		Parcel p = Parcel.obtain();
		t.writeToParcel(p, 0);
		// The read position must be reset to 0 before the Parcel can be read back from the start.
		p.setDataPosition(0);
		Tunnel back = Tunnel.CREATOR.createFromParcel(p);
		assertEquals("n", back.name);
		assertEquals(t.toString(), back.toString());
	}

	@Test
	public void configurationReadsEveryVersion() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// A version 0 configuration is a version byte, a tunnel count of 2, and then the tunnels
		// themselves, each with its own version.
		out.writeByte(0);
		out.writeInt(2);
		tunnel(out, 3, false, true, false);
		tunnel(out, 0);
		Configuration v0 = Configuration.read(in(b));
		assertEquals(2, v0.size());
		// Version 3 with false, true, false turns on only non-degradation.
		assertEquals("10001 -> h:443 (cacert) NDeg", v0.get(0).toString());

		Configuration conf = new Configuration();
		conf.add(Tunnel.load(in(bytes(3, true, true, true))));
		conf.save(Host.app());
		Configuration v1 = Configuration.load(Host.app());
		assertEquals(1, v1.size());
		assertEquals("10001 -> h:443 (cacert) NDeg AES PFS", v1.get(0).toString());
		assertFalse(Configuration.debug);

		// A configuration whose only byte is the unknown version 7 reads as empty instead of
		// failing.
		assertEquals(0, Configuration.read(new DataInputStream(new ByteArrayInputStream(new byte[] {7}))).size());
	}

	@Test
	public void utilHelpers() throws Exception {
		// The SHA-1 of abc is the standard test vector, written as uppercase hex bytes joined by
		// colons.
		assertEquals("A9:99:3E:36:47:06:81:6A:BA:3E:25:71:78:50:C2:6C:9C:D0:D8:9D", Util.sha1("abc".getBytes()));
		byte[] data = new byte[10000];
		Arrays.fill(data, (byte) 7);
		// readAll must return all 10000 bytes of the stream unchanged.
		assertTrue(Arrays.equals(data, Util.readAll(new ByteArrayInputStream(data))));

		ActivityManager am = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
		assertFalse(Util.serviceRunning(Host.app()));
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(Host.app(), AppService.class);
		// The service counts as running once the shadow activity manager reports AppService among
		// running services.
		shadowOf(am).setServices(Collections.singletonList(info));
		assertTrue(Util.serviceRunning(Host.app()));
	}
}
