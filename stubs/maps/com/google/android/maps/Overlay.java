// Stand-in for the Google Maps library, which no registry serves here: something a MapView shows.
package com.google.android.maps;

/**
 * Empty here, unlike the library's Overlay, which has draw and onTap to override.
 */
public abstract class Overlay {
}
