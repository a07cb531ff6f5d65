/*
 * Maps the int service codes 0, 1 and 2 to none, Jira and JSM constants and back, and can pick a
 * constant at random.
 */
package de.landevex.jira.addon.IUM.analytical;

import java.util.Random;

public enum ServiceMarkerType {
	SERVICE_MARKER_TYPE_NONE(0),
	SERVICE_MARKER_TYPE_JIRA(1),
	SERVICE_MARKER_TYPE_JSM(2);

	private static final Random PRNG = new Random();
	private final int value;
	ServiceMarkerType(int value) {
		this.value = value;
	}

	/**
	 * Linear search by code; any unmatched code, such as 7, falls back to SERVICE_MARKER_TYPE_NONE
	 * rather than throwing.
	 */
	public static ServiceMarkerType from(int serviceMarker) {
		ServiceMarkerType[] markerTypes = ServiceMarkerType.values();
		for (ServiceMarkerType markerType : markerTypes) {
			if (markerType.value == serviceMarker) {
				return markerType;
			}
		}

		return SERVICE_MARKER_TYPE_NONE;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Draws uniformly from the three constants using the shared Random.
	 */
	public static ServiceMarkerType randomServiceMarkerType()  {
		ServiceMarkerType[] markerTypes = ServiceMarkerType.values();
		return markerTypes[PRNG.nextInt(markerTypes.length)];
	}
}
