/*
 * Holds a view's grid position and span, read from attributes in GridLayout's namespace. UNDEFINED
 * tells GridLayout to use its own default for that value.
 */
package eu.selbevik.util;

import android.util.AttributeSet;

public class GridLocation {
	
	public static final int UNDEFINED = -1;
	public int gridX = UNDEFINED;
	public int gridY = UNDEFINED;
	public int gridW = UNDEFINED;
	public int gridH = UNDEFINED;
	
	public void parse(AttributeSet attrs) {
		this.gridX = attrs.getAttributeIntValue(GridLayout.SCHEMA,"x", UNDEFINED);
		this.gridY = attrs.getAttributeIntValue(GridLayout.SCHEMA,"y", UNDEFINED);
		// Width and height default to 1 when parsed, so only an instance that was never parsed
		// reports them as UNDEFINED.
		this.gridW = attrs.getAttributeIntValue(GridLayout.SCHEMA,"width", 1);
		this.gridH = attrs.getAttributeIntValue(GridLayout.SCHEMA,"height", 1);			
	}
	
	public int getGridX() {
		return gridX;
	}
	public int getGridY() {
		return gridY;
	}
	public int getGridWidth() {
		return gridW;
	}
	public int getGridHeight() {
		return gridH;
	}
	
}
