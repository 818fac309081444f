/*
 * Tests the tunnel editor opened from the main list. It covers creating a tunnel from the menu,
 * editing a row and saving or aborting, deleting, and rejecting bad form input with a toast. setUp
 * saves one tunnel, first, on localhost:443 in cacert mode with local port 10000 and forward
 * secrecy on. The helpers press and tap hand results back to MainActivity by hand, because the
 * test runner does not deliver activity results on its own.
 */
package eu.selbevik.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditTest {
	ActivityController<MainActivity> main;
	ListView list;

	@Before
	public void setUp() throws Exception {
		Host.bindService();
		Tunnel t = Host.tunnel("first", 443, "cacert");
		// The local port is fixed so that the editor field and the row text can be asserted as
		// 10000.
		t.setLocalPort(10000);
		t.setUseForwardSecrecy(true);
		Host.save(t);
		main = Host.launch();
		list = Host.list(main.get());
	}

	static void set(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String row(ListView list, int pos, int id) {
		return ((TextView) list.getChildAt(pos).findViewById(id)).getText().toString();
	}

	/** Presses the button, then hands the editor's result back to MainActivity. */
	EditActivity press(EditActivity edit, int button) {
		edit.findViewById(button).performClick();
		// The editor's starting intent, result code and result intent are delivered to
		// MainActivity; idling then lets the list refresh.
		shadowOf(main.get()).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		Host.idle();
		return edit;
	}

	EditActivity tap(int pos) {
		list.performItemClick(list.getChildAt(pos), pos, pos);
		return Host.startedBy(main.get(), EditActivity.class).get();
	}

	@Test
	public void newTunnelFromMenuIsAddedAndSaved() throws Exception {
		shadowOf(main.get()).clickMenuItem(R.id.new_conf);
		EditActivity edit = Host.startedBy(main.get(), EditActivity.class).get();
		assertEquals(edit.getString(R.string.edit_new_title), edit.getTitle().toString());
		assertEquals(View.GONE, edit.findViewById(R.id.delete).getVisibility());
		// Delete and start are hidden when the editor has no existing tunnel.
		assertEquals(View.GONE, edit.findViewById(R.id.start).getVisibility());
		set(edit, R.id.edit_label, "new");
		set(edit, R.id.edit_host_port, "example.org:443");
		set(edit, R.id.edit_local_port, "10001");
		((Spinner) edit.findViewById(R.id.edit_certificate_mode)).setSelection(3);
		press(edit, R.id.save);
		assertEquals("new", row(list, 1, R.id.list_label));
		// The row format is local port -> host:port (mode), then flags. NDeg appears although no
		// checkbox was touched, so non-degradation is on for a new tunnel.
		assertEquals("10001 -> example.org:443 (gullible) NDeg", row(list, 1, R.id.list_extra));

		// Destroying and relaunching rereads the saved configuration, which proves that the new
		// row reached storage.
		main.pause().stop().destroy();
		ListView again = Host.list(Host.launch().get());
		assertEquals(2, again.getChildCount());
		assertEquals("10001 -> example.org:443 (gullible) NDeg", row(again, 1, R.id.list_extra));
	}

	@Test
	public void tapEditsRowSaveReplacesAbortKeeps() throws Exception {
		EditActivity edit = tap(0);
		assertEquals(edit.getString(R.string.edit_old_title), edit.getTitle().toString());
		assertEquals("first", ((EditText) edit.findViewById(R.id.edit_label)).getText().toString());
		assertEquals("localhost:443", ((EditText) edit.findViewById(R.id.edit_host_port)).getText().toString());
		assertEquals("10000", ((EditText) edit.findViewById(R.id.edit_local_port)).getText().toString());
		// Position 1 corresponds to the cacert mode saved in setUp.
		assertEquals(1, ((Spinner) edit.findViewById(R.id.edit_certificate_mode)).getSelectedItemPosition());
		assertTrue(((CheckBox) edit.findViewById(R.id.edit_avoid_degration)).isChecked());
		assertFalse(((CheckBox) edit.findViewById(R.id.edit_force_aes)).isChecked());
		assertTrue(((CheckBox) edit.findViewById(R.id.edit_force_pfs)).isChecked());
		((CheckBox) edit.findViewById(R.id.edit_force_aes)).setChecked(true);
		set(edit, R.id.edit_label, "renamed");
		press(edit, R.id.save);
		assertEquals(1, list.getChildCount());
		assertEquals("renamed", row(list, 0, R.id.list_label));
		// Flags are listed in the order NDeg, AES, PFS; AES is present because its checkbox was
		// ticked above.
		assertEquals("10000 -> localhost:443 (cacert) NDeg AES PFS", row(list, 0, R.id.list_extra));

		edit = tap(0);
		set(edit, R.id.edit_label, "aborted");
		// Abort returns without applying the edits, so the label stays renamed.
		press(edit, R.id.abort);
		assertEquals("renamed", row(list, 0, R.id.list_label));
	}

	@Test
	public void deleteRemovesRow() throws Exception {
		press(tap(0), R.id.delete);
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void formErrorsShowToastAndSaveNothing() throws Exception {
		EditActivity edit = tap(0);
		// Each case lists the label, host:port, local port and expected toast. The remote port
		// accepts 0 to 65535 and the local port 1025 to 65535; for example, h:65536 is one past
		// the top and 1024 one below the local minimum. An empty host before the colon is also
		// rejected.
		String[][] cases = {
				{"", "h:1", "2000", "Name must not be empty"},
				{"n", "host", "2000", "Please enter host:port"},
				{"n", ":443", "2000", "Please enter host:port"},
				{"n", "h:x", "2000", "port # must be a Number."},
				{"n", "h:65536", "2000", "port must be 0-65535"},
				{"n", "h:-1", "2000", "port must be 0-65535"},
				{"n", "h:1", "x", "local port # must be a Number."},
				{"n", "h:1", "1024", "local port must be 1025-65535"},
				{"n", "h:1", "65536", "local port must be 1025-65535"}};
		for (String[] c : cases) {
			set(edit, R.id.edit_label, c[0]);
			set(edit, R.id.edit_host_port, c[1]);
			set(edit, R.id.edit_local_port, c[2]);
			edit.findViewById(R.id.save).performClick();
			Host.idle();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			// A rejected form keeps the editor open and sets no result.
			assertFalse(edit.isFinishing());
			assertNull(shadowOf(edit).getResultIntent());
		}
		set(edit, R.id.edit_local_port, "1025");
		edit.findViewById(R.id.save).performClick();
		assertTrue(edit.isFinishing());
	}
}
