/*
 * Image view that sizes itself once from its parent's size multiplied by a scale factor, which it
 * reads from layout attributes and which defaults to 1.0.
 */
package com.veltania.core.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import app.places.AttrIds;
import app.billing.MapUtils;

public class ImageWidget extends ImageView {

	private float scaleFactor = 1.0f;
	private boolean sized = false;

	public ImageWidget(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		readAttributes(context, attrSet);
	}

	public ImageWidget(Context context, AttributeSet attrSet, int defStyle) {
		super(context, attrSet, defStyle);
		readAttributes(context, attrSet);
	}

	private void readAttributes(Context context, AttributeSet attributeSet) {
		TypedArray attrSet = context.obtainStyledAttributes(attributeSet, AttrIds.imageWidget);
		scaleFactor = attrSet.getFloat(AttrIds.imageWidgetScale, 1.0f);
		attrSet.recycle();
	}
	
	// sizes the image once, relative to the parent's dimensions
	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // sized is set before the parent check, so if the parent still measures 0 by 0 at the
        // first changed layout, no later layout scales the image. For a 400 by 300 parent and
        // scale 0.5, the image is scaled to 200 by 150.
        if (changed && !sized && !isInEditMode()) {
        	sized = true;
        	View parent = (View) getParent();
			int width = parent.getWidth();
			int height = parent.getHeight();
			if (width > 0 || height > 0) {
				MapUtils.scaleImageView(this, width * scaleFactor, height * scaleFactor);
			}
        }
    }

}
