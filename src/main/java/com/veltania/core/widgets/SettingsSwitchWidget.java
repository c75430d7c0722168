package com.veltania.core.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.places.Ids;
import app.model2.SettingsRow;

import com.veltania.core.views.SettingsListAdapter;

/**
 * Label with switch
 */
public class SettingsSwitchWidget extends LinearLayout {

	private ImageView leftIcon, rightIcon;
	
	public SettingsSwitchWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingsSwitchWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Gently animate the switch
	 * @param selectLeft If we have to select the left icon
	 * @param duration The animation duration
	 */
	private void animateSwitch(boolean selectLeft, int duration) {
		// The icon being selected runs its level from 10000 to 0; the other runs from 0 to 10000.
		// "imageLevel" drives ImageView.setImageLevel.
		ImageView icon1;
		ImageView icon2;
		if (selectLeft) {
			icon1 = leftIcon;
			icon2 = rightIcon;
		} else {
			icon1 = rightIcon;
			icon2 = leftIcon;
		}

		final ObjectAnimator levelOn = ObjectAnimator.ofInt(icon1, "imageLevel", 10000, 0);
		final ObjectAnimator levelOff = ObjectAnimator.ofInt(icon2, "imageLevel", 0, 10000);

		levelOn.setDuration(duration);
		levelOn.start();

		levelOff.setDuration(duration);
		levelOff.start();
	}

	/**
	 * @param style The list style
	 * @param iconRes The icon id
	 * @param titleRes The title text of the item
	 * @param leftRes The left icon res
	 * @param rightRes The right icon res
	 * @param selected If true, clicks always reset the value to 0
	 * @param rowSource The data source
	 */
	public void configure(final SettingsListAdapter.SettingsListStyle style, final int iconRes, final int titleRes,
		final int leftRes, final int rightRes, final boolean selected, final SettingsRow.RowSource rowSource) {

		// row size
		setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, style.rowSpacing));

		final ImageView icon = (ImageView) findViewById(Ids.SWITCH_ICON);
		icon.setImageResource(iconRes);

		final TextWidget title = (TextWidget) findViewById(Ids.SWITCH_TEXT);
		title.setText(titleRes);
		title.setTextSize(style.rowTextScale);

		final ViewGroup switchGroup = (ViewGroup) findViewById(Ids.SWITCH_GROUP);
		// Example: rowSpacing 80 gives a switch 176 wide with 12 padding at the top and bottom.
		switchGroup.setPadding(0, (int) (style.rowSpacing * 0.15f), 0, (int) (style.rowSpacing * 0.15f));
		switchGroup.setLayoutParams(new LinearLayout.LayoutParams((int) (style.rowSpacing * 2.2f), 
			LayoutParams.MATCH_PARENT));

		leftIcon = (ImageView) findViewById(Ids.LEFT_ICON);
		rightIcon = (ImageView) findViewById(Ids.RIGHT_ICON);

		// A resource of 0 keeps the image set in the layout.
		if (leftRes != 0) {
			leftIcon.setImageResource(leftRes);
		}

		if (rightRes != 0) {
			rightIcon.setImageResource(rightRes);
		}

		if (rowSource != null) {
			// A 1 ms duration sets the initial state almost at once. The left icon is active when
			// selected or when count() is 0.
			animateSwitch(selected ? true : rowSource.count() == 0, 1);
		}

		final OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rowSource != null) {
					if (!selected) {
						// Animates from the old count, then toggles it. Non-zero goes left and
						// reports 0; zero goes right and reports 1.
						animateSwitch(rowSource.count() != 0, 100);
						rowSource.onSelected(rowSource.count() == 0 ? 1 : 0);
					} else {
						// When selected, a click always reports 0 and nothing animates.
						rowSource.onSelected(0);
					}
				}
			}
		};

		// Both icons toggle; it does not matter which one is tapped.
		leftIcon.setOnClickListener(clickListener);
		rightIcon.setOnClickListener(clickListener);
	}
}
