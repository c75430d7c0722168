/*
 * Shows a bottom-anchored panel for choosing either one place (POSITION) or a departure and
 * arrival pair (ITINERARY), each picked from place-search autocomplete inputs. configure() stores
 * the listener and mode, sizes the panel, wires the inputs and buttons for the chosen mode and
 * preloads saved places. A one-shot global layout listener from init() then scales the text to the
 * display and marks the view laid out. show() depends on that flag, and the animated hide path
 * depends on the listener from configure(). Submit validates the inputs and reports the chosen
 * places, while the close and dismiss buttons end in onCancelled or onConfirmed.
 */
package com.veltania.core.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.analytics.AnalyticsManager;
import app.analytics.Settings;
import app.util.CommonUtils;
import app.places.AnimRes;
import app.places.DrawableIds;
import app.places.Ids;
import app.places.LayoutIds;
import app.places.PlacePrefs;
import app.places.StringIds;
import app.billing.MapUtils;
import app.model2.Place;
import app.validation.RequiredValidation;
import app.validation.ViewHelper;

import com.veltania.core.widgets.AutoCompleteWidget;
import com.veltania.core.widgets.TextWidget;

public class PositionItineraryView extends FrameLayout {
	
	/**
	 * Assigned only in ITINERARY mode, before ViewHelper.init() runs in configure().
	 */
	@RequiredValidation(order = 0)
	private AutoCompleteWidget inputWidget;
	
	public static enum ViewMode {
		
		NOT_DEFINED, POSITION, ITINERARY;
	}
	
	/**
	 * Set by configure() and also read by the first-layout listener to hide the itinerary icon, so
	 * configure() has to run before the first layout for that check to see POSITION.
	 */
	private ViewMode mode;
	private Animation showAnimation;
	private Animation hideAnimation;
	
	/**
	 * Pixel sizes read from android:layout_width and android:layout_height by the two-argument
	 * constructor, and configure() scales from them; the three-argument constructor leaves both at
	 * 0.
	 */
	private float baseWidth;
	private float baseHeight;
	
	/**
	 * Holds MapUtils.isLandscape() at configure time and picks which base dimension drives the
	 * scale.
	 */
	private boolean isTablet = false;
	/**
	 * laidOut turns true once the first global layout has run, and showPending records a show()
	 * call made before that so the layout listener can replay it.
	 */
	private boolean laidOut = false;
	private boolean showPending = false;
	
	private PositionListener listener;
	
	/**
	 * Current picks from the autocomplete lists, preloaded from PlacePrefs; submit accepts a pick
	 * only while its input text still equals the place's name.
	 */
	private Place selectedPosition;
	private Place selectedFrom;
	private Place selectedTo;
	
	/**
	 * The submit paths report the chosen places here. The hide animation ends in onConfirmed
	 * (dismiss button) or onCancelled (close button or hide()). The two enabled queries are read
	 * once in configure() to enable the action button.
	 */
	public static interface PositionListener {
		
		void onPositionButtonClick();
		boolean isPositionButtonEnabled();
		void onItineraryButtonClick();
		boolean isItineraryButtonEnabled();
		void onPositionSubmitted(Place position);
		void onItinerarySubmitted(Place from, Place to);
		void onCancelled();
		void onConfirmed();
	}

	public PositionItineraryView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		TypedArray styles = context.obtainStyledAttributes(attrs, new int[] {
				
			android.R.attr.layout_width,
			android.R.attr.layout_height
		});
		
		// Each returns 0 when the attribute is not set in XML.
		baseWidth = styles.getDimensionPixelSize(0, 0);
		baseHeight = styles.getDimensionPixelSize(1, 0);
		// The values are copied into fields before recycling returns the TypedArray to the
		// framework.
		styles.recycle();
		init();
	}
	
	public PositionItineraryView(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Plays the slide-out animation, and only when it ends sets the view GONE and then tells the
	 * listener, with confirmed choosing onConfirmed over onCancelled. A view that is not VISIBLE
	 * returns at once without any listener call.
	 */
	private void animateHide(final boolean confirmed) {
		
		if (getVisibility() != VISIBLE) {
			
			return;
		}
		
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				
				setVisibility(View.GONE);
				if (confirmed) {
					
					listener.onConfirmed();
				} else {
					
					listener.onCancelled();
				}
			}
		});
		// Delays the slide-out by 100 ms after startAnimation.
		hideAnimation.setStartOffset(100);
		startAnimation(hideAnimation);
	}

	private void init() {
		
		// In the layout editor preview, setup stops here, so no animations are loaded and no
		// layout listener is added.
		if (isInEditMode()) {
			
			return;
		}
		
		showAnimation = AnimationUtils.loadAnimation(getContext(), AnimRes.slideIn);
		hideAnimation = AnimationUtils.loadAnimation(getContext(), AnimRes.slideOut);
	
		// Runs once, on the first global layout of the root view, then removes itself; it sizes
		// the text from the display and makes show() usable.
		MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				
				// Text sizes are fractions of the shorter display side in pixels, using integer
				// division: on 1080x1920 the title gets 1080/28 = 38 px (38.57 truncated) and the
				// other texts get 1080/30 = 36 px.
				int displayMin = Math.min(MapUtils.displayMetrics.widthPixels, MapUtils.displayMetrics.heightPixels);
				int displayMax = Math.max(MapUtils.displayMetrics.widthPixels, MapUtils.displayMetrics.heightPixels);
				
				// title
				TextWidget titleText = (TextWidget) findViewById(Ids.titleText);
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayMin / 28);

				// subtitle
				TextWidget positionSubtitle = (TextWidget) findViewById(Ids.positionSubtitle);
				positionSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayMin / 30);
				
				// inputs
				AutoCompleteWidget primaryInput = (AutoCompleteWidget) findViewById(Ids.primaryInput);
				primaryInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayMin / 30);
				AutoCompleteWidget secondaryInput = (AutoCompleteWidget) findViewById(Ids.secondaryInput);
				secondaryInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayMin / 30);
				
				// secondary label
				TextWidget secondaryLabel = (TextWidget) findViewById(Ids.secondaryLabel);
				secondaryLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayMin / 30);
				
				// itinerary icon
				final ImageView icon = (ImageView) findViewById(Ids.itineraryIcon);
				// Hidden in POSITION mode or when Settings.isBeforeInfoDate() holds; nothing in
				// this class makes it visible again.
				if (mode == ViewMode.POSITION || Settings.isBeforeInfoDate()) {
					icon.setVisibility(View.GONE);
				}
				
				// close buttons
				ImageButton closeButton = (ImageButton) findViewById(Ids.closeButton);
				// Close goes through hide() and so ends in onCancelled, while dismiss ends in
				// onConfirmed.
				closeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						hide();
					}
				});
				ImageButton dismissButton = (ImageButton) findViewById(Ids.dismissButton);
				dismissButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						animateHide(true);
					}
				});
				
				// hint text
				TextWidget hintText = (TextWidget) findViewById(Ids.hintText);
				hintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayMin / 30);
				TextWidget statusText = (TextWidget) findViewById(Ids.statusText);
				statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayMin / 30);
			
				// finish setup
				laidOut = true;
				// Without removal this setup would rerun on every later layout pass.
				MapUtils.removeLayoutListener(getRootView(), this);
				// laidOut was set just above, so this replayed show() passes its laidOut check
				// instead of deferring again.
				if (showPending) {
					
					show();
					showPending = false;
				}
			}
		});
	}

	public float getBaseWidth() {
		
		return baseWidth;
	}

	public float getBaseHeight() {
		
		return baseHeight;
	}

	public void hide() {
		
		animateHide(false);
	}
	
	/**
	 * Has to be called before show(). appId, apiKey and locale go only to the PlaceSearchAdapter
	 * instances behind the autocomplete inputs.
	 */
	public void configure(final PositionListener listener, ViewMode mode, final String appId, final String apiKey, final String locale) {
		
		this.listener = listener;
		this.mode = mode;
		
		isTablet = MapUtils.isLandscape();
		
		// INVISIBLE rather than GONE keeps the view in layout, so it is measured and the global
		// layout listener fires while the panel stays hidden until show().
		setVisibility(View.INVISIBLE);
		final float scale;
		// Landscape scales the base height to fill 86% of the shorter display side, and otherwise
		// the base width fills the whole shorter side. Example: portrait 1080x1920 with base
		// 360x200 gives scale 3 and a 1080x600 panel. Landscape 1920x1200 with base height 300
		// gives 1032/300 = 3.44.
		if (isTablet) {
			
			scale = (Math.min(MapUtils.displayMetrics.widthPixels, MapUtils.displayMetrics.heightPixels) * .86f) / getBaseHeight();
		} else {
			
			scale = Math.min(MapUtils.displayMetrics.widthPixels, MapUtils.displayMetrics.heightPixels) / getBaseWidth();
		}
		
		int width = (int) (getBaseWidth() * scale);
		int height = (int) (getBaseHeight() * scale);
		
		// set frame layout's gravity
		FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(width, height);
		parentParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		
		setLayoutParams(parentParams);
		
		// scale input widget drawables
		
		
		// error icon
		Drawable errorIcon = MapUtils.loadDrawable(getResources(), DrawableIds.errorIcon);
		// Both icons are shrunk to 40% of their intrinsic size, so 48x48 becomes 19x19 after
		// truncation. The same two drawable objects go to the primary input and, in ITINERARY
		// mode, to the secondary input as well.
		float scaleFactor = 0.4f;
		int errorWidth = (int) (errorIcon.getIntrinsicWidth() * scaleFactor);
		int errorHeight = (int) (errorIcon.getIntrinsicHeight() * scaleFactor);
		errorIcon.setBounds(0, 0, errorWidth, errorHeight);
		
		Drawable clearIcon = MapUtils.loadDrawable(getResources(), DrawableIds.clearIcon);
		int clearWidth = (int) (clearIcon.getIntrinsicWidth() * scaleFactor);
		int clearHeight = (int) (clearIcon.getIntrinsicHeight() * scaleFactor);
		clearIcon.setBounds(0, 0, clearWidth, clearHeight);
		
		AutoCompleteWidget primaryInput = (AutoCompleteWidget) findViewById(Ids.primaryInput);
		primaryInput.setClearIcon(clearIcon);
		primaryInput.setErrorIcon(errorIcon);
		// Each input gets its own search adapter, and the item click listeners below store the
		// clicked Place taken from that adapter.
		primaryInput.setAdapter(new PlaceSearchAdapter(getContext(), LayoutIds.listItem, appId, apiKey, locale));
		
		// mode specific setup
		final AutoCompleteWidget input = (AutoCompleteWidget) findViewById(Ids.primaryInput);
		// NOT_DEFINED falls to default and leaves hints, item listeners and prefilled text unset.
		switch(mode) {
		
			case POSITION:
				
				input.setHint(StringIds.hintEnter);
				input.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						selectedPosition = (Place) parent.getItemAtPosition(position);
					}
				});
				
				((TextWidget) findViewById(Ids.titleText)).setText(StringIds.titlePosition);
				((ImageView) findViewById(Ids.primaryIcon)).setImageResource(DrawableIds.positionIcon);
				((TextWidget) findViewById(Ids.positionSubtitle)).setText(StringIds.subtitlePosition);
				
				// hide secondary input
				((ViewGroup) findViewById(Ids.secondaryContainer)).setVisibility(View.GONE);
				((AutoCompleteWidget) findViewById(Ids.secondaryInput)).setVisibility(View.GONE);
				
				// get default values
				selectedPosition = PlacePrefs.getPositionPlace();
				// Prefilling the saved position's name means an untouched input still equals
				// selectedPosition's name and passes validation.
				if (selectedPosition != null) {
					
					input.setText(selectedPosition.getName());
				}
				
				break;
				
			case ITINERARY:
				
				// A last location also lets submit accept a blank departure.
				if (AnalyticsManager.getInstance().getLastLocation() != null) {
					
					input.setHint(StringIds.hintFrom);
				} else {
					
					input.setHint(StringIds.hintEnter);
				}
				
				input.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						selectedFrom = (Place) parent.getItemAtPosition(position);
					}
				});
				
				inputWidget = (AutoCompleteWidget) findViewById(Ids.secondaryInput);
				inputWidget.setClearIcon(clearIcon);
				inputWidget.setErrorIcon(errorIcon);
				inputWidget.setAdapter(new PlaceSearchAdapter(getContext(), LayoutIds.listItem, appId, apiKey, locale));
				
				inputWidget.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						selectedTo = (Place) parent.getItemAtPosition(position);
					}
				});
				
				// get default values
				selectedFrom = PlacePrefs.getDeparturePlace();
				selectedTo = PlacePrefs.getArrivalPlace();
				// Names are prefilled so untouched inputs match the preloaded picks at submit
				// time.
				if (selectedFrom != null) {
					
					input.setText(selectedFrom.getName());
				}
				if (selectedTo != null) {
					
					inputWidget.setText(selectedTo.getName());
				}
				break;
				
			default:
				
				break;
		}
		
		// config input widgets with validation
		new ViewHelper(this).init();
		
		// The handler reads mode from the field at click time. Each branch reports to the listener
		// only when every check passes, and otherwise sets an error on each failing input.
		ImageButton submitButton = (ImageButton) findViewById(Ids.submitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// validate
				String inputString = input.getTextString();
				if (PositionItineraryView.this.mode == ViewMode.POSITION) {
					// Blank text drops the pick, and it is an error unless a pick exists whose
					// name equals the text exactly, so picking "Paris" and then typing "Pari"
					// fails.
					if (CommonUtils.isBlank(inputString)) {
						selectedPosition = null;
					}
					boolean isError = !(selectedPosition != null &&
							CommonUtils.equalsNullSafe(inputString, selectedPosition.getName()));
					if (isError) {
						input.setError(MapUtils.getString(StringIds.errorRequired));
						input.requestFocus();
					}
					if (!isError) {
						
						PositionItineraryView.this.listener.onPositionSubmitted(selectedPosition);
					}
				} else {

					// A blank departure passes only when a last location exists; selectedFrom has
					// then just been set to null, so onItinerarySubmitted receives null as from.
					// Non-blank text must equal the picked place's name.
					if (CommonUtils.isBlank(inputString)) {
						selectedFrom = null;
					}
					boolean isFromError = (CommonUtils.isBlank(inputString) &&
							(AnalyticsManager.getInstance().getLastLocation() == null)) ||
							(!CommonUtils.isBlank(inputString) &&
							(selectedFrom == null || !inputString.equals(selectedFrom.getName())));
					if (isFromError) {
						
						input.setError(MapUtils.getString(StringIds.errorRequired));
						input.requestFocus();
					}
					String inputToString = inputWidget.getTextString();
					// The arrival is always required and must equal selectedTo's name exactly.
					boolean isToError = CommonUtils.isBlank(inputToString) ||
							!(selectedTo != null && inputToString.equals(selectedTo.getName()));
					if (isToError) {
						
						inputWidget.setError(MapUtils.getString(StringIds.errorRequired));
						// Focus goes to the first failing input, so the departure field wins when
						// both fail.
						if (!isFromError) {
							inputWidget.requestFocus();
						}
					}
					if (!isFromError && !isToError) {
						
						PositionItineraryView.this.listener.onItinerarySubmitted(selectedFrom, selectedTo);
					}
				}
			}
		});
		
		final ImageButton actionButton = (ImageButton) findViewById(Ids.actionButton);
		switch (mode) {
		
			case POSITION:
				
				actionButton.setOnClickListener(new ImageButton.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						PositionItineraryView.this.listener.onPositionButtonClick();
					}
				});
				// The enabled state is read once from the listener here and mirrored onto
				// statusText below; a null listener disables the button.
				actionButton.setEnabled(listener != null ? listener.isPositionButtonEnabled() : false);
				break;
				
			case ITINERARY:
				
				actionButton.setOnClickListener(new ImageButton.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						PositionItineraryView.this.listener.onItineraryButtonClick();
					}
				});
				actionButton.setEnabled(listener != null ? listener.isItineraryButtonEnabled() : false);
				break;
				
			default:
				
				break;
		}
		((TextWidget) findViewById(Ids.statusText)).setEnabled(actionButton.isEnabled());
	}

	/**
	 * Does nothing when already VISIBLE; before the first layout it only sets showPending, and the
	 * layout listener calls it again.
	 */
	public void show() {
		
		if (getVisibility() == View.VISIBLE) {
			
			return;
		}
		
		if (!laidOut) {
			
			showPending = true;
			return;
		}
		
		// On API levels above ICE_CREAM_SANDWICH_MR1 the panel slides in and becomes VISIBLE when
		// the animation starts; on older levels it appears without animation.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			
			showAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation arg0) {
					
					setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					
					
				}
			});
			startAnimation(showAnimation);
		} else {
			
			setVisibility(View.VISIBLE);
		}
	}
	
}
