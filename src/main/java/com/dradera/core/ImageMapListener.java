package com.dradera.core;

/**
 * Told when a pin of an ImageMapView is tapped.
 */
public interface ImageMapListener {
    void itemTapped(ImageMapItem item);
}
