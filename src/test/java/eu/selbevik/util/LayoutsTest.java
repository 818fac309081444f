/*
 * Robolectric tests that inflate the app's layouts or build views by hand, force an exact size,
 * and check the pixel edges FooterLayout and GridLayout give their children. The grid tests share
 * helpers that inflate edit_config, reach its grid through the save button, and make buttons at
 * chosen cells.
 */
package eu.selbevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import eu.selbevik.tunnel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
	Context ctx = RuntimeEnvironment.getApplication();

	static void layout(View v, int w, int h) {
		// Both specs are EXACTLY, so the view takes w by h whatever its params say; placing it at
		// the origin makes child edges read as plain offsets.
		v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
	}

	/** The app's edit_config, with the button grid of its 2 x 2 grid:columns and grid:rows. */
	View editConfig() {
		return LayoutInflater.from(ctx).inflate(R.layout.edit_config, null);
	}

	static GridLayout grid(View root) {
		// The grid is found as the save button's parent, so save must sit directly inside it.
		return (GridLayout) root.findViewById(R.id.save).getParent();
	}

	static GriddableButton at(Context ctx, int x, int y) {
		GriddableButton b = new GriddableButton(ctx);
		b.getGridLocation().gridX = x;
		b.getGridLocation().gridY = y;
		return b;
	}

	@Test
	public void footerLayoutPutsCenterAboveOrBesideFooter() {
		View main = LayoutInflater.from(ctx).inflate(R.layout.main, null);
		layout(main, 400, 800);
		View list = main.findViewById(R.id.config_list);
		View stop = main.findViewById(R.id.stopp);
		assertEquals(800, stop.getBottom());
		assertEquals(stop.getTop(), list.getBottom());
		assertEquals(400, list.getWidth());

		FooterLayout row = new FooterLayout(ctx, Robolectric.buildAttributeSet().addAttribute(android.R.attr.orientation, "horizontal").build());
		View center = new View(ctx);
		View footer = new View(ctx);
		row.addView(center, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		row.addView(footer, new LinearLayout.LayoutParams(50, ViewGroup.LayoutParams.MATCH_PARENT));
		// The footer keeps its 50 px, so in a 200-wide row center ends at 200 - 50 = 150, where
		// the footer begins.
		layout(row, 200, 100);
		assertEquals(150, center.getRight());
		assertEquals(150, footer.getLeft());
		assertEquals(100, footer.getHeight());
	}

	@Test
	public void gridLayoutPlacesGriddablesByTheirAttributes() {
		View root = editConfig();
		GridLayout grid = grid(root);
		View start = root.findViewById(R.id.start);
		// Removing start leaves a cell free for the image button at (1,1).
		grid.removeView(start);
		GriddableImageButton image = new GriddableImageButton(ctx);
		image.getGridLocation().gridX = 1;
		image.getGridLocation().gridY = 1;
		grid.addView(image);
		// A 200 by 100 grid of 2 x 2 cells gives cells 100 wide and 50 high, so column 1 starts at
		// x 100 and row 1 at y 50.
		layout(grid, 200, 100);
		assertEquals(0, root.findViewById(R.id.save).getLeft());
		assertEquals(100, root.findViewById(R.id.abort).getLeft());
		assertEquals(0, root.findViewById(R.id.abort).getTop());
		assertEquals(50, root.findViewById(R.id.delete).getTop());
		assertEquals(100, image.getLeft());
		assertEquals(50, image.getTop());
		assertEquals(200, image.getRight());
	}

	@Test
	public void gridLayoutRejectsOutOfBoundsOverlapAndFull() {
		String[] errors = {"cell out of bounds", "overlap with #0", "grid full"};
		for (int i = 0; i < errors.length; i++) {
			View root = editConfig();
			GridLayout grid = grid(root);
			// The first two cases free a cell so only the bad placement can fail; the third keeps
			// every cell taken so the added button hits "grid full".
			if (i < 2) grid.removeView(root.findViewById(R.id.start));
			grid.addView(i == 0 ? at(ctx, 2, 0) : i == 1 ? at(ctx, 0, 0) : new GriddableButton(ctx));
			try {
				layout(grid, 200, 100);
				fail(errors[i]);
			} catch (IllegalArgumentException e) {
				// Only the text before the first colon is compared, so the rest of the message may
				// vary.
				assertEquals(errors[i], e.getMessage().split(":")[0]);
			}
		}
	}
}
