/*
 * Shared constants: the ARGB colours that CrosspointManager compares against saved map colours,
 * boxed boolean flags and two lists of product identifier strings.
 */
package com.welmeto.sigtrax.classes;

import android.graphics.Color;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Shared constants
 */
public class MapConstants {
	public static final Locale DEFAULT_LOCALE = null;

	/**
	 * loadMapColor returns ORANGE for option 0 and LIGHT_ORANGE for option 2.
	 */
	public static final int ORANGE = Color.argb(255, 225, 126, 0);
	public static final int LIGHT_ORANGE = Color.argb(255, 253, 190, 87);
	public static final int BLUE = Color.argb(255, 17, 85, 255);

	public static final Boolean TRUE_FLAG = true;
	public static final Boolean FALSE_FLAG = false;

	public static final List<String> DATA_PRODUCT_IDS = Arrays.asList(
			"com.sigtrax.datatrax.001",
			"com.sigtrax.sigshare.001"
	 );

	public static final List<String> TEAM_PRODUCT_IDS =
			Arrays.asList("com.sigtrax.traxteam.quarter.001",
						  "com.sigtrax.traxteam.year.001");
}
