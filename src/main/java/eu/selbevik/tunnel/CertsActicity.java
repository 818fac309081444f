/*
 * Manages the certificates in a BKS keystore that is saved as a private app file. At start,
 * LoadStore fills the keystore from that file, or from a bundled asset of the same name if the
 * file is absent, and then fills the list. Import takes a URL or a file path. LoadCert fetches the
 * bytes in the background and unwraps a PEM block if there is one. It then parses an X.509
 * certificate and keeps it in cert_to_store while the alias dialog shows its fingerprint, and
 * save_cert stores it under the chosen alias. Deleting through the context menu and pausing the
 * activity both write the keystore back. Errors from background work reach the UI through error(),
 * which shows the message dialog.
 */
package eu.selbevik.tunnel;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import eu.selbevik.util.MyArrayAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CertsActicity extends Activity {
	
	ListView theView;
	CertAdapter data;

	/**
	 * CONTEXT_DELETE and DIALOG_NEW_ALIAS share the value 0 but belong to separate id spaces, menu
	 * items and dialogs.
	 */
	private static final int CONTEXT_DELETE = 0;
	private static final int DIALOG_NEW_ALIAS = 0;
	private static final int DIALOG_ENTER_URL = 1;
	private static final int DIALOG_MESSAGE   = 2;
	
	/**
	 * The same name is used for the private file and for the asset fallback in LoadStore.
	 */
	private static final String CERT_STORE = "certs.bks";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.certs);
		theView = (ListView) findViewById(R.id.cert_list);
		theView.setAdapter(data = new CertAdapter(this));
		registerForContextMenu(theView);
		theView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(0, CONTEXT_DELETE, 0, R.string.cert_delete);
			}
		});
		// If the "bks" type is not available, the failure is only logged and keyStore stays null.
		try {
			keyStore = KeyStore.getInstance("bks");
		} catch (KeyStoreException ex) {
			Log.e("tunnel", "(should never happen)", ex);
		}
		// Fills keyStore in the background. The list is filled and refreshed in onPostExecute.
		new LoadStore().execute();
		Button importButton = (Button) findViewById(R.id.cert_import);
		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_ENTER_URL);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Writes the store each time the activity pauses, so the state is on disk whenever the
		// user leaves.
		save();
	}

	/**
	 * showDialog creates each dialog once per id. The content that changes from one showing to the
	 * next is filled in onPrepareDialog. In the alias dialog, OK passes the typed name to
	 * save_cert and Cancel drops the pending certificate.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
		case DIALOG_NEW_ALIAS:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.enter_alias);
			dialog.setTitle(R.string.enter_alias);

			View okButton = dialog.findViewById(R.id.enter_alias_ok);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText name = (EditText) dialog.findViewById(R.id.alias);
					String theName = name.getText().toString();
					save_cert(theName);
					dialog.dismiss();
				}
			});

			View cancelButton = dialog.findViewById(R.id.enter_alias_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cert_to_store = null;
					dialog.dismiss();
				}
			});
			break;
		case DIALOG_ENTER_URL:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.enter_url);
			dialog.setTitle(R.string.enter_url);

			View okButton2 = dialog.findViewById(R.id.enter_url_ok);
			okButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText url = (EditText) dialog.findViewById(R.id.url);
					String theUrl = url.getText().toString();
					new LoadCert(theUrl).execute();
					dialog.dismiss();
				}
			});

			View cancelButton2 = dialog.findViewById(R.id.enter_url_cancel);
			cancelButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			break;
		case DIALOG_MESSAGE:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.message);
			dialog.setTitle(R.string.error);

			View okButton3 = dialog.findViewById(R.id.message_ok);
			okButton3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void onPrepareDialog(int id, Dialog d) {
		TextView fpView;
		switch (id) {
		case DIALOG_NEW_ALIAS:
			// The fingerprint is shown on three lines: characters 0–22, 24–46, and 48 to the end.
			// The characters at 23 and 47 are dropped. A string shorter than 48 characters makes
			// substring throw.
			String fingerprint = "none";
			// With no pending certificate, the fingerprint view keeps whatever text it showed
			// before.
			if (cert_to_store != null) {
				try {
					fingerprint = Util.sha1(cert_to_store.getEncoded());
					fingerprint = "SHA1SUM=\n"
							+ fingerprint.substring(0, 23) + "\n"
							+ fingerprint.substring(24, 47) + "\n"
							+ fingerprint.substring(48);
				} catch (CertificateEncodingException ex) {
					Log.d("tunnel", "(should never happen)", ex);
				}
				fpView = (TextView) d.findViewById(R.id.fingerprint);
				fpView.setText(fingerprint);
			}
			break;
		case DIALOG_MESSAGE:
			// message_to_show is set by error() just before showDialog, so each showing shows the
			// latest message.
			if (message_to_show != null) {
				TextView textView = (TextView) d.findViewById(R.id.message_text);
				textView.setText(message_to_show);
			}
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case CONTEXT_DELETE:
				AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				int idx = menuInfo.position;
				CertInfo ci = data.get(idx);
				try {
					keyStore.deleteEntry(ci.alias);
					save();
				} catch (KeyStoreException ex) {
					Log.e("tunnel", "cannot remove \"" + ci.alias + "\"?", ex);
					return true;
				}
				data.remove(idx);
				data.notifyDataSetChanged();
				return true;
		}
		return super.onContextItemSelected(item);
	}

	KeyStore keyStore;

	
	/**
	 * Static, so other classes can open the saved store without this activity. openFileInput
	 * throws FileNotFoundException if the store was never saved.
	 */
	public static InputStream getStore(Context ctx) throws IOException {
		return ctx.openFileInput(CERT_STORE);
	}

	/**
	 * Writes the whole keystore over the private file each time. Failures are only logged.
	 */
	private void save() {
		try {
			// The password must match the one used in LoadStore.
			OutputStream out = openFileOutput(CERT_STORE, MODE_PRIVATE);
			keyStore.store(out, "changeit".toCharArray());
		} catch (Exception ex) {
			Log.e("tunnel", "cannot save certs", ex);
		}
	}

	/**
	 * The alias is the keystore key, and the list row gets the same SHA-1 fingerprint that the
	 * dialog showed. cert_to_store is cleared whether or not storing worked, so a second OK does
	 * nothing.
	 */
	private void save_cert(String alias) {
		if (cert_to_store != null) {
			try {
				CertInfo ci = new CertInfo();
				ci.alias = alias;
				ci.fingerprint = Util.sha1(cert_to_store.getEncoded());
				keyStore.setCertificateEntry(alias, cert_to_store);
				save();
				data.add(ci);
				data.notifyDataSetChanged();
			} catch (GeneralSecurityException ex) {
				Log.e("tunnel", "cannot store cert?", ex);
			}
			cert_to_store = null;
		}
	}


	/**
	 * The keystore is read off the UI thread. The rows are collected in their own vector and given
	 * to the adapter only in onPostExecute, on the UI thread.
	 */
	class LoadStore extends AsyncTask<Void,Void,Void> {
		// Rows are read in the background and handed to the adapter on the UI thread.
		private Vector<CertInfo> rows = new Vector<CertInfo>();

		@Override
		protected Void doInBackground(Void... params) {
			InputStream in;
			try {
				in = CertsActicity.this.openFileInput(CERT_STORE);
			} catch (FileNotFoundException e) {
				try {
					in = getAssets().open(CERT_STORE);
				} catch (IOException e1) {
					Log.e("tunnel", "no certstore available");
					return null;
				}
			}
			try {
				keyStore.load(in, "changeit".toCharArray());
				for (String alias : Collections.list(keyStore.aliases())) {
					Certificate c = keyStore.getCertificate(alias);
					CertInfo ci = new CertInfo();
					ci.alias = alias;
					ci.fingerprint = Util.sha1(c.getEncoded());
					rows.add(ci);
				}
			} catch (Exception ex) {
				// Any failure, such as a wrong password or a corrupt file, is only logged. Rows
				// read before the failure are still shown.
				Log.e("tunnel", "cannot read certfile. bad password?", ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void dummy) {
			data.clear();
			for (CertInfo ci : rows) data.add(ci);
			data.notifyDataSetChanged();
		}
	}

	/**
	 * The pending certificate between parsing and alias confirmation. LoadCert.onPostExecute sets
	 * it, save_cert uses it, and Cancel in the alias dialog clears it.
	 */
	private Certificate cert_to_store;

	/**
	 * Fetches the certificate bytes in the background and shows an indeterminate progress dialog
	 * that names the URI.
	 */
	class LoadCert extends AsyncTask<Void,Void,byte[]> {

		private ProgressDialog progress;
		private String uri;

		LoadCert(String uri) {
			this.uri = uri;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = ProgressDialog.show(CertsActicity.this, getString(R.string.cert_loading), uri, true);
		}

		@Override
		protected byte[] doInBackground(Void... dummy) {
			if (uri.startsWith("file:")) {
				return byFile(uri.substring(5));
			} else if (uri.indexOf(':') < 0) {
				return byFile(uri);
			} else {
				return byHttp();
			}
		}

		/**
		 * Reads the whole file in 4096-byte chunks. On failure it reports through error() and
		 * returns null, so onPostExecute only closes the progress dialog.
		 */
		protected byte[] byFile(String name) {
			try {
				File theFile = new File(Environment.getExternalStorageDirectory(), name);
				Log.d("tunnel", "file=" + theFile.toString());
				FileInputStream fin = new FileInputStream(theFile);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				byte[] tmp = new byte[4096];
				int count;
				int total = 0;
				while ((count = fin.read(tmp)) > 0) {
					total += count;
					bout.write(tmp, 0, count);
				}
				fin.close();
				bout.close();
				Log.d("tunnel", "got " + total + " bytes");
				return bout.toByteArray();
			} catch (FileNotFoundException e) {
				error(R.string.file_not_found);
			} catch (IOException ex) {
				error(ex.getMessage());
			}
			return null;
		}

		/**
		 * Bytes are returned only for status 200 with an entity. A 404 reports file-not-found, and
		 * any other status, for example 500, fills the http_error text with that number. Every
		 * path that is not a success returns null.
		 */
		protected byte[] byHttp() {
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet req = new HttpGet(uri);
				HttpResponse res = client.execute(req);
				Log.i("tunnel", "" + res.getStatusLine());
				int status = res.getStatusLine().getStatusCode();
				HttpEntity ent = res.getEntity();
				switch (status) {
				case 200:
					if (ent != null) {
						InputStream is = ent.getContent();
						byte[] bs = Util.readAll(is);
						is.close();
						return bs;
					}
					break;
				case 404:
					error(R.string.file_not_found);
					break;
				default:
					error(R.string.http_error, status);
					break;
				}
			} catch (UnknownHostException e) {
				error(R.string.unknown_host);
			} catch (IOException ex) {
				error(R.string.file_not_found);
				Log.e("tunnel", "cannot load cert", ex);
			} catch (IllegalArgumentException e) {
				error(R.string.bad_url);
			} catch (IllegalStateException e) {
				error(R.string.bad_url);
			}
			return null;
		}

		/**
		 * (?s) lets the lazy group span line breaks, and the \s* on each side keeps surrounding
		 * whitespace out of group 1, which holds the base64 body of the first certificate block.
		 */
		Pattern findBase64 = Pattern.compile("(?s)-----BEGIN CERTIFICATE-----\\s*(.*?)\\s*-----END CERTIFICATE-----");

		private static final int PAYLOAD_GROUP = 1;

		@Override
		public void onPostExecute(byte[] bytedata) {
			progress.dismiss();
			if (bytedata != null) {
				try {
					// With PEM markers, only the first block is decoded. Without them, the bytes
					// go to the X.509 parser unchanged, for example as DER. new String uses the
					// platform default charset.
					Matcher matchBase64 = findBase64.matcher(new String(bytedata));
					if (matchBase64.find()) {
						Log.d("tunnel", "base64 decoding! trying pkcs12->der");
						bytedata = Base64.decode(matchBase64.group(PAYLOAD_GROUP), Base64.DEFAULT);
					}
					CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
					// On success the alias dialog opens. A parse failure only shows a toast and
					// leaves cert_to_store unchanged.
					cert_to_store = certFactory.generateCertificate(new ByteArrayInputStream(bytedata));
					showDialog(DIALOG_NEW_ALIAS);
				} catch (GeneralSecurityException ex) {
					Toast.makeText(CertsActicity.this, getString(R.string.cert_error) + "(" + ex.getMessage() + ")", Toast.LENGTH_LONG).show();
					Log.e("tunnel", "cannot add cert to keystore", ex);
				}
			}
		}
	}

	private String message_to_show;

	/**
	 * Fills the resource text with params through String.format, for example http_error with
	 * status 500.
	 */
	private void error(int id, Object... params) {
		error(String.format(getString(id), params));
	}
	
	private void error(int id) {
		error(getString(id));
	}

	/**
	 * Called from doInBackground threads, so the dialog is shown through runOnUiThread. The
	 * message is stored for onPrepareDialog to read.
	 */
	private void error(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CertsActicity.this.message_to_show = message;
				showDialog(DIALOG_MESSAGE);
			}
		});
	}

	static class CertInfo {
		String alias;
		String fingerprint;
	}

	class CertAdapter extends MyArrayAdapter<CertInfo> {

		public CertAdapter(Context context) {
			super(context);
		}

		/**
		 * Reuses the row view when one is given and inflates cert_item otherwise. inflater comes
		 * from MyArrayAdapter.
		 */
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				v = inflater.inflate(R.layout.cert_item, parent, false);
			}
			CertInfo c = get(position);
			if (c != null) {
				TextView alias = (TextView) v.findViewById(R.id.cert_alias);
				alias.setText(c.alias);
				TextView fingerprint = (TextView) v.findViewById(R.id.cert_print);
				fingerprint.setText(c.fingerprint);
			}
			return v;
		}
	}
}
