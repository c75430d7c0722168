package com.veltania.core.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.places.AnimRes;
import app.places.Ids;
import app.places.ResIds;
import c.c.b.event.Event;
import c.c.b.event.Listener;
import app.model2.SelectionState;
import app.model2.ServiceType;
import app.billing.MapUtils;

import com.veltania.core.views.SettingsAdapter;

/**
 * List item showing an icon and a title in one of two styles. Button style toggles a badge; image
 * style enlarges the icon and shows a "Now!" label when selected. configure must run before
 * setSelectionModel, because configure looks up the child views.
 */
public class SettingsItemWidget extends LinearLayout {
	
	private ImageView badgeView, mainIcon;

	private TextWidget titleText, nowLabel;

	private SelectionState selectionModel;

	/** Normal image resource */
	private int offImageRes;

	/** Selected image resource */
	private int onImageRes;

	/** Click listener */
	private SettingsAdapter.SelectionListener listener;
	
	private ServiceType itemType;
	
	private FrameLayout container;

	/** Button or image style items */
	private boolean useButtonStyle;

	public SettingsItemWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingsItemWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Response to selection change event */
	private Listener selectionListener = new Listener() {
		@Override
		public void onEvent(Event evt) {
			// Reads the current value from the model instead of the event, then animates. This
			// runs for both selecting and deselecting.
			updateState(selectionModel.isSelected());
			playAnimation();
		}
	};

	/**
	 * Animate change
	 */
	private void playAnimation() {
		// The animation depends only on the style, not on the new state. Button style always fades
		// in and image style always fades out.
		final Animation animation = AnimationUtils.loadAnimation(getContext(), 
			useButtonStyle ? AnimRes.fadeIn : AnimRes.fadeOut);
		container.startAnimation(animation);
	}

	/**
	 * Selection changed update item UI
	 * 
	 * @param selected The selected state
	 */
	private void updateState(boolean selected) {
		if (selected) {
			mainIcon.setImageResource(onImageRes);

			if(!useButtonStyle) {
				// icon gets bigger
				final FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) mainIcon.getLayoutParams();
				mainIcon.setPadding(0, 0, 0, 0);
				
				// The label is looked up and sized once, on the first selection, from the icon
				// size at that moment. Example: a 100x140 icon gives a 100x35 label with a top
				// margin of 59 (GAS_NOW) or 57, and text size 100/3.7 = 27 px.
				if (nowLabel == null) {
				    nowLabel = (TextWidget) findViewById(Ids.NOW_LABEL);
				    final FrameLayout.LayoutParams nowLabelParams = (FrameLayout.LayoutParams) nowLabel.getLayoutParams();
				    nowLabelParams.width = iconParams.width;
				    nowLabelParams.height = (int) (iconParams.height * 0.25);
				    if (itemType == ServiceType.GAS_NOW) {
				    	nowLabelParams.topMargin = (int) (iconParams.height * 0.425);
				    } else {
				    	nowLabelParams.topMargin = (int) (iconParams.height * 0.41);
				    }
				    nowLabel.setLayoutParams(nowLabelParams);
				    nowLabel.setTextSize(iconParams.width / 3.7f);
				    nowLabel.setText("Now!");
				}
				
				// The colour is looked up again on every selection, so the label follows the
				// current item name.
				final String itemName = selectionModel.getHolder().getKey();
				final int textColor = MapUtils.getColorByName(itemName);
				nowLabel.setTextColor(textColor);
				nowLabel.setVisibility(View.VISIBLE);
			} else {
				// show badge
				badgeView.setVisibility(View.VISIBLE);
			}
		} else {
			if(!useButtonStyle) {
				// icon gets smaller
				final FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) mainIcon.getLayoutParams();
				// Padding shrinks the image inside the fixed icon bounds. Example: width 100 gives
				// 20 at the top and 10 at the bottom. The selected branch clears it again.
				mainIcon.setPadding(0, (int) (iconParams.width * 0.2),
					0, (int) (iconParams.width * 0.1));
				// The label is still null if the item has never been selected.
				if (nowLabel != null)
					nowLabel.setVisibility(View.GONE);
			} else {
				// hide badge
				badgeView.setVisibility(View.INVISIBLE);
			}

			// unselected icon
			mainIcon.setImageResource(offImageRes);
		}

		// selected text
		titleText.setSelected(selected);
	}

	/**
	 * @param listener The callback for the selection event
	 * @param width The width of this item
	 * @param height The height of this item
	 * @param iconScale The icon width relative to the item width
	 * @param textScale The text size of the item name
	 * @param useButtonStyle If the item uses the button style
	 * @param itemType The type of the item
	 */
	public void configure(SettingsAdapter.SelectionListener listener, int width, int height, float iconScale, float textScale,
			boolean useButtonStyle, ServiceType itemType) {

		// Resolves the child views and sizes them, so it must precede setSelectionModel.
		// AbsListView params mean the item belongs to an adapter-backed list or grid.
		this.listener = listener;
		this.useButtonStyle = useButtonStyle;
		this.itemType = itemType;
		
		setLayoutParams(new AbsListView.LayoutParams(width, height));

		container = (FrameLayout) findViewById(Ids.CONTAINER);
		badgeView = (ImageView) findViewById(Ids.BADGE);
		mainIcon = (ImageView) findViewById(Ids.MAIN_ICON);
		titleText = (TextWidget) findViewById(Ids.TITLE);

		final FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) mainIcon.getLayoutParams();
		final LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) titleText.getLayoutParams();
		// Example: width 200 and iconScale 0.5 give an icon 100 wide.
		final int scaledWidth = (int) (width * iconScale);

		iconParams.width = scaledWidth;

		if(useButtonStyle) {
			// Button style: the icon is square and the title is raised by 2% of the icon width.
			// The badge side is width × iconScale × 1.15, e.g. 200 × 0.575 = 115.
			textParams.topMargin = (int) (-scaledWidth * 0.02);
			iconParams.height = scaledWidth;

			final FrameLayout.LayoutParams badgeParams = (FrameLayout.LayoutParams) badgeView.getLayoutParams();
			badgeParams.height = badgeParams.width = (int) (width * (iconScale * 1.15));
		} else {
			// Image style: the icon is 1.4 times as tall (100 → 140) and the title overlaps it by
			// 25. The badge is hidden in this style.
			textParams.topMargin = (int) (-scaledWidth * 0.25);
			iconParams.height = (int) (scaledWidth * 1.4);
			badgeView.setVisibility(View.GONE);
		}

		mainIcon.setLayoutParams(iconParams);
		// TextWidget.setTextSize(float) takes pixels and switches auto-fit off.
		titleText.setTextSize(textScale);
	}

	/**
	 * @param model The current model
	 */
	public void setSelectionModel(SelectionState model) {
		// Detaches from the previous model so a reused view no longer reacts to it.
		if (selectionModel != null)
			selectionModel.removeListener("isSelectedChanged", selectionListener);

		selectionModel = model;

		// A missing model or holder hides the content, registers no listener and drops the click
		// listener of an earlier model.
		if (model == null || model.getHolder() == null) {
			// no content
			badgeView.setVisibility(View.GONE);
			titleText.setVisibility(View.GONE);
			mainIcon.setVisibility(View.GONE);
			setOnClickListener(null);
		} else {
			selectionModel.addListener("isSelectedChanged", selectionListener);
			titleText.setVisibility(View.VISIBLE);
			mainIcon.setVisibility(View.VISIBLE);

			final String itemName = model.getHolder().getKey();
			final int textColor;

			// get the target resources based on item name and style
			if(useButtonStyle) {
				// Drawable names are built from the item name: "disabled_button_"/"button_" for
				// the button style, "small_"/"big_" for the image style.
				offImageRes = MapUtils.getDrawableId("disabled_button_" + itemName);
				onImageRes = MapUtils.getDrawableId("button_" + itemName);
				textColor = MapUtils.loadColor(getResources(), ResIds.selectedTextColor);
			} else {
				offImageRes = MapUtils.getDrawableId("small_" + itemName);
				onImageRes = MapUtils.getDrawableId("big_" + itemName);
				textColor = MapUtils.getColorByName(itemName);
			}

			titleText.setText(model.getHolder().getTitle());

			// selected text color
			final ColorStateList textStates = titleText.getTextColors();
			// The colour list is replaced only when the selected colour differs. The new list
			// keeps the current default colour for the unselected state.
			if (textStates.getColorForState(SELECTED_STATE_SET, 0) != textColor) {
				final ColorStateList newStates = new ColorStateList(new int[][] { { android.R.attr.state_selected },
					new int[] {} }, new int[] { textColor, textStates.getDefaultColor() });

				titleText.setTextColor(newStates);
			}


			// Applies the initial state without animation.
			updateState(selectionModel.isSelected());

			// item clicked
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// image style items are only reported when not yet selected
					if (useButtonStyle || !selectionModel.isSelected()) {
						// Uses the listener passed to configure.
						listener.onSelected(selectionModel);
					}
				}
			});
		}
	}
}
