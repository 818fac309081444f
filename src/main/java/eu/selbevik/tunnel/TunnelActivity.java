/*
 * Base activity that binds to AppService and talks to it through a pair of Messengers. Requests go
 * out through msgToService once the binding delivers it, and replies come back to the Handler each
 * subclass supplies through makeIncomingHandler.
 */
package eu.selbevik.tunnel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public abstract class TunnelActivity extends Activity {
    protected Messenger msgFromService = null;
    /**
     * Volatile so that a thread polling it, as GetTunnels does, sees the value the connection
     * callbacks store.
     */
    protected volatile Messenger msgToService;

    protected ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
		    msgToService = new Messenger(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		    msgToService = null;
		}
    };

    class GetTunnels implements Runnable {
        @Override
        public void run() {
	        try { Thread.sleep(100); } catch (InterruptedException ex) { }
	        // wait up to ten times for the service binding
	        int i = 0;
	        // After the first 100 ms pause this polls at most ten times, 500 ms apart, so it gives
	        // up after about 5.1 seconds and sends nothing.
	        while (msgToService == null && i++ < 10) {
		        try { Thread.sleep(500); } catch (InterruptedException ex) { }
		}
		if (msgToService != null) {
		    Message msg = Message.obtain(null, AppService.MSG_QUERY_TUNNELS);
		    // replyTo lets the service answer to this activity's own handler.
		    msg.replyTo = msgFromService;
		    try {
		        msgToService.send(msg);
		    } catch (RemoteException ex) {
		    }
		}
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
	super.onCreate(bundle);
	Intent i = new Intent(this, AppService.class);	    
	bindService(i, connection, BIND_AUTO_CREATE);
	// Replies from the service arrive on the subclass's handler through this messenger.
	msgFromService = new Messenger(makeIncomingHandler());
    }

    @Override
    public void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    protected void queryTunnelActive_old() {
	Message msg = Message.obtain(null, AppService.MSG_QUERY_TUNNELS);
	msg.replyTo = msgFromService;
        if (msgToService == null) {
	    Util.debug("service==null");
        } else {
	    try {
		msgToService.send(msg);
	    } catch (RemoteException ex){
	    }
	}
    }

    /**
     * Silently does nothing when conf is null or the service is not bound yet; a failed send is
     * ignored too.
     */
    protected void startTunnel(Tunnel conf) {
	if (conf != null && msgToService != null) {
	    Message msg = Message.obtain(null, AppService.MSG_START_TUNNEL);
	    msg.obj = conf;
	    try {
		msgToService.send(msg);
	    } catch (RemoteException ex){
	    }
	}
    }

    /**
     * Unlike startTunnel, this sends the message even when conf is null.
     */
    protected void stopTunnel(Tunnel conf) {
	if (msgToService != null) {
	    Message msg = Message.obtain(null, AppService.MSG_STOP_TUNNEL);
	    msg.obj = conf;
	    try {
		msgToService.send(msg);
	    } catch (RemoteException ex){
	    }
	}
    }

    protected abstract Handler makeIncomingHandler();

}
