/*
 * Spherical-earth geometry on LatLng values with a fixed mean radius of 6371 km: great-circle
 * distance, the point reached from a start along a bearing, the crossing of two bearing lines, and
 * the initial bearing from one point to another. Each method is static and shares no state with
 * the others; each converts degree inputs to radians on entry and converts results back to
 * degrees. Distances are in kilometres and bearings in degrees clockwise from north.
 */
package com.welmeto.sigtrax.classes;

import com.google.android.gms.maps.model.LatLng;

public class GeoMath
{
    /**
     * Calculate distance using Haversine.
     * @param coordStart  LatLng start point of vector.
     * @param coordEnd    LatLng to calcualte distance to.
     * @return returns distance as float.
     */
    public static float distanceKm(LatLng coordStart, LatLng coordEnd)
    {
        // Mean earth radius in kilometres; the returned distance is in the same unit as this
        // constant.
        double earthRad = 6371.0;
        double latStart = Math.toRadians(coordStart.latitude);
        double lonStart = Math.toRadians(coordStart.longitude);
        double latEnd = Math.toRadians(coordEnd.latitude);
        double lonEnd = Math.toRadians(coordEnd.longitude);

        double latArc = latEnd - latStart;
        double lonArc = lonEnd - lonStart;

        // hA is the haversine of the central angle, sin²(Δlat/2) +
        // cos(lat1)·cos(lat2)·sin²(Δlon/2). Example: two equator points 1° of longitude apart give
        // hA = sin²(0.008727) ≈ 7.6e-5.
        double hA = Math.sin(latArc / 2) * Math.sin(latArc / 2) + Math.sin(lonArc / 2) * Math
                .sin(lonArc / 2) * (Math.cos(latStart) * Math.cos(latEnd));

        // Central angle in radians from the atan2 form; for the example above hC ≈ 0.01745, and
        // 6371 × 0.01745 ≈ 111.2 km.
        double hC = 2 * Math.atan2(Math.sqrt(hA), Math.sqrt(1 - hA));

        return (float) (earthRad * hC);
    }

    /**
     * bearing is in degrees and distance in kilometres, since it is divided by the same radius
     * used for distanceKm.
     */
    public static LatLng destinationPoint(LatLng coordStart, float
            bearing, float distance)
    {
        double earthRad = 6371.0;

        double latStart = Math.toRadians(coordStart.latitude);
        double lonStart = Math.toRadians(coordStart.longitude);
        double theta = Math.toRadians(
                bearing);
        // Angular distance in radians; for example 111.2 km gives about 0.01745, which is 1°.
        double delta = distance / earthRad;

        double latDest = Math.asin(Math.sin(latStart) * Math.cos(delta)
                + Math.cos(latStart) * Math.sin(delta) * Math.cos(theta));

        double y = Math.sin(theta) * Math.sin(delta) * Math.cos(latStart);
        double x = Math.cos(delta) - Math.sin(latStart) * Math.sin(latDest);

        // lonDest is not wrapped here, so it is whatever lonStart plus the atan2 offset comes to.
        double lonDest = lonStart + Math.atan2(y, x);

        return new LatLng(Math.toDegrees(latDest), Math.toDegrees(lonDest));
    }

    /**
     * d13 and d23 are bearings in degrees from p1 and from p2. Returns null when p1 and p2
     * coincide, when both lines run along the p1–p2 great circle, or when their sines of the
     * angles at p1 and p2 have opposite signs.
     */
    public static LatLng intersection(LatLng p1, LatLng p2,
                                      float d13, float d23)
    {

        double lat1 = Math.toRadians(p1.latitude);
        double lon1 = Math.toRadians(p1.longitude);
        double lat2 = Math.toRadians(p2.latitude);
        double lon2 = Math.toRadians(p2.longitude);
        double brng13 = Math.toRadians(d13);
        double brng23 = Math.toRadians(d23);

        double dLon = lon2 - lon1;

        // a is the angular distance between p1 and p2 in radians, computed by haversine as in
        // distanceKm.
        double a = 2 * Math.asin(Math.sqrt(Math.sin((lat2 - lat1) / 2)
                * Math.sin((lat2 - lat1) / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin((dLon) / 2)
                * Math.sin((dLon) / 2)));

        // With zero separation there is no baseline, and sin(a) would be zero in the divisions
        // below.
        if (a == 0)
        {
            return null;
        }

        double brngA = Math.acos(Math.max(-1, Math.min(1, (Math.sin(lat2)
                - Math.sin(lat1) * Math.cos(a))
                / (Math.sin(a) * Math.cos(lat1)))));
        // Rounding can push the acos arguments just outside -1..1, so both are clamped. A NaN
        // that is still left is taken as 0.
        if (Double.isNaN(brngA))
        {
            brngA = 0;
        }

        // Bearing from p2 toward p1, found the same way as brngA with the roles of the two
        // latitudes swapped.
        double brngB = Math.acos(Math.max(-1, Math.min(1, (Math.sin(lat1)
                - Math.sin(lat2) * Math.cos(a))
                / (Math.sin(a) * Math.cos(lat2)))));

        // When p2 lies east of p1 (sin Δlon > 0) the p2-to-p1 bearing is the reflex one; otherwise
        // the p1-to-p2 bearing is, so both end up as bearings in 0..2π.
        if (Math.sin(lon2 - lon1) > 0)
        {
            brngB = 2 * Math.PI - brngB;
        }
        else
        {
            brngA = 2 * Math.PI - brngA;
        }

        // alpha1 is the angle at p1 between the baseline and the first line, alpha2 the angle at
        // p2 between the second line and the baseline.
        double alpha1 = brng13 - brngA;
        double alpha2 = brngB - brng23;

        // Shift by π, take the remainder by 2π and shift back; for example alpha1 = 3π/2 gives
        // (5π/2) % 2π = π/2, then −π/2.
        alpha1 = (alpha1 + Math.PI) % (2 * Math.PI) - Math.PI;
        alpha2 = (alpha2 + Math.PI) % (2 * Math.PI) - Math.PI;

        if (Math.sin(alpha1) == 0 && Math.sin(alpha2) == 0)
        {
            return null;
        }
        // Opposite signs mean the two lines head off on different sides of the baseline.
        if (Math.sin(alpha1) * Math.sin(alpha2) < 0)
        {
            return null;
        }

        // alpha3 is the angle at the crossing point, from the spherical law of cosines for angles.
        double alpha3 = Math.acos(-Math.cos(alpha1) * Math.cos(alpha2)
                + Math.sin(alpha1) * Math.sin(alpha2) * Math.cos(a));
        // a13 is the angular distance from p1 to the crossing point along bearing brng13.
        double a13 = Math.atan2(Math.sin(a) * Math.sin(alpha1) * Math.sin(alpha2), Math.cos(alpha2) + Math.cos(alpha1)
                * Math.cos(alpha3));

        // Travels a13 from p1 along brng13 with the same formulas as destinationPoint.
        double lat3 = Math.asin(Math.sin(lat1) * Math.cos(a13)
                + Math.cos(lat1) * Math.sin(a13) * Math.cos(brng13));
        double lon3 = lon1 + Math.atan2(Math.sin(brng13) * Math.sin(a13)
                * Math.cos(lat1), Math.cos(a13) - Math.sin(lat1)
                * Math.sin(lat3));
        lon3 = (lon3 + Math.PI) % (2 * Math.PI) - Math.PI;

        return new LatLng(Math.toDegrees(lat3), Math.toDegrees(lon3));
    }

    /**
     * Forward azimuth from p1 to p2 in degrees.
     */
    public static float initialBearing(LatLng p1, LatLng p2)
    {
        double lat1 = Math.toRadians(p1.latitude);
        double lon1 = Math.toRadians(p1.longitude);
        double lat2 = Math.toRadians(p2.latitude);
        double lon2 = Math.toRadians(p2.longitude);

        double y = Math.sin(lon2 - lon1) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1);
        // atan2 gives −180..180; adding 360 and taking the remainder by 360 maps it into 0..360,
        // so −90 becomes 270.
        return (float) (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0F;
    }
}
