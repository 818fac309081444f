/*
 * An ImageButton that carries a GridLocation, parsed from XML attributes when they are given, so
 * GridLayout can place and size it.
 */
package eu.selbevik.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class GriddableImageButton extends ImageButton implements Griddable {
	
	private GridLocation gridLocation = new GridLocation();
	
	/**
	 * This constructor leaves every grid value UNDEFINED, so GridLayout places the button
	 * automatically in a single cell.
	 */
	public GriddableImageButton(Context context) {
		super(context);
	}

	public GriddableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.gridLocation.parse(attrs);
	}
	
	public GriddableImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.gridLocation.parse(attrs);
	}

	@Override
	public GridLocation getGridLocation() {
		return gridLocation;
	}

}
