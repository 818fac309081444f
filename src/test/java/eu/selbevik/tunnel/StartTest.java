/*
 * Launching with no saved tunnels opens the editor for a result with TUNNEL_POS -1. Launching with
 * one saved tunnel lists it and starts nothing.
 */
package eu.selbevik.tunnel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensEditorWithoutTunnelsAndListsSavedOnes() throws Exception {
		Host.bindService();
		MainActivity empty = Host.launch().get();
		Intent edit = shadowOf(empty).getNextStartedActivityForResult().intent;
		assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(-1, edit.getIntExtra(MainActivity.TUNNEL_POS, 0));

		Tunnel t = new Tunnel();
		t.setName("web");
		t.setRemoteHost("example.org");
		t.setRemotePort(443);
		// No local port is set, so the row text shows the default 10000.
		t.setCertMode("default");
		Host.save(t);
		MainActivity main = Host.launch().get();
		Host.idle();
		ListView list = Host.list(main);
		assertEquals(1, list.getChildCount());
		assertEquals("web", ((TextView) list.getChildAt(0).findViewById(R.id.list_label)).getText().toString());
		assertEquals("10000 -> example.org:443 (default) NDeg",
				((TextView) list.getChildAt(0).findViewById(R.id.list_extra)).getText().toString());
		// With tunnels present, the launch must not open the editor.
		assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
	}
}
