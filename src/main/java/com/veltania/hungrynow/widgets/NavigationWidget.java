/*
 * Base frame for the navigation bars, whose constructors call initViews; subclasses override it to
 * inflate their layout first and then let this class look up the menu and settings buttons.
 * bindListeners stores the Callback, attaches one shared touch listener to both buttons and a
 * click listener to the logo. Every handler reads the stored callback when it fires, so release,
 * which clears it, stops later callbacks. bindListeners needs initViews to have found the buttons.
 */
package com.veltania.hungrynow.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.billing.MapUtils;

import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;

import java.util.Locale;
import java.util.Random;

public class NavigationWidget extends FrameLayout {
	
	private Callback callback;	
	private View menuButton;
	private View settingsButton;
	private OnTouchListener touchListener;
	
	public static class Callback {
		public void onMenuClick(){}
		// throws when not overridden
		public void onLogoClick(){ throw null; }
		public void onSettingsClick() {}
	}
	
	public NavigationWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	public NavigationWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}
	
	/**
	 * In edit mode the buttons stay null, so bindListeners must not run there.
	 */
	protected void initViews(Context context) {
		if (isInEditMode()) return;
		menuButton = findViewById(R.id.menuButton);	
		settingsButton = findViewById(R.id.settingsButton);
	}

	public void bindListeners(final Callback callback) {
		this.callback = callback;
				
		touchListener = new OnTouchListener() { 
			@Override public boolean onTouch(View view, MotionEvent event) {			
				if (event == null) return false;
				
				// ACTION_DOWN returns true so the button keeps receiving the gesture and gets its
				// ACTION_UP; callbacks fire only on ACTION_UP, and every other action returns
				// false.
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:					
					view.setPressed(true);
					return true;
					
				case MotionEvent.ACTION_UP:
					view.setPressed(false);
					view.performClick();								
					
					switch(view.getId()) {												
					case R.id.menuButton:
						if (NavigationWidget.this.callback != null) 
							NavigationWidget.this.callback.onMenuClick();				
						break;
						
					case R.id.settingsButton:
						if (NavigationWidget.this.callback != null) 
							NavigationWidget.this.callback.onSettingsClick();				
						break;	
					}					
							
					return true;			
				} 
				
				return false;
			}
		};

		// Add listeners				
		
		View.OnClickListener logoClickListener = new View.OnClickListener() {
			@Override public void onClick(View view) {
				if(AppConfig.getSoundOn())
				{					
					// nextInt(7) gives 0 to 6, so the file index runs 1 to 7; for example 2 plays
					// Sounds/Splash_3.mp3.
					int bubbleNumber = (new Random()).nextInt(7) + 1;
					MapUtils.playSound(String.format(Locale.ENGLISH, "Sounds/Splash_%d.mp3", bubbleNumber));
				}
				
				if (NavigationWidget.this.callback != null) 
					NavigationWidget.this.callback.onLogoClick();
			}
		};
		
		View button = findViewById(R.id.logoButton);
		// The system click sound is turned off for the logo so only the splash sound plays.
		button.setSoundEffectsEnabled(false);
		button.setOnClickListener(logoClickListener);

		menuButton.setOnTouchListener(touchListener);
		settingsButton.setOnTouchListener(touchListener);		
	}
	
	protected void release() {		
		if (menuButton != null) {
			menuButton.setOnTouchListener(null);
		}
		
		if (settingsButton != null) {
			settingsButton.setOnTouchListener(null);
		}
		
		callback = null;
	}
	
	protected View getMenuButton () {
		return menuButton;
	}
	
	protected View getSettingsButton () {
		return settingsButton;
	}
	
	public void setSettingsEnabled(boolean enabled) {
		if (settingsButton == null) {
			return;
		}
		
		// A disabled settings button is shown by holding it pressed with no touch listener;
		// enabling restores the listener from the last bindListeners call, which is null before
		// any bind.
		if (enabled) {
			settingsButton.setOnTouchListener(touchListener);
			settingsButton.setPressed(false);
		} else {
			settingsButton.setOnTouchListener(null);
			settingsButton.setPressed(true);
		}
	}
}
