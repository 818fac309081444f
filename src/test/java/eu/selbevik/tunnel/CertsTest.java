/*
 * Drives the certificate manager as a user would. The menu opens it, the import button leads
 * through a URL dialog and a progress dialog to an alias dialog or an error dialog, and the list
 * shows what was stored. setUp starts a TLS echo server, builds a PEM text from its certificate,
 * and saves one custom-mode tunnel aimed at that server. A successful echo through the tunnel
 * therefore proves that the imported certificate is used for trust. Other tests cover DER files,
 * HTTP sources, error messages, cancelling and deleting.
 */
package eu.selbevik.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CertsTest {
	Host.EchoServer server;
	Certificate cert;
	String pem;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = new Host.EchoServer();
		cert = server.keys.getCertificate("server");
		// The DER bytes are MIME base64 encoded between the BEGIN and END armor lines; the same
		// text is written to files and served over HTTP.
		pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
		Host.bindService();
		// The tunnel's remote port is the echo server's port, so only a tunnel that trusts the
		// server's certificate can relay data.
		Host.save(Host.tunnel("custom", server.socket.getLocalPort(), "custom"));
		main = Host.launch().get();
	}

	ActivityController<CertsActicity> open() throws Exception {
		shadowOf(main).clickMenuItem(R.id.manage_certs);
		// The activity is built from the intent that the menu click started; the settle then gives
		// the background certificate loading time to post to the list.
		ActivityController<CertsActicity> c = Robolectric.buildActivity(CertsActicity.class, shadowOf(main).getNextStartedActivity()).setup();
		Host.settle(300);
		return c;
	}

	static ListView list(CertsActicity a) {
		return (ListView) a.findViewById(R.id.cert_list);
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	static void file(String name, byte[] data) throws Exception {
		// The tests import these files by paths relative to this directory, such as
		// file:certs/server.pem or a bare server.der.
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	/** Import, URL dialog, OK; returns the dialog shown when loading is done. */
	static Dialog importFrom(CertsActicity a, String url) throws Exception {
		a.findViewById(R.id.cert_import).performClick();
		Dialog enter = ShadowDialog.getLatestDialog();
		((EditText) enter.findViewById(R.id.url)).setText(url);
		enter.findViewById(R.id.enter_url_ok).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog disappears when loading ends; the extra settle lets the next dialog
		// (alias or message) appear before it is fetched.
		Host.await(() -> !progress.isShowing());
		Host.settle(100);
		return ShadowDialog.getLatestDialog();
	}

	static void storeAs(Dialog alias, String name) {
		((EditText) alias.findViewById(R.id.alias)).setText(name);
		alias.findViewById(R.id.enter_alias_ok).performClick();
	}

	@Test
	public void importedPemIsListedSavedAndTrustedByCustomMode() throws Exception {
		ActivityController<CertsActicity> certs = open();
		assertEquals(0, list(certs.get()).getCount());
		file("certs/server.pem", pem.getBytes());
		Dialog alias = importFrom(certs.get(), "file:certs/server.pem");
		String print = Util.sha1(cert.getEncoded());
		// The fingerprint text is SHA1SUM= followed by the 20-byte digest split over three lines.
		// The first line holds 8 bytes: 8 times 2 hex digits plus 7 colons gives 23 characters.
		// Rejoining the lines with colons must equal Util.sha1.
		String[] lines = text(alias.findViewById(R.id.fingerprint)).split("\n");
		assertEquals("SHA1SUM=", lines[0]);
		assertEquals(23, lines[1].length());
		assertEquals(print, lines[1] + ":" + lines[2] + ":" + lines[3]);
		storeAs(alias, "server");
		Host.idle();
		assertEquals("server", text(list(certs.get()).getChildAt(0).findViewById(R.id.cert_alias)));
		// The activity is paused before the tunnel starts; the reopened list below shows that the
		// certificate survived it.
		certs.pause();

		Host.longPress(Host.list(main), 0);
		// The echo succeeds only once the custom-mode tunnel completes its TLS handshake with the
		// self-signed server.
		Host.await(() -> "hello".equals(Host.echo(main.conf.get(0).local_port, "hello")));

		CertsActicity again = open().get();
		assertEquals(1, list(again).getChildCount());
		assertEquals("server", text(list(again).getChildAt(0).findViewById(R.id.cert_alias)));
		assertEquals(print, text(list(again).getChildAt(0).findViewById(R.id.cert_print)));
	}

	@Test
	public void derFileCancelAndHttpImport() throws Exception {
		file("server.der", cert.getEncoded());
		CertsActicity certs = open().get();
		// The URL is a bare file name holding raw DER; cancelling the alias dialog stores nothing,
		// so the list stays empty.
		importFrom(certs, "server.der").findViewById(R.id.enter_alias_cancel).performClick();
		Host.idle();
		assertEquals(0, list(certs).getCount());

		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", ex -> {
			byte[] body = ex.getRequestURI().getPath().equals("/cert.pem") ? pem.getBytes() : "no certificate".getBytes();
			// Paths starting with /status answer with the number after the seventh character; for
			// example, /status404 yields 404 and /status500 yields 500. Every other path answers
			// 200.
			int status = ex.getRequestURI().getPath().startsWith("/status") ? Integer.parseInt(ex.getRequestURI().getPath().substring(7)) : 200;
			// The body length is sent as the content length, so the client reads exactly the PEM
			// or the plain text.
			ex.sendResponseHeaders(status, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		String base = "http://localhost:" + http.getAddress().getPort();
		try {
			CertsActicity web = open().get();
			Dialog alias = importFrom(web, base + "/cert.pem");
			// Only the first fingerprint line, the first 8 bytes of the digest, is compared here.
			assertTrue(text(alias.findViewById(R.id.fingerprint)).startsWith("SHA1SUM=\n" + Util.sha1(cert.getEncoded()).substring(0, 23)));
			storeAs(alias, "web");
			Host.idle();
			assertEquals("web", text(list(web).getChildAt(0).findViewById(R.id.cert_alias)));

			// Each pair is a URL and the exact text of the message dialog. A missing file and an
			// HTTP 404 both map to file_not_found. Status 500 is formatted into http_error. The
			// reserved .invalid domain cannot resolve, giving unknown_host, and a space in the
			// host gives bad_url.
			String[][] errors = {
					{"file:missing.pem", main.getString(R.string.file_not_found)},
					{base + "/status404", main.getString(R.string.file_not_found)},
					{base + "/status500", String.format(main.getString(R.string.http_error), 500)},
					{"http://no-such-host.invalid/cert.pem", main.getString(R.string.unknown_host)},
					{"http://bad url/cert.pem", main.getString(R.string.bad_url)}};
			for (String[] e : errors) {
				// A fresh activity is used for each case, and the URL serves as the assertion
				// message so that a failure names the case.
				assertEquals(e[0], e[1], text(importFrom(open().get(), e[0]).findViewById(R.id.message_text)));
			}
			CertsActicity junk = open().get();
			importFrom(junk, base + "/junk");
			// The /junk body is plain text with status 200, so parsing fails. That failure is
			// reported as a toast starting with cert_error rather than as a dialog.
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.cert_error)));
			// The count of 1 is the certificate stored as web earlier in this test; the failed
			// import added nothing.
			assertEquals("only web", 1, list(junk).getCount());
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void contextMenuDeleteRemovesCertificate() throws Exception {
		file("server.pem", pem.getBytes());
		ActivityController<CertsActicity> certs = open();
		storeAs(importFrom(certs.get(), "server.pem"), "server");
		Host.idle();
		ListView list = list(certs.get());
		list.showContextMenuForChild(list.getChildAt(0));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The context menu appears as an alert dialog; item 0 is the delete entry.
		shadowOf(menu).clickOnItem(0);
		Host.idle();
		assertEquals(0, list.getCount());
		certs.pause();
		// Reopening after the pause confirms that the deletion was stored, not just removed from
		// the view.
		assertEquals(0, list(open().get()).getCount());
	}
}
