/*
 * Runs the tunnels in the background and lets a bound activity control them through a Messenger:
 * the activity sends start, stop and query messages, and the service replies to query and stop
 * with the tunnel list. Each start message creates an SSLTunnelRunner on its own thread and adds
 * it to theTunnels. A sticky notification is posted when the first tunnel starts and cancelled
 * once the list is emptied. A timestamped status text is kept in a static field, set with setInfo
 * and read with getInfo, so any class can reach it without binding.
 */
package eu.selbevik.tunnel;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

@SuppressLint("HandlerLeak")
public class AppService extends Service {

	/**
	 * Values for Message.what. MSG_REPLY_TUNNELS is only sent back by the service; the handler
	 * acts on the other four.
	 */
	public static final int MSG_QUERY_TUNNELS = 1;
	public static final int MSG_REPLY_TUNNELS = 2;
	public static final int MSG_START_TUNNEL = 3;
	public static final int MSG_STOP_TUNNEL  = 4;
	public static final int MSG_MESSAGE      = 5;

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Shared status text; stays empty until setInfo first gets a non-null message.
	 */
	private static String current = "";

	/**
	 * One id for both notify and cancel, so there is only ever one such notification, and cancel
	 * removes the one that makeNotification posted.
	 */
	private static final int TUNNEL_ACTIVE = 1;

	Vector<SSLTunnelRunner> theTunnels = new Vector<SSLTunnelRunner>(); 

	// this is the messenger to let the activity control this service
	final Messenger messenger = new Messenger(new IncomingHandler());
	
	NotificationManager mNotificationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * FLAG_NO_CLEAR keeps the notification from being removed by the user's clear-all, and tapping
	 * it opens MainActivity.
	 */
	private void makeNotification() {
		Notification notification = 
				new Notification(R.drawable.tunnel_s,
						null, System.currentTimeMillis());
		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, "Tunnel", getString(R.string.tunnel_active), contentIntent);
		notification.flags |= Notification.FLAG_NO_CLEAR;
		mNotificationManager.notify(TUNNEL_ACTIVE, notification);
	}

	@Override
	public void onDestroy() {
		doCloseTunnel(null);
	}

	/**
	 * Terminates and removes every tunnel, from the last index down, so removing index i never
	 * shifts entries not yet visited. The notification is cancelled once the list is empty.
	 */
	private void doCloseTunnel(String which) {
		int i = theTunnels.size();
		while (--i >= 0) {
			SSLTunnelRunner theTunnel = theTunnels.get(i);
			if (theTunnel != null) {
				theTunnel.terminate();
			}
			theTunnels.remove(i);
		}
		if (theTunnels.size() == 0) {
			mNotificationManager.cancel(TUNNEL_ACTIVE);
		}
	}

	/**
	 * Sends each tunnel's configString in list order as the obj of MSG_REPLY_TUNNELS. Nothing is
	 * sent when the message has no replyTo, and a RemoteException, such as from a client that is
	 * gone, is dropped.
	 */
	private void updateTunnelInfo(Message msg) {
		Vector<String> reply = new Vector<String>();
		if (theTunnels != null) {
			for (SSLTunnelRunner theTunnel : theTunnels) {
				reply.add(theTunnel.configString());
			}
		}
		if (msg != null && msg.replyTo != null) {
			try {
				msg.replyTo.send(Message.obtain(null, MSG_REPLY_TUNNELS, reply));
			} catch (RemoteException e) {
			}
		}
	}

	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_QUERY_TUNNELS:
				updateTunnelInfo(msg);
				break;
			// The size is checked before the add, so only the first running tunnel posts the
			// notification.
			case MSG_START_TUNNEL: {
				Tunnel conf = (Tunnel) msg.obj;
				SSLTunnelRunner newTunnel = new SSLTunnelRunner(AppService.this, conf);
				new Thread(newTunnel).start();
				if (theTunnels.size() == 0) {
					makeNotification();
				}
				theTunnels.add(newTunnel);
				break;
			}
			// The reply is sent after the close, so it carries the list as it is after every
			// tunnel was stopped.
			case MSG_STOP_TUNNEL:
				doCloseTunnel(null);
				updateTunnelInfo(msg);
				break;
			case MSG_MESSAGE:
				Toast.makeText(AppService.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * A null message leaves the previous text unchanged. Otherwise the stored text is the
	 * formatted time, a newline, then the message.
	 */
	public static void setInfo(String msg) {
		if (msg != null) {
			current = dateFormat.format(new Date()) + "\n" + msg;
		}
	}
	
	public static String getInfo() {
		return current;
	}
}
