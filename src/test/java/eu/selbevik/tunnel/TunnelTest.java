/*
 * Runs real tunnels through AppService against a TLS echo server on loopback. The tests check
 * starting by long press or from the editor, and stopping by the stop button or by a tap on a
 * running row. They also check the notification, the list indicator and the info report, what
 * happens when the remote side disappears, and how each certificate mode fails against the
 * self-signed server. Separate tests check the cipher suite filters and the about dialog.
 */
package eu.selbevik.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.selbevik.tunnel.suitefilter.SSLSuiteFilter;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
	Host.EchoServer server;

	@Before
	public void setUp() throws Exception {
		// AppService keeps its info text in a static field, so it is cleared through reflection
		// before each test.
		Field info = AppService.class.getDeclaredField("current");
		info.setAccessible(true);
		info.set(null, "");
		server = new Host.EchoServer();
		Host.bindService();
	}

	@After
	public void tearDown() throws Exception {
		// Closing the server socket makes accept throw, which ends the server thread so that join
		// can return.
		server.socket.close();
		server.join();
	}

	static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	static int indicator(Activity main, int row) {
		ImageView img = (ImageView) Host.list(main).getChildAt(row).findViewById(R.id.list_image);
		// The indicator is identified by the resource id its drawable was created from.
		return shadowOf(img.getDrawable()).getCreatedFromResId();
	}

	static String info(Activity main) {
		shadowOf(main).clickMenuItem(R.id.show_info);
		Activity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		return ((TextView) info.findViewById(R.id.show_info_text)).getText().toString();
	}

	@Test
	public void longPressStartsTunnelAndStopButtonEndsIt() throws Exception {
		Tunnel t = Host.tunnel("echo", server.socket.getLocalPort(), "gullible");
		Host.save(t);
		MainActivity main = Host.launch().get();
		// Before any tunnel has run, the info screen shows the no_infos_present text.
		assertEquals(Host.app().getString(R.string.no_infos_present), info(main));
		Host.longPress(Host.list(main), 0);
		// Echo returns null while the local port refuses connections, so this polls until the
		// tunnel both listens and relays.
		Host.await(() -> "hello".equals(Host.echo(t.local_port, "hello")));
		assertEquals("bytes both ways", "0123456789", Host.echo(t.local_port, "0123456789"));
		assertEquals(Host.app().getString(R.string.tunnel_active),
				shadowOf(notifications().getNotification(1)).getContentText());
		// The stop button is enabled only after the service reports a running tunnel.
		Host.await(() -> main.findViewById(R.id.stopp).isEnabled());
		assertEquals(android.R.drawable.button_onoff_indicator_on, indicator(main, 0));
		String report = info(main);
		// The report names the negotiated protocol; any TLSv1.x version matches.
		assertTrue(report, report.contains("Using protocol: TLSv1."));
		assertTrue(report, report.contains("Enabled cipher suites:"));

		main.findViewById(R.id.stopp).performClick();
		Host.await(() -> !main.findViewById(R.id.stopp).isEnabled());
		// After stopping, the local port refuses connections and the notification is gone.
		assertNull(Host.echo(t.local_port, "x"));
		assertEquals(0, notifications().size());
		assertEquals(android.R.drawable.button_onoff_indicator_off, indicator(main, 0));
	}

	@Test
	public void unreachableRemoteClosesTheClientAndThePort() throws Exception {
		Tunnel t = Host.tunnel("echo", server.socket.getLocalPort(), "gullible");
		Host.save(t);
		Host.longPress(Host.list(Host.launch().get()), 0);
		Host.await(() -> "hello".equals(Host.echo(t.local_port, "hello")));
		// Killing the remote server leaves the local port listening for now.
		server.socket.close();
		server.join();
		try (Socket client = new Socket("localhost", t.local_port)) {
			client.setSoTimeout(5000);
			// A new client is accepted, but once the remote connection fails the tunnel closes it,
			// so the read sees end of stream within the 5-second timeout.
			assertEquals(-1, client.getInputStream().read());
		}
		Host.settle(500);
		// Shortly afterwards, the local port is closed as well.
		assertNull(Host.echo(t.local_port, "x"));
	}

	@Test
	public void editorStartsTunnelAndTapOnRunningRowStopsIt() throws Exception {
		Tunnel t = Host.tunnel("echo", server.socket.getLocalPort(), "gullible");
		Host.save(t, Host.tunnel("other", 443, "default"));
		MainActivity main = Host.launch().get();
		ListView list = Host.list(main);
		list.performItemClick(list.getChildAt(0), 0, 0);
		EditActivity edit = Host.startedBy(main, EditActivity.class).get();
		Host.idle();
		edit.findViewById(R.id.start).performClick();
		assertTrue(edit.isFinishing());
		// The editor finished after start; delivering RESULT_OK with no data to MainActivity is
		// what starts the tunnel.
		shadowOf(main).receiveResult(shadowOf(main).peekNextStartedActivity(), Activity.RESULT_OK, null);
		Host.await(() -> "hello".equals(Host.echo(t.local_port, "hello")));

		list.performItemClick(list.getChildAt(1), 1, 1);
		EditActivity other = Host.startedBy(main, EditActivity.class).get();
		// While another tunnel runs, the start button in this editor becomes disabled.
		Host.await(() -> !other.findViewById(R.id.start).isEnabled());

		Host.await(() -> indicator(main, 0) == android.R.drawable.button_onoff_indicator_on);
		// A tap on the running row stops the tunnel instead of opening the editor, as the last
		// assertion confirms.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.settle(500);
		assertNull(Host.echo(t.local_port, "x"));
		assertEquals(0, notifications().size());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void untrustedServerOrBrokenFactoryBindsNoPort() throws Exception {
		for (String mode : new String[] {"default", "cacert", "custom"}) {
			// The info text is reset on each pass so that the check below sees only this mode's
			// message.
			AppService.setInfo("-");
			Tunnel t = Host.tunnel(mode, server.socket.getLocalPort(), mode);
			Host.save(t);
			MainActivity main = Host.launch().get();
			Host.longPress(Host.list(main), 0);
			// Default and cacert modes fail the handshake with the self-signed server and report
			// Connection failed; custom mode's report mentions certs.bks instead.
			String expected = mode.equals("custom") ? "certs.bks" : "Connection failed";
			Host.await(() -> AppService.getInfo().contains(expected));
			assertFalse(AppService.getInfo().contains("Cannot read internal CACert?"));
			assertTrue(info(main).contains(expected));
			Host.settle(500);
			assertNull(mode, Host.echo(t.local_port, "x"));
			// Stopping and idling before the next mode avoids leftover state from this pass.
			main.findViewById(R.id.stopp).performClick();
			Host.idle();
		}
	}

	@Test
	public void suiteFiltersKeepOnlyWhatTheyAllow() throws Exception {
		Vector<String> suites = new Vector<String>(Arrays.asList("TLS_RSA_WITH_NULL_SHA",
				"TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
				"TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256", "SSL_RSA_WITH_3DES_EDE_CBC_SHA"));
		// revertDegration drops only the NULL cipher suite.
		assertEquals(Arrays.asList("TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
				"TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256", "SSL_RSA_WITH_3DES_EDE_CBC_SHA"),
				SSLSuiteFilter.revertDegration.filter(suites));
		// forceAES keeps only the AES suites, dropping NULL, CHACHA20 and 3DES.
		assertEquals(Arrays.asList("TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"),
				SSLSuiteFilter.forceAES.filter(suites));
		// forcePFS keeps only ephemeral ECDHE and DHE key exchange; static ECDH and anonymous DH
		// are rejected below.
		assertEquals(Arrays.asList("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256"),
				SSLSuiteFilter.forcePFS.filter(suites));
		assertFalse(SSLSuiteFilter.forcePFS.good("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA"));
		assertFalse(SSLSuiteFilter.forcePFS.good("TLS_DH_anon_WITH_AES_128_CBC_SHA"));

		SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
		socket.setEnabledCipherSuites(socket.getSupportedCipherSuites());
		// Applied together on a real socket, the filters keep only suites that pass both. ECDHE
		// with AES-GCM stays, plain RSA with AES is dropped for lacking PFS, and ECDHE with
		// CHACHA20 is dropped for lacking AES.
		SSLSuiteFilter.filterSuites(socket, new Vector<SSLSuiteFilter>(Arrays.asList(SSLSuiteFilter.forceAES, SSLSuiteFilter.forcePFS)));
		suites = new Vector<String>(Arrays.asList(socket.getEnabledCipherSuites()));
		assertTrue(suites.contains("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"));
		assertFalse(suites.contains("TLS_RSA_WITH_AES_128_CBC_SHA"));
		assertFalse(suites.contains("TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256"));
	}

	@Test
	public void aboutShowsTheAboutMessage() throws Exception {
		Host.save(Host.tunnel("any", 443, "default"));
		MainActivity main = Host.launch().get();
		shadowOf(main).clickMenuItem(R.id.about);
		TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.about_text);
		// The about dialog's text must contain this phrase from the app's description.
		assertTrue(text.getText().toString(), text.getText().toString().contains("over TLS to a remote host"));
	}
}
