/*
 * Keeps a growing list of OverlayItems that ItemizedOverlay reads back through size and
 * createItem.
 */
package eu.quamevio.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The markers of one kind on a map, all drawn with the same marker.
 */
public class PlaceMarkers extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	public PlaceMarkers(Drawable defaultMarker, Context context) {
		super(defaultMarker);
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// populate must follow every add so that ItemizedOverlay re-reads size and createItem;
		// after it, getItem(i) returns the i-th added item.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
}
