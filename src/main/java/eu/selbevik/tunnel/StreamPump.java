/*
 * Copies one direction of a tunnel connection: reads up to 1024 bytes at a time from the input and
 * writes and flushes them to the output while the owning ConnectionRunner reports running, then
 * tells the runner it is done.
 */
package eu.selbevik.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class StreamPump implements Runnable {

	private InputStream in;
	private OutputStream out;
	private String id;
	private ConnectionRunner tunnel;
	
	public StreamPump(InputStream in, OutputStream out, ConnectionRunner tunnel, String id) {
		this.in = in;
		this.out = out;
		this.tunnel = tunnel;
		this.id = id;
	}
	
	public void run() {
        byte[] buf = new byte[1024];
        try {
            while (tunnel.running()) {
                int next = in.read(buf);
                if (next < 0) {
		    break;
		}
		else if (next == 0) {
		    Util.error("pump '" + id + "' read() returned 0?");
		    continue;
		}
                if (Configuration.debug) {
                   	Util.debug(next + " bytes " + id + "[" + new String(buf, 0, next) + "]");
		}
                out.write(buf, 0, next);
                out.flush();
            }
	    Util.debug("pump '" + id + "' done");
		}
		catch (IOException ex) {
			Util.error("i/o exception in pump '" + id + "'", ex);
		}
		// Reached after end of stream, a stopped runner or an I/O error, so the runner hears of
		// every exit.
		tunnel.finish();
	}

}
