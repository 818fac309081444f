package eu.selbevik.util;

/**
 * Interface for classes which have a size and a position in a {@link GridLayout}.
 * Values may override the grid's defaults.
 * 
 *  XML parameters:
 *  - x,y 		: grid position (counted from zero)
 *  - width,height 	: grid size (grid units, defaut: 1)
 *     
 */
public interface Griddable {
	
	public GridLocation getGridLocation();

}
