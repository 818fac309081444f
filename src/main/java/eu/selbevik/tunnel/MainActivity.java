/*
 * Lists the saved tunnel configurations and starts, stops and edits them. onCreate loads a
 * Configuration and gives it to TunnelListAdapter. A tap stops a running entry or else opens
 * EditActivity for it, and a long tap starts a stopped one. onActivityResult applies the returned
 * Tunnel (replace, add, or remove when none comes back), and onPause saves the configuration. The
 * running set comes from MSG_REPLY_TUNNELS replies to GetTunnels threads, started by the Watchdog
 * every 10 seconds, on interrupt() and after edits or the stop button; each reply refreshes the
 * stop button and the list's on/off icons.
 */
package eu.selbevik.tunnel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.selbevik.util.MyArrayAdapter;

import java.util.Vector;

/**
 * main window (shows the configured tunnels)
 *
 */
public class MainActivity extends TunnelActivity implements View.OnClickListener {
	/**
	 * Intent extra key for the list position; -1 marks a new tunnel.
	 */
	public static final String TUNNEL_POS = "eu.selbevik.tunnel.pos";
	public static final int EDIT_TUNNEL = 1;
	/**
	 * Intent extra key for the Tunnel; its absence in an edit result means delete.
	 */
	public static final String TUNNEL_CONFIG = "eu.selbevik.tunnel.config";
	/**
	 * Passed to the adapter as a Vector<Tunnel> and written back in onPause.
	 */
	Configuration conf;
	TunnelListAdapter listAdapter;
	/**
	 * Strings from the last reply, compared against Tunnel.toString(); null when the reply held no
	 * Vector.
	 */
	private Vector<String> runningTunnels;
	private Watchdog watchdog;
	Handler handler = new Handler();
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main);
		conf = Configuration.load(this);
		
		((Button)findViewById(R.id.stopp)).setOnClickListener(this);
		
		listAdapter = new TunnelListAdapter(this, conf);
		ListView theList = (ListView) findViewById(R.id.config_list);
		theList.setAdapter(listAdapter);
		theList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list, View arg1, int pos, long id) {
				Tunnel conf =listAdapter.get(pos);
				// Running state is matched by toString(); interrupting the watchdog makes the next
				// poll happen at once, so the icon catches up.
				if (isRunning(conf.toString())) {
					stopTunnel(conf);
					watchdog.interrupt();
				} else
				editConfig(pos);	
			}
		});
		theList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> list, View arg1, int pos, long id) {
				Tunnel conf = listAdapter.get(pos);
				if (!isRunning(conf.toString())) {
					startTunnel(conf);
					watchdog.interrupt();
				}
				return true;
			}
		});
		// With no configurations yet, the editor for a new tunnel opens straight away.
		if (conf.size()==0) {
			doNewTunnel();
		}
		updateButtons();
		if (Configuration.debug) {
			security_warning();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// A fresh watchdog starts on every resume. onPause only clears its flag, so the old loop
		// ends after its current sleep. Its thread is recorded before it starts, so interrupt() works
		// at once.
		watchdog = new Watchdog();
		(watchdog.current = new Thread(watchdog)).start();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		watchdog.running=false;
		conf.save(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done=false;
		switch (item.getItemId()) {
		case R.id.new_conf:
			doNewTunnel();
			done=true;
			break;
		case R.id.manage_certs:
			startActivity(new Intent(this, CertsActicity.class));
			done=true;
			break;
		case R.id.show_info:
			startActivity(new Intent(this, InfoActivity.class));
			done=true;
			break;
		case R.id.about:
			Dialog about=new Dialog(this);
			about.setContentView(R.layout.about);
			about.setTitle(getString(R.string.about_title));
			TextView txt=(TextView)about.findViewById(R.id.about_text);
			txt.setText(Html.fromHtml(getString(R.string.about_message)));
			about.show();
			done=true;
			break;
		default:
			break;
		}
		return done;
	}
	@Override
	public void onActivityResult(int req, int res, Intent data) {
		switch (req) {
		case EDIT_TUNNEL:
			// A cancelled edit, or a result without data such as EditActivity's start button,
			// leaves the list unchanged.
			if (res != Activity.RESULT_CANCELED && data!=null) {
				Bundle extras = data.getExtras(); 
				if (extras != null) {
					int pos = extras.getInt(TUNNEL_POS);
					Tunnel tc = (Tunnel) extras.get(TUNNEL_CONFIG);
					// No Tunnel means delete; otherwise a non-negative position replaces that
					// entry and a negative one appends.
					if (tc == null) { // delete
						if (pos >= 0) {
							listAdapter.remove(pos);
						} 
					} else {
						if (pos>=0) {
							listAdapter.set(pos, tc);
						} else {
							listAdapter.add(tc);
						}
					}
					listAdapter.notifyDataSetChanged();
					// An edit can change a tunnel's toString(), so the running state is fetched
					// again to keep the icons matched.
					new Thread(new GetTunnels()).start();
				}
			}
			break;
		default:
			Log.e("stunnel", "req=="+req+" instead of EDIT_TUNNEL. ignoring");
			break;
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.stopp:
			// The stop button is enabled only while some tunnel runs; it passes null to stopTunnel
			// and then asks for a fresh list.
			stopTunnel(null);
			new Thread(new GetTunnels()).start();
			break;
		default: break;
		}
	}
	
	
	
	private void security_warning() {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		TextView txt = new TextView(this);
		
		builder.setTitle(R.string.security_alert_title).setView(txt);
		
		txt.setText(Html.fromHtml(getString(R.string.security_alert)));
		AlertDialog alert = builder.create();
		alert.show();
	}
		
	private void editConfig(int pos) {
		Intent i=new Intent(this, EditActivity.class);
		i.putExtra(MainActivity.TUNNEL_POS, pos);
		i.putExtra(MainActivity.TUNNEL_CONFIG, listAdapter.get(pos));
		startActivityForResult(i, EDIT_TUNNEL);
	}
	@Override
	@SuppressLint("HandlerLeak")
	protected Handler makeIncomingHandler() {
		return new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) { 
				switch (msg.what) {
				case AppService.MSG_REPLY_TUNNELS:
					// A reply without a Vector clears the set, which disables stop and turns every
					// icon off.
					if (msg.obj instanceof Vector) {
						runningTunnels = (Vector<String>)msg.obj;
					} else {
						runningTunnels=null;
					}
					updateButtons();
					listAdapter.notifyDataSetChanged();
					break;
				default: 
					super.handleMessage(msg);
				}
			}
		};
	}
	private void doNewTunnel() {
		Intent i=new Intent(this, EditActivity.class);
		i.putExtra(MainActivity.TUNNEL_POS, -1);
		startActivityForResult(i, EDIT_TUNNEL);
	}
	
	/**
	 * A null argument asks whether any tunnel runs; otherwise the string must equal an entry
	 * exactly.
	 */
	private boolean isRunning(String info) {
		if (info==null) {
			return (runningTunnels!=null && runningTunnels.size()>0);
		}
		if (runningTunnels!=null) {
			for (String text : runningTunnels) {
				if (text.equals(info)) return true;
			}
		}
		return false;
	}
	
	public void updateButtons() {
		Button b = (Button)findViewById(R.id.stopp);
		b.setEnabled(isRunning(null));
	}

	class TunnelListAdapter extends MyArrayAdapter<Tunnel> {
		
		public TunnelListAdapter(Context ctx, Vector<Tunnel> v) {
			super(ctx, v);
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			// Recycled rows are reused as they are; only a missing view is inflated.
			if (v == null) {
				v = inflater.inflate(R.layout.main_item, parent, false);
			}
			Tunnel t = get(pos);
			String info = t.toString();
			((TextView)v.findViewById(R.id.list_label)).setText(t.name);
			((TextView)v.findViewById(R.id.list_extra)).setText(info);
			
			ImageView img = (ImageView)v.findViewById(R.id.list_image);
			boolean running = isRunning(info);
			img.setImageResource(running? 
					android.R.drawable.button_onoff_indicator_on :
							android.R.drawable.button_onoff_indicator_off);
			
			return v;
		}
		
	}
	
	/**
	 * polls the list of running tunnels every 10 seconds; interrupt() triggers an immediate poll
	 */
	private class Watchdog implements Runnable {
		boolean running=true;
		Thread current;
		public void run() {
			// Matches what onResume already stored, so interrupt() reaches this loop's thread
			// either way.
			current = Thread.currentThread();
			while (running) {
				// Each poll runs on its own thread, so the loop returns to its sleep without
				// waiting for the request.
				new Thread(new GetTunnels()).start();
				try {
				Thread.sleep(10000);
				} catch (InterruptedException e) {
					
				}
			}
		}
		public void interrupt() {
			current.interrupt();
		}
		
	}
	

}
