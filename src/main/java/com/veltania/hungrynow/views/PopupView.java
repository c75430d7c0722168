/*
 * Shows one venue in a bottom-anchored popup: logo, distance, address, open or closed marker,
 * opening and drive hours, phone, an ad, and buttons whose taps go to a PopupListener. setListener
 * must come first; it stores the listener, sizes the view from its XML base size and hides it.
 * showPushPin stores the venue and fills the views at once, or sets pendingShow when the first
 * global layout has not yet found and sized the children. populate starts background lookups for
 * hours and address, which update the view only while that venue is still shown.
 * dismissWithCallback plays the slide-in animations in reverse.
 */
package com.veltania.hungrynow.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import app.analytics.AnalyticsManager;
import app.model.Ad;
import app.util.CommonUtils;
import app.util.GoogleGeocodeTask;
import app.util.ReverseGeocodeTask;
import app.model2.PlaceFlag;
import app.model2.Schedule;
import app.model2.TimeRange;
import app.billing.MapUtils;
import com.veltania.adnow.widgets.AdWidget;
import com.veltania.adnow.widgets.BigAdWidget;
import com.veltania.core.widgets.TextWidget;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.network.PlaceHoursTask;
import com.veltania.hungrynow.place.Venue;

import java.util.Locale;

public class PopupView extends FrameLayout {
    /**
     * Set in setListener from the landscape setting and the current orientation. When true, the
     * popup is scaled to 86% of the shorter screen side against its base height, and populate
     * hides the ad.
     */
    private boolean tabletMode = false;

    /**
     * Becomes true once the global-layout callback has looked up and sized every child. Before
     * that the child fields are null, so populate cannot run.
     */
    private boolean layoutDone = false;
    /**
     * Records a showPushPin call made before layout finished. The layout callback runs populate
     * for it and then clears the flag.
     */
    private boolean pendingShow = false;

    /**
     * The venue now shown. Click handlers read this field when the tap happens, so they act on the
     * current venue, not on the one shown when the handler was installed.
     */
    private Venue pushPin;

    private LinearLayout addressLayout;
    private LinearLayout buttonLayout;

    private ImageView backgroundImage;
    private ImageView logoImage;
    private ImageView distanceImage;

    private ImageView openClose;

    private ScrollView scrollView;

    private BigAdWidget adWidget;

    private Space separator;
    private ViewGroup restaurantLayout;
    private TextWidget restaurantFromHour;
    private TextWidget restaurantFromMinute;
    private TextWidget restaurantToHour;
    private TextWidget restaurantToMinute;

    private ViewGroup driveLayout;
    private TextWidget driveFromHour;
    private TextWidget driveFromMinute;
    private TextWidget driveToHour;
    private TextWidget driveToMinute;

    private ViewGroup phoneLayout;
    private ImageView phoneButton;
    private TextWidget phoneText;

    private ImageButton replaceButton;
    private ImageButton removeButton;

    private Animation appearAnimation;
    private Animation disappearAnimation;

    private TextWidget addressText;

    private PopupListener listener;

    private FrameLayout informationLayout;
    private FrameLayout warningLayout;

    private ImageView flyDriveBackground;
    private ImageButton flyDriveButton;
    private Space walkSpace;
    private ViewGroup walkLayout;
    private ImageView walkBackground;
    private ImageButton walkButton;

    /**
     * Holds the drawable now set on the fly/drive button, so the drawable is reloaded only when
     * the choice changes. It starts as drive, so the first popup loads a drawable only when it
     * needs fly.
     */
    private int transportIcon = R.drawable.drive_selector;
    /**
     * Holds the drawable now set on the open/closed marker. updateSchedule compares against it and
     * reloads only on a change from open to closed or back.
     */
    private int pinIcon = R.drawable.push_pin_open;

    /**
     * Design size of the popup, read from layout_width and layout_height. Only the two-argument
     * constructor reads it. setListener and the layout callback scale the popup and its children
     * against it.
     */
    private float baseWidth;
    private float baseHeight;

    public PopupView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Indexes 0 and 1 follow the order of this array. Each value falls back to 0 when the
        // attribute gives no dimension.
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.layout_width,
                android.R.attr.layout_height
        });

        baseWidth = ta.getDimensionPixelSize(0, 0);
        baseHeight = ta.getDimensionPixelSize(1, 0);

        // The TypedArray goes back to the framework pool, so both values must be read before this
        // call.
        ta.recycle();

        initViews();
    }

    public PopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // In the layout editor preview, animation loading and view wiring are skipped, so only the
        // static layout is drawn.
        if (isInEditMode())
            return;

        // Both animations are loaded once and reused for every show and dismiss. Their listeners
        // are replaced on each use.
        appearAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.popup_appear);
        disappearAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.popup_disappear);

        // Child views are sized relative to the popup once the first layout pass is done.
        MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener() {
            // Runs on global layout. On the first call it looks up and sizes every child, then
            // unregisters itself, so sizing happens once and later shows reuse the sizes.
            @SuppressWarnings({"deprecation"})
            public void onGlobalLayout() {
                addressLayout = (LinearLayout) findViewById(R.id.addressLayout);
                buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);

                backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
                logoImage = (ImageView) findViewById(R.id.logoImage);
                distanceImage = (ImageView) findViewById(R.id.distanceImage);

                openClose = (ImageView) findViewById(R.id.openClose);

                final FrameLayout detailsLayout = (FrameLayout) findViewById(R.id.detailsLayout);
                final ImageView detailsButton = (ImageView) findViewById(R.id.detailsButton);

                addressText = (TextWidget) findViewById(R.id.addressText);
                informationLayout = (FrameLayout) findViewById(R.id.informationLayout);
                warningLayout = (FrameLayout) findViewById(R.id.warningLayout);

                flyDriveButton = (ImageButton) findViewById(R.id.flyDriveButton);
                flyDriveBackground = (ImageView) findViewById(R.id.flyDriveBackground);

                walkSpace = (Space) findViewById(R.id.walkSpace);
                walkLayout = (ViewGroup) findViewById(R.id.walkLayout);
                walkBackground = (ImageView) findViewById(R.id.walkBackground);
                walkButton = (ImageButton) findViewById(R.id.walkButton);

                scrollView = (ScrollView) findViewById(R.id.scrollView);
                adWidget = (BigAdWidget) findViewById(R.id.adWidget);
                adWidget.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
                adWidget.setTextColor(Color.parseColor("#80606060"));
                adWidget.setText(MapUtils.getString(R.string.ad));
                // ITINERARY ads open a route to the venue: walking when getDistance is below 1000,
                // otherwise navigation to its display location. Any other action type goes to
                // onAdAction.
                adWidget.setOnAdClickListener(new AdWidget.OnAdClickListener() {
                    @Override
                    public void onAdClick(Ad place) {
                        switch (place.getActionType()) {
                            case ITINERARY:
                                if (pushPin.getDistance() < 1000) {
                                    if (listener != null)
                                        listener.onWalk(pushPin);
                                } else
                                    listener.onNavigate(pushPin.getDisplayLocation());
                                break;
                            default:
                                if (listener != null)
                                    listener.onAdAction(place);
                                break;
                        }
                    }
                });

                separator = (Space) findViewById(R.id.separator);
                restaurantLayout = (ViewGroup) findViewById(R.id.restaurantLayout);
                restaurantFromHour = (TextWidget) findViewById(R.id.restaurantFromHour);
                restaurantFromMinute = (TextWidget) findViewById(R.id.restaurantFromMinute);
                restaurantToHour = (TextWidget) findViewById(R.id.restaurantToHour);
                restaurantToMinute = (TextWidget) findViewById(R.id.restaurantToMinute);

                driveLayout = (ViewGroup) findViewById(R.id.driveLayout);
                driveFromHour = (TextWidget) findViewById(R.id.driveFromHour);
                driveFromMinute = (TextWidget) findViewById(R.id.driveFromMinute);
                driveToHour = (TextWidget) findViewById(R.id.driveToHour);
                driveToMinute = (TextWidget) findViewById(R.id.driveToMinute);

                phoneLayout = (ViewGroup) findViewById(R.id.phoneLayout);
                phoneButton = (ImageView) findViewById(R.id.phoneButton);
                phoneText = (TextWidget) findViewById(R.id.phoneText);

                // Digit sizes come from the widths the first layout gave the hour and minute
                // widgets. For example, a 119 px hour widget gives size 100, and a 98 px minute
                // widget gives 50. Both rows use the restaurant widths, so they match.
                float hourFontSize = restaurantFromHour.getWidth() / 1.19f;
                float minuteFontSize = restaurantFromMinute.getWidth() / 1.96f;

                restaurantFromHour.setTextSize(hourFontSize);
                restaurantFromMinute.setTextSize(minuteFontSize);
                restaurantToHour.setTextSize(hourFontSize);
                restaurantToMinute.setTextSize(minuteFontSize);

                driveFromHour.setTextSize(hourFontSize);
                driveFromMinute.setTextSize(minuteFontSize);
                driveToHour.setTextSize(hourFontSize);
                driveToMinute.setTextSize(minuteFontSize);

                // Caps the phone text size at its width over 7.9; a 395 px wide text gets at most
                // 50.
                phoneText.setMaxTextSize(phoneText.getWidth() / 7.9f);

                // Top margins are fractions of the popup height. At 1000 px, the background sits
                // 70 px down and the marker 80 px down.
                FrameLayout.LayoutParams backgroundParams = (FrameLayout.LayoutParams) backgroundImage.getLayoutParams();
                backgroundParams.topMargin = (int) (getHeight() * 0.07);

                FrameLayout.LayoutParams openCloseParams = (FrameLayout.LayoutParams) openClose.getLayoutParams();
                openCloseParams.topMargin = (int) (getHeight() * 0.08);

                // The marker becomes 30% of the popup width, and its height is scaled by the same
                // ratio to keep the XML aspect. For example, at popup width 1000 with XML 100×150,
                // width becomes 300 and height 150×300/100 = 450. The float cast keeps the ratio
                // from being truncated before the division.
                int width = (int) (getWidth() * 0.3);
                openCloseParams.height = (int) ((float) openCloseParams.height * width / openCloseParams.width);
                openCloseParams.width = width;

                // Row heights are fractions of the scroll view height: 12% for the separator and
                // both hour rows, 25% for the phone row. At 500 px the hour rows are 60 px with 18
                // px top margins, and the phone row is 125 px with a 12 px margin.
                LinearLayout.LayoutParams separatorParams = (LinearLayout.LayoutParams) separator.getLayoutParams();
                separatorParams.height = (int) (scrollView.getHeight() * 0.12);

                LinearLayout.LayoutParams restaurantLayoutParams = (LinearLayout.LayoutParams) restaurantLayout.getLayoutParams();
                restaurantLayoutParams.height = (int) (scrollView.getHeight() * 0.12);
                restaurantLayoutParams.topMargin = (int) (restaurantLayoutParams.height * 0.3);

                LinearLayout.LayoutParams driveLayoutParams = (LinearLayout.LayoutParams) driveLayout.getLayoutParams();
                driveLayoutParams.height = (int) (scrollView.getHeight() * 0.12);
                driveLayoutParams.topMargin = (int) (driveLayoutParams.height * 0.3);

                LinearLayout.LayoutParams phoneLayoutParams = (LinearLayout.LayoutParams) phoneLayout.getLayoutParams();
                phoneLayoutParams.height = (int) (scrollView.getHeight() * 0.25);
                phoneLayoutParams.topMargin = (int) (phoneLayoutParams.height * 0.1);

                LinearLayout actionLayout = (LinearLayout) findViewById(R.id.actionLayout);
                LinearLayout.LayoutParams actionParams = (LinearLayout.LayoutParams) actionLayout.getLayoutParams();
                // The action layout is given the full visible height of the scroll view.
                actionParams.height = scrollView.getHeight();

                replaceButton = (ImageButton) findViewById(R.id.replaceButton);
                removeButton = (ImageButton) findViewById(R.id.removeButton);

                // Address size is the popup width over 22; a 1100 px wide popup gives 50.
                float addressFontSize = getWidth() / 22.0f;
                addressText.setTextSize(addressFontSize);
                // updateStatus shows only one of these two layouts at a time. Each click passes
                // the current venue to the listener.
                informationLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onDetails(pushPin);
                    }
                });
                warningLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onWarning(pushPin);
                    }
                });

                // Each tap moves one page down. diff is how far the content bottom lies below the
                // visible bottom; once it is zero or less, the tap returns to the top. For
                // example, at height 500 with content bottom 1200: first tap from 0 goes to 470;
                // second tap from 470 (diff 230) asks for 940, which ScrollView clamps to 700;
                // third tap (diff 0) goes to top.
                detailsLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        detailsButton.setPressed(true);

                        View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
                        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

                        if (diff <= 0) {
                            scrollView.fullScroll(View.FOCUS_UP);
                        } else {
                            int bottom = scrollView.getScrollY() + (int) (scrollView.getHeight() * 0.94f);
                            scrollView.smoothScrollTo(0, bottom);
                        }

                        AnalyticsManager.getInstance().addUserNote("Details-" + pushPin.getBrandName());
                    }
                });

                // Ratio of the laid-out height to the XML base height. For example, base 800 laid
                // out at 1200 gives 1.5.
                float scale = getHeight() / baseHeight;
                MapUtils.scaleView(detailsLayout, scale, false, true);
                MapUtils.scaleView(detailsButton, scale, true, false);

                ImageView informationImage = (ImageView) findViewById(R.id.informationImage);
                ImageView warningImage = (ImageView) findViewById(R.id.warningImage);

                MapUtils.scaleView(informationImage, scale, true, false);
                MapUtils.scaleView(warningImage, scale, true, false);

                replaceButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onReplace(pushPin);
                    }
                });

                removeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onRemove(pushPin);
                    }
                });

                // Tapping the background closes the popup through the animated dismiss.
                backgroundImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

                TextWidget replaceText = (TextWidget) findViewById(R.id.replaceText);
                TextWidget removeText = (TextWidget) findViewById(R.id.removeText);

                // Right padding is 20% of each label's width. Text size is set in pixels to the
                // popup width over 26; a 1040 px popup gives 40 px.
                replaceText.setPadding(0, 0, (int) (replaceText.getWidth() * 0.2f), 0);
                removeText.setPadding(0, 0, (int) (removeText.getWidth() * 0.2f), 0);

                replaceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getWidth() / 26.0f);
                removeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getWidth() / 26.0f);

                FrameLayout.LayoutParams distanceParams = (FrameLayout.LayoutParams) distanceImage.getLayoutParams();

                // The distance image takes the logo drawable's aspect at the logo view's height.
                // Its height is 25% of that height and its top margin 54%. For example, a 200×100
                // drawable in a 150 px logo gives width 300, height 37 and margin 81. When bounds
                // or logo height are zero, the XML size is kept.
                Rect d = logoImage.getDrawable().getBounds();

                if (d.width() != 0 && d.height() != 0 && logoImage.getHeight() != 0) {
                    distanceParams.width = d.width() * logoImage.getHeight() / d.height();
                    distanceParams.height = (int) (logoImage.getHeight() * 0.25);
                    distanceParams.topMargin = (int) (logoImage.getHeight() * 0.54);

                    distanceImage.setLayoutParams(distanceParams);
                }

                // Marks the children ready and unregisters the listener before running any show
                // that was waiting.
                layoutDone = true;

                MapUtils.removeLayoutListener(getRootView(), this);

                if (pendingShow) {
                    populate();
                    pendingShow = false;
                }
            }
        });
    }

    @SuppressWarnings({"deprecation", "unchecked", "SuspiciousMethodCalls"})
    private void populate() {
        // The brand's snake_case key picks the popup_ and itinerary_ drawables and the brand color
        // by name, so each brand needs all three resources.
        String brandKey = pushPin.getBrand().getSnakeCaseName();
        logoImage.setImageDrawable(MapUtils.getDrawableByName("popup_" + brandKey));

        Drawable d = MapUtils.getDrawableByName("itinerary_" + brandKey);
        int color = MapUtils.getColorByName(brandKey);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(MapUtils.loadTypeface("Cubano"));
        textPaint.setColor(color);

        Canvas canvas = new Canvas();
        // The distance text is drawn into a bitmap the size of distanceImage. Bitmap.createBitmap
        // rejects a zero width or height, so this relies on the layout pass having sized that
        // view. Text size is the width over 4.2; 420 px gives 100.
        Bitmap bitmap = Bitmap.createBitmap(distanceImage.getWidth(), distanceImage.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        MapUtils.drawDistanceText(pushPin.getDistance(), AppConfig.getKilometerUnit(), canvas, textPaint, ((canvas.getWidth() / 4.2f)));
        distanceImage.setImageBitmap(bitmap);

        addressText.setTextColor(color);
        addressText.setText(pushPin.getDisplayText());

        // Sets the information or warning badge, and starts each new venue at the top of the
        // scroll view.
        updateStatus();
        scrollView.fullScroll(View.FOCUS_UP);

        if (isTabletMode()) {
            adWidget.setVisibility(View.GONE);
        } else {
            adWidget.loadAd(pushPin.getBrandName());
        }

        // Distance picks the transport options. At 1,000,000 or more the button shows fly. Below
        // that it shows drive, and below 5000 the walk row is also shown. For example, 3200 gives
        // drive plus walk, 12000 gives drive only, and 2,000,000 gives fly.
        if (pushPin.getDistance() >= 1000000) {
            if (transportIcon != R.drawable.fly_selector) {
                flyDriveButton.setImageDrawable(MapUtils.loadDrawable(getResources(), R.drawable.fly_selector));
                transportIcon = R.drawable.fly_selector;
            }

            flyDriveBackground.setImageDrawable(d);
        } else {
            if (transportIcon != R.drawable.drive_selector) {
                flyDriveButton.setImageDrawable(MapUtils.loadDrawable(getResources(), R.drawable.drive_selector));
                transportIcon = R.drawable.drive_selector;
            }

            flyDriveBackground.setImageDrawable(d);

            if (pushPin.getDistance() < 5000) {
                walkSpace.setVisibility(VISIBLE);
                walkLayout.setVisibility(VISIBLE);
                walkBackground.setImageDrawable(d);
            } else {
                walkSpace.setVisibility(GONE);
                walkLayout.setVisibility(GONE);
            }
        }

        // The threshold is checked again at tap time. Closer venues get an analytics note and
        // navigation. Farther ones make the listener open a fixed URL.
        flyDriveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pushPin.getDistance() < 1000000) {
                    AnalyticsManager.getInstance().addUserNote("Drive-" + pushPin.getBrandName());
                    if (listener != null)
                        listener.onNavigate(pushPin.getDisplayLocation());
                } else {
                    if (listener != null)
                        listener.onOpenUrl("http://www.expedia.com");
                }
            }
        });

        walkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getInstance().addUserNote("Walk-" + pushPin.getBrandName());
                listener.onWalk(pushPin);
            }
        });

        restaurantFromHour.reset();
        restaurantFromMinute.reset();
        restaurantToHour.reset();
        restaurantToMinute.reset();

        // Every hour, minute and phone text takes the brand color.
        restaurantFromHour.setTextColor(color);
        restaurantFromMinute.setTextColor(color);
        restaurantToHour.setTextColor(color);
        restaurantToMinute.setTextColor(color);

        driveFromHour.setTextColor(color);
        driveFromMinute.setTextColor(color);
        driveToHour.setTextColor(color);
        driveToMinute.setTextColor(color);

        phoneText.setTextColor(color);

        phoneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getInstance().addUserNote("Phone-" + pushPin.getBrandName());
                if (listener != null)
                    listener.onCall(pushPin.getPhone());
            }
        });

        // Shows the hours known now. When hours are missing, open-now is known and a note is
        // present, PlaceHoursTask runs on the thread pool. Its result refreshes the view only if
        // the same venue object is still shown, so a late answer for an earlier venue changes
        // nothing on screen.
        updateSchedule();

        if (pushPin.getHours() == null && pushPin.getOpenNow() != null && !CommonUtils.isBlank(pushPin.getNote())) {
            new PlaceHoursTask(pushPin) {
                @Override
                protected void onPostExecute(Venue place) {
                    if (place == pushPin)
                        updateSchedule();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Without display text the address is resolved from the location. If reverse geocoding
        // errors or returns no address, GoogleGeocodeTask is tried next. Street number and street
        // join as "12 Main St"; without a number only the street is used. The address goes to the
        // venue it was asked for, and is shown only while the popup still shows that venue.
        if (pushPin.getDisplayText() == null) {
            // The venue is captured so the callbacks below update it even after pushPin moves on.
            // Its latitude and longitude are passed as the task parameters.
            final Venue venue = pushPin;
            new ReverseGeocodeTask() {
                @Override
                public void onPostExecute(Address address) {
                    if (getError() == null && address != null) {
                        if (address != null) {
                            if (!CommonUtils.isBlank(address.getSubThoroughfare()))
                                venue.setAddress(String.format("%s %s", address.getSubThoroughfare(), address.getThoroughfare()));
                            else
                                venue.setAddress(address.getThoroughfare());

                            venue.setCity(address.getLocality());

                            if (venue == pushPin)
                                addressText.setText(venue.getDisplayText());
                        }
                    } else {
                        new GoogleGeocodeTask() {
                            @Override
                            public void onPostExecute(Address address) {
                                if (address != null) {
                                    if (!CommonUtils.isBlank(address.getSubThoroughfare()))
                                        venue.setAddress(String.format("%s %s", address.getSubThoroughfare(), address.getThoroughfare()));
                                    else
                                        venue.setAddress(address.getThoroughfare());

                                    venue.setCity(address.getLocality());

                                    if (venue == pushPin)
                                        addressText.setText(venue.getDisplayText());
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, venue.getLocation().getLatitude(), venue.getLocation().getLongitude());
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, venue.getLocation().getLatitude(), venue.getLocation().getLongitude());
        }

        // Above API 15, the whole popup runs its appear animation while three parts slide up over
        // 300 ms, starting 50, 100 and 150 ms in. On older versions it is shown at once with no
        // animation. Both paths call onShown and make the view visible.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            appearAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    listener.onShown(pushPin);
                    setVisibility(View.VISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                }
            });

            startAnimation(appearAnimation);

            // The address and button parts start half the popup height lower; at 1000 px that is
            // 500 px. fillAfter keeps each part at its end position.
            TranslateAnimation slideIn = new TranslateAnimation(0, 0, getHeight() / 2, 0);
            slideIn.setDuration(300);
            slideIn.setFillAfter(true);
            slideIn.setStartOffset(50);

            addressLayout.startAnimation(slideIn);

            slideIn = new TranslateAnimation(0, 0, getHeight() / 2, 0);
            slideIn.setDuration(300);
            slideIn.setFillAfter(true);
            slideIn.setStartOffset(100);

            buttonLayout.startAnimation(slideIn);

            // The scroll view starts a full scroll-view height below its place, so it slides in
            // last and farthest.
            slideIn = new TranslateAnimation(0, 0, scrollView.getHeight(), 0);
            slideIn.setDuration(300);
            slideIn.setFillAfter(true);
            slideIn.setStartOffset(150);

            scrollView.startAnimation(slideIn);
        } else {
            listener.onShown(pushPin);
            setVisibility(View.VISIBLE);
        }

        // Records the shown brand in the analytics notes.
        AnalyticsManager.getInstance().addUserNote("Popup-" + pushPin.getBrandName());
    }

    /**
     * Sets the open/closed marker, both hour rows, the phone row and the separator from pushPin.
     * populate calls it first, and the PlaceHoursTask result calls it again.
     */
    private void updateSchedule() {
        int visibility = View.VISIBLE;
        int hoursVisibility;

        // A null open-now hides the marker. True or false picks the open or closed drawable,
        // loading it only when pinIcon differs.
        if (pushPin.getOpenNow() == null) {
            openClose.setVisibility(View.GONE);
        } else {
            if (pushPin.getOpenNow()) {
                if (pinIcon != R.drawable.push_pin_open) {
                    openClose.setImageDrawable(MapUtils.loadDrawable(getResources(), R.drawable.push_pin_open));
                    pinIcon = R.drawable.push_pin_open;
                }

                openClose.setVisibility(View.VISIBLE);
            } else {
                if (pinIcon != R.drawable.push_pin_closed) {
                    openClose.setImageDrawable(MapUtils.loadDrawable(getResources(), R.drawable.push_pin_closed));
                    pinIcon = R.drawable.push_pin_closed;
                }

                openClose.setVisibility(View.VISIBLE);
            }
        }

        // Venue.NONE selects the regular opening hours and "Drive" the drive hours. A null range
        // hides that row.
        TimeRange timeRange = Schedule.getOpeningHours(pushPin.getHours(), Venue.NONE);
        TimeRange driveTimeRange = Schedule.getOpeningHours(pushPin.getHours(), "Drive");

        if (timeRange != null) {
            // Hours are two digits and minutes are two digits after an "H". For example, 9:05 to
            // 22:30 shows "09" "H05" and "22" "H30".
            restaurantFromHour.setText(String.format(Locale.getDefault(), "%02d", timeRange.getOpenHour()));
            restaurantFromMinute.setText(String.format(Locale.getDefault(), "H%02d", timeRange.getOpenMinute()));
            restaurantToHour.setText(String.format(Locale.getDefault(), "%02d", timeRange.getCloseHour()));
            restaurantToMinute.setText(String.format(Locale.getDefault(), "H%02d", timeRange.getCloseMinute()));

            restaurantLayout.setVisibility(View.VISIBLE);
            // Records whether either hour row is visible. It becomes GONE only when both ranges
            // are null.
            hoursVisibility = View.VISIBLE;
        } else {
            restaurantLayout.setVisibility(View.GONE);
            hoursVisibility = View.GONE;
        }

        if (driveTimeRange != null) {
            driveFromHour.setText(String.format(Locale.getDefault(), "%02d", driveTimeRange.getOpenHour()));
            driveFromMinute.setText(String.format(Locale.getDefault(), "H%02d", driveTimeRange.getOpenMinute()));
            driveToHour.setText(String.format(Locale.getDefault(), "%02d", driveTimeRange.getCloseHour()));
            driveToMinute.setText(String.format(Locale.getDefault(), "H%02d", driveTimeRange.getCloseMinute()));

            driveLayout.setVisibility(View.VISIBLE);
            hoursVisibility = View.VISIBLE;
        } else {
            driveLayout.setVisibility(View.GONE);
            // The drive texts are emptied along with hiding their row.
            driveFromHour.setText("");
            driveFromMinute.setText("");
            driveToHour.setText("");
            driveToMinute.setText("");
        }

        // The separator stays visible while any of the hours or phone rows is shown
        if (!CommonUtils.isBlank(pushPin.getPhone())) {
            phoneText.setText(pushPin.getPhone());
            phoneLayout.setVisibility(View.VISIBLE);
        } else {
            phoneLayout.setVisibility(View.GONE);
            // For example, with no phone and only drive hours, the separator stays visible. With
            // no phone and no hours, it is GONE.
            visibility = hoursVisibility;
        }

        separator.setVisibility(visibility);
    }

    /**
     * XML base height; setListener scales against it in tablet mode.
     */
    public float getBaseHeight() {
        return baseHeight;
    }

    /**
     * XML base width; setListener scales against it on phones, and its ratio to the base height
     * sets the popup's aspect.
     */
    public float getBaseWidth() {
        return baseWidth;
    }

    /**
     * The last venue passed to showPushPin. It is kept after dismiss.
     */
    public Venue getPushPin() {
        return pushPin;
    }

    /**
     * Same as dismissWithCallback with no callback.
     */
    public void dismiss() {
        dismissWithCallback(null);
    }

    public void dismissWithCallback(final DismissCallback callback) {
        // The venue is captured so onHidden reports the one shown when dismissal began, even if
        // pushPin has changed by the end.
        final Venue p = pushPin;

        // A popup that is not VISIBLE, including the INVISIBLE state from setListener, runs the
        // callback at once. It skips both the animation and onHidden.
        if (getVisibility() != View.VISIBLE) {
            if (callback != null)
                callback.onFinished();

            return;
        }

        disappearAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // Order on finish: callback, then GONE, then onHidden. The callback therefore runs
            // while the view is still marked visible.
            public void onAnimationEnd(Animation animation) {
                if (callback != null)
                    callback.onFinished();

                setVisibility(View.GONE);
                listener.onHidden(p);
            }
        });

        // The slide-in order is reversed, each slide lasting 150 ms. The scroll view drops its own
        // height at once, the buttons drop half the popup height at 50 ms, and the address at 100
        // ms. The whole-popup animation also starts at 100 ms.
        TranslateAnimation slideOut = new TranslateAnimation(0, 0, 0, scrollView.getHeight());
        slideOut.setDuration(150);
        slideOut.setFillAfter(true);

        scrollView.startAnimation(slideOut);

        slideOut = new TranslateAnimation(0, 0, 0, getHeight() / 2);
        slideOut.setDuration(150);
        slideOut.setFillAfter(true);
        slideOut.setStartOffset(50);

        buttonLayout.startAnimation(slideOut);

        slideOut = new TranslateAnimation(0, 0, 0, getHeight() / 2);
        slideOut.setDuration(150);
        slideOut.setFillAfter(true);
        slideOut.setStartOffset(100);

        addressLayout.startAnimation(slideOut);

        disappearAnimation.setStartOffset(100);

        startAnimation(disappearAnimation);
    }

    public void setListener(PopupListener listener) {
        this.listener = listener;

        // Tablet mode needs both the landscape setting and landscape orientation. The popup stays
        // INVISIBLE until populate shows it.
        tabletMode = AppConfig.getLandscapeModeOn() && MapUtils.isLandscape();
        setVisibility(View.INVISIBLE);

        float dimension;
        float size;

        if (tabletMode) {
            // Tablet mode makes the popup height 86% of the shorter screen side. For example,
            // 2560×1600 with base 360×480 gives 1376/480 ≈ 2.87, so about 1032×1376. On phones the
            // width equals the shorter side: 1080×1920 with the same base gives scale 3, so
            // 1080×1440. The aspect always follows the base size.
            dimension = Math.min(MapUtils.displayMetrics.widthPixels, MapUtils.displayMetrics.heightPixels) * 0.86F;
            size = getBaseHeight();
        } else {
            dimension = Math.min(MapUtils.displayMetrics.widthPixels, MapUtils.displayMetrics.heightPixels);
            size = getBaseWidth();
        }

        float scale = dimension / size;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (getBaseWidth() * scale), (int) (getBaseHeight() * scale));
        // Anchored at the bottom centre of its parent.
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        setLayoutParams(params);
    }

    public boolean isTabletMode() {
        return tabletMode;
    }

    /**
     * Ignores null, and ignores any call while the popup is VISIBLE, so switching venues needs a
     * dismiss first. The dismiss callback is a point where the next venue can be shown. Before
     * layout finishes, the venue is stored and shown later by the layout callback.
     */
    public void showPushPin(Venue place) {
        if (place == null || getVisibility() == VISIBLE)
            return;

        pushPin = place;

        if (layoutDone)
            populate();
        else {
            pendingShow = true;
        }
    }

    public void updateStatus() {
        // No states, or an empty set, hides both badges. Information becomes INVISIBLE, keeping
        // its space, while warning becomes GONE. Any set containing PENDING shows information. Any
        // other non-empty set shows warning. For example, PENDING plus another flag still shows
        // information.
        if (pushPin.getStates() == null || pushPin.getStates().size() <= 0) {
            informationLayout.setVisibility(INVISIBLE);
            warningLayout.setVisibility(GONE);
        } else {
            if (pushPin.getStates().contains(PlaceFlag.PENDING)) {
                informationLayout.setVisibility(VISIBLE);
                warningLayout.setVisibility(GONE);
            } else {
                informationLayout.setVisibility(GONE);
                warningLayout.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Runs when an animated dismiss ends, or at once when the popup was not visible.
     */
    public interface DismissCallback {
        void onFinished();
    }

    /**
     * Receives every user action the popup offers. The popup forwards each one with the venue,
     * location, phone number, ad or URL involved and does not act on it itself. onShown comes when
     * the appear animation starts, and onHidden after the view is GONE.
     */
    public interface PopupListener {
        void onShown(Venue pushPin);

        void onHidden(Venue pushPin);

        void onReplace(Venue pushPin);

        void onRemove(Venue pushPin);

        void onNavigate(Location displayLocation);

        void onWalk(Venue pushPin);

        void onWarning(Venue pushPin);

        void onCall(String phoneNumber);

        void onDetails(Venue pushPin);

        void onAdAction(Ad place);

        void onOpenUrl(String url);
    }
}
