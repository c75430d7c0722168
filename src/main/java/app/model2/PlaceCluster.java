/*
 * PlaceCluster groups MapPlaces around a first point and works out its map position lazily.
 * getBounds asks MapUtils for the bounds of all points, and getDisplayLocation turns the centre of
 * those bounds into a Location. Both results are cached and cleared together by addPoint, the only
 * way to add points. equals and hashCode read the same values, so they stay consistent, but both
 * change as points are added.
 */
package app.model2;

import android.location.Location;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

import app.billing.MapUtils;

/**
 * A cluster built from points. The tail is kept apart and is not counted by size.
 */
public class PlaceCluster extends PlaceBase
{
	private final ArrayList<MapPlace> points = new ArrayList<MapPlace>();
	private Location cachedCenter;
	private LatLngBounds bounds;
	/**
	 * Set only through setTail; it is not in points, so it affects neither the bounds nor size.
	 */
	private MapPlace tail;

	/**
	 * head becomes the first point, returned by getFirst.
	 */
	public PlaceCluster(MapPlace head) {
		points.add(head);
	}

	public MapPlace getFirst() {
		return points.size() > 0 ? points.get(0) : null;
	}

	/**
	 * The caches are left alone because the tail never enters the bounds.
	 */
	public void setTail(MapPlace tail) {
		this.tail = tail;
	}

	/**
	 * Equal when point count, bounds centre, first point and tail all match; hashCode uses the
	 * same parts.
	 */
	@Override
	public boolean equals(Object object)
	{
		if (!(object instanceof PlaceCluster))
			return false;
		PlaceCluster another = (PlaceCluster) object;

		return size() == another.size() &&
			MapUtils.sameLocation(getDisplayLocation(), another.getDisplayLocation()) &&
			getFirst().equals(another.getFirst()) &&
			MapUtils.objectsEqual(getTail(), another.getTail());
	}

	@Override
	public int hashCode()
	{
		// Example: a three-point cluster starts from 3, then XORs in the centre's coordinate bits
		// and the hash codes of the first point and tail when present. Adding a point changes the
		// result, so a cluster must not grow while it is a key in a hash-based collection.
		int hash = size();
		Location center = getDisplayLocation();

		if (center != null)
		{
			// Only the low 32 bits of each coordinate's bit pattern enter the hash.
			hash = hash ^ (int) Double.doubleToLongBits(center.getLatitude());
			hash = hash ^ (int) Double.doubleToLongBits(center.getLongitude());
		}

		if (getFirst() != null) {
			hash = hash ^ getFirst().hashCode();
		}

		if (getTail() != null) {
			hash = hash ^ getTail().hashCode();
		}

		return hash;
	}

	// ---- accessing ---- //

	@Override
	public Location getDisplayLocation()
	{
		if (cachedCenter == null) {
			// Computing the centre first computes the bounds when they are not cached.
			cachedCenter = MapUtils.toLocation(getBounds().getCenter());
		}

		return cachedCenter;
	}

	public int size() {
		return points.size();
	}

	public void addPoint(MapPlace place) {
		// Clears the cached bounds and centre so the next reads include the new point.
		bounds = null;
		cachedCenter = null;
		points.add(place);
	}

	public LatLngBounds getBounds()
	{
		if (bounds == null) {
			bounds = MapUtils.getBounds(points);
		}

		return bounds;
	}

	public MapPlace getTail() {
		return tail;
	}
}
