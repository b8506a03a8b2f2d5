/*
 * Tappable menu tile built from stacked image layers and an optional label, with a single layout.
 * Its touch listener switches the background's multiply filter between tint and pressedTint as the
 * finger moves. performClick fires only when the finger is lifted inside the view. The click
 * listener then calls the subclass's onTap and passes anything it throws to the activity's error
 * handler instead of letting it propagate.
 */
package app.overlay;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.core.BaseGameActivity;
import app.download.BitmapLoader;

/**
 * Single-layout button. tint is multiplied onto the background image while idle, and pressedTint
 * while pressed.
 */
public abstract class MenuButton extends AnimatedFrame{
	/**
	 * Reused by every hit test, so touch handling allocates no new Rect.
	 */
	Rect hitRect=new Rect();
	public FrameLayout container;
	public BlurredTextView label;
	public ImageView imageView;
	int imageId;
	public int tint;
	public abstract void onTap();
	
	static boolean isInside(MenuButton button, View view, int x, int y) {
		return button.hitTest(view,x,y);
	}
	
	public MenuButton(LayoutRect layout, final int imageId,int frameId,String label,Integer iconId,int textColor,Activity activity,final int tint,final int pressedTint) {
		// The short form uses an icon padding of 0.25.
		this(layout,imageId,frameId,label,iconId,textColor,activity,tint,pressedTint,0.25F);
	}
	
	/**
	 * Layers stack in the order added: background, optional frame (frameId != 0), optional icon,
	 * optional label. Later layers draw on top.
	 */
	public MenuButton(LayoutRect layout, final int imageId,int frameId,String label,Integer iconId,int textColor,Activity activity,final int tint,final int pressedTint,float padding) {
		super(new FrameLayout(activity));
		this.imageId=imageId;
		layouts=new LayoutRect[1];
		layouts[0]=layout;
		container=view;
		// Size and margins take effect immediately, and layouts[0] is the only target.
		applyLayout(layout);
		
		imageView=new ImageView(activity);
		// Decoded at the button's size. It starts with the idle tint multiplied in.
		imageView.setImageBitmap(BitmapLoader.load(activity, imageId, layout.width, layout.height,0));
		
		imageView.setColorFilter(tint,PorterDuff.Mode.MULTIPLY);
		
		this.tint=tint;
		
		container.addView(imageView);
		if(frameId!=0) {
			ImageView frameView=new ImageView(activity);
			frameView.setImageBitmap(BitmapLoader.load(activity, frameId, layout.width, layout.height,0));
		
		container.addView(frameView);
		}
		if(iconId!=null) {
			ImageView iconView=new ImageView(activity);
			// The padding is a fraction of each side. Example: width 200 and padding 0.25 leave 50
			// px on each side, so the icon fills the middle 100.
			iconView.setPadding((int)(layout.width*padding),(int)(layout.height*padding),(int)(layout.width*padding),(int)(layout.height*padding));
			iconView.setImageBitmap(BitmapLoader.load(activity, iconId, layout.width/2, layout.height/2,0));
		
		container.addView(iconView);
		}
		
		if(label!=null) {
			this.label=new BlurredTextView(activity);
			this.label.setTextColor(textColor);
			this.label.setText(label);
			this.label.setGravity(Gravity.CENTER);
			this.label.setPadding(layout.width/10, layout.height/10, layout.width/10, layout.height/10);
			container.addView(this.label);
		}
		// Returning true consumes the whole gesture, so the click listener runs only through the
		// performClick on release.
		container.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View view, MotionEvent event) {
				
				switch(event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					// Sliding out of the view restores the idle tint, and sliding back in shows
					// the pressed tint again.
					if(isInside(MenuButton.this,view,(int)event.getX(),(int)event.getY())) {
						imageView.setColorFilter(pressedTint,PorterDuff.Mode.MULTIPLY);
					} else {
						imageView.setColorFilter(MenuButton.this.tint,PorterDuff.Mode.MULTIPLY);
						
					}
					break;
				case MotionEvent.ACTION_UP:
					imageView.setColorFilter(MenuButton.this.tint,PorterDuff.Mode.MULTIPLY);
					if(isInside(MenuButton.this,view,(int)event.getX(),(int)event.getY())) {
						view.performClick();
					}
					
					break;
				case MotionEvent.ACTION_CANCEL:
					imageView.setColorFilter(MenuButton.this.tint,PorterDuff.Mode.MULTIPLY);
					break;
				case MotionEvent.ACTION_DOWN:
					imageView.setColorFilter(pressedTint,PorterDuff.Mode.MULTIPLY);
					break;
				}
				
				return true;
			}

		});
		container.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					onTap();
				} catch(Throwable e) {
					BaseGameActivity.getErrorHandler().reportError(e);
				}

			}

		});
		

	}
	
	/**
	 * getDrawingRect is in the view's own coordinates, the same frame as event.getX and getY.
	 */
	private boolean hitTest(View view,int x, int y) {
		
		
		view.getDrawingRect(hitRect);
		
		return hitRect.contains(x, y);
		
	}

}
