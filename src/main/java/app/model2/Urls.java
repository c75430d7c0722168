/*
 * Holds request URL strings; the directions one is a positional format pattern.
 */
package app.model2;

public final class Urls
{
	public static String placesUrl = "https://places-dsn.algolia.net/1/places/query";
	/**
	 * Takes, in order, origin latitude and longitude, destination latitude and longitude (five
	 * decimals each), travel mode and key.
	 */
	public static String directionsUrl = "https://maps.googleapis.com/maps/api/directions/json?origin=%1$.5f,%2$.5f&destination=%3$.5f,%4$.5f&mode=%5$s&key=%6$s";
}
