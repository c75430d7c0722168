/*
 * Gathers layout resource ids under short names for inflating the shared views and rows. SWITCH
 * stands apart in upper case, and the rest follow alphabetical order. Each field copies one
 * R.layout value, so renaming a layout file means changing its line here.
 */
package app.places;

import com.veltania.hungrynow.R;

/**
 * Layout ids of the shared views and list rows.
 */
public final class LayoutIds {
	public static final int SWITCH = R.layout.switch_widget;
	public static final int listItem = R.layout.list_item;
	public static final int messageNotification = R.layout.message_notification_view;
	public static final int purchaseListItem = R.layout.purchase_list_item;
	public static final int settingsApplication = R.layout.settings_application;
	public static final int settingsItem = R.layout.settings_item;
	public static final int settingsListItem = R.layout.settings_list_item;
	public static final int settingsSection = R.layout.settings_section;
	public static final int settingsSeekbar = R.layout.settings_seekbar;
	public static final int settingsSwitch = R.layout.settings_switch;
}
