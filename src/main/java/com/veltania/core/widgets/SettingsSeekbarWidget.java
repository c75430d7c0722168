/*
 * Builds a settings row with an icon, title, value text and a slider whose position and label come
 * from a RowSource. configure sizes the row from the list style, draws a round thumb bitmap with
 * an optional check mark, and wires touch and change listeners. When selected, touches are
 * swallowed and a press reports 0 to the source; otherwise each progress change reports the new
 * position and updates the value text.
 */
package com.veltania.core.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.places.DrawableIds;
import app.places.Ids;
import app.places.ResIds;
import app.model2.SettingsRow;
import app.billing.MapUtils;

import com.veltania.core.views.SettingsListAdapter;

public class SettingsSeekbarWidget extends LinearLayout {

	public SettingsSeekbarWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingsSeekbarWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param style The list style
	 * @param iconRes The icon id
	 * @param titleRes The title text of the item
	 * @param selected If true, a check is drawn on the thumb and dragging is disabled
	 * @param rowSource The data source
	 */
	public void configure(final SettingsListAdapter.SettingsListStyle style, final int iconRes, final int titleRes, 
			final boolean selected, final SettingsRow.RowSource rowSource) {

		// Slider rows are one and a half normal rows tall; a rowSpacing of 100 gives 150.
		final int rowHeight = (int) (style.rowSpacing * 1.5f);

		// row size
		setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));

		final ImageView icon = (ImageView) findViewById(Ids.SEEKBAR_ICON);
		final LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) icon.getLayoutParams();
		iconParams.height = (int) (style.rowSpacing * 0.8f);
		icon.setImageResource(iconRes);

		final TextWidget title = (TextWidget) findViewById(Ids.SEEKBAR_TEXT);
		title.setText(titleRes);
		title.setTextSize(style.rowTextScale);

		final TextView valueText = (TextView) findViewById(Ids.SEEKBAR_VALUE);
		// The source's count serves as the current position, both for the value text and for the
		// slider progress below.
		valueText.setText(rowSource.titleAt(rowSource.count()));
		
		final SeekBar seekBar = (SeekBar) findViewById(Ids.SEEKBAR);
		// Set while no change listener is attached (a reused row still has its former row's), so
		// the initial value is not reported back to any rowSource.
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setProgress(rowSource.count());

		// The thumb is a square bitmap 70% of rowSpacing wide, filled by a circle of half that
		// width as radius; a rowSpacing of 100 gives a 70 px thumb with radius 35 centred at (35,
		// 35).
		final int thumbSize = (int) (style.rowSpacing * 0.7f);

		final Bitmap bitmap = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(MapUtils.getColor(ResIds.thumbColor));

		final float radius = thumbSize / 2;
		canvas.drawCircle(radius, radius, radius, paint);

		// check icon
		if(selected) {
			final Bitmap check = MapUtils.decodeResource(DrawableIds.checkmark);
			// The check mark is scaled to 60% of the thumb and centred by integer halves of the
			// leftover space; a 70 px thumb gives a 42 px target drawn at (14, 14).
			final double resizeFactor = 0.6;
			final int targetSize = (int)(thumbSize * resizeFactor);
			final Bitmap resized = MapUtils.scaleBitmap(check, targetSize, targetSize);
			if (resized != null)
				canvas.drawBitmap(resized, (thumbSize - resized.getWidth()) / 2, 
					(thumbSize - resized.getHeight()) / 2, paint);
		}
		
		final BitmapDrawable thumb = new BitmapDrawable(getResources(), bitmap);
		seekBar.setThumb(thumb);
		seekBar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch of a selected row so the slider cannot be
				// dragged; only the press reports position 0.
				if(selected) {
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						rowSource.onSelected(0);
					return true;
				}
				return false;
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
				// fromUser is not checked, so any progress change on an unselected row is reported
				// to rowSource and relabels the value text.
				if(!selected) {
					rowSource.onSelected(progress);
					valueText.setText(rowSource.titleAt(progress));
				}
			}
		});
	}
}
