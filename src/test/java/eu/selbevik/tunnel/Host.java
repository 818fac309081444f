package eu.selbevik.tunnel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: runs the app as Android would, with the real AppService behind bindService. */
class Host {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void bindService() {
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), AppService.class), Robolectric.setupService(AppService.class).onBind(null));
	}

	/** MainActivity as the launcher starts it, resolved from the manifest. */
	@SuppressWarnings("unchecked")
	static ActivityController<MainActivity> launch() throws Exception {
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		String name = app().getPackageManager().resolveActivity(i, 0).activityInfo.name;
		i.setClassName(app(), name);
		return Robolectric.buildActivity((Class<MainActivity>) Class.forName(name), i).setup();
	}

	/** Builds the activity that a last started for a result, checking that it is of class cls. */
	static <T extends Activity> ActivityController<T> startedBy(Activity a, Class<T> cls) {
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		if (!i.getComponent().getClassName().equals(cls.getName())) throw new AssertionError(i.toString());
		return Robolectric.buildActivity(cls, i).setup();
	}

	static ListView list(Activity main) {
		return (ListView) main.findViewById(R.id.config_list);
	}

	/** A long press on a row of the tunnel list. */
	static void longPress(ListView list, int pos) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, pos);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Lets background threads (watchdog, runners, tasks) post, then runs the main looper. */
	static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			idle();
		}
	}

	/** Settles until cond holds, at most ten seconds. */
	static void await(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) settle(50);
		if (!cond.getAsBoolean()) throw new AssertionError("timed out");
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static Tunnel tunnel(String name, int remotePort, String mode) throws IOException {
		Tunnel t = new Tunnel();
		t.setName(name);
		t.setRemoteHost("localhost");
		t.setRemotePort(remotePort);
		t.setLocalPort(freePort());
		t.setCertMode(mode);
		return t;
	}

	static void save(Tunnel... tunnels) {
		Configuration conf = new Configuration();
		for (Tunnel t : tunnels) conf.add(t);
		conf.save(app());
	}

	/** Sends text through the local port and reads as many bytes back; null if the port refuses. */
	static String echo(int port, String text) {
		try (Socket s = new Socket("localhost", port)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(text.getBytes());
			byte[] buf = new byte[text.length()];
			InputStream in = s.getInputStream();
			for (int n = 0, r; n < buf.length; n += r) {
				if ((r = in.read(buf, n, buf.length - n)) < 0) throw new AssertionError("closed after " + n);
			}
			return new String(buf);
		} catch (ConnectException e) {
			return null;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** A TLS echo server on loopback with the self-signed key of server.p12 (test data). */
	static class EchoServer extends Thread {
		final KeyStore keys;
		final ServerSocket socket;

		EchoServer() throws Exception {
			keys = KeyStore.getInstance("PKCS12");
			keys.load(Host.class.getResourceAsStream("/server.p12"), "changeit".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "changeit".toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			socket = ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
			setDaemon(true);
			start();
		}

		public void run() {
			try {
				while (true) {
					Socket s = socket.accept();
					new Thread(() -> {
						try {
							s.getInputStream().transferTo(s.getOutputStream());
						} catch (IOException e) {
						}
					}).start();
				}
			} catch (IOException e) {
			}
		}
	}
}
