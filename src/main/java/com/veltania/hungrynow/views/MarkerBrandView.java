/*
 * Shows a brand picker: a horizontally scrolling grid of brand cells, left and right arrows, a
 * preview image of the chosen brand and a next button that is enabled once the presenter holds a
 * brand. bind must be called first; it waits for the first global layout to find the child views,
 * derive cell and margin sizes from the shorter screen side and call applyLayout. applyLayout
 * places either the left widget (landscape) or the bottom widget (portrait), then waits for
 * another layout pass to size the grid, fill it and compute maxScroll. The scroll and arrow
 * listeners read that shared maxScroll.
 */
package com.veltania.hungrynow.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.billing.MapUtils;
import app.model2.SelectionState;
import app.model2.ServiceType;

import com.veltania.core.views.MessageView;
import com.veltania.core.views.SettingsAdapter;
import com.veltania.core.widgets.HorizontalScrollWidget;
import com.veltania.core.widgets.TextWidget;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.controller.BrandMenuPresenter;
import com.veltania.hungrynow.place.Brand;
import com.veltania.hungrynow.place.BrandInfo;
import com.veltania.hungrynow.widgets.BottomWidget;
import com.veltania.hungrynow.widgets.LeftWidget;
import com.veltania.hungrynow.widgets.NavigationWidget;

public class MarkerBrandView extends FrameLayout {
	/**
	 * Both methods raise a NullPointerException through throw null, so any callback passed to bind
	 * needs to override them: the next and back buttons call them directly.
	 */
	public static class NavigationCallback extends NavigationWidget.Callback {
		// Subclasses override this
		public void onNextClick() {
			throw null;
		}

		// Subclasses override this
		public void onBackClick() {
			throw null;
		}
	}

	private ViewGroup containerLayout, headerLayout;
	private ImageView leftArrowView, rightArrowView, selectedImage;
	private ImageButton nextButton;
	private TextWidget nextStepText;
	private MessageView messageView;
	/**
	 * Sizes are set in bind's layout callback, while maxScroll is set in applyLayout's grid
	 * callback. maxScroll stays 0 until then, which makes updateArrows hide both arrows.
	 */
	private int cellWidth, cellHeight, itemCount, sideMargin, maxScroll;
	private HorizontalScrollWidget settingsScroll;
	private GridView settingsGrid;
	private BrandMenuPresenter model;
	private LeftWidget leftWidget;
	private BottomWidget bottomWidget;
	private NavigationCallback listener;
	private boolean landscape = false;

	/**
	 * Stores the tapped brand in the presenter and marks the cell selected. It then slides the
	 * preview down by 40% of its height over 150 ms, for example 80 px for a 200 px image, and
	 * slides it back up.
	 */
	private SettingsAdapter.SelectionListener itemClickListener = new SettingsAdapter.SelectionListener() {

		@Override
		public void onSelected(final SelectionState holder) {
			final BrandInfo brandInfo = (BrandInfo) holder.getHolder();
			model.setBrand(brandInfo.getBrand());
			holder.setSelected(true);

			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0.4f * selectedImage.getHeight());
			anim.setDuration(150);
			anim.setFillAfter(true);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The image is swapped while the preview is lowered, so the new brand rises
					// back into place.
					updateNextButton();

					TranslateAnimation anim = new TranslateAnimation(0, 0, 0.4f * selectedImage.getHeight(), 0);
					anim.setDuration(150);
					anim.setFillAfter(true);
					selectedImage.startAnimation(anim);
				}
			});
			selectedImage.startAnimation(anim);
		}

	};

	public MarkerBrandView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarkerBrandView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * With maxScroll 300: x 0 shows only the right arrow, x 150 shows both, and x 300 or more
	 * shows only the left arrow. A maxScroll of 0 means nothing scrolls, so both are hidden
	 * whatever x is.
	 */
	private void updateArrows(int x, int minScroll, int maxScroll) {
		if (maxScroll == 0) {
			leftArrowView.setVisibility(View.GONE);
			rightArrowView.setVisibility(View.GONE);
		} else if (x > minScroll && x < maxScroll) {
			leftArrowView.setVisibility(View.VISIBLE);
			rightArrowView.setVisibility(View.VISIBLE);
		} else if (x >= maxScroll) {
			leftArrowView.setVisibility(View.VISIBLE);
			rightArrowView.setVisibility(View.GONE);
		} else if (x <= minScroll) {
			leftArrowView.setVisibility(View.GONE);
			rightArrowView.setVisibility(View.VISIBLE);
		}
	}

	private void updateNextButton() {
		Brand brand = model.getBrand();
		// A null brand and NOT_DEFINED are treated alike: the next controls are disabled and the
		// preview is hidden.
		if (brand != null && brand != Brand.NOT_DEFINED) {
			nextButton.setEnabled(true);
			nextStepText.setEnabled(true);
			String brandName = brand.getSnakeCaseName();
			// The drawable is looked up by the name "popup_" plus the brand's snake-case name. It
			// is wrapped so it can be clipped vertically, anchored at the top.
			selectedImage.setImageDrawable(new ClipDrawable(MapUtils.getDrawableByName("popup_" + brandName),
					Gravity.TOP, ClipDrawable.VERTICAL));
			// ClipDrawable levels run from 0 to 10000, so 5000 shows the top half of the brand
			// image.
			selectedImage.setImageLevel(5000);
			selectedImage.setVisibility(View.VISIBLE);
		} else {
			nextButton.setEnabled(false);
			nextStepText.setEnabled(false);
			selectedImage.setVisibility(View.GONE);
		}
	}

	private void applyLayout() {
		// containerLayout is found only in bind's layout callback. Until then, setLandscape only
		// records the flag.
		if (containerLayout == null) {
			return;
		}

		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		if (landscape) {
			// Landscape header is 15% of the shorter side (1080 gives 162 px). Portrait header is
			// 10% of the longer side (1920 gives 192 px).
			final int minSize = Math.min(metrics.widthPixels, metrics.heightPixels);
			containerLayout.setPadding(leftWidget.getWidth(), 0, 0, 0);
			headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (minSize * 0.15)));

			// One navigation widget is detached before the other is attached, so only the one for
			// the current orientation is a child of this view.
			if (bottomWidget.getParent() != null) {
				removeView(bottomWidget);
			}
			bottomWidget.setVisibility(View.GONE);

			if (leftWidget.getParent() == null) {
				addView(leftWidget);
			}
			leftWidget.setVisibility(View.VISIBLE);
		} else {
			final int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
			containerLayout.setPadding(0, 0, 0, (int) (bottomWidget.getHeight() * 0.9));
			headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (maxSize * 0.1)));

			if (leftWidget.getParent() != null) {
				removeView(leftWidget);
			}
			leftWidget.setVisibility(View.GONE);

			if (bottomWidget.getParent() == null) {
				addView(bottomWidget);
			}
			bottomWidget.setVisibility(View.VISIBLE);
		}

		final FrameLayout.LayoutParams scrollParams = (FrameLayout.LayoutParams) settingsScroll.getLayoutParams();
		// Margins are reset to sideMargin each time because the grid callback adds half the
		// leftover width on top. Without the reset, repeated calls would keep widening them.
		scrollParams.leftMargin = scrollParams.rightMargin = sideMargin;

		// Calculate grid view
		MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener() {
			int layoutCount = 0;

			@Override
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				boolean firstTime = settingsGrid.getAdapter() == null;
				// On the first build, when no adapter is set, the grid is sized at once. On later
				// calls the first pass is skipped and the next one is used, after the padding and
				// widget changes have been laid out.
				if (layoutCount++ < 1 && !firstTime) {
					return;
				}
				// Integer division of the visible height by the cell height gives the row count.
				// For example, height 500 and cell height 216 give 2 rows, so 7 items need
				// ceil(3.5) = 4 columns.
				int rows = settingsScroll.getHeight() / cellHeight;
				int cols = (int) Math.ceil(1.0 * itemCount / rows);
				final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) settingsGrid.getLayoutParams();
				lp.width = cols * cellWidth;
				settingsGrid.setLayoutParams(lp);
				settingsGrid.setNumColumns(cols);

				int scrollWidth = settingsScroll.getWidth();
				// The width left over after whole cells is split between both margins, centring
				// the visible cells. Width 1000 with 232 px cells leaves 72, so 36 is added to
				// each side.
				int rightOffset = scrollWidth % cellWidth;
				scrollParams.leftMargin += (rightOffset / 2);
				scrollParams.rightMargin += (rightOffset / 2);
				// Grid width minus the visible width, plus the added margins. Example: 8 columns
				// of 150, width 1000, offset 100 gives 1200 - 1000 + 100 = 300. Cells narrower than
				// the width leave nothing to scroll.
				maxScroll = Math.max(0, cols * cellWidth - scrollWidth + (rightOffset / 2) * 2);

				// A new adapter is built each time, from the presenter's grid for the current
				// columns and rows, so the click listener is set again.
				SettingsAdapter adapter = new SettingsAdapter(getContext(), model.buildGrid(cols, rows), cellWidth,
						cellHeight, 0.5f, cellWidth / 6.4f, false, ServiceType.HUNGRY_NOW);
				adapter.setListener(itemClickListener);
				settingsGrid.setAdapter(adapter);

				if (firstTime) {
					// Bounce animation. Show the user that the grid can be
					// scrolled
					settingsScroll.scrollTo(maxScroll, 0);
					updateArrows(maxScroll, 0, maxScroll);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							ObjectAnimator animation = ObjectAnimator.ofInt(settingsScroll, "scrollX", 0);
							animation.addListener(new Animator.AnimatorListener() {

								@Override
								public void onAnimationStart(Animator animation) {
								}

								@Override
								public void onAnimationRepeat(Animator animation) {
								}

								@Override
								public void onAnimationEnd(Animator animation) {
									settingsScroll.setCurrentScrollX(0);
								}

								@Override
								public void onAnimationCancel(Animator animation) {
								}
							});
							animation.setDuration(800);
							animation.start();
						}
					}, 1000);
				} else {
					settingsScroll.setCurrentScrollX(0);
				}

				// The listener removes itself after building the grid, so each applyLayout sizes
				// the grid only once.
				MapUtils.removeLayoutListener(getRootView(), this);
			}
		});
	}

	/**
	 * Only the presenter, the callback, the message view and the orientation flag are set now.
	 * Lookups and sizing wait for the first global layout, when child widths and heights such as
	 * the next label's width and the quit button's height are known.
	 */
	public void bind(BrandMenuPresenter model, NavigationCallback listener) {
		this.model = model;
		this.listener = listener;
		addView(messageView = (MessageView) View.inflate(getContext(), R.layout.message_view, null));

		landscape = AppConfig.getLandscapeModeOn() && MapUtils.isLandscape();

		MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				containerLayout = (ViewGroup) findViewById(R.id.containerLayout);
				headerLayout = (ViewGroup) findViewById(R.id.headerLayout);
				
				leftWidget = (LeftWidget) findViewById(R.id.leftWidget);
				leftWidget.bindListeners(MarkerBrandView.this.listener);
				bottomWidget = (BottomWidget) findViewById(R.id.bottomWidget);
				bottomWidget.bindListeners(MarkerBrandView.this.listener);

				DisplayMetrics metrics = MapUtils.displayMetrics;
				int minSize = Math.min(metrics.widthPixels, metrics.heightPixels);

				itemCount = MarkerBrandView.this.model.getItems().size();
				// Four cells take 86% of the shorter side, and the margins take 7% on each side.
				// On a 1080 px side: cells are 232 wide and 216 high, margins are 75, and 928 +
				// 150 = 1078 fits.
				cellWidth = ((int) (0.86 * minSize)) / 4;

				cellHeight = (int) (minSize * 0.2f);

				settingsScroll = (HorizontalScrollWidget) findViewById(R.id.settingsScroll);
				settingsGrid = (GridView) findViewById(R.id.settingsGrid);
				leftArrowView = (ImageView) findViewById(R.id.leftArrows);
				rightArrowView = (ImageView) findViewById(R.id.rightArrows);

				sideMargin = (int) (0.07 * minSize);

				// Must run after the scroll view, grid and sizes above are assigned, since
				// applyLayout reads sideMargin and the scroll view's parameters at once.
				applyLayout();

				TextWidget titleText = (TextWidget) findViewById(R.id.titleText);
				TextWidget sectionText = (TextWidget) findViewById(R.id.sectionText);
				// Text sizes are in pixels and use integer division: 1080 gives 67 for the title
				// and 45 for the section.
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize / 16);
				sectionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize / 24);

				leftArrowView = (ImageView) findViewById(R.id.leftArrows);
				rightArrowView = (ImageView) findViewById(R.id.rightArrows);
				FrameLayout.LayoutParams leftArrowParams = (FrameLayout.LayoutParams) leftArrowView.getLayoutParams();
				// Arrows get a 1% outer margin and a width of 6% of the shorter side; the right
				// arrow mirrors the left.
				leftArrowParams.leftMargin = (int) (0.01 * minSize);
				leftArrowParams.width = (int) (0.06 * minSize);
				leftArrowView.setLayoutParams(leftArrowParams);

				FrameLayout.LayoutParams rightArrowParams = (FrameLayout.LayoutParams) rightArrowView.getLayoutParams();
				rightArrowParams.rightMargin = leftArrowParams.leftMargin;
				rightArrowParams.width = leftArrowParams.width;
				rightArrowView.setLayoutParams(rightArrowParams);

				settingsScroll.setScrollSize(cellWidth);
				// Every scroll re-evaluates arrow visibility against the current maxScroll.
				settingsScroll.setListener(new HorizontalScrollWidget.OnScrollListener() {
					@Override
					public void onScrolled(int scrollX) {
						updateArrows(scrollX, 0, maxScroll);
					}
				});

				final OnClickListener arrowListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each tap moves one visible width, kept within 0 to maxScroll. At 0 with
						// width 1000 and maxScroll 300, the right arrow scrolls to 300.
						int scrollX = settingsScroll.getCurrentScrollX();
						if (v.getId() == R.id.leftArrows) {
							scrollX = Math.max(0, scrollX - settingsScroll.getWidth());
						} else {
							scrollX = Math.min(maxScroll, scrollX + settingsScroll.getWidth());
						}
						settingsScroll.setCurrentScrollX(scrollX);
					}
				};
				leftArrowView.setOnClickListener(arrowListener);
				rightArrowView.setOnClickListener(arrowListener);

				nextButton = (ImageButton) findViewById(R.id.nextButton);
				nextStepText = (TextWidget) findViewById(R.id.nextStep);
				selectedImage = (ImageView) findViewById(R.id.selectedImage);

				nextButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MarkerBrandView.this.listener.onNextClick();
					}
				});
				nextStepText.setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize / 26);
				nextStepText.setPadding(0, 0, (int) (nextStepText.getWidth() * 0.15f), 0);
				
				// Sets the initial enabled state here, because nextButton and selectedImage are
				// only found just above.
				updateNextButton();

				ImageButton quitButton = (ImageButton) findViewById(R.id.quitButton);
				quitButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showQuitDialog(new MessageView.AnswerListener() {
							@Override
							public void onAnswer(MessageView.Answer answer) {
								// Only a NO answer goes on to the callback's logo action; any
								// other answer just closes the dialog.
								if (answer == MessageView.Answer.NO) {
									MarkerBrandView.this.listener.onLogoClick();
								}
							}
						});
					}
				});
				FrameLayout.LayoutParams quitParams = (FrameLayout.LayoutParams) quitButton.getLayoutParams();
				// Width is set to the button's measured height to make it square. Padding is a
				// quarter of that, for example 20 px on an 80 px button.
				quitParams.width = quitButton.getHeight();

				int padding = (int) (quitParams.width * 0.25);
				quitButton.setPadding(padding, padding, padding, padding);

				MarkerBrandView.this.findViewById(R.id.backButton).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MarkerBrandView.this.listener.onBackClick();
					}
				});

				MapUtils.removeLayoutListener(getRootView(), this);
			}
		});

	}

	/**
	 * Relies on messageView, which bind adds, so it needs bind to have run first.
	 */
	public void showQuitDialog(MessageView.AnswerListener listener) {
		messageView.showWithOptions(R.drawable.popup_push_pin, R.string.attention, R.string.quitProcedure, R.string.quit,
				R.string.goBack, R.drawable.button_icon_cross, R.drawable.button_icon_add, true, listener);
	}

	public void setLandscape(boolean landscape) {
		// Layout is reapplied only when the orientation actually changes.
		if (this.landscape != landscape) {
			this.landscape = landscape;
			applyLayout();
		}
	}
}
