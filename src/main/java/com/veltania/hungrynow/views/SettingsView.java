/*
 * A settings screen that waits for the root view's next global layout before finding its child
 * views. It then sizes the header, title and list rows from the display dimensions and fills one
 * row list: favorites and add-place entries, an optional applications section, contact entries,
 * sound and distance-unit switches, and About. Row taps are dispatched by row value to the
 * SettingsListener given to bind, and the add-place row first shows a message view. bind sets the
 * landscape flag from the configuration and setLandscape changes it later. updateLayout swaps the
 * left and bottom navigation widgets, and does nothing until the layout callback has found the
 * container.
 */
package com.veltania.hungrynow.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.analytics.AnalyticsManager;
import app.model.Platform;
import app.model2.AppInfo;
import app.model2.EditAction;
import app.model2.EditSession;
import app.model2.SettingsRow;
import app.billing.MapUtils;

import com.veltania.core.views.MessageView;
import com.veltania.core.views.SettingsListAdapter;
import com.veltania.core.widgets.TextWidget;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.place.Venue;
import com.veltania.hungrynow.widgets.BottomWidget;
import com.veltania.hungrynow.widgets.LeftWidget;
import com.veltania.hungrynow.widgets.NavigationWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * Expects children with ids containerLayout, headerLayout, leftWidget, bottomWidget, titleText,
 * backButton and settingsListView in its inflated layout; all of them are looked up only inside
 * the layout callback in bind.
 */
@SuppressWarnings({"WeakerAccess"})
public class SettingsView extends FrameLayout {

    // Receives the requests raised by the rows, the add-place dialog and the back button, and is
    // also passed to both navigation widgets through bindListeners.
    public static class SettingsListener extends NavigationWidget.Callback {
        public void onSelectFavorites() {throw null;}
        public void onAddedConfirmed() {throw null;}
        public void onBack() {throw null;}
        public void openAppSettings() {throw null;}
        public void onFeedback() {throw null;}
        public void onShareApp() {throw null;}
        public void onRateApp() {throw null;}
        public void onAppSelected(AppInfo app) {throw null;}
        public void onAbout() {throw null;}
    }

    // Set by bind and read by the click handlers when a click arrives, so they call whichever
    // listener the last bind stored.
    private SettingsListener listener;

    // These four stay null until the layout callback in bind assigns them; updateLayout checks
    // only containerLayout, since the others are set in the same callback.
    private ViewGroup containerLayout;
    private ViewGroup headerLayout;
    private LeftWidget leftWidget;
    private BottomWidget bottomWidget;

    // Inflated and added in the layout callback; shows either the add-place confirmation or the
    // GPS information message.
    private MessageView messageView;

    private SettingsListAdapter adapter;

    // True only when landscape mode is on in AppConfig and MapUtils reports landscape at bind
    // time, or after setLandscape(true).
    private boolean landscape = false;

    // The same list object goes to the adapter and is read by the click handler, so a click
    // position indexes straight into it; rows are appended only inside the layout callback.
    private final List<SettingsRow> items = new ArrayList<>();

    public SettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Landscape shows the left navigation widget, portrait the bottom one.
    private void updateLayout() {

        // Before the layout callback the child views are unknown, but the landscape flag is kept
        // and applied when the callback calls this method.
        if (containerLayout == null) return;

        // Reads the dimensions from this view's resources, while bind sizes text and rows from
        // MapUtils.displayMetrics.
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;

        if (landscape) {

            // Landscape sizes the header by the shorter side: on a 1920 x 1080 display it is 1080
            // * 0.15 = 162 px high.
            final int minDimension = Math.min(width, height);

            // The left padding equals the left widget's current width, so the list content starts
            // to the right of it.
            containerLayout.setPadding(leftWidget.getWidth(), 0, 0, 0);
            headerLayout.setLayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (minDimension * 0.15)));

            // removeView runs only when the widget has a parent and addView only when it has none,
            // so repeated switching never adds a widget twice.
            if (bottomWidget.getParent() != null) removeView(bottomWidget);
            bottomWidget.setVisibility(GONE);

            if (leftWidget.getParent() == null) addView(leftWidget);
            leftWidget.setVisibility(VISIBLE);

        } else {

            // Portrait sizes the header by the longer side: on a 1920 x 1080 display it is 1920 *
            // 0.1 = 192 px high.
            final int maxDimension = Math.max(width, height);

            // A bit over half the bottom widget's height: a 200 px widget gives (int) 111.0 = 111
            // px of bottom padding.
            containerLayout.setPadding(0, 0, 0, (int) (bottomWidget.getHeight() * 0.555));
            headerLayout.setLayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (maxDimension * 0.1)));

            if (leftWidget.getParent() != null) removeView(leftWidget);
            leftWidget.setVisibility(GONE);

            if (bottomWidget.getParent() == null) addView(bottomWidget);
            bottomWidget.setVisibility(VISIBLE);

        }
    }

    // Stores the listener and orientation at once, but view lookups, sizing and row building wait
    // for the next global layout of the root view.
    public void bind(SettingsListener settingsListener) {

        listener = settingsListener;

        // Both conditions must hold; with landscape mode off in AppConfig the portrait layout is
        // used even on a landscape display.
        landscape = AppConfig.getLandscapeModeOn() && MapUtils.isLandscape();

        // Builds the views and the settings rows once the layout is ready, then stops listening.
        MapUtils.addLayoutListener(getRootView(), new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                containerLayout = (ViewGroup) findViewById(R.id.containerLayout);
                headerLayout = (ViewGroup) findViewById(R.id.headerLayout);

                leftWidget = (LeftWidget) findViewById(R.id.leftWidget);
                // Both navigation widgets get the same listener, whichever of them ends up shown.
                leftWidget.bindListeners(listener);

                bottomWidget = (BottomWidget) findViewById(R.id.bottomWidget);
                bottomWidget.bindListeners(listener);

                // Min and max are taken over both sides, so the sizes below do not depend on
                // orientation: on 1920 x 1080 min is 1080 and max is 1920 either way.
                final int minDimension = Math.min(MapUtils.displayMetrics.widthPixels, MapUtils.displayMetrics.heightPixels);
                final int maxDimension = Math.max(MapUtils.displayMetrics.widthPixels, MapUtils.displayMetrics.heightPixels);

                // Runs once the widgets are found, applying the flag set in bind or by an earlier
                // setLandscape.
                updateLayout();

                // Inflated with no parent and added as the last child, so the frame draws it over
                // the children present at this point.
                messageView = (MessageView) View.inflate(getContext(), R.layout.message_view, null);
                SettingsView.this.addView(messageView);

                final TextWidget titleTextWidget = (TextWidget) findViewById(R.id.titleText);
                // Integer division: 1080 / 16 gives a 67 px title.
                titleTextWidget.setTextSize(TypedValue.COMPLEX_UNIT_PX, minDimension / 16);

                findViewById(R.id.backButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onBack();
                    }
                });

                final SettingsListAdapter.SettingsListStyle listStyle = new SettingsListAdapter.SettingsListStyle();
                // With a 1920 x 1080 screen: row spacing 137, row text scale 38, text scale 54.
                listStyle.rowSpacing = maxDimension / 14;
                listStyle.rowTextScale = minDimension / 28;
                listStyle.textScale = minDimension / 20;

                // A null platform list keeps the default share icon; the other icon is used only
                // when Android, iOS and Windows are all listed.
                final List<Platform> platforms = AppConfig.getPlatforms();

                int shareIconRes = R.drawable.settings_share_android_windows;
                if (platforms != null && platforms.contains(Platform.ANDROID) && platforms.contains(Platform.IOS) && platforms.contains(Platform.WINDOWS)) {
                    shareIconRes = R.drawable.settings_share_android_ios_windows;
                }

                // Rows are appended in display order, which the click handler depends on.
                items.add(new SettingsRow(SettingsRow.RowType.DEFAULT, R.drawable.settings_favorite, R.string.selectFavorites));
                items.add(new SettingsRow(SettingsRow.RowType.SEPARATOR));
                items.add(new SettingsRow(SettingsRow.RowType.DEFAULT, R.drawable.settings_add_push_pin, R.string.addMissing));

                final List<AppInfo> appInfos = AppConfig.getFilteredApplicationList();

                // A null list drops the applications section entirely, while an empty list still
                // adds its title with no rows below it.
                if (appInfos != null) {

                    items.add(new SettingsRow(SettingsRow.RowType.SECTION_TITLE, R.string.applications));

                    int count = 0;

                    for (AppInfo appInfo : appInfos) {
                        // Separators go between apps only: three apps give APP, SEPARATOR, APP,
                        // SEPARATOR, APP.
                        if (count > 0) items.add(new SettingsRow(SettingsRow.RowType.SEPARATOR));
                        items.add(new SettingsRow(SettingsRow.RowType.APP, appInfo));
                        count++;
                    }
                }

                items.add(new SettingsRow(SettingsRow.RowType.SECTION_TITLE, R.string.contact));
                items.add(new SettingsRow(SettingsRow.RowType.DEFAULT, R.drawable.settings_feedback, R.string.feedback));
                items.add(new SettingsRow(SettingsRow.RowType.SEPARATOR));
                items.add(new SettingsRow(SettingsRow.RowType.DEFAULT, shareIconRes, R.string.shareApp));
                items.add(new SettingsRow(SettingsRow.RowType.SEPARATOR));
                items.add(new SettingsRow(SettingsRow.RowType.DEFAULT, R.drawable.settings_rate, R.string.rateApp));

                items.add(new SettingsRow(SettingsRow.RowType.SECTION_TITLE, R.string.tools));

                final SettingsRow soundRow = new SettingsRow(SettingsRow.RowType.ON_OFF, R.drawable.settings_sound, R.string.sound);

                // count() reports the setting as 1 for on and 0 for off, and onSelected turns
                // sound on for any nonzero index, so 0 and 1 round-trip the setting.
                soundRow.setAdapter(new SettingsRow.RowSource() {
                    @Override
                    public int count() {
                        return AppConfig.getSoundOn() ? 1 : 0;
                    }

                    @Override
                    public void onSelected(int index) {
                        AppConfig.setSoundOn(index != 0);
                    }
                });

                items.add(soundRow);

                items.add(new SettingsRow(SettingsRow.RowType.SEPARATOR));

                final SettingsRow distanceUnitRow = new SettingsRow(SettingsRow.RowType.DISTANCE_UNIT, R.drawable.settings_distance_unit, R.string.distanceUnit);

                // Same 1/0 encoding as the sound row, with 1 meaning kilometers.
                distanceUnitRow.setAdapter(new SettingsRow.RowSource() {
                    @Override
                    public int count() {
                        return AppConfig.getKilometerUnit() ? 1 : 0;
                    }

                    @Override
                    public void onSelected(int index) {
                        AppConfig.setKilometerUnit(index != 0);
                    }
                });

                items.add(distanceUnitRow);

                items.add(new SettingsRow(SettingsRow.RowType.SEPARATOR));
                items.add(new SettingsRow(SettingsRow.RowType.DEFAULT, R.drawable.settings_about, R.string.about));
                items.add(new SettingsRow(SettingsRow.RowType.SPACE));

                final ListView listView = (ListView) findViewById(R.id.settingsListView);

                // Gets the style computed above and the same items list the click handler indexes.
                adapter = new SettingsListAdapter(getContext(), listStyle, items);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        final SettingsRow selectedSetting = items.get(position);

                        // Rows are told apart by comparing getValue() with the string resources
                        // used to build the DEFAULT rows; a row matching none of them ends in the
                        // default branch.
                        switch (selectedSetting.getValue()) {
                            case R.string.about:
                                listener.onAbout();
                                break;
                            case R.string.addMissing:
                                final AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
                                // With GPS enabled the user gets a quit/continue choice; otherwise
                                // only an information message with default options and no answer
                                // listener is shown.
                                if (analyticsManager.isGpsEnabled()) {
                                    messageView.showWithOptions(R.drawable.popup_gps, R.string.information, R.string.physicalPresence, R.string.quit, R.string._continue, R.drawable.button_icon_cross, R.drawable.button_icon_add, true, new MessageView.AnswerListener() {
                                        @Override
                                        public void onAnswer(MessageView.Answer answer) {
                                            // Only YES acts, and any other answer makes no call; a
                                            // denied location permission sends the user to the app
                                            // settings instead of starting an add session.
                                            if (answer == MessageView.Answer.YES) {
                                                if (analyticsManager.isLocationPermissionDenied()) {
                                                    listener.openAppSettings();
                                                } else {
                                                    // The ADD session for a new Venue becomes the shared
                                                    // instance before onAddedConfirmed, so it is in
                                                    // place when the listener runs.
                                                    EditSession.setInstance(new EditSession(EditAction.ADD, new Venue()));
                                                    listener.onAddedConfirmed();
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    messageView.showWithDefaultOptions(R.drawable.popup_gps, R.string.information, R.string.physicalPresence, true, null);
                                }
                                break;
                            case R.string.selectFavorites:
                                listener.onSelectFavorites();
                                break;
                            case R.string.feedback:
                                listener.onFeedback();
                                break;
                            case R.string.shareApp:
                                listener.onShareApp();
                                break;
                            case R.string.rateApp:
                                listener.onRateApp();
                                break;
                            default:
                                // Only rows carrying an AppInfo reach the listener here; the rest
                                // are ignored.
                                if (selectedSetting.getApp() != null) {
                                    listener.onAppSelected(selectedSetting.getApp());
                                }
                            }
                        }
                });

                // Removal comes after all setup, so the rows are built on a single layout pass;
                // without it, each later layout would append another full set of rows to items.
                MapUtils.removeLayoutListener(getRootView(), this);
            }
        });
    }

    // Calls updateLayout only on a real change; before the layout callback the value is just
    // stored, and a later bind overwrites it with the configuration value.
    public void setLandscape(boolean landscape) {
        if (this.landscape != landscape) {
            this.landscape = landscape;
            updateLayout();
        }
    }
}
