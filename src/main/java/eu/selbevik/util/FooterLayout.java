/*
 * Splits a two-child LinearLayout into a content area and a footer. The second child keeps its
 * measured size along the orientation axis and is pinned to the bottom (vertical) or right
 * (horizontal) edge, while the first child takes the rest. onMeasure records the footer's size in
 * footerSize and onLayout reads it, so layout depends on a prior measure pass.
 */
package eu.selbevik.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class FooterLayout extends LinearLayout {

	private int footerSize;
	boolean vertical;

	public FooterLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		String o = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "orientation");
		// A missing orientation attribute counts as vertical here; "1" is the numeric value
		// Android stores for vertical.
		vertical = (o == null) || o.equals("vertical") || o.equals("1");
		}
	
	
	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		if (getChildCount() != 2)
			throw new IllegalArgumentException("FooterLayout needs exactly two children");
		View center = getChildAt(0);
		View footer = getChildAt(1);
		
		// The footer is measured first, against the full space, so its size can be subtracted from
		// what the center child gets.
		measureChildWithMargins(footer, wSpec, 0, hSpec, 0);
		if (this.vertical) {
			this.footerSize = footer.getMeasuredHeight();
			// Subtracting from the packed MeasureSpec lowers only its size part and keeps the
			// mode, as long as that size is at least footerSize.
			measureChildWithMargins(center, wSpec, 0, hSpec - this.footerSize, 0);
		} else {
			this.footerSize = footer.getMeasuredWidth();
			measureChildWithMargins(center, wSpec - this.footerSize, 0, hSpec, 0);
		}
		
		// Reports the full spec sizes whatever the spec mode.
		setMeasuredDimension(MeasureSpec.getSize(wSpec), MeasureSpec.getSize(hSpec));
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int pLeft = getPaddingLeft();
		int pTop = getPaddingTop();
		int w = r - l - pLeft - getPaddingRight();
		int h = b - t - pTop - getPaddingBottom();
		View center = getChildAt(0);
		View footer = getChildAt(1);
		if (this.vertical) {
			// Example: vertical, 500 px tall, no padding, footerSize 100: the center spans 0–400
			// and the footer 400–500. Padding shifts both by pTop and pLeft.
			center.layout(pLeft, pTop, w + pLeft, h - this.footerSize + pTop);
			footer.layout(pLeft, h - this.footerSize + pTop, w + pLeft, h + pTop);
		} else {
			center.layout(pLeft, pTop, w - this.footerSize + pLeft, h + pTop);
			footer.layout(w - this.footerSize + pLeft, pTop, w + pLeft, h + pTop);
		}

	}


	
}
