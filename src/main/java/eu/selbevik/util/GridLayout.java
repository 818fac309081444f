/*
 * Lays children out on a fixed grid of equal cells, sized by the columns and rows attributes in
 * its own XML namespace. setupGrid gives each child a cell rectangle, taken from a Griddable
 * child's GridLocation or found by placing the child at the next free cell in row-major order. It
 * records cell ownership in an occupancy table and rejects overlaps or out-of-bounds spans.
 * onMeasure runs setupGrid and sizes each child to its span; onLayout then positions children from
 * the stored rectangles, so it must follow a measure pass.
 */
package eu.selbevik.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Arrays;

public class GridLayout extends LinearLayout {
	/**
	 * Marks an empty cell; an owned cell holds the index of the child that owns it.
	 */
	private static final int FREE = -1;
	public static final String SCHEMA = "http://schemas.gridlayout.example/android/grid";
	private int cols;
	private int rows;
	/**
	 * Cell rectangle per child index, rebuilt only when the child count changes.
	 */
	private LocationInfo[] viewInfo;
	/**
	 * Indexed as [column][row].
	 */
	private int[][] occupied;
	
	private static class LocationInfo {
		int x;
		int y;
		int w;
		int h;

		public LocationInfo(int x, int y, int w, int h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}

		@Override
		public String toString() {
			return "LocationInfo[" + 
					this.x + "x" + this.y + "@" +
					this.w + "x" + this.h + "]";
		}
	}

	public GridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.cols = attrs.getAttributeIntValue(SCHEMA, "columns", 1);
		this.rows = attrs.getAttributeIntValue(SCHEMA, "rows", 1);
	}

	private void error(String msg, int cx, int cy, int w, int h, int idx) {
		throw new IllegalArgumentException(msg + ": view #" + idx + 
				" (" + cx + "," + cy + "@" + w + "," + h + ")");
	}

	/**
	 * Checks that the origin lies inside the grid and the span fits, then claims every covered
	 * cell or throws at the first one already owned.
	 */
	private void fill(int cx, int cy, int w, int h, int idx) throws IllegalArgumentException {
		if (cx < 0 || cy < 0 || cx >= this.cols || cy >= this.rows)
			error("cell out of bounds", cx, cy, w, h, idx);
		// Example: with 3 columns, cx=2 and w=2 give 4 > 3, so the cell is too wide.
		if (cx + w > this.cols)
			error("cell too wide ", cx, cy, w, h, idx);
		if (cy + h > this.rows)
			error("cell too high ", cx, cy, w, h, idx);
		for (int ii = 0; ii < w; ii++) {
			for (int jj = 0; jj < h; jj++) {
				if (this.occupied[cx+ii][cy+jj] != FREE)
					error("overlap with #" + this.occupied[cx+ii][cy+jj], cx, cy, w, h, idx);
				else
					this.occupied[cx+ii][cy+jj] = idx;
			}
		}
		LocationInfo li = new LocationInfo(cx, cy, w, h);
		this.viewInfo[idx] = li;
	}

	private void setupGrid() {
		// An unchanged child count is taken to mean an unchanged arrangement, so replacing a child
		// without changing the count keeps the old cells.
		if (this.viewInfo != null && this.viewInfo.length == getChildCount())
			return;
		this.occupied = new int[this.cols][];
		for (int i = 0; i < this.cols; i++) {
			this.occupied[i] = new int[this.rows];
			Arrays.fill(this.occupied[i], FREE);
		}
		assert this.occupied[0][0] == FREE;
		int len = getChildCount();
		int cx = 0;
		int cy = 0;
		this.viewInfo = new LocationInfo[len];
		for (int i = 0; i < len; i++) {
			// The cursor runs past the last row once no free cell remains after it, and the next
			// child is then rejected even if it has an explicit position.
			if (cy >= this.rows)
				throw new IllegalArgumentException("grid full");
			View c = getChildAt(i);
			int w = 1;
			int h = 1;
			int px = cx, py = cy;
			// Non-Griddable children, and UNDEFINED fields, fall back to the cursor cell and a 1×1
			// span.
			if (c instanceof Griddable) {
				GridLocation gl = ((Griddable) c).getGridLocation();
				if (gl.getGridY() != GridLocation.UNDEFINED)
					py = gl.getGridY();
				if (gl.getGridX() != GridLocation.UNDEFINED)
					px = gl.getGridX();
				if (gl.getGridWidth() != GridLocation.UNDEFINED)
					w = gl.getGridWidth();
				if (gl.getGridHeight() != GridLocation.UNDEFINED)
					h = gl.getGridHeight();
			}
			fill(px, py, w, h, i);
			// advance to the next free cell
			while (cy < this.rows && this.occupied[cx][cy] != FREE) {
				cx += 1;
				if (cx >= this.cols) {
					cx = 0;
					cy += 1;
				}
			}
		}
	}

	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		setupGrid();
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		int w = MeasureSpec.getSize(wSpec) - hPadding;
		int h = MeasureSpec.getSize(hSpec) - vPadding;
		// Integer division, so leftover pixels go unused. Example: 300 px across 3 columns gives
		// 100-px cells, and a 2-wide child gets 200.
		int cellwidth = w / this.cols;
		int cellheight = h / this.rows;
		int len = getChildCount();
		for (int i = 0; i < len; i++) {
			View c = getChildAt(i);
			LocationInfo li = this.viewInfo[i];
			assert li != null;
			// An explicit pixel size yields an EXACTLY spec, so each child is forced to the size
			// of its span.
			measureChild(c, 
					getChildMeasureSpec(wSpec, 0, li.w * cellwidth), 
					getChildMeasureSpec(hSpec, 0, li.h * cellheight));
		}
		setMeasuredDimension(w + hPadding, h + vPadding);
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		assert this.viewInfo != null;
		int pLeft = getPaddingLeft();
		int pTop = getPaddingTop();
		// cell sizes scaled by 10 to reduce rounding errors
		int w = (r - l - pLeft - getPaddingRight()) * 10 / this.cols;
		int h = (b - t - pTop - getPaddingBottom()) * 10 / this.rows;
		
		int len = getChildCount();
		for (int i = 0 ; i < len; i++) {
			View c = getChildAt(i);
			LocationInfo li = this.viewInfo[i];
			assert li != null;
			c.layout(
					li.x*w/10 + pLeft, 
					li.y*h/10 + pTop,
					(li.x+li.w)*w/10 + pLeft,
					(li.y+li.h)*h/10 + pTop);

		}
	}

}
