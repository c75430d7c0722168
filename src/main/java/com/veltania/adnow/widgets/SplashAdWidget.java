/*
 * Shows a splash ad filling the widget, centered, once the ad cache's splash loader hands back an
 * ad and its image stream. The constructor sets up the view as invisible and, when ads are
 * enabled, starts that load; the callback sets the ad field that the click handler reads.
 */
package com.veltania.adnow.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import app.analytics.AnalyticsManager;
import app.analytics.Settings;
import app.adcache.AdCacheManager;
import app.model.AdSize;
import app.model.InteractionType;
import app.model.Ad;

import java.io.InputStream;

public class SplashAdWidget extends AdWidget {

		private ImageView imageView;
	    private Ad ad;

	    /**
	     * This constructor builds no child views and starts no load, unlike the two-argument one.
	     */
	    public SplashAdWidget(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
	    
	    public SplashAdWidget(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        setOrientation(LinearLayout.VERTICAL);
	        // In the layout editor no image view is built and no ad is loaded.
	        if(isInEditMode()){
	        	return;
	        }
	        
	        imageView = new ImageView(context, attrs);
	        imageView.setScaleType(ScaleType.FIT_CENTER);
	        imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clicks before an ad is shown or after a failed load are ignored.
					if(ad!=null){
						AnalyticsManager.getInstance().addEvent(ad, AdSize.SPLASH, InteractionType.CLICK);
						dispatchAdClick(ad);
					}
				}
			});
	        

	        LinearLayout.LayoutParams  params = new LinearLayout.LayoutParams  (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	        params.gravity = Gravity.CENTER;
	        addView(imageView, params);

	    	setVisibility(View.INVISIBLE);

			if(Settings.isAdEnabled()){
				AdCacheManager.loadSplashAd(new AdCacheManager.SplashListener() {

					@Override
					public void onSplashAd(Ad place, InputStream stream) {
						// A null ad or stream leaves the widget invisible with no ad. A stream
						// with nothing available keeps the ad but leaves the widget invisible,
						// while an exception clears the ad and hides the widget with GONE. Only
						// clicks are logged here, not displays.
						if(place!=null && stream!=null){
							ad = place;

							if(stream!=null){
								try {
									if(stream.available()>0){
										Bitmap bitmap = BitmapFactory.decodeStream(stream);
										imageView.setImageBitmap(bitmap);
										setVisibility(View.VISIBLE);
										stream.close();
									}
								} catch (Exception e) {
									ad = null;
									setVisibility(View.GONE);
								}
							}
						}
					}
				});
			}

	    }
}
