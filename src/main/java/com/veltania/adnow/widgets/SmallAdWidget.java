/*
 * Shows a small ad image with a caption above it, picking and decoding a random cached small ad
 * inside the constructor, so each widget tries once and nothing reloads it later. Clicks on the
 * image log a CLICK event and pass the ad to the listener; the text setters change only the
 * caption.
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
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.analytics.AnalyticsManager;
import app.analytics.Settings;
import app.adcache.AdCacheManager;
import app.model.AdSize;
import app.model.InteractionType;
import app.model.Ad;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class SmallAdWidget extends AdWidget {

		private Random random = new Random();
		private ImageView imageView;
		private TextView textView;
	    private Ad ad;

	    public SmallAdWidget(Context context, AttributeSet attrs, int defStyle) {
			// Builds the same views as the layout constructor; no style is in use.
			this(context, attrs);
		}

		public void setText(String text){
				textView.setText(text);
		}

		public void setTextColor(int textColor){
			textView.setTextColor(textColor);
		}
		
		
		public void setTypeface(Typeface typeface){
			textView.setTypeface(typeface);
		}
		
	    public SmallAdWidget(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        setOrientation(LinearLayout.VERTICAL);
	        if(isInEditMode()){
	        	return;
	        }

	    	// The caption is added before the image, so in this vertical layout it sits above it.
	    	// Sizes come from integer division of the screen width: at 1080, small is 6 (right
	    	// padding 12, bottom 6) and the text is 45 pixels.
	    	textView = new TextView(context, attrs);
	    	textView.setGravity(Gravity.END);
	    	DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    	int small = metrics.widthPixels/160;
	    	textView.setPadding(0, 0, small*2, small);
	    	float textSize = metrics.widthPixels/24;
	    	textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	        LinearLayout.LayoutParams  params = new LinearLayout.LayoutParams  (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        params.gravity = Gravity.BOTTOM;
	        addView(textView, params);

	        imageView = new ImageView(context, attrs);
	        imageView.setScaleType(ScaleType.FIT_CENTER);
	        imageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(ad!=null){
						AnalyticsManager.getInstance().addEvent(ad, AdSize.SMALL, InteractionType.CLICK);
						dispatchAdClick(ad);
					}
				}
			});
	        
	        // Image height is width*107/640, e.g. 1080 gives 180 (180.56, truncated).
	        params = new LinearLayout.LayoutParams(metrics.widthPixels, (int) (metrics.widthPixels*107/640f));
	        params.gravity = Gravity.BOTTOM;
	        addView(imageView, params);

			setVisibility(View.INVISIBLE);
			
			// With ads disabled or none cached, the ad is cleared and the widget is GONE. A read
			// or decode failure removes the image from the cache and hides the widget the same
			// way. A null stream or one with nothing available keeps the chosen ad but leaves the
			// widget invisible, still taking up space. No DISPLAY event is logged for this size.
			Ad[] list = AdCacheManager.getSmallCachedAds();
			if(Settings.isAdEnabled() && list!=null && list.length>0 ){
				ad = list[random.nextInt(list.length)];
				InputStream stream = AdCacheManager.getCachedStream(ad, AdSize.SMALL);

				if(stream!=null){
					try {
						if(stream.available()>0){
							Bitmap bitmap = BitmapFactory.decodeStream(stream);
							if (bitmap == null)
								throw new IOException("Unreadable image");
							imageView.setImageBitmap(bitmap);
							setVisibility(View.VISIBLE);
							stream.close();
						}
					} catch (Exception e) {
						AdCacheManager.removeCachedAd(ad, AdSize.SMALL);	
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
}
