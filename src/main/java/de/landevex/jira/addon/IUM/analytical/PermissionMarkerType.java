/*
 * Maps the int permission codes 0, 1 and 2 to named constants and back, and can pick a constant at
 * random.
 */
package de.landevex.jira.addon.IUM.analytical;

import java.util.Random;

public enum PermissionMarkerType {
	PERMISSION_NONE(0),
	PERMISSION_ALLOW(1),
	PERMISSION_BOTH(2);

	private static final Random PRNG = new Random();
	private final int value;
	PermissionMarkerType(int value) {
		this.value = value;
	}

	/**
	 * Linear search by code; any unmatched code, such as 5 or -1, falls back to PERMISSION_NONE
	 * instead of throwing.
	 */
	public static PermissionMarkerType from(int permission) {
		PermissionMarkerType[] markerTypes = PermissionMarkerType.values();
		for (PermissionMarkerType markerType : markerTypes) {
			if (markerType.value == permission) {
				return markerType;
			}
		}
		return PERMISSION_NONE;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Draws uniformly from the three constants using the shared Random.
	 */
	public static PermissionMarkerType randomPermissionMarkerType()  {
		PermissionMarkerType[] markerTypes = PermissionMarkerType.values();
		return markerTypes[PRNG.nextInt(markerTypes.length)];
	}
}
