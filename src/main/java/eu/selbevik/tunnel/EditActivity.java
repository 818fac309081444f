/*
 * Lets the user enter or change one tunnel configuration and hands it back to the caller as the
 * activity result. onCreate reads a list position and a Tunnel from the intent extras, where a
 * negative position means a new entry and hides delete and start, and fills the form from them.
 * onResume starts a GetTunnels thread; the MSG_REPLY_TUNNELS reply, handled in
 * makeIncomingHandler, sets tunnelRunning and enables or disables the start button. onClick
 * validates the form through readForm, which returns null after bad() has queued a toast, and only
 * then sets a result and finishes.
 */
package eu.selbevik.tunnel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Vector;

/**
 * edit window (enter and edit a single tunnel config)
 *
 */
@SuppressLint("HandlerLeak")
public class EditActivity extends TunnelActivity implements View.OnClickListener {
	/**
	 * Filled in onCreate from Tunnel.CERTIFICATE_METHODS; readForm indexes it by spinner position,
	 * so the certificate_list resource must list its entries in the same order as that array.
	 */
	private static String[] certModes =null;
	/**
	 * Position in the caller's list, negative for a new tunnel; it goes back in the save and
	 * delete results so MainActivity knows which entry to replace or remove.
	 */
	private int pos;
	private Button startButton;
	/**
	 * Created with the activity on the UI thread; bad() posts its toasts here.
	 */
	private Handler handler=new Handler();
	/**
	 * True when the last tunnel-list reply held at least one entry, whichever tunnel that was.
	 */
	boolean tunnelRunning=false;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.edit_config);
		certModes = Tunnel.CERTIFICATE_METHODS;

		Bundle extras = getIntent().getExtras();
		pos = extras.getInt(MainActivity.TUNNEL_POS);
		boolean neu = pos<0;
		Tunnel conf = (Tunnel) extras.getParcelable(MainActivity.TUNNEL_CONFIG);
		// A missing config falls back to a default Tunnel so every field below still has a value.
		if (conf == null) conf = new Tunnel();
		setTitle(neu ? R.string.edit_new_title : R.string.edit_old_title);
		
		Button bt = (Button) findViewById(R.id.save);
		bt.setOnClickListener(this);
		bt = (Button) findViewById(R.id.abort);
		bt.setOnClickListener(this);
		bt = (Button) findViewById(R.id.delete);
		bt.setOnClickListener(this);
		bt.setVisibility(neu?View.GONE:View.VISIBLE);
		startButton = (Button) findViewById(R.id.start);
		startButton.setOnClickListener(this);
		startButton.setVisibility(neu?View.GONE:View.VISIBLE);
		
		Spinner cm = (Spinner) findViewById(R.id.edit_certificate_mode);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.certificate_list,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cm.setAdapter(adapter);

		EditText et=(EditText)findViewById(R.id.edit_label);
		String s=conf.name;
		et.setText(s);
		
		et = (EditText) findViewById(R.id.edit_host_port);
		// Shown as "host:port", the same form readForm splits at the last colon; no host gives an
		// empty field.
		s = conf.remote_host==null ? "" : conf.remote_host+":"+conf.remote_port;
		et.setText(s);

		et = (EditText) findViewById(R.id.edit_local_port);
		s = ""+conf.local_port;
		et.setText(s);


		// A method not found in CERTIFICATE_METHODS selects the first spinner entry.
		cm.setSelection(certMode2spinnerID(conf.certificateMethod));
		
		CheckBox faes = (CheckBox) findViewById(R.id.edit_force_aes);
		faes.setChecked(conf.force_aes);
		CheckBox adeg = (CheckBox) findViewById(R.id.edit_avoid_degration);
		adeg.setChecked(conf.avoid_degration);
		CheckBox pfs = (CheckBox) findViewById(R.id.edit_force_pfs);
		pfs.setChecked(conf.use_pfs);
		// tunnelRunning is still false here, so start stays enabled until the first reply arrives.
		updateStartButton();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		new Thread(new GetTunnels()).start();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onClick(View view) {
		Intent result = new Intent();
		result.putExtra(MainActivity.TUNNEL_POS, pos);
		Tunnel conf;
		switch (view.getId()) {
		
		case R.id.save:
			conf=readForm();
			if (conf != null) {
				result.putExtra(MainActivity.TUNNEL_CONFIG, conf);
				setResult(Activity.RESULT_OK, result);
				finish();
			}
			break;
		case R.id.abort:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		// The result carries the position but no TUNNEL_CONFIG, which MainActivity treats as a
		// removal.
		case R.id.delete:
			setResult(Activity.RESULT_OK, result);
			finish();
			break;
		// If a tunnel already runs the form is not read and the activity just closes; if the form
		// is invalid, break skips finish so the user can correct it. The RESULT_OK set here
		// carries no data, so MainActivity changes no entry.
		case R.id.start:
			if (!tunnelRunning) {
				conf=readForm();
				if (conf!=null) {
					startTunnel(conf);
				} else {
					break;
				}
			}
			setResult(Activity.RESULT_OK);
			finish();
			break;
			
		}
	}

	@Override
	protected Handler makeIncomingHandler() {
		return new Handler() {
			public void handleMessage(Message msg) { 
				switch (msg.what) {
				case AppService.MSG_REPLY_TUNNELS:
					// Reset first, so a reply without a Vector counts as no running tunnels.
					tunnelRunning=false;
					if (msg.obj instanceof Vector<?>) {
						@SuppressWarnings("unchecked")
						Vector<String> arr=(Vector<String>)msg.obj;
						tunnelRunning=arr.size()>0;
					}
					updateStartButton(); break;
				default: 
					super.handleMessage(msg);
				}
			}
		};
	}
	
	/**
	 * Linear search; a null or unknown method yields 0, since equals(null) is false.
	 */
	private int certMode2spinnerID(String certificateMethod) {
		for (int i=0; i<Tunnel.CERTIFICATE_METHODS.length; i++)
			if (Tunnel.CERTIFICATE_METHODS[i].equals(certificateMethod)) return i;
		return 0;
	}

	private void updateStartButton() {
		// Start is hidden for new entries, so only a visible button is toggled.
		if (startButton.getVisibility()!=View.GONE) {
			startButton.setEnabled(!tunnelRunning);
		}
	}
	
	private Tunnel readForm() {
		EditText txt = (EditText) findViewById(R.id.edit_label);
		String label= txt.getText().toString();
		// Whitespace-only names such as "  " are rejected after trim.
		if (label==null || label.trim().length()==0) {
			return bad("Name must not be empty");
		}
		txt = (EditText) findViewById(R.id.edit_host_port);
		String hp=txt.getText().toString();
		String host=null;
		int port = -1;
		int p=hp.lastIndexOf(':');
		if (p<1) {
			return bad("Please enter host:port");
		}
		host=hp.substring(0,p);
		p++;
		try {
			port=Integer.parseInt(hp.substring(p));
			if (port<0 || port>=65536) {
				return bad("port must be 0-65535");
			}
		} catch (NumberFormatException ne) {
			return bad("port # must be a Number.");
		}

		txt = (EditText) findViewById(R.id.edit_local_port);
		String s=txt.getText().toString();
		int lport=-1;
		try {
			lport=Integer.parseInt(s);
			// Ports up to 1024 are refused, so the accepted range is 1025-65535.
			if (lport<=1024 || lport>=65536) {
				return bad("local port must be 1025-65535");
			}
		}catch (NumberFormatException e) {
			return bad("local port # must be a Number.");
		}
		Spinner spinner=  (Spinner) findViewById(R.id.edit_certificate_mode);
		String certMode= certModes[spinner.getSelectedItemPosition()];
		CheckBox faes = (CheckBox) findViewById(R.id.edit_force_aes);
		CheckBox adeg = (CheckBox) findViewById(R.id.edit_avoid_degration);
		CheckBox pfs = (CheckBox) findViewById(R.id.edit_force_pfs);
		
		// A fresh Tunnel is built from the form fields, not the one passed in, so fields the form
		// does not show keep Tunnel's defaults.
		Tunnel conf = new Tunnel();
		conf.setName(label);
		conf.setRemoteHost(host);
		conf.setRemotePort(port);
		conf.setLocalPort(lport);
		conf.setCertMode(certMode);
		conf.setForceAES(faes.isChecked());
		conf.setAvoidDegrade(adeg.isChecked());
		conf.setUseForwardSecrecy(pfs.isChecked());
		return conf;
	}
	/**
	 * Returns null so callers can write "return bad(...)"; the toast is posted through handler
	 * rather than shown directly.
	 */
	private Tunnel bad(final String message) {
		handler.post(new Runnable() {			
			@Override
			public void run() {
				Toast toast= Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
		return null;
	}
}
