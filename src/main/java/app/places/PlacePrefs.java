/*
 * Keeps the current, departure and arrival places, a purchase and a logged flag in static fields
 * placed in front of Prefs. Each getter loads its value from Prefs on first use and keeps it; each
 * setter updates the field and writes through under the same key.
 */
package app.places;

import app.model2.Place;
import app.model2.Purchase;
import app.util.Prefs;

public class PlacePrefs {

	private static Place positionPlace;
	private static Place departurePlace;
	private static Place arrivalPlace;
	private static Purchase purchase;
	private static Boolean purchaseLogged;

	public static Place getArrivalPlace() {
		// A null field triggers a load, so a value missing from Prefs is looked up again on every
		// call.
		if (arrivalPlace == null) {
			arrivalPlace = Prefs.getObject("arrival_place", Place.class);
		}
		return arrivalPlace;
	}

	public static Place getDeparturePlace() {
		if (departurePlace == null) {
			departurePlace = Prefs.getObject("departure_place", Place.class);
		}
		return departurePlace;
	}

	public static Place getPositionPlace() {
		if (positionPlace == null) {
			positionPlace = Prefs.getObject("position_place", Place.class);
		}
		return positionPlace;
	}

	public static Purchase getPurchase() {
		if (purchase == null) {
			purchase = Prefs.getObject("purchase", Purchase.class);
		}
		return purchase;
	}

	public static boolean isPurchaseLogged() {
		if (purchaseLogged == null) {
			purchaseLogged = Prefs.getBoolean("is_purchase_logged");
		}
		// Defaults to false when nothing has been stored.
		if (purchaseLogged == null) {
			purchaseLogged = Boolean.FALSE;
		}
		return purchaseLogged.booleanValue();
	}

	public static void setArrivalPlace(Place value) {
		arrivalPlace = value;
		Prefs.putObject("arrival_place", value);
	}

	public static void setDeparturePlace(Place value) {
		departurePlace = value;
		Prefs.putObject("departure_place", value);
	}

	public static void setPositionPlace(Place value) {
		positionPlace = value;
		Prefs.putObject("position_place", value);
	}

	public static void setPurchase(Purchase value) {
		purchase = value;
		Prefs.putObject("purchase", value);
	}

	public static void setPurchaseLogged(boolean value) {
		purchaseLogged = value;
		Prefs.putBoolean("is_purchase_logged", purchaseLogged);
	}
}
