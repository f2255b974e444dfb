package com.dradera.core;

/**
 * The type of an event's map. Nothing reads a member of it: the map itself travels as the event's
 * map_data text and map_image_url.
 */
public class EventMap {
}
