package com.ralnevan.android.sdk;

/**
 * A part of a location update that writes itself as XML.
 */
interface Describable {
    String describe();
}
