/*
 * Moves a FrameLayout's size and top-left margins toward one of several target rectangles held in
 * layouts. Subclasses fill layouts and step. currentIndex picks the target. Each animateStep call
 * changes every value by at most step pixels, and applyLayout jumps straight to a rectangle.
 */
package app.overlay;

import android.view.Gravity;
import android.widget.FrameLayout;

public abstract class AnimatedFrame {
	
	public FrameLayout view;
	public LayoutRect[] layouts;
	public FrameLayout.LayoutParams params;
	public int currentIndex=0;
	public int step=1;
	
	public AnimatedFrame(FrameLayout view) {
		this.view=view;
		// A view that already has layout params keeps them. A newly created view has none, so it
		// starts at 0x0.
		params=(FrameLayout.LayoutParams) view.getLayoutParams();
		if(params==null) {
			params=new FrameLayout.LayoutParams(0,0);
		}
		// With LEFT|TOP gravity the margins act as absolute offsets from the parent's top-left
		// corner.
		params.gravity=Gravity.LEFT|Gravity.TOP;
	}
	
	// Moves size and margins one step towards the current target layout.
	public void animateStep() {
		
		int dx=layouts[currentIndex].width-params.width;
		if(Math.abs(dx)<step) {
			params.width=layouts[currentIndex].width;
		} else {
			if(dx<0) {
				params.width-=step;
			} else {
				params.width+=step;
			}
		}
		
		
		int dy=layouts[currentIndex].height-params.height;
		if(Math.abs(dy)<step) {
			params.height=layouts[currentIndex].height;
		} else {
			if(dy<0) {
				params.height-=step;
			} else {
				params.height+=step;
			}
		}
		
		int marginX=layouts[currentIndex].leftMargin-params.leftMargin;
		if(Math.abs(marginX)<step) {
			params.leftMargin=layouts[currentIndex].leftMargin;
		} else {
			if(marginX<0) {
				params.leftMargin-=step;
			} else {
				params.leftMargin+=step;
			}
		}
		
		
		int marginY=layouts[currentIndex].topMargin-params.topMargin;
		if(Math.abs(marginY)<step) {
			params.topMargin=layouts[currentIndex].topMargin;
		} else {
			if(marginY<0) {
				params.topMargin-=step;
			} else {
				params.topMargin+=step;
			}
		}
		view.setLayoutParams(params);
	
		
	}
	public void applyLayout(LayoutRect layout) {
		
			params.width=layout.width;
			params.height=layout.height;
			params.leftMargin=layout.leftMargin;
			params.topMargin=layout.topMargin;
			view.setLayoutParams(params);
		
	}



}
