/*
 * Shows a bottom-anchored panel that lists purchasable products and starts a purchase when one is
 * clicked. init() starts an inventory query whose results are appended to the items list. It also
 * adds a one-shot global layout listener that sizes the text, builds the list adapter from items
 * and marks the view laid out. setup() stores the listener, sizes the panel and sets its title and
 * subtitle. show() defers until that first layout, and the animated hide ends in onConfirmed
 * (dismiss) or onCancelled (close).
 */
package com.veltania.core.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.places.AnimRes;
import app.places.Ids;
import app.billing.BillingManager;
import app.billing.MapUtils;
import app.model2.ProductDetails;

import com.veltania.core.widgets.PurchaseListItemWidget;
import com.veltania.core.widgets.TextWidget;

import java.util.ArrayList;
import java.util.List;

public class PurchaseView extends FrameLayout {
	
	public static interface PurchaseListener {
		
		void onPurchaseError(Exception error);
		void onCancelled();
		void onConfirmed();
	}
	
	private Animation showAnimation;
	private Animation hideAnimation;
	
	private float baseWidth;
	private float baseHeight;
	
	private boolean isTablet = false;
	private boolean laidOut = false;
	private boolean showPending = false;
	
	private PurchaseListener listener;
	/**
	 * Null until the first layout creates it, which is why the inventory callback checks it before
	 * notifying.
	 */
	private PurchaseListAdapter adapter;
	
	/**
	 * Filled by the inventory callback and handed to the adapter at first layout; when the query
	 * finishes after the adapter exists, the callback notifies it of the change.
	 */
	private List<ProductDetails> items = new ArrayList<ProductDetails>();
	
	public PurchaseView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		TypedArray styles = context.obtainStyledAttributes(attrs, new int[] {
				
			android.R.attr.layout_width,
			android.R.attr.layout_height
		});
		
		baseWidth = styles.getDimensionPixelSize(0, 0);
		baseHeight = styles.getDimensionPixelSize(1, 0);
		styles.recycle();
		init();
	}
	
	public PurchaseView(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Returns when not VISIBLE. Otherwise the slide-out runs after a 100 ms start offset, then the
	 * view goes GONE and the listener gets onConfirmed or onCancelled.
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
		hideAnimation.setStartOffset(100);
		startAnimation(hideAnimation);
	}

	private void init() {
		
		if (isInEditMode()) {
			
			return;
		}
		
		showAnimation = AnimationUtils.loadAnimation(getContext(), AnimRes.slideIn);
		hideAnimation = AnimationUtils.loadAnimation(getContext(), AnimRes.slideOut);
	
		
		// The query starts at construction, whether or not layout has happened. A null details
		// list leaves items unchanged, and the error argument is not inspected here.
		BillingManager.getInstance().queryInventory(new BillingManager.CompletionListener() {
			
			@Override
			public void onComplete(Exception error) {
				
				List<ProductDetails> details = BillingManager.getInstance().getAvailableDetails();
				if (details != null) {
					
					items.addAll(details);
					if (adapter != null) {
						
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		
		MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				
				// Example on 1080x1920 with integer division: title 1080/28 = 38 px, subtitle
				// 1080/32 = 33 px, list spacing 1920/16 = 120 and list scale 1080/24 = 45.
				int displayMin = Math.min(MapUtils.displayMetrics.widthPixels, MapUtils.displayMetrics.heightPixels);
				int displayMax = Math.max(MapUtils.displayMetrics.widthPixels, MapUtils.displayMetrics.heightPixels);
				
				// title
				TextWidget titleText = (TextWidget) findViewById(Ids.titleText);
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayMin / 28);

				// purchase subtitle
				TextView purchaseSubtitle = (TextView) findViewById(Ids.purchaseSubtitle);
				purchaseSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayMin / 32);
				
				// purchase list
				ListView list = (ListView) findViewById(Ids.productList);
				PurchaseListAdapter.ListStyle style = new PurchaseListAdapter.ListStyle();
				style.spacing = displayMax / 16;
				style.scale = displayMin / 24;
				adapter = new PurchaseListAdapter(getContext(), style, items, new PurchaseListItemWidget.OnPurchaseClickListener() {
					
					@Override
					public void onPurchaseClick(ProductDetails details) {
						
						// The purchase result goes to onPurchaseError whatever its value whenever
						// a listener is set; this view does not inspect it.
						BillingManager.getInstance().purchase(details.getProductId(), new BillingManager.CompletionListener() {
							
							@Override
							public void onComplete(Exception error) {
								
								if (listener != null) {
									
									listener.onPurchaseError(error);
								}
							}
						});
					}
				});
				list.setAdapter(adapter);
				
				// close buttons
				ImageButton closeButton = (ImageButton) findViewById(Ids.closeButton);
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
				
				// finish setup
				laidOut = true;
				// Without removal the adapter would be rebuilt on every layout pass; laidOut is
				// already true, so the replayed show() proceeds.
				MapUtils.removeLayoutListener(getRootView(), this);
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
	 * Landscape scales the base height to 86% of the shorter display side, and otherwise the base
	 * width fills the whole shorter side. INVISIBLE keeps the view in layout so the first-layout
	 * listener can fire before show().
	 */
	public void setup(String title, String subtitle, PurchaseListener l) {
	
		listener = l;
		
		isTablet = MapUtils.isLandscape();
		
		setVisibility(View.INVISIBLE);
		final float scale;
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
		
		((TextWidget) findViewById(Ids.titleText)).setText(title);
		((TextView) findViewById(Ids.purchaseSubtitle)).setText(subtitle);
	}
	
	/**
	 * Returns when already VISIBLE and defers through showPending before the first layout.
	 * Otherwise it slides in on API levels above ICE_CREAM_SANDWICH_MR1, or appears at once on
	 * older ones.
	 */
	public void show() {
		
		if (getVisibility() == View.VISIBLE) {
			
			return;
		}
		
		if (!laidOut) {
			
			showPending = true;
			return;
		}
		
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
