/*
 * Relays data both ways between two stream pairs. Each direction is copied by a StreamPump on its
 * own daemon thread. run() starts both pumps and then keeps its own thread sleeping until finish()
 * clears running and interrupts it. finish() also closes all four streams. setThere and setBack
 * must both be called before run(), and before finish(), which closes the streams without null
 * checks.
 */
package eu.selbevik.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ConnectionRunner implements Runnable {

	private InputStream in1;
	private InputStream in2;
	private OutputStream out1;
	private OutputStream out2;
	private Thread sessionThread;
	private boolean running;

	public ConnectionRunner() {
		this.running = true;
	}

	/**
	 * set streams for one direction
	 * @param in 
	 * @param out
	 */
	public void setThere(InputStream in, OutputStream out) {
		this.in1 = in;
		this.out1 = out;
	}

	/**
	 * set streams for the other direction
	 * @param in
	 * @param out
	 */
	public void setBack(InputStream in, OutputStream out) {
		this.in2 = in;
		this.out2 = out;
	}

	/**
	 * Daemon threads, so the pumps never keep the process alive by themselves.
	 */
	private void startPumps() {
		StreamPump p1 = new StreamPump(in1, out1, this, "out");
		StreamPump p2 = new StreamPump(in2, out2, this, "in");
		Thread t1 = new Thread(p1);
		Thread t2 = new Thread(p2);
		t1.setDaemon(true);
		t2.setDaemon(true);
		t1.start();
		t2.start();
	}

	public boolean running() {
		return running;
	}

	@Override
	public void run() {
		sessionThread = Thread.currentThread();
		startPumps();
		// The long sleep only parks the thread. Each interrupt rechecks running, and the loop
		// exits once finish has cleared it.
		while (running) {
			try {
				Thread.sleep(1000000);
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * Each stream is closed in its own try, so one failing close does not skip the rest. If run
	 * never started, sessionThread is null and nothing is interrupted.
	 */
	public void finish() {
		running = false;
		try {
			in1.close();
		} catch (IOException e) {}
		try {
			in2.close();
		} catch (IOException e) {}
		try {
			out1.close();
		} catch (IOException e) {}
		try {
			out2.close();
		} catch (IOException e) {}
		if (sessionThread != null) {
			sessionThread.interrupt();
		}
	}
}
