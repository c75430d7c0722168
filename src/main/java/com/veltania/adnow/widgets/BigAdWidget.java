/*
 * Shows a big ad image with a caption below it, choosing from the cached big ads and preferring
 * ads tagged with a keyword. The constructor lays out both views and leaves the widget invisible;
 * loadAd then picks and decodes an image and shows or hides the widget, setting the ad field that
 * the click handler reports.
 */
package com.veltania.adnow.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.analytics.AnalyticsManager;
import app.analytics.Settings;
import app.billing.MapUtils;
import app.adcache.AdCacheManager;
import app.model.AdSize;
import app.model.InteractionType;
import app.model.Ad;
import app.util.CommonUtils;
import app.util.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BigAdWidget extends AdWidget {
		private Random random = new Random();
		private ImageView imageView;
		private TextView textView;
	    private Ad ad;


	    public BigAdWidget(Context context, AttributeSet attrs, int defStyle) {
			// Builds the same views as the layout constructor; no style is in use.
			this(context, attrs);
		}
	    
	    /**
	     * A blank keyword skips the tag filter and draws from every cached big ad.
	     */
	    public void loadAd(final String keyword){
	    	List<Ad> list = AdCacheManager.getBigAds();
	    	
	    	// Prefer ads tagged with the keyword, otherwise fall back to untagged ads
	    	if(list!=null && list.size()>0 && !CommonUtils.isBlank(keyword)){
	    		List<Ad> tagList = new ArrayList<Ad>();
	    		List<Ad> nonTagList = new ArrayList<Ad>();
	    		for(Ad t: list){
	    			String[] tags = t.getTags();
	    			if(tags==null){
	    				nonTagList.add(t);
	    			}
	    			else{
	    				boolean matches = MapUtils.anyMatchArray(tags, new Predicate<String>() {
							
							@Override
							public boolean test(String object) {
								return object.equalsIgnoreCase(keyword);
							}
						});
	    				if(matches){
	    					tagList.add(t);
	    				}
	    			}
	    		}
	    		
	    		// Matching ignores case: for keyword "sport" with ads tagged {"Sport"}, {"news"}
	    		// and null, only the first is kept; for "music" only the untagged ad is left. Ads
	    		// whose tags do not match are never used.
	    		if(tagList.size()>0){
	    			list = tagList;
	    		}
	    		else{
	    			list = nonTagList;
	    		}
	    	}
	    	
	    	// With ads disabled or nothing left after filtering, the ad is cleared and the widget
	    	// hidden with GONE. A read or decode failure also removes the image from the cache. A
	    	// null stream or one with nothing available keeps the chosen ad and leaves visibility
	    	// unchanged.
	    	if(Settings.isAdEnabled() && list!=null && list.size()>0){
	    		ad = list.get(random.nextInt(list.size()));
				InputStream stream = AdCacheManager.getCachedStream(ad, AdSize.BIG);

				if(stream!=null){
					try {
						if(stream.available()>0){
							Bitmap bitmap = BitmapFactory.decodeStream(stream);
							if (bitmap == null)
								throw new IOException("Unreadable image");
							imageView.setImageBitmap(bitmap);
							stream.close();
							AnalyticsManager.getInstance().addEvent(ad, AdSize.BIG, InteractionType.DISPLAY);
							setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						AdCacheManager.removeCachedAd(ad, AdSize.BIG);	
						ad = null;
						setVisibility(View.GONE);
					}
				}
			}
			else{
				ad = null;
				setVisibility(View.GONE);
			}
			

	    }

		/**
		 * A blank text hides the caption and sets a bottom padding of -1; later non-blank text
		 * changes neither, so once hidden the caption stays hidden.
		 */
		public void setText(String text){
			textView.setText(text);
			if(CommonUtils.isBlank(text)){
				textView.setVisibility(View.GONE);
				setPadding(0,0,0,-1);
			}
		}

		public void setTextColor(int textColor){
			textView.setTextColor(textColor);
		}
		
		
		public void setTypeface(Typeface typeface){
			textView.setTypeface(typeface);
		}
		
	    public BigAdWidget(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        setOrientation(LinearLayout.VERTICAL);
	        if(isInEditMode()){
	        	return;
	        }
	        
	        imageView = new ImageView(context, attrs);
	        imageView.setScaleType(ScaleType.FIT_CENTER);
	        imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clicks while no ad is shown are ignored.
					if(ad!=null){
						AnalyticsManager.getInstance().addEvent(ad, AdSize.BIG, InteractionType.CLICK);
						dispatchAdClick(ad);
					}
				}
			});
	    	
			DisplayMetrics metrics = MapUtils.displayMetrics;
	        // The shorter screen side is used as the width, so the size is the same in either
	        // orientation; the height is width*400/768 plus 2, e.g. 1080 gives 564 (562.5 + 2,
	        // truncated).
	        int adWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
	        
	        LinearLayout.LayoutParams  params = new LinearLayout.LayoutParams(adWidth, (int) (adWidth*400/768f+2));
	        params.gravity = Gravity.TOP;
	        addView(imageView, params);

	    	textView = new TextView(context, attrs);
	    	textView.setGravity(Gravity.END);
	    	// Integer division ties the caption to the width: at 1080, small is 6 (top padding 6,
	    	// right 12) and the text is 45 pixels.
	    	int small = adWidth/160;
	    	textView.setPadding(0, small, small*2, 0);
	    	float textSize = adWidth/24;
	    	textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	        params = new LinearLayout.LayoutParams  (ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        params.gravity = Gravity.BOTTOM;
	        addView(textView, params);
	        
			setVisibility(View.INVISIBLE);
	    }
}
