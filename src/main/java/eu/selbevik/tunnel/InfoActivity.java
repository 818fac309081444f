/*
 * Shows the text from AppService.getInfo() in a monospaced view, or the no_infos_present string
 * when that text is empty.
 */
package eu.selbevik.tunnel;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

/**
 * show cached output from stunnel
 *
 */
public class InfoActivity extends Activity {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.show_info);
		TextView tv=(TextView)findViewById(R.id.show_info_text);
		String txt=AppService.getInfo();
		if (txt.equals("")) {
			txt=getString(R.string.no_infos_present);
		}
		tv.setText(txt);

		tv.setTypeface(Typeface.MONOSPACE);
	}

}
