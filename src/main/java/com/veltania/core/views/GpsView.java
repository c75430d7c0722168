/*
 * Builds a looping frame animation from the ten drawables gps_00 through gps_09, each shown for
 * 200 ms, and plays it in the child image found by Ids.gpsImage once inflation has finished.
 */
package com.veltania.core.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.places.Ids;
import app.billing.MapUtils;

import java.util.Locale;

public class GpsView  extends FrameLayout
{
	public GpsView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public GpsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		AnimationDrawable ad = new AnimationDrawable();
		for (int i = 0; i < 10; i++)
		{
			// The %02d zero-pads the index, so i = 3 looks up gps_03; English locale keeps the
			// digits ASCII.
			ad.addFrame(
					MapUtils.getDrawableByName(String.format(Locale.ENGLISH, "gps_%02d", i))
					, 200);
		}

		ImageView im = (ImageView) findViewById(Ids.gpsImage);
		im.setImageDrawable(ad);
		ad.setOneShot(false);
		ad.start();
	}

}
