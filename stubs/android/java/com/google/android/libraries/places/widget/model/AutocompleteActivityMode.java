// Stand-in for the Places SDK (not served, and it is Google's server).
package com.google.android.libraries.places.widget.model;

/**
 * Only FULLSCREEN is defined; the Places SDK also has OVERLAY.
 */
public enum AutocompleteActivityMode { FULLSCREEN }
