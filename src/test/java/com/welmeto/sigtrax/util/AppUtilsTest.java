/*
 * Checks AppUtils.formatCoordinates in formats 0 to 4 on both hemispheres and at UTM band limits.
 * The helper joins fields one and two for formats below 3, and fields three to six otherwise.
 */
package com.welmeto.sigtrax.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private static String format(double lat, double lon, int format) {
        AppUtils.FormattedPosition p = AppUtils.formatCoordinates(lat, lon, format);
        return format < 3 ? p.getFirst() + "|" + p.getSecond()
                : p.getThird() + "|" + p.getFourth() + "|" + p.getFifth() + "|" + p.getSixth();
    }

    @Test
    public void coordinatesInAllFormatsOnBothHemispheres() {
        assertEquals("40.7128\u00b0 N|74.0060\u00b0 W", format(40.7128, -74.006, 0));
        // Minutes and seconds come from the fraction: 0.7128 × 60 = 42.768 minutes, and 0.768 × 60
        // = 46.08 seconds.
        assertEquals("40\u00b0 42\u2019 46.0800\u201d   N|74\u00b0  0\u2019 21.6000\u201d   W", format(40.7128, -74.006, 1));
        assertEquals("40\u00b0  42.7680\u2019   N|74\u00b0  0.3600\u2019   W", format(40.7128, -74.006, 2));
        assertEquals("18|T|583959|4507351", format(40.7128, -74.006, 3));
        // The 100 km square is added, and easting and northing keep their last five digits: 583959
        // gives 83959, and 4507351 gives 07351.
        assertEquals("18TWL||83959|07351", format(40.7128, -74.006, 4));

        assertEquals("33.8688\u00b0 S|151.2093\u00b0 E", format(-33.8688, 151.2093, 0));
        assertEquals("33\u00b0 52\u2019 7.6800\u201d   S|151\u00b0 12\u2019 33.4800\u201d   E", format(-33.8688, 151.2093, 1));
        assertEquals("33\u00b0  52.1280\u2019   S|151\u00b0  12.5580\u2019   E", format(-33.8688, 151.2093, 2));
        assertEquals("56|H|334369|6250948", format(-33.8688, 151.2093, 3));
        assertEquals("56HLH||34369|50948", format(-33.8688, 151.2093, 4));
    }

    @Test
    public void utmBandsAtTheEdgesOfItsRange() {
        // 80..84 N is the last band, X
        assertEquals("33|X|422407|9108184", format(82.0, 10.0, 3));
        // Beyond what UTM converts, the conversion's error gives zeros
        assertEquals("0|0|0|0", format(86.0, 10.0, 3));
        assertEquals("0|0|0|0", format(-85.0, 10.0, 3));
    }
}
