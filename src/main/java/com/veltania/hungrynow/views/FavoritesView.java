/*
 * Shows the selectable items in a grid that scrolls sideways, with a left and right arrow, a
 * header, and a side or bottom navigation widget depending on orientation. bind stores the
 * presenter and navigator, then on the first global layout pass finds the child views, sizes
 * columns, rows, margins and arrows from the shorter screen side, and calls updateLayout.
 * updateLayout swaps the navigation widget and registers a layout listener that computes the
 * column count, fills the grid from presenter.buildGrid and sets maxScrollX. The arrows and their
 * clicks read maxScrollX, so they depend on that listener having run. Tapping an item passes its
 * selection to presenter.toggleSelection.
 */
package com.veltania.hungrynow.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.billing.MapUtils;
import app.model2.SelectionState;
import app.model2.ServiceType;

import com.veltania.core.views.SettingsAdapter;
import com.veltania.core.widgets.HorizontalScrollWidget;
import com.veltania.core.widgets.TextWidget;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.controller.MenuGridPresenter;
import com.veltania.hungrynow.widgets.BottomWidget;
import com.veltania.hungrynow.widgets.LeftWidget;
import com.veltania.hungrynow.widgets.NavigationWidget;

public class FavoritesView extends FrameLayout {
    private ViewGroup containerLayout;
    private ViewGroup headerLayout;

    private FavoritesNavigator navigator;
    private LeftWidget leftWidget;
    private BottomWidget bottomWidget;

    private MenuGridPresenter presenter;
    private HorizontalScrollWidget scrollWidget;
    private GridView settingsGrid;
    private ImageView leftArrowView;
    private ImageView rightArrowView;

    /**
     * True when the left widget replaces the bottom widget; set in bind from the config flag and
     * the orientation, and later through setLandscape.
     */
    private boolean landscape = false;

    /**
     * All three are set in bind from the shorter screen side: columnWidth is 86% of it split into
     * four, and rowHeight is 20% of it. A 1080 px side gives (int)928.8 / 4 = 232 and 216.
     */
    private int itemCount;
    private int columnWidth;
    private int rowHeight;

    /**
     * Base horizontal margin of the scroll widget, 7% of the shorter side (75 px for 1080); the
     * layout listener adds a centring margin on top of it.
     */
    private int sideMargin;
    /**
     * Largest scroll offset, written only by updateLayout's layout listener; 0 means the grid
     * fits, and updateArrows then hides both arrows.
     */
    private int maxScrollX;

    /**
     * Only reachable through adapters built after bind, so presenter is already set when a tap
     * arrives.
     */
    private SettingsAdapter.SelectionListener itemClickListener = new SettingsAdapter.SelectionListener() {
        @Override
        public void onSelected(SelectionState selection) {
            presenter.toggleSelection(selection);
        }
    };


    public FavoritesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FavoritesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }



    /**
     * Shows an arrow only on a side that can still scroll. If max is 0, both arrows hide. Strictly
     * between min and max, both show. At or past max, only the left arrow shows. At or below min,
     * only the right arrow shows. The max check comes before the min check, so a scrollX of 0 with
     * a max of 0 hides both arrows.
     */
    private void updateArrows(int scrollX, int minScrollX, int maxScrollX) {
        if (maxScrollX == 0) {
            leftArrowView.setVisibility(GONE);
            rightArrowView.setVisibility(GONE);

        } else if (scrollX > minScrollX && scrollX < maxScrollX) {
            leftArrowView.setVisibility(View.VISIBLE);
            rightArrowView.setVisibility(View.VISIBLE);

        } else if (scrollX >= maxScrollX) {
            leftArrowView.setVisibility(View.VISIBLE);
            rightArrowView.setVisibility(GONE);

        } else if (scrollX <= minScrollX) {
            leftArrowView.setVisibility(GONE);
            rightArrowView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns early until bind's layout listener has found containerLayout, so a setLandscape call
     * before then only records the flag. Only one navigation widget is attached at a time.
     */
    private void updateLayout() {
        if (containerLayout == null) {
            return;
        }

        DisplayMetrics d = getResources().getDisplayMetrics();
        if (landscape) {
            // Landscape sizes the header from the shorter side, for example 1080 * 0.15 = 162 px,
            // and pads the content by the side widget's width.
            int n = Math.min(d.widthPixels, d.heightPixels);

            containerLayout.setPadding(leftWidget.getWidth(), 0, 0, 0);
            headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(n * 0.15)));

            // The widget is removed only when attached and added only when detached, so repeated
            // calls never add a child twice. addView throws if the child already has a parent.
            if (bottomWidget.getParent() != null) {
                removeView(bottomWidget);
            }

            bottomWidget.setVisibility(View.GONE);

            if (leftWidget.getParent() == null) {
                addView(leftWidget);
            }

            leftWidget.setVisibility(View.VISIBLE);

        } else {
            // Portrait sizes the header from the longer side, for example 1920 * 0.1 = 192 px, and
            // leaves 90% of the bottom widget's height as bottom padding.
            int n = Math.max(d.widthPixels, d.heightPixels);

            containerLayout.setPadding(0, 0, 0, (int)(bottomWidget.getHeight() * 0.9));
            headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(n * 0.1)));

            if (leftWidget.getParent() != null) {
                removeView(leftWidget);
            }

            leftWidget.setVisibility(View.GONE);

            if (bottomWidget.getParent() == null) {
                addView(bottomWidget);
            }

            bottomWidget.setVisibility(View.VISIBLE);
        }

        // Update margins
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) scrollWidget.getLayoutParams();
        // Both margins are reset to the base margin on each call before the listener below adds
        // its centring share, so the margins do not keep growing on every call.
        lp.leftMargin = sideMargin;
        lp.rightMargin = sideMargin;

        // Update grid size when layout is ready
        MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener() {
            // Counts passes, so a rebuild can skip one pass and act on the next.
            int callCount = 0;

            @Override
            public void onGlobalLayout() {
                // True only before the first fill, when the grid has no adapter. The first fill
                // then runs on the first pass and also plays the intro scroll.
                boolean preloaded = settingsGrid.getAdapter() == null;

                // Skip the first layout pass unless the grid has no adapter yet
                if (callCount++ < 1 && !preloaded) return;

                // Rows fit in the scroll height, and columns are as many as the items need. A
                // height of 650 gives 650 / 216 = 3 rows, and 10 items give ceil(10 / 3.0) = 4
                // columns.
                int rows = scrollWidget.getHeight() / rowHeight;
                int cols = (int)Math.ceil(itemCount / (double)rows);

                // Update grid boundaries
                LinearLayout.LayoutParams gridLp = (LinearLayout.LayoutParams)settingsGrid.getLayoutParams();
                // The grid is as wide as all its columns (4 * 232 = 928), which makes it wider
                // than the scroll widget when there is more to scroll.
                gridLp.width = (columnWidth * cols);
                settingsGrid.setLayoutParams(gridLp);
                settingsGrid.setNumColumns(cols);

                // Update scroll area
                int width = scrollWidget.getWidth();
                // Half of the width left over after whole columns goes to each side. A width of
                // 900 gives 900 % 232 = 204, so 102 px is added to each margin.
                int margin = (width % columnWidth) / 2;
                lp.leftMargin += margin;
                lp.rightMargin += margin;
                // The width is measured before the margins grow, so the 2*margin term adds back
                // the space they take. With 4 columns: 928 - 900 + 204 = 232. Columns narrower than
                // the width leave nothing to scroll.
                maxScrollX = Math.max(0, (columnWidth * cols) - width + (2 * margin));

                // Load data
                SettingsAdapter adapter = new SettingsAdapter(getContext(),
                        presenter.buildGrid(cols, rows),
                        columnWidth, rowHeight, 0.46f, columnWidth/6.4f,
                        true, ServiceType.HUNGRY_NOW);
                // The listener is set before setAdapter, so the first tap is already forwarded.
                adapter.setListener(itemClickListener);
                settingsGrid.setAdapter(adapter);

                // Animate scroll if first time
                if (preloaded) {
                    scrollWidget.scrollTo(maxScrollX, 0);
                    updateArrows(maxScrollX, 0, maxScrollX);

                    // The Handler is created while the layout callback runs, so the delayed
                    // runnable runs on that thread's looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ObjectAnimator anim = ObjectAnimator.ofInt(scrollWidget, "scrollX", 0);
                            anim.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    scrollWidget.setCurrentScrollX(0);
                                }
                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }
                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });

                            anim.setDuration(800);
                            anim.start();
                        }
                    }, 1000);
                } else {
                    // A rebuild from a later updateLayout call starts again at the first column,
                    // with no animation.
                    scrollWidget.setCurrentScrollX(0);
                }

                // The listener removes itself, so each updateLayout call builds the grid at most
                // once.
                MapUtils.removeLayoutListener(getRootView(), this);
            }
        });
    }

    /**
     * Nothing is looked up here. Child views are found on the first global layout pass, so every
     * view field stays null until then.
     */
    public void bind(final MenuGridPresenter presenter,
                     final FavoritesNavigator navigator) {
        this.presenter = presenter;
        this.navigator = navigator;

        // Landscape mode needs both the config switch and an actual landscape orientation.
        landscape = AppConfig.getLandscapeModeOn() && MapUtils.isLandscape();

        MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                containerLayout = (ViewGroup)findViewById(R.id.containerLayout);
                headerLayout = (ViewGroup)findViewById(R.id.headerLayout);

                leftWidget = (LeftWidget)findViewById(R.id.leftWidget);
                leftWidget.bindListeners(navigator);
                bottomWidget = (BottomWidget)findViewById(R.id.bottomWidget);
                bottomWidget.bindListeners(navigator);

                DisplayMetrics d = MapUtils.displayMetrics;
                // Every size below comes from the shorter display side, so the grid keeps the same
                // size in both orientations.
                int n = Math.min(d.widthPixels, d.heightPixels);
                itemCount = FavoritesView.this.presenter.getItems().size();
                columnWidth = (int)(n * 0.86) / 4;
                rowHeight = (int)(n * 0.2f);

                scrollWidget = (HorizontalScrollWidget) findViewById(R.id.settingsScroll);
                settingsGrid = (GridView) findViewById(R.id.settingsGrid);
                leftArrowView = (ImageView) findViewById(R.id.leftArrows);
                rightArrowView = (ImageView) findViewById(R.id.rightArrows);
                sideMargin = (int)(n * 0.07);

                final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) leftArrowView.getLayoutParams();
                // Each arrow is 6% of the shorter side wide and inset by 1%; a 1080 px side gives
                // 64 and 10.
                lp.width = (int)(n * 0.06);
                lp.leftMargin = (int)(n * 0.01);
                leftArrowView.setLayoutParams(lp);

                final FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) rightArrowView.getLayoutParams();
                lp2.width = (int)(n * 0.06);
                lp2.rightMargin = (int)(n * 0.01);
                rightArrowView.setLayoutParams(lp2);

                // Called only after columnWidth, rowHeight, itemCount and sideMargin are set,
                // because its layout listener reads them.
                updateLayout();

                scrollWidget.setScrollSize(columnWidth);
                scrollWidget.setListener(new HorizontalScrollWidget.OnScrollListener() {
                    @Override
                    public void onScrolled(int scrollX) {
                        // Each scroll reports its position, and the arrows are recomputed against
                        // the current maxScrollX.
                        updateArrows(scrollX, 0, maxScrollX);
                    }
                });


                // Bind arrows listener
                View.OnClickListener arrowClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // One click moves by a full viewport width, clamped to the range from 0 to
                        // maxScrollX. For example, a width of 900 from 0 with a max of 232 moves
                        // right to 232.
                        int current = scrollWidget.getCurrentScrollX();
                        int scrollX;

                        if (view.getId() == R.id.leftArrows) {
                            scrollX = Math.max(0, current - scrollWidget.getWidth());
                        } else {
                            scrollX = Math.min(maxScrollX, current + scrollWidget.getWidth());
                        }

                        scrollWidget.setCurrentScrollX(scrollX);
                    }
                };

                leftArrowView.setOnClickListener(arrowClickListener);
                rightArrowView.setOnClickListener(arrowClickListener);

                // Update text sizes
                TextWidget title = (TextWidget)findViewById(R.id.titleText);
                TextWidget section = (TextWidget)findViewById(R.id.sectionText);

                // The sizes use integer division of the shorter side, for example 1080 / 16 = 67
                // px and 1080 / 24 = 45 px.
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, n/16);
                section.setTextSize(TypedValue.COMPLEX_UNIT_PX, n/24);

                // Bind events
                findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FavoritesView.this.navigator.onBack();
                    }
                });

                // The listener removes itself, so the lookup and wiring happen on a single pass.
                MapUtils.removeLayoutListener(getRootView(), this);
            }
        });
    }

    /**
     * Acts only when the value changes; before bind's lookup has run, updateLayout returns at
     * once.
     */
    public void setLandscape(boolean landscape) {
        if (this.landscape != landscape) {
            this.landscape = landscape;
            updateLayout();
        }
    }

    public static class FavoritesNavigator extends NavigationWidget.Callback {
        public void onBack() {
            throw null;
        }
    }
}
