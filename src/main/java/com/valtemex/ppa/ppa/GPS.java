package com.valtemex.ppa.ppa;

/**
 * Coordinates in the form EXIF keeps them.
 */
public class GPS {

    /**
     * Degrees, minutes and thousandths of seconds as EXIF rationals, without sign: 12.5 gives
     * "12/1,30/1,0/1000". The sign goes in the reference.
     */
    public static String convert(double coordinate) {
        coordinate = Math.abs(coordinate);
        int degrees = (int) coordinate;
        coordinate = (coordinate - degrees) * 60;
        int minutes = (int) coordinate;
        int seconds = (int) Math.round((coordinate - minutes) * 60 * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }

    public static String latitudeRef(double latitude) {
        return latitude < 0.0d ? "S" : "N";
    }

    public static String longitudeRef(double longitude) {
        return longitude < 0.0d ? "W" : "E";
    }
}
