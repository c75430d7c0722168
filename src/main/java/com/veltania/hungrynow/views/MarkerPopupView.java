/*
 * Shows a popup box with a venue's brand images, colour and display text, plus submit and go-back
 * buttons that report to a PopupListener. The first global layout pass sizes the box to 58% of the
 * parent's width, scales the child views, wires the buttons, hides the box and sets laidOut.
 * setItem only stores the venue and listener until that pass has run; after it, showItem fills and
 * animates the box straight away. hide plays the disappear animation, sets both views to GONE and
 * then calls onHidden.
 */
package com.veltania.hungrynow.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.billing.MapUtils;

import com.veltania.core.widgets.TextWidget;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.place.Venue;

public class MarkerPopupView extends FrameLayout {
	
	/**
	 * Submit and go-back are called from the two button clicks; onHidden is called only after the
	 * disappear animation ends.
	 */
	public interface PopupListener {
		void onGoBack();
		void onSubmit();
		void onHidden();
	}
	
	/**
	 * Set once by the layout callback, which is also where the image and text views are looked up,
	 * so showItem must not run before it.
	 */
	private boolean laidOut = false;
		 
	private Animation appearAnimation;
	private Animation disappearAnimation;
	
	private PopupListener listener;
	private Venue item = null;	
	private FrameLayout markerLayout;
	private ImageView topImage;
	private TextWidget addressText;
	private ImageView bottomImage;
	
	public MarkerPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public MarkerPopupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		appearAnimation = AnimationUtils.loadAnimation(context, R.anim.message_appear);
		disappearAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.message_disappear);

		// Runs on a global layout pass, when child widths are known, and removes itself at the end
		// so the sizing happens once.
		MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Scale the popup to a share of the parent width once the layout is known
				markerLayout = (FrameLayout) findViewById(R.id.markerLayout);
				
				// Example: a 1080 px parent and a 300 px box give 1080 * 0.58 / 300 = 2.088, so
				// the box becomes about 626 px wide.
				float scale = ((ViewGroup)getParent()).getWidth() * 0.58f / markerLayout.getWidth();
				FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams)markerLayout.getLayoutParams());
				layoutParams.width = (int)(markerLayout.getWidth() * scale);
				layoutParams.height = (int)(markerLayout.getHeight() * scale);
				// With CENTER gravity, a negative margin of half the height moves the box up so
				// its bottom edge sits on the parent's vertical centre.
				layoutParams.topMargin = -layoutParams.height / 2;
				layoutParams.gravity = Gravity.CENTER;
				
				topImage = (ImageView) findViewById(R.id.topImage);
				addressText = (TextWidget) findViewById(R.id.addressText);
				bottomImage = (ImageView) findViewById(R.id.bottomImage);				
				
				FrameLayout bottomLayout = (FrameLayout) findViewById(R.id.bottomLayout);
				ImageButton submitButton = (ImageButton) findViewById(R.id.submitButton);
				ImageButton goBackButton = (ImageButton) findViewById(R.id.goBackButton);
				TextWidget submitText = (TextWidget) findViewById(R.id.submitText);
				TextWidget goBackText = (TextWidget) findViewById(R.id.goBackText);
				// Right padding is 15% of each label's width as measured in this pass.
				submitText.setPadding(0, 0, (int)(submitText.getWidth() * 0.15f), 0);
				goBackText.setPadding(0, 0, (int)(goBackText.getWidth() * 0.15f), 0);
				
				MapUtils.scaleView(bottomLayout, scale, false, true);
				MapUtils.scaleView(addressText, scale, false, true);				
				MapUtils.scaleView(topImage, scale, false, false);				
				MapUtils.scaleView(bottomImage, scale, false, true);
				// Integer division in pixels: a 1080 px wide display gives 41 px text.
				submitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, MapUtils.displayMetrics.widthPixels / 26);
				goBackText.setTextSize(TypedValue.COMPLEX_UNIT_PX, MapUtils.displayMetrics.widthPixels / 26);
				// TextWidget's one-argument setTextSize also takes pixels.
				addressText.setTextSize(layoutParams.width / 16.f);
				
				submitButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onSubmit();
					}
				});				
				
				goBackButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onGoBack();
					}
				});								
								
				// Stays invisible until showItem makes it visible.
				markerLayout.setVisibility(INVISIBLE);
				laidOut = true;
				// Covers a setItem call made before layout; both values are needed because
				// showItem's callers use the listener.
				if (item != null && listener != null) {
					showItem();
				}
				MapUtils.removeLayoutListener(getRootView(), this);
			}
		});
	}
	
	/**
	 * Does nothing without a venue; it uses the views found in the layout callback.
	 */
	private void showItem() {
		if (item == null) {
			return;
		}
		
		String colorName = item.getBrand().getSnakeCaseName();		
		// Both images use the same drawable, named "popup_" plus the brand's snake-case name.
		topImage.setImageDrawable(MapUtils.getDrawableByName("popup_" + colorName));
		bottomImage.setImageDrawable(MapUtils.getDrawableByName("popup_" + colorName));
		// The text colour is looked up by the same snake-case brand name as the images.
		int contentColor = MapUtils.getColorByName(colorName);
		addressText.setTextColor(contentColor);
		addressText.setText(item.getDisplayText());
		
		// The outer view becomes visible first; on API levels above 15 the inner box waits until
		// the appear animation starts, so it never shows unanimated.
		setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			appearAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					markerLayout.setVisibility(View.VISIBLE);					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {				
				}
			});
			markerLayout.startAnimation(appearAnimation);
		} else {
			markerLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets the listener before starting, so the GONE state and onHidden follow only when the
	 * disappear animation finishes.
	 */
	public void hide() {
		disappearAnimation.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation animation) { }			
			@Override
			public void onAnimationRepeat(Animation animation) { }			
			@Override
			public void onAnimationEnd(Animation animation) {				
				setVisibility(View.GONE);
				markerLayout.setVisibility(View.GONE);
				if (listener != null) {
					listener.onHidden();
				}
			}
		});
		markerLayout.startAnimation(disappearAnimation);
	}
	
	/**
	 * Before the first layout pass this only stores both values, and the layout callback shows
	 * them later.
	 */
	public void setItem(Venue item, PopupListener listener) {
		this.item = item;
		this.listener = listener;
		if (laidOut) {
			showItem();
		}
	}
}
