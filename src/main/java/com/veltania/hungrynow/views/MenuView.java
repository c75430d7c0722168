/*
 * Builds and runs a settings menu panel: a list of rows for unlocking features, position or
 * itinerary search, search radius, landscape mode, standby, ad removal and an optional expiration
 * date. attach must come first: it sets the listener, the locked or unlocked state and the panel
 * size. The first global layout pass builds the rows from that state, wires the list and close
 * button and sets laidOut, then runs any show that was requested earlier. show snapshots radius
 * and landscape settings and animates in; hide animates out, drops any purchase or itinerary
 * subview, writes back a changed radius and tells the listener. Purchase and itinerary subviews
 * are inflated on demand and added on top of the panel.
 */
package com.veltania.hungrynow.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import app.analytics.Settings;
import app.model2.Place;
import app.model2.SettingsRow;
import app.billing.MapUtils;

import com.veltania.core.views.PositionItineraryView;
import com.veltania.core.views.PurchaseView;
import com.veltania.core.views.SettingsListAdapter;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.place.ApiEndpoints;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MenuView extends FrameLayout {

	
	/**
	 * Adds purchase errors and setting changes to the position and itinerary callbacks, which are
	 * forwarded through here.
	 */
	public interface MenuListener extends PositionItineraryView.PositionListener {
		void onPurchaseError(Exception e);
		void onRadiusChanged();
		void onLandscapeChanged();
		void onStandbyChanged();
	}
	
	/**
	 * Set in attach only: true when landscape mode is on and the display is in landscape.
	 */
	private boolean landscape = false;
	/**
	 * Read when the rows are built and on each gated action; with it false, feature actions open
	 * the purchase view instead.
	 */
	private boolean unlocked = false;
	private MenuListener listener;
	private final List<SettingsRow> items = new ArrayList<SettingsRow>();	
	private SettingsListAdapter adapter;
	private Animation showAnimation;
	private Animation hideAnimation;
	private boolean laidOut = false;
	/**
	 * Records a show call made before layout so the layout callback can run it.
	 */
	private boolean pendingShow = false;
	/**
	 * Working radius chosen in the list, copied from config on show and written back on hide if it
	 * changed.
	 */
	private int radius;
	/**
	 * Snapshot taken on show, so hide can tell whether the landscape setting changed while the
	 * menu was open.
	 */
	private boolean landscapeMode;
	/**
	 * Last date written into the expiration row, used to avoid reformatting on each show.
	 */
	private Date expirationDate;
	private SettingsRow expirationItem; 
	
	private PurchaseView purchaseView;
	private PositionItineraryView itineraryView;
	
	/**
	 * Size from the layout XML, read only by the two-argument constructor; attach scales the panel
	 * from it.
	 */
	private float baseWidth;
	private float baseHeight;

	/**
	 * Sixteen radius values that the 0–100 progress range is mapped onto.
	 */
	private final int[] radiusSteps = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 25, 30, 40, 50 };

	
	public MenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Index 0 is the width and index 1 the height in the TypedArray below.
		int[] attrArray = new int[] {
		    android.R.attr.layout_width,			   // 0
		    android.R.attr.layout_height,	
		};
		
		TypedArray ta = context.obtainStyledAttributes(attrs, attrArray);
		baseWidth = ta.getDimensionPixelSize(0, 0);
		baseHeight = ta.getDimensionPixelSize(1, 0);
		ta.recycle();
		
		init();
	}
	
	public MenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();		
	}

	public boolean isUnlocked() {
		return unlocked;
	}
	
	/**
	 * Returns early if already visible; before layout it only sets pendingShow.
	 */
	public void show() {		
		if (getVisibility() == View.VISIBLE) {
			return;
		}
		
		if (!laidOut) {
			pendingShow = true;
			return;
		}
		
		radius = AppConfig.getSearchRadius();
		landscapeMode = AppConfig.getLandscapeModeOn();		
		// Refreshes the short-date text of the expiration row and redraws the list when the stored
		// date differs.
		if (expirationItem != null && expirationDate != Settings.getInfoDate()) {
			expirationDate = Settings.getInfoDate();	
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
			expirationItem.setValues(df.format(expirationDate));
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		
		// On API levels above 15 the view turns visible only when the animation starts.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			showAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					setVisibility(View.VISIBLE);					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {				
				}
			});
			startAnimation(showAnimation);
		} else {
			setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Does nothing unless visible; the cleanup and callbacks run in the animation's end callback.
	 */
	public void hide() {

		if (getVisibility() != View.VISIBLE) {
			return;
		}

		hideAnimation.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation animation) { }			
			@Override
			public void onAnimationRepeat(Animation animation) { }			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (purchaseView != null) {
					removeView(purchaseView);
					purchaseView = null;
				}
				
				if (itineraryView != null) {
					removeView(itineraryView);
					itineraryView = null;
				}
				
				// The radius row only changes the local field; here it is saved, and
				// onRadiusChanged is sent only if it differs.
				if (AppConfig.getSearchRadius() != radius) {
					AppConfig.setSearchRadius(radius);
					listener.onRadiusChanged();
				}
				
				// The landscape row already saves and reports each toggle; this compares against
				// the show-time snapshot and reports again if they differ.
				if (AppConfig.getLandscapeModeOn() != landscapeMode) {
					listener.onLandscapeChanged();
				}
				
				// onCancelled is always sent last, before the panel is hidden.
				listener.onCancelled();
				setVisibility(View.GONE);
			}
		});
		// Waits 100 ms before the hide animation starts.
		hideAnimation.setStartOffset(100);
		startAnimation(hideAnimation);
	}
	
	/**
	 * Inflates a fresh purchase view each time and adds it above the list.
	 */
	private void showPurchaseView() {	
		purchaseView = (PurchaseView) View.inflate(getContext(), R.layout.purchase_view, null);
		
		// Gives "features (*position*, *itinerary*, *ad*) ", with the three feature names wrapped
		// in asterisks.
		String description = String.format("%s (", MapUtils.getString(R.string.featuresDescription));
		description += String.format("*%s*, ", MapUtils.getString(R.string.pointsAroundPosition));
		description += String.format("*%s*, ", MapUtils.getString(R.string.pointsOnItinerary));
		description += String.format("*%s*) ", MapUtils.getString(R.string.removeAd));
		
		String title;
		// Before the info date, the title and text show the expiration date plus an extend
		// message; otherwise an unlock title and purchase text are used.
		if (Settings.isBeforeInfoDate() && Settings.getInfoDate() != null) {
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
			title = String.format(MapUtils.getString(R.string.featuresExpiration), df.format(Settings.getInfoDate()));
			description += String.format(MapUtils.getString(R.string.expirationDescription), df.format(Settings.getInfoDate()));
			description += String.format("%n%n%s", MapUtils.getString(R.string.extendDescription));
		} else {
			title = MapUtils.getString(R.string.unlockFeatures);
			description += MapUtils.getString(R.string.purchaseDescription);		
		}
		
		// Confirm closes the whole menu; cancel removes only the purchase view.
		purchaseView.setup(title, description, new PurchaseView.PurchaseListener() {
			@Override
			public void onConfirmed() {
				hide();
			}

			@Override
			public void onPurchaseError(Exception e) {
				listener.onPurchaseError(e);
			}
			
			@Override
			public void onCancelled() {
				removeView(purchaseView);
				purchaseView = null;
			}
		});
	
		addView(purchaseView);
		purchaseView.show();
	}
	
	/**
	 * Splits 0–100 into 15 intervals of about 6.67; e.g. progress 50 → 50 / 6.67 = 7.5 → index 7 →
	 * radius 8.
	 */
	private int progressToRadius(int progress) {
		float fraction = 100.0f / (radiusSteps.length - 1);		
		return radiusSteps[(int)(progress / fraction)];
	}

	/**
	 * Finds the first step not below the radius and rounds its progress up; e.g. radius 8 → index
	 * 7 → ceil(46.67) = 47, which progressToRadius maps back to 8, and radius 12 gives 67, which
	 * maps to 15.
	 */
	private int radiusToProgress(int radius) {
		int i;
		float fraction = 100.0f / (radiusSteps.length - 1);
		for (i = 0; i < radiusSteps.length && radiusSteps[i] < radius; i++) {			
		}		
		return (int)Math.ceil(i * fraction);
	}
	
	private void init() {		
		// In the layout editor, animations and the layout listener are skipped.
		if (isInEditMode()) {
			return;
		}
		
		showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.popup_appear);
		hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.popup_disappear);

		// Rows are built here, not in the constructor, so attach has already set unlocked and the
		// list view exists.
		MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				
				// Sizes come from the screen's short and long sides. Example: on a 1080x1920
				// screen, row spacing is 106 and the row text scale is 33.
				int minSize = Math.min(MapUtils.displayMetrics.widthPixels, MapUtils.displayMetrics.heightPixels);
				int maxSize = Math.max(MapUtils.displayMetrics.widthPixels, MapUtils.displayMetrics.heightPixels);
				SettingsListAdapter.SettingsListStyle style = new SettingsListAdapter.SettingsListStyle();
				style.rowSpacing = maxSize / 18;
				style.rowTextScale = minSize / 32;
				
				// The unlock row and its separator appear only when features are locked.
				if (!unlocked) {
					items.add(new SettingsRow(SettingsRow.RowType.DEFAULT, R.drawable.settings_cart, R.string.unlockFeatures));
					items.add(new SettingsRow(SettingsRow.RowType.SEPARATOR));
				}
				
				items.add(new SettingsRow(SettingsRow.RowType.DEFAULT, R.drawable.settings_position, R.string.pointsAroundPosition));
				items.add(new SettingsRow(SettingsRow.RowType.SEPARATOR));
				
				items.add(new SettingsRow(SettingsRow.RowType.DEFAULT, R.drawable.settings_itinerary_push_pin, R.string.pointsOnItinerary));
				items.add(new SettingsRow(SettingsRow.RowType.SEPARATOR));
				
				SettingsRow row = new SettingsRow(SettingsRow.RowType.SEARCH_RADIUS, R.drawable.settings_radius, R.string.searchRadius);
				row.setAdapter(new SettingsRow.RowSource() {
					@Override
					public String titleAt(int position) {
						int radius = progressToRadius(position);
						if (AppConfig.getKilometerUnit()) {
							return String.format("%d %s", radius, MapUtils.getString(R.string.shortKilometer));
						} else {
							return String.format("%d %s", radius, MapUtils.getString(R.string.shortMile));
						}
					}
					
					@Override
					public int count() {
						return radiusToProgress(AppConfig.getSearchRadius());
					}
					
					@Override
					public void onSelected(int position) {
						// Only the local radius changes here; hide saves it.
						radius = progressToRadius(position);
					}
				});
				items.add(row);

				items.add(new SettingsRow(SettingsRow.RowType.SEPARATOR));				
				// The on/off state is 1 for on and 0 for off, in this row and the next.
				row = new SettingsRow(SettingsRow.RowType.ON_OFF, R.drawable.settings_landscape_mode, R.string.landscapeMode);
				row.setAdapter(new SettingsRow.RowSource() {					
					@Override
					public int count() {
						return AppConfig.getLandscapeModeOn() ? 1 : 0;
					}
					
					@Override
					public void onSelected(int position) {
						AppConfig.setLandscapeModeOn(position != 0);
						listener.onLandscapeChanged();
					}
				});
				items.add(row);

				row = new SettingsRow(SettingsRow.RowType.ON_OFF, R.drawable.settings_standby, R.string.disableStandby);
				row.setAdapter(new SettingsRow.RowSource() {					
					@Override
					public int count() {
						return AppConfig.getDisableStandbyOn() ? 1 : 0;
					}
					
					@Override
					public void onSelected(int position) {
						AppConfig.setDisableStandbyOn(position != 0);
						listener.onStandbyChanged();
					}
				});
				items.add(row);
				
				items.add(new SettingsRow(SettingsRow.RowType.SEPARATOR));				
				// When features are locked the row is shown as locked, and selecting it opens the
				// purchase view.
				row = new SettingsRow(unlocked ? SettingsRow.RowType.ON_OFF : SettingsRow.RowType.LOCKED_ON_OFF, 
						R.drawable.settings_remove_ad, R.string.removeAd);
				row.setAdapter(new SettingsRow.RowSource() {
					@Override
					public int count() {
						// Reversed compared with the other switches: the switch reads 1 when ads
						// are disabled.
						return Settings.isAdEnabled() ? 0 : 1;
					}
					
					@Override
					public void onSelected(int position) {
						if (unlocked) {
							// Position 0 is the off state of the switch, meaning remove-ad is off,
							// so ads are turned on.
							Settings.setAdOn(position == 0);
						} else {
							showPurchaseView();
						}
					}
				});
				items.add(row);
				
				// The date row is added only for unlocked users with a known info date; show fills
				// in its text.
				if (unlocked && Settings.getInfoDate() != null) {
					items.add(new SettingsRow(SettingsRow.RowType.SEPARATOR));				
					expirationItem = new SettingsRow(SettingsRow.RowType.DEFAULT, R.drawable.settings_cart, R.string.featuresExpiration);
					items.add(expirationItem);
				}
				
				items.add(new SettingsRow(SettingsRow.RowType.ROW_SPACE));
				
				adapter = new SettingsListAdapter(getContext(), style, items);				
				ListView listView = (ListView)findViewById(R.id.menuListView);
				listView.setAdapter(adapter);
				// Rows are matched by their title string resource; separators and switch rows fall
				// through the switch with no action.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						SettingsRow row = items.get(position);
						switch (row.getValue()) {
						case R.string.pointsAroundPosition: 
						case R.string.pointsOnItinerary:	
							
							// Both rows open the same inflated view, in position or itinerary
							// mode.
							PositionItineraryView.ViewMode viewMode = row.getValue() == R.string.pointsAroundPosition
									? PositionItineraryView.ViewMode.POSITION : PositionItineraryView.ViewMode.ITINERARY;
							itineraryView = (PositionItineraryView) View.inflate(getContext(), R.layout.position_itinerary_view, null);	
							itineraryView.configure(new PositionItineraryView.PositionListener() {
								
								@Override
								public boolean isPositionButtonEnabled() {
									return listener.isPositionButtonEnabled();
								}
								
								@Override
								public boolean isItineraryButtonEnabled() {
									return listener.isItineraryButtonEnabled();
								}
								
								@Override
								public void onPositionButtonClick() {
									listener.onPositionButtonClick();
								}
								
								@Override
								public void onItinerarySubmitted(Place place, Place relatedPlace) {
									// Itinerary and position submissions go to the listener only
									// when unlocked; otherwise the purchase view opens.
									if (unlocked) {
										listener.onItinerarySubmitted(place, relatedPlace);
									} else {
										showPurchaseView();
									}
								}
								
								@Override
								public void onCancelled() {
									removeView(itineraryView);
									itineraryView = null;
								}
								
								@Override
								public void onConfirmed() {
									hide();
								}

								@Override
								public void onPositionSubmitted(Place place) {
									if (unlocked) {
										listener.onPositionSubmitted(place);
									} else {
										showPurchaseView();
									}
								}

								@Override
								public void onItineraryButtonClick() {
									listener.onItineraryButtonClick();
								}
							}, viewMode, ApiEndpoints.encodedKey, ApiEndpoints.encodedTokenA, "fr");
							addView(itineraryView);
							itineraryView.show();							
							break;							

						case R.string.featuresExpiration:						
						case R.string.unlockFeatures:
							showPurchaseView();
							break;
						}
					}
				});
				
				findViewById(R.id.closeButton).setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						hide();
					}
				});
				
				// Set before the pending show runs, since show returns early while laidOut is
				// false.
				laidOut = true;
				MapUtils.removeLayoutListener(getRootView(), this);
				if (pendingShow) {
					show();
					pendingShow = false;
				}
			}
		});
   }

	public boolean isLandscape() {
		return landscape;
	}
	
	public float getBaseWidth() {
		return baseWidth;
	}
	
	public float getBaseHeight() {
		return baseHeight;
	}
	
	/**
	 * Must run before the first layout pass, since the rows built there read unlocked.
	 */
	public void attach(MenuListener listener) {
		this.listener = listener;
		this.landscape = AppConfig.getLandscapeModeOn() && MapUtils.isLandscape();
		this.unlocked = Settings.isBeforeInfoDate();
		setVisibility(View.INVISIBLE);		
				
		// Portrait example: a 1080 px short side and a base width of 400 give a ratio of 2.7, so
		// the panel is 1080 px wide; in landscape the height is fitted to 86% of the short side.
		float resizeRatio = (landscape ? 0.86f * Math.min(MapUtils.displayMetrics.widthPixels, MapUtils.displayMetrics.heightPixels) / getBaseHeight() :			
			Math.min(MapUtils.displayMetrics.widthPixels, MapUtils.displayMetrics.heightPixels) / getBaseWidth());
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(getBaseWidth() * resizeRatio), (int)(getBaseHeight() * resizeRatio));
		layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		setLayoutParams(layoutParams);
	}
}
