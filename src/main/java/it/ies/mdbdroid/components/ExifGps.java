package it.ies.mdbdroid.components;

public class ExifGps {
    /**
     * Shared by every call, which is why convert is synchronized; without it concurrent calls
     * would interleave their appends.
     */
    private static StringBuilder sb = new StringBuilder(20);    

    /**
     * Returns a reference for a latitude value
     * 
     * @param latitude
     *            The latitude value
     * @return N for a positive value; S for a negative value
     */
    public static String latitudeRef(double latitude) {
        return latitude < 0.0d ? "S" : "N";
    }

    /**
     * Returns a reference for a longitude value
     * 
     * @param longitude
     *            The longitude value
     * @return E for a positive value; W for a negative value
     */
    public static String longitudeRef(double longitude) {        
        return longitude < 0.0d ? "W" : "E";
    }
    

    /**
     * Convert the latitude or the longitude to a set of three values
     * 
     * @param coordinate
     *            latitude or longitude coordinate as double value
     * @return String representation with the convention:
     *         "degree/1,minute/1,second/1000"
     */
    public static synchronized final String convert(double coordinate) {
    	double valueDegree = coordinate;

        // The sign is dropped here; the hemisphere comes from latitudeRef or longitudeRef.
        // Example: 45.5125 gives 45 degrees, 30 minutes and 45000/1000 seconds.
        double value = Math.abs(valueDegree);
        int degrees = (int) value;
        value = value * 60 - degrees * 60.0;
        int minutes = (int) value;
        value = (value * 60 - minutes * 60.0) * 1000;
        
        // Truncated, not rounded, to thousandths of a second.
        int seconds = (int) (value);
        sb.setLength(0);
        sb.append(degrees);
        sb.append("/1,");
        sb.append(minutes);
        sb.append("/1,");
        sb.append(seconds);
        sb.append("/1000,");
        return sb.toString();

    }


}
