/*
 * Shows one tab's toggle button at a screen edge, tucked partly out of view and slid in or out as
 * the bound tab's state changes. init inflates the layout and registers a one-time layout pass
 * that sizes the widget from the screen height and computes the slide offset. bind attaches the
 * tab, reads the side from the view tag and hides the widget; refreshImages and
 * applyStateDrawables install images, then applyState maps TabState to enabled, checked,
 * visibility and slide. The laidOut and buttonsSet flags let layout, bind and tab events arrive in
 * any order.
 */
package com.veltania.hungrynow.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import app.analytics.DownloadRequest;
import app.analytics.DownloadTask;
import app.adcache.CacheStore;
import app.util.CommonUtils;
import app.billing.MapUtils;
import c.c.b.event.Event;
import c.c.b.event.Listener;

import com.veltania.hungrynow.R;
import com.veltania.hungrynow.place.ApiEndpoints;
import com.veltania.hungrynow.place.Brand;
import com.veltania.hungrynow.place.TabState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class SideButtonWidget extends RelativeLayout {	
	
	/**
	 * Side.valueOf in bind needs the view tag to be exactly one of these names; another string
	 * throws IllegalArgumentException and a null tag NullPointerException.
	 */
	@SuppressLint("RtlHardcoded")
	public enum Side { NOT_DEFINED, LEFT, RIGHT }
	
	public interface ClickListener {
		void onClick();
	}
	
	/**
	 * Dims the button background when unchecked: alpha 255 when the state set holds state_checked,
	 * otherwise 100, about 39% opacity.
	 */
	public class StateLayerDrawable extends LayerDrawable {

		public StateLayerDrawable(Drawable[] layers) {
			super(layers);
		}
		
		@Override protected boolean onStateChange(int[] states) {
			boolean checked = false;
						
			for (int state : states) {				
				if (state == android.R.attr.state_checked)
				{
					checked = true;
					break;
				}
			}
			
			mutate();			
			
			if (checked) {
				setAlpha(255);
			} else {
				setAlpha(100);				
			}
			
			invalidateSelf();
			
			return super.onStateChange(states);
		}
		
		/**
		 * Reports itself stateful so the view pushes its drawable state here and onStateChange
		 * runs.
		 */
		public boolean isStateful() {
			return true;
		}
	}		
	
	private interface DrawableCallback {
		void onDrawableReady(Drawable drawable);
	}
	
	private Side side;
	private int offset;
	
	private ClickListener clickListener;
	
	private com.veltania.hungrynow.place.TabItem tab = null;
	private View container;
	private ImageView background;
	private ToggleButton toggle;
	
	/**
	 * A state change is applied at once when layout and images are both done; otherwise it is
	 * retried once after 1000 ms without checking the flags again. An image-name change reloads
	 * the images.
	 */
	private final Listener listener = new Listener() {
		@Override public void onEvent(Event evt) {
			final String name = evt.getName(); 
			
			if (name == "stateChanged") {
				if (laidOut && buttonsSet) {
					updateState(true);
				} else {
					new Handler().postDelayed(new Runnable() {
						@Override public void run() {
							updateState(true);
						}
					}, 1000);
				}
			} else if (name == "tabImageNameChanged") {
				refreshImages();
			}
		}
	};
	
	/**
	 * Animates from a full widget width off the edge to the resting spot: 0 when checked, else
	 * offset. Example: LEFT side, width 300, offset 64, unchecked goes from −300 to −64 px after a
	 * 600 ms delay; fillAfter keeps the end position.
	 */
	private void slideIn(int duration) {								
		
	    int direction = (side == Side.LEFT ? -1 : 1);	    
	    
		TranslateAnimation animation = new TranslateAnimation(
				Animation.ABSOLUTE, getWidth() * direction, 
				Animation.ABSOLUTE, toggle.isChecked() ? 0: offset * direction, 
				Animation.ABSOLUTE, 0, 
				Animation.ABSOLUTE, 0);
		
		animation.setStartOffset(600);
		animation.setDuration(duration);
		animation.setFillAfter(true);
		startAnimation(animation);
	}	
	
	private boolean laidOut = false;
	private boolean buttonsSet = false;
	
	/**
	 * Returns null when the cache has no stream, the stream reports nothing available, or decoding
	 * throws; on an exception the cache entry is removed so a later load fetches it again.
	 */
	private Drawable loadDrawable(String name) {
		Drawable result = null;
					
		InputStream stream = CacheStore.openStream(name); 
		
		if (stream != null) {
			try {
				if (stream.available() > 0) {
					Bitmap image = BitmapFactory.decodeStream(stream);
										
					result = new BitmapDrawable(getResources(), image);
					stream.close();
				} 
				
			} catch (Exception e) {
				CacheStore.removeEntry(name);
			}				
		}
	
		return result;
	}
	
	/**
	 * The cache key is "Tab_" plus the name, so refreshImages' "Button_Pizza" is stored as
	 * "Tab_Button_Pizza". A cached image reaches the callback synchronously; otherwise it is
	 * downloaded and delivered after being recorded with a 30-day expiry. If the output stream
	 * cannot open or the download fails, the callback is never called.
	 */
	private void loadTabDrawable(final String tabImageName, final DrawableCallback callback) {
		final String cacheName = "Tab_" + tabImageName;		
		
		if (!CacheStore.contains(cacheName)) {

			OutputStream out = null;
			
			try {
				out = CacheStore.openOutputStream(cacheName); 
			} catch (IOException e) {
				return;
			}
			
			String url = String.format(Locale.US, ApiEndpoints.brandImageUrl, tabImageName);
			
			DownloadTask task = new DownloadTask() { 						
				@Override public void onPostExecute(Void result) {					
					if (getError() == null) {
						CacheStore.putEntry(cacheName, CommonUtils.addDays(new Date(), 30));
						callback.onDrawableReady(loadDrawable(cacheName));						
					} else {
						CacheStore.deleteFile(cacheName);						
					}
				}
			};
									
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new DownloadRequest (
				url, out
			));							
		} else {
			callback.onDrawableReady(loadDrawable(cacheName));
		}
	}	
	
	private void init(Context context) {
		// View.inflate with this as root returns this, so container is the widget itself and a
		// non-null container means init already ran.
		if (container != null) return;
		
		container = View.inflate(context, R.layout.side_button_widget, this);		
		
		if (isInEditMode()) return;
				
		background = (ImageView)findViewById(R.id.sideButtonBackground);		
		toggle = (ToggleButton)findViewById(R.id.sideButton);		
		
		// This cast needs the toggle's parent to be a FrameLayout; the layout listener needs the
		// same of the widget's own parent.
		final FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams)toggle.getLayoutParams();
		
		MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout() {
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)container.getLayoutParams();
											
				int screenHeight = MapUtils.displayMetrics.heightPixels;					
				// Example: on a 1920 px screen the widget is 160 px high with a 96 px bottom
				// margin; a background with bounds 150 × 200 scales by 0.8 to 120 px wide.
				int container_height = screenHeight / 12;
				
				layoutParams.bottomMargin = screenHeight / 20;
				
				if (side == Side.RIGHT) {
					background.setImageResource(R.drawable.right_button);
				} else {
					background.setImageResource(R.drawable.left_button);						
				}
				
				Rect drawableBounds = ((BitmapDrawable)background.getDrawable()).getBounds();
				
				// scale the background image to the container height
				float scale = (float)container_height / (float)drawableBounds.bottom;
				
				layoutParams.height = container_height; 
				layoutParams.width = (int)(drawableBounds.right * scale);
				
				container.setLayoutParams(layoutParams);							

				// Continuing: the button is (int)(0.92 × 160) = 147 px square, offset is
				// (int)(0.44 × 147) = 64 px and margin is (160 − 147) / 2 = 6, giving margins of
				// 3, 6, 3 and 6 px.
				buttonParams.width = (int)(0.92 * (double)container_height);
				buttonParams.height = buttonParams.width;
				
				if (side == Side.RIGHT) {
					buttonParams.gravity = Gravity.START;
				} else {
					buttonParams.gravity = Gravity.END;					
				}
				
				toggle.setLayoutParams(buttonParams);
				offset = (int)(0.44 * (double)buttonParams.width);
				
				int margin = (container_height - buttonParams.height) / 2;
				
				if (side == Side.LEFT) {											
					container.setTranslationX(-offset);
				} else {
					container.setTranslationX(offset);
				}
				
				buttonParams.setMargins(margin / 2, margin, margin / 2, margin);
				
				// Images load here only if bind has not yet installed them; bind itself loads them
				// only once laidOut is true.
				if (!buttonsSet) {
					refreshImages();
				}
				
				laidOut = true;		
				
				MapUtils.removeLayoutListener(getRootView(), this);
			}
		});
	}
	
	/**
	 * Nothing happens without a tab. An unselected tab uses bundled drawables named from its
	 * snake-case image name, or the favourite settings drawables when that name is blank; a
	 * selected tab downloads its enabled and disabled images.
	 */
	private void refreshImages() {
		final String cacheName;
		
		if (tab != null) {
			if (!tab.isSelected()) {				
				Drawable buttonImage = null;
				Drawable disabledButtonImage = null;
				
				if (!CommonUtils.isBlank(tab.getTabImageName())) {													
					buttonImage = MapUtils.getDrawableByName(String.format("button_%s", Brand.toSnakeCase(tab.getTabImageName())));
					disabledButtonImage = MapUtils.getDrawableByName(String.format("disabled_button_%s", Brand.toSnakeCase(tab.getTabImageName())));						
				} else {						
					buttonImage = MapUtils.loadDrawable(this.getResources(), R.drawable.settings_favorite);
					disabledButtonImage = MapUtils.loadDrawable(this.getResources(), R.drawable.settings_disabled_favorite);						
				}

				applyStateDrawables(buttonImage, disabledButtonImage);								
			} else {				
				// states[0] holds the enabled image and states[1] the disabled one. Both callbacks
				// run on the main thread; whichever comes second applies both. If either image
				// never arrives, neither is applied.
				final Drawable[] states = new Drawable[2];				
				final CountDownLatch latch = new CountDownLatch(2);				
					
				cacheName = String.format("Button_%s", tab.getTabImageName());
				
				loadTabDrawable (
					cacheName,  

					new DrawableCallback() {																							
						@Override public void onDrawableReady(final Drawable image) {
							states[0] = image;										
							latch.countDown();
							if (latch.getCount() == 0) {
								applyStateDrawables(states[0], states[1]);
							}
						}
					}
				);
				
				loadTabDrawable(String.format("DisabledButton_%s", tab.getTabImageName()), 
						new DrawableCallback() {  															
							@Override public void onDrawableReady(final Drawable image) {
								states[1] = image;
								latch.countDown();
								if (latch.getCount() == 0) {
									applyStateDrawables(states[0], states[1]);
								}
							}
				});				
			}
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void applyStateDrawables(Drawable enabledImage, Drawable disabledImage) {
		// The first matching state wins: checked shows the enabled image even when disabled, an
		// unchecked disabled button shows the disabled image, and any other state falls back to
		// the enabled image.
		final StateListDrawable st = new StateListDrawable();
		
		st.addState(new int[]{ android.R.attr.state_checked }, enabledImage);
		st.addState(new int[]{ -android.R.attr.state_enabled }, disabledImage);
		st.addState(new int[]{ }, enabledImage);
		
		StateLayerDrawable layers = new StateLayerDrawable(
			new Drawable[]{
				st	
			}
		);					
		
		// Below JELLY_BEAN the toggle's four margins are saved before the background change and
		// written back after it.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)toggle.getLayoutParams();
			
			int left = params.leftMargin;
			int top = params.topMargin;
			int right = params.rightMargin;
			int bottom = params.bottomMargin;
			
			MapUtils.setBackgroundCompat(toggle, layers);
			
		    params.leftMargin = left;
		    params.topMargin = top;
		    params.rightMargin = right;
		    params.bottomMargin = bottom;
		} else {
			MapUtils.setBackgroundCompat(toggle, layers);
			
		}					
		
		// Applies the tab state with no animation, then sets buttonsSet so later state events
		// apply immediately.
		updateState(false);						
		buttonsSet = true;				
	}	
	
	private void updateState(boolean visible) {
		applyState(visible, 0);
	}
	
	/**
	 * ACTIVE and INACTIVE enable the button and set checked to true or false; DISABLED disables
	 * and unchecks it. These three make the widget and its children visible when the widget is
	 * not, and only ACTIVE slides in. Any other state, including no tab, hides all three with
	 * GONE.
	 */
	private void applyState(boolean visible, int duration) {
		TabState state = tab != null ? tab.getState() : TabState.NOT_DEFINED;
		
		switch (state) {		
		case ACTIVE:
			if (!background.isEnabled()) {
				background.setEnabled(true);
				toggle.setEnabled(true);				
			}				
			
			toggle.setChecked(true);
			
			if (getVisibility() != View.VISIBLE) {
				background.setVisibility(View.VISIBLE);
				toggle.setVisibility(View.VISIBLE);								
				setVisibility(View.VISIBLE);
			}
			
			slide(true, duration);
			break;		
		case INACTIVE:
			if (!background.isEnabled()) {
				background.setEnabled(true);
				toggle.setEnabled(true);				
			}
			
			toggle.setChecked(false);
			
			if (getVisibility() != View.VISIBLE) {
				background.setVisibility(View.VISIBLE);
				toggle.setVisibility(View.VISIBLE);								
				setVisibility(View.VISIBLE);
			}
			
			slide(false, duration);
			break;		
		case DISABLED:
			if (background.isEnabled()) {
				background.setEnabled(false);
				toggle.setEnabled(false);				
			}				

			toggle.setChecked(false);
	
			if (getVisibility() != View.VISIBLE) {
				background.setVisibility(View.VISIBLE);
				toggle.setVisibility(View.VISIBLE);								
				setVisibility(View.VISIBLE);
			}
			
			slide(false, duration);
			break;
		default:
			if (getVisibility() != View.GONE) {
				background.setVisibility(View.GONE);
				toggle.setVisibility(View.GONE);					
				setVisibility(View.GONE);
			}
			break;
		}
	}	
	
	// public
	
	public SideButtonWidget(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	public void show() {
		slideIn(500);
	}	
	
	/**
	 * Slides between 0 (fully shown) and offset (tucked), signed by side. Example: LEFT with
	 * offset 64 sliding out animates from 0 to −64 px; fillAfter holds the end.
	 */
	public void slide(boolean in, int duration) {		
		int startOffset = in ? offset : 0;
		int endOffset = in ? 0 : offset;
		
	    int direction = (side == Side.LEFT ? -1 : 1);	    
		
		TranslateAnimation animation = new TranslateAnimation(
				Animation.ABSOLUTE, startOffset * direction, 
				Animation.ABSOLUTE, endOffset * direction, 
				Animation.ABSOLUTE, 0, 
				Animation.ABSOLUTE, 0);
		
		animation.setDuration(duration);			
		
		animation.setFillAfter(true);
		
		startAnimation(animation);		
	}
	
	/**
	 * Registers this widget's listener for both tab events and takes the side from the tag before
	 * any images load.
	 */
	public void bind(com.veltania.hungrynow.place.TabItem tab, ClickListener listener) {	
		clickListener = listener;
		
		this.tab = tab;		
		
		if (tab != null) {
			tab.addListener("stateChanged", this.listener);
			tab.addListener("tabImageNameChanged", this.listener);
		}
		
		// get side from tag
		
		this.side = Side.valueOf((String)getTag());		
		
		// Clicks toggle between ACTIVE and INACTIVE and leave other states alone; clickListener
		// runs on every click with a tab bound, so it must not be null.
		background.setOnClickListener(new OnClickListener() {			
			@Override public void onClick(View v) {
				if (SideButtonWidget.this.tab == null) return;

				TabState state = SideButtonWidget.this.tab.getState();				
				
				switch (state) {
				case ACTIVE:
					SideButtonWidget.this.tab.setState(TabState.INACTIVE);
					break;					
				case INACTIVE:
					SideButtonWidget.this.tab.setState(TabState.ACTIVE);
					break;
				default:
					break;					
				}
				
				SideButtonWidget.this.clickListener.onClick();
			}
		});					
		
		// Hidden until a state is applied; applyState makes all three visible again.
		background.setVisibility(View.INVISIBLE);
		toggle.setVisibility(View.INVISIBLE);		
		setVisibility(View.INVISIBLE);
		
		if (laidOut) {
			refreshImages();			
		}
	}
	
	public SideButtonWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}	
}
