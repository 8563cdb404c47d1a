/*
 * Computes the great-circle distance in kilometres and the initial compass bearing between two
 * latitude/longitude points given in degrees, through shared degree/radian converters.
 */
package com.galdavia.stfahrplan.utils;

public class GeoTools {
    public static double GetDistance(double latOne, double longOne, double latTwo, double longTwo){
        // Spherical law of cosines: this sum is the cosine of the central angle between the two
        // points.
        double distance = Math.sin(deg2rad(latOne))
                * Math.sin(deg2rad(latTwo))
                + Math.cos(deg2rad(latOne))
                * Math.cos(deg2rad(latTwo))
                * Math.cos(deg2rad(longOne - longTwo));

        // Rounding can lift the cosine of two equal points just above 1, where acos gives NaN.
        distance = Math.acos(Math.min(distance, 1));
        distance = rad2deg(distance);
        // One degree of arc is 60 nautical miles, and 1.1515 turns those into statute miles; the
        // next line turns miles into kilometres.
        distance = distance * 60 * 1.1515;
        distance = distance * 1.609344;

        return (distance);
    }

    public static double GetBearing(double latOne, double longOne, double latTwo, double longTwo) {
        double longDiff= longTwo-longOne;
        double y = Math.sin(deg2rad(longDiff))*Math.cos(deg2rad(latTwo));
        double x = Math.cos(deg2rad(latOne))*Math.sin(deg2rad(latTwo))-Math.sin(deg2rad(latOne))*Math.cos(deg2rad(latTwo))*Math.cos(deg2rad(longDiff));

        // atan2 yields -180 to 180 degrees; adding 360 and taking the remainder maps that to 0 up
        // to 360, so -90 becomes 270.
        return (rad2deg(Math.atan2(y, x))+360)%360;
    }

    private static double deg2rad(double deg) { return (deg * Math.PI / 180.0); }
    private static double rad2deg(double rad) { return (rad / Math.PI * 180.0); }
}
