/*
 * Base for the ad views: subclasses build their own child views and report a tapped ad through
 * dispatchAdClick to the single registered listener.
 */
package com.veltania.adnow.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.model.Ad;

public abstract class AdWidget extends LinearLayout {
	public interface OnAdClickListener{
		public void onAdClick(Ad ad);
	}
	private OnAdClickListener listener;
	
    public AdWidget(Context context, AttributeSet attrs, int defStyle) {
         super(context, attrs, defStyle);
    }

    public AdWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Does nothing when the ad or the listener is null, so subclasses may call it before any
     * listener is set.
     */
    public void dispatchAdClick(Ad ad){
    	if(ad != null && listener != null){
    		listener.onAdClick(ad);
    	}
    }
	
	public void setOnAdClickListener(OnAdClickListener listener){
		this.listener = listener;
	}
}
