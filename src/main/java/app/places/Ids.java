/*
 * Gathers view ids of the shared views and list rows under short names for lookups with
 * findViewById. Each field copies one R.id value, so an id renamed in a layout must be renamed
 * here too, or the reference to the vanished R field stops the build. One id may appear in several
 * layouts, and a lookup only searches the hierarchy of the view it is called on.
 */
package app.places;

import com.veltania.hungrynow.R;

/**
 * View ids of the shared views and list rows.
 */
public final class Ids {
	/**
	 * The lower-camel names are in alphabetical order, which makes a repeated id easy to spot
	 * before adding one.
	 */
	public static final int acceptButton = R.id.acceptButton;
	public static final int actionButton = R.id.actionButton;
	public static final int body = R.id.body;
	public static final int bodyText = R.id.bodyText;
	public static final int closeButton = R.id.closeButton;
	public static final int consentText = R.id.consentText;
	public static final int consentTitle = R.id.consentTitle;
	public static final int container = R.id.container;
	public static final int declineButton = R.id.declineButton;
	public static final int dismissButton = R.id.dismissButton;
	public static final int firstOptionIcon = R.id.firstOptionIcon;
	public static final int firstOptionText = R.id.firstOptionText;
	public static final int gpsImage = R.id.gpsImage;
	public static final int hintText = R.id.hintText;
	public static final int icon = R.id.icon;
	public static final int itineraryIcon = R.id.itineraryIcon;
	public static final int laterText = R.id.laterText;
	public static final int leftPart = R.id.leftPart;
	public static final int loadingIndicator = R.id.loadingIndicator;
	public static final int logo = R.id.logo;
	public static final int noButton = R.id.noButton;
	public static final int noteText = R.id.noteText;
	public static final int nowButton = R.id.nowButton;
	public static final int panel = R.id.panel;
	public static final int positionSubtitle = R.id.positionSubtitle;
	public static final int primaryIcon = R.id.primaryIcon;
	public static final int primaryInput = R.id.primaryInput;
	public static final int productList = R.id.productList;
	public static final int purchaseButton = R.id.purchaseButton;
	public static final int purchasePrice = R.id.purchasePrice;
	public static final int purchaseSubtitle = R.id.purchaseSubtitle;
	public static final int purchaseTitle = R.id.purchaseTitle;
	public static final int ratingImage = R.id.ratingImage;
	public static final int refreshButton = R.id.refreshButton;
	public static final int rightPart = R.id.rightPart;
	public static final int secondOptionIcon = R.id.secondOptionIcon;
	public static final int secondOptionText = R.id.secondOptionText;
	public static final int secondaryContainer = R.id.secondaryContainer;
	public static final int secondaryInput = R.id.secondaryInput;
	public static final int secondaryLabel = R.id.secondaryLabel;
	public static final int settingsAppIcon = R.id.settingsAppIcon;
	public static final int settingsAppSubtitle = R.id.settingsAppSubtitle;
	public static final int settingsAppTitle = R.id.settingsAppTitle;
	public static final int smallAd = R.id.smallAd;
	public static final int spinner = R.id.spinner;
	public static final int splashAd = R.id.splashAd;
	public static final int statusText = R.id.statusText;
	public static final int submitButton = R.id.submitButton;
	public static final int title = R.id.title;
	public static final int titleText = R.id.titleText;
	public static final int waitSpinner = R.id.waitSpinner;
	public static final int yesButton = R.id.yesButton;

	/**
	 * The upper-case names also run alphabetically. CONTAINER and TITLE repeat container and
	 * title, so either spelling finds the same view.
	 */
	public static final int BADGE = R.id.badge;
	public static final int CONTAINER = R.id.container;
	public static final int LEFT_ICON = R.id.leftIcon;
	public static final int LIST_ICON = R.id.listIcon;
	public static final int LIST_LABEL = R.id.listLabel;
	public static final int MAIN_ICON = R.id.mainIcon;
	public static final int NOW_LABEL = R.id.nowLabel;
	public static final int RIGHT_ICON = R.id.rightIcon;
	public static final int SECTION_TEXT = R.id.sectionText;
	public static final int SEEKBAR = R.id.seekbar;
	public static final int SEEKBAR_ICON = R.id.seekbarIcon;
	public static final int SEEKBAR_TEXT = R.id.seekbarText;
	public static final int SEEKBAR_VALUE = R.id.seekbarValue;
	public static final int SWITCH_GROUP = R.id.switchGroup;
	public static final int SWITCH_ICON = R.id.switchIcon;
	public static final int SWITCH_TEXT = R.id.switchText;
	public static final int TITLE = R.id.title;
}
