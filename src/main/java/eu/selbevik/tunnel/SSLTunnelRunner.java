package eu.selbevik.tunnel;

import android.content.Context;
import android.util.Log;

import eu.selbevik.tunnel.sslfactories.FactoryChooser;
import eu.selbevik.tunnel.sslfactories.FactoryLoadingException;
import eu.selbevik.tunnel.suitefilter.SSLSuiteFilter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.cert.X509Certificate;

/**
 * Accepts local connections on the loopback interface and forwards each one over its own TLS
 * connection to the configured remote host.
 */
public class SSLTunnelRunner implements Runnable {

    Vector<SSLSuiteFilter> suiteFilter;

    volatile boolean running = true;
    public static final String SSL_PROTOCOL = "TLS";

    private Context ctx;
    private Tunnel conf;
    private ServerSocket server;

    public SSLTunnelRunner(Context ctx, Tunnel conf) {
	this.ctx = ctx;
	this.conf = conf;
    }

    public String configString() {
	return conf.toString();
    }

    public void run() {
	// The filter list must be built before testConnection, because open() applies it to every
	// socket, including the test one.
	suiteFilter = new Vector<SSLSuiteFilter>();
	if (conf.avoid_degration) {
	    suiteFilter.add(SSLSuiteFilter.revertDegration);
	}
	if (conf.force_aes) {
	    suiteFilter.add(SSLSuiteFilter.forceAES);
	}
	if (conf.use_pfs) {
	    suiteFilter.add(SSLSuiteFilter.forcePFS);
	}
	try {
	    SSLSocketFactory sslsocketfactory = FactoryChooser.factoryFor(conf.certificateMethod, ctx);
	    // A test connection is made before the local port opens, so a bad host or certificate
	    // setup is reported and no port is ever bound.
	    if (sslsocketfactory == null || !testConnection(sslsocketfactory)) {
		running = false;
		return;
	    }

	    // getByName(null) gives the loopback address, so only local apps can connect; 50 is the
	    // backlog of pending connections.
	    server = new ServerSocket(conf.local_port, 50, InetAddress.getByName(null));
	    while (running) {
		Util.debug("Local Port " + conf.local_port + " ready to connect.");
		Socket client = server.accept();
		// terminate() may have been called while accept() was blocked; close the late client rather
		// than open a remote connection for it.
		if (!running) {
		    client.close();
		    break;
		}
		// Each client gets its own remote connection; a failure here closes the client and ends
		// the whole accept loop through the exception handlers, which close the port.
		SSLSocket sslsocket;
		try {
		    sslsocket = open(sslsocketfactory);
		} catch (IOException ex) {
		    client.close();
		    throw ex;
		}
		ConnectionRunner session = new ConnectionRunner();
		// There is client to remote, Back is remote to client; the session runs on its own thread
		// so accept() is not held up.
		session.setThere(client.getInputStream(), sslsocket.getOutputStream());
		session.setBack(sslsocket.getInputStream(), client.getOutputStream());
		(new Thread(session)).start();
	    }
	    server.close();
	}
	catch (SocketException e) {
	    Log.d("tunnel", "socket closed");
	    running = false;
	}
        catch (FactoryLoadingException ex) {
	    AppService.setInfo(ex.getMessage());
	    running = false;
        }
        catch(IOException ex) {
	    Log.e("tunnel", "IO Exception in server loop", ex);
	    running = false;
        }
	finally {
	    terminate();
	}
    }

    private SSLSocket open(SSLSocketFactory sslsocketfactory) throws IOException {
	SSLSocket sslsocket = (SSLSocket) sslsocketfactory.createSocket(conf.remote_host, conf.remote_port);
	SSLSuiteFilter.filterSuites(sslsocket, suiteFilter);
	// The handshake happens now and throws when it fails, so testConnection exercises it and not
	// just the TCP connect.
	sslsocket.startHandshake();
	debug(sslsocket);
	return sslsocket;
    }

    private boolean testConnection(SSLSocketFactory sslSocketFactory) {
	try {
	    SSLSocket s = open(sslSocketFactory);
	    s.close();
	    return true;
	} catch (IOException ex) {
	    AppService.setInfo("Connection failed:\n " + ex.getClass().getName() + "\n " + ex.getMessage());
	    return false;
	}
    }
    
    /**
     * Stops the accept loop by clearing running and closing the socket, so a runner still in its
     * test connection never serves. Close errors are ignored, since the runner is ending anyway.
     */
    public void terminate() {
	running = false;
	try {
	    if (server != null) {
		server.close();
	    }
	} catch (IOException ex) {
	}
    }

    private void debug(SSLSocket sslsocket) {
		StringBuilder info = new StringBuilder();
		info.append("Supported cipher suites:\n");
		for (String c : sslsocket.getSupportedCipherSuites())
			info.append("  " + c + "\n");

		info.append("Supported protocols:\n");
		for (String c : sslsocket.getSupportedProtocols())
			info.append("  " + c + "\n");

		info.append("Enabled cipher suites:\n");
		for (String c : sslsocket.getEnabledCipherSuites())
			info.append("  " + c + "\n");

		info.append("Enabled protocols:\n");
		for (String c : sslsocket.getEnabledProtocols())
			info.append("  " + c + "\n");

		// Now display some info about the active session
		SSLSession session = sslsocket.getSession();
		info.append("Using protocol: " + session.getProtocol() + "\n");
		info.append("Using cipher  : " + session.getCipherSuite() + "\n");
		
		// Now get and display information about the session values
		String[] names = session.getValueNames();
		info.append(" (" + (names == null ? "no" : names.length) + " value names)\n");
		for (String n : names) {
			Object value = session.getValue(n);
			info.append("  " + n + " = " + value);
		}
		
		try {
			for (X509Certificate cert : session.getPeerCertificateChain())
				info.append("\n*****\n" + cert.toString());
		}
		catch (SSLPeerUnverifiedException ex) {
			info.append("\nError verifying peers: " + ex.getMessage());
		}
		
		AppService.setInfo(info.toString());
    }
}
