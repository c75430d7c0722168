/*
 * Shows a band ad drawn at random from the cached band ads, sliding it down from the top when its
 * image loads and back up when no ad can be shown. The ad field holds the shown ad and is read by
 * both updateAd and the click handler, which logs a CLICK event and passes the ad to the listener.
 * The view starts invisible, so nothing shows until updateAd succeeds.
 */
package com.veltania.adnow.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import app.analytics.AnalyticsManager;
import app.analytics.Settings;
import app.adcache.AdCacheManager;
import app.model.AdSize;
import app.model.InteractionType;
import app.model.Ad;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

public class BandAdWidget extends AdWidget {

		private Random random = new Random();
		private ImageView imageView;
	    private Ad ad;

	    public BandAdWidget(Context context, AttributeSet attrs, int defStyle) {
			// Builds the same views as the layout constructor; no style is in use.
			this(context, attrs);
		}

	    /**
	     * Slides the band by its own height, from -height to 0 to show or from 0 to -height to
	     * hide, over 600 ms after delayMillis. Visibility becomes VISIBLE when a show starts and
	     * GONE only when a hide ends, so the band stays laid out while it slides.
	     */
	    private void animateSlide(final boolean show, long delayMillis){
	    	TranslateAnimation animation=null;
	    	if(show){
	    		animation = new TranslateAnimation(0, 0, -getHeight(), 0);
	    	}
	    	else{
	    		animation = new TranslateAnimation(0, 0, 0, -getHeight());
	    	}
	        animation.setStartOffset(delayMillis);
	        animation.setDuration(600);
	        animation.setAnimationListener(new AnimationListener(){
	        	public void onAnimationStart(Animation a){
	        		if(show){
	        			setVisibility(View.VISIBLE);
	        		}
	        	}
	        	public void onAnimationEnd(Animation a){
	        		if(!show){
	        			setVisibility(View.GONE);
	        		}
	        	}
	        	public void onAnimationRepeat(Animation a){

	        	}
	        });
	    	startAnimation(animation);
	    }
	    
	    
	    /**
	     * With show true, a random cached band ad whose image decodes is displayed, logged as
	     * DISPLAY and slid in, and the method returns. An image that fails to read or decode is
	     * removed from the cache. In every other case, including after such a failure or an empty
	     * stream, a set ad is cleared and the band slides out; with no ad set, nothing changes.
	     */
	    public void updateAd(boolean show, long delayMillis){
	    	if(show){
	    		List<Ad> list = AdCacheManager.getBandAds();
	    		if(Settings.isAdEnabled() && list!=null && list.size()>0){
	    			ad = list.get(random.nextInt(list.size()));
					InputStream stream = AdCacheManager.getCachedStream(ad, AdSize.BAND);
					if(stream!=null){
						try {
							if(stream.available()>0){
								Bitmap bitmap = BitmapFactory.decodeStream(stream);
								if (bitmap == null)
									throw new IOException("Unreadable image");
								imageView.setImageBitmap(bitmap);
								stream.close();
								AnalyticsManager.getInstance().addEvent(ad, AdSize.BAND, InteractionType.DISPLAY);
								animateSlide(true, delayMillis);
								return;
							}
						} catch (Exception e) {
							AdCacheManager.removeCachedAd(ad, AdSize.BAND);	
							animateSlide(false, 0);							
						}
					}
	    		}
			}
	    	
			if(ad!=null){
				ad=null;
				animateSlide(false, 0);
			}
	    }
		
	    public BandAdWidget(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        setOrientation(LinearLayout.VERTICAL);

	        imageView = new ImageView(context, attrs);
	        imageView.setScaleType(ScaleType.FIT_CENTER);
	        imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clicks while no ad is shown, as during the slide-out, are ignored.
					if(ad!=null){
						AnalyticsManager.getInstance().addEvent(ad, AdSize.BAND, InteractionType.CLICK);
						dispatchAdClick(ad);
					}
				}
			});
	        
	        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	        // Height is the screen width scaled by 100/640: a 1080-pixel-wide screen gives a 1080
	        // by 168 image (168.75, truncated).
	        LinearLayout.LayoutParams  params = new LinearLayout.LayoutParams(metrics.widthPixels, (int) (metrics.widthPixels*100/640f));
	        params.gravity = Gravity.TOP;
	        addView(imageView, params);

	        
			setVisibility(View.INVISIBLE);

	    }
}
