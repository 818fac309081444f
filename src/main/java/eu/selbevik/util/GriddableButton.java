/*
 * A Button that carries a GridLocation, parsed from XML attributes when they are given, so
 * GridLayout can read its position and span.
 */
package eu.selbevik.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class GriddableButton extends Button implements Griddable {

	private GridLocation gridLocation = new GridLocation();
	
	/**
	 * Without attributes, every grid value stays UNDEFINED and GridLayout places the button
	 * automatically in one cell.
	 */
	public GriddableButton(Context context) {
		super(context);
	}

	public GriddableButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.gridLocation.parse(attrs);
	}
	
	public GriddableButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.gridLocation.parse(attrs);
	}

	@Override
	public GridLocation getGridLocation() {
		return gridLocation;
	}

}
