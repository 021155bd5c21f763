/*
 * Converts between typed coordinate text and GeoPoint values, and measures the distance between
 * points. parseCoordinates reads a latitude string and a longitude string in decimal degrees or in
 * degrees, minutes and seconds, with an optional hemisphere letter or minus sign. It reports any
 * problem as a CoordFormatException that carries a string resource id for the message.
 * formatLatitude and formatLongitude go the other way, writing a hemisphere letter, whole degrees,
 * whole minutes and seconds to two decimals. Every path goes through the GeoPoint's integer
 * millionths of a degree.
 */
package com.elvanix.apps.bearing;

import android.location.Location;

public class GeoUtils {
	public static double distanceMeters(GeoPoint loc1, GeoPoint loc2) {
        float[] results = new float[1];
        // Converts both points back to degrees and lets Location.distanceBetween fill results[0]
        // with the distance in meters; precision is limited to the millionth of a degree that the
        // GeoPoint getters give.
        Location.distanceBetween(loc1.getMicroLat() / 1.e6, loc1.getMicroLng() / 1.e6,
                loc2.getMicroLat() / 1.e6, loc2.getMicroLng() / 1.e6,
                results);
        return results[0];
    }

    /**
     * Unchecked, and carries a string resource id in place of message text.
     */
    public static class CoordFormatException extends RuntimeException {
        Integer messageResId = null;
        
        public CoordFormatException(int messageResId) {
            this.messageResId = messageResId;
        }

        Integer getMessageResId() {
            return messageResId;
        }
    }
    
    /**
     * Both strings go through the same steps, except for the hemisphere letters and the range
     * limits. For example, "N45 30 15" loses its N, splits into 45, 30 and 15, and gives 45 +
     * 30/60 + 15/3600 = 45.5041667 degrees, stored as 45504167 millionths.
     */
    public static GeoPoint parseCoordinates(String latString, String lngString) throws CoordFormatException {
        if (latString == null || lngString == null) {
            throw new CoordFormatException(R.string.coord_entry_unknown);
        }

        double latitude = 0, longitude = 0;
        try {
            {
                latString = latString.trim();

                double hemMult, signMult = 1.0;
                int hemLetter = latString.charAt(0);
                // Lowercase letters are folded to uppercase by arithmetic, so n and s count as N
                // and S.
                if (hemLetter >= 'a' && hemLetter <= 'z') {
                    hemLetter -= 'a';
                    hemLetter = (char)(hemLetter + 'A');
                }
                if (hemLetter == 'N' || hemLetter == 'S') {
                    hemMult = 1.0;
                } else {
                    hemMult = 0.0;
                }
                // A leading N or S is stripped; a leading digit or minus sign is left in place,
                // and any other first character is rejected.
                if (hemLetter < '0' || hemLetter > '9') {
                    if (hemLetter != '-') {
                        if (hemMult == 0.0) {
                            throw new CoordFormatException(R.string.coord_entry_unknown);
                        } else {
                            latString = latString.substring(1);
                        }
                    }
                }

                // The string may end only in a digit or in one of the marks D, M, S, °, ' or ";
                // one such mark is dropped and a digit must then be last, so "45°30'15"" is
                // accepted but "45N" is not.
                int lastLetter = latString.charAt(latString.length()-1);
                if (lastLetter >= 'a' && lastLetter <= 'z') {
                    lastLetter -= 'a';
                    lastLetter = (char)(lastLetter + 'A');
                }
                if (lastLetter < '0' || lastLetter > '9') {
                    if ("DMS°'\"".indexOf(lastLetter) == -1) {
                        throw new CoordFormatException(R.string.coord_entry_unknown);
                    } else {
                        latString = latString.substring(0, latString.length()-1);
                        lastLetter = latString.charAt(latString.length()-1);
                        if (lastLetter < '0' || lastLetter > '9') {
                            throw new CoordFormatException(R.string.coord_entry_unknown);
                        }
                    }
                }

                // S makes the result negative, and so does a minus sign on the degrees below.
                if (hemLetter == 'S') {
                    signMult = -1.0;
                }
                // The degrees end at the first °, d, D, colon or space; the limit of 2 keeps the
                // rest as one string for minutes and seconds.
                String[] degrees = latString.trim().split("[°dD: ]", 2);
                double degs = Double.parseDouble(degrees[0]);
                // The range is checked before the sign is removed, so anything from -90 to 90
                // passes here.
                if (degs > 90 || degs < -90) {
                    throw new CoordFormatException(R.string.lat_out_of_range);
                } else if (degs < 0) {
                    degs = -degs;
                    signMult = -1.0;
                }
                if (degrees.length == 2) {
                    // Minutes end at ', m, M, colon or space, and must lie in [0, 60).
                    String[] minutes = degrees[1].trim().split("['mM: ]", 2);
                    double mins = Double.parseDouble(minutes[0]);
                    if (mins < 0 || mins >= 60) {
                        throw new CoordFormatException(R.string.mins_out_of_range);
                    }
                    degs += mins / 60;
                    if (minutes.length == 2) {
                        // Seconds are split without a limit, so a second token after a quote or
                        // space, as in "15 20", is rejected.
                        String[] seconds = minutes[1].trim().split("[\" ]");
                        if (seconds.length > 1) {
                            throw new CoordFormatException(R.string.coord_entry_unknown);
                        }
                        double secs = Double.parseDouble(seconds[0]);
                        if (secs < 0 || secs >= 60) {
                            throw new CoordFormatException(R.string.secs_out_of_range);
                        }
                        degs += secs / 3600;
                    }
                }
                // Minutes and seconds can carry the degrees past the pole.
                if (degs > 90) {
                    throw new CoordFormatException(R.string.lat_out_of_range);
                }
                degs *= signMult;
                latitude = degs;
            }

            {
                lngString = lngString.trim();

                double hemMult, signMult = 1.0;
                int hemLetter = lngString.charAt(0);
                if (hemLetter >= 'a' && hemLetter <= 'z') {
                    hemLetter -= 'a';
                    hemLetter = (char)(hemLetter + 'A');
                }
                // Repeats the latitude steps with W and E as the hemisphere letters, W being the
                // negative one.
                if (hemLetter == 'W' || hemLetter == 'E') {
                    hemMult = 1.0;
                } else {
                    hemMult = 0.0;
                }
                if (hemLetter < '0' || hemLetter > '9') {
                    if (hemLetter != '-') {
                        if (hemMult == 0.0) {
                            throw new CoordFormatException(R.string.coord_entry_unknown);
                        } else {
                            lngString = lngString.substring(1);
                        }
                    }
                }

                int lastLetter = lngString.charAt(lngString.length()-1);
                if (lastLetter >= 'a' && lastLetter <= 'z') {
                    lastLetter -= 'a';
                    lastLetter = (char)(lastLetter + 'A');
                }
                if (lastLetter < '0' || lastLetter > '9') {
                    if ("DMS°'\"".indexOf(lastLetter) == -1) {
                        throw new CoordFormatException(R.string.coord_entry_unknown);
                    } else {
                        lngString = lngString.substring(0, lngString.length()-1);
                        lastLetter = lngString.charAt(lngString.length()-1);
                        if (lastLetter < '0' || lastLetter > '9') {
                            throw new CoordFormatException(R.string.coord_entry_unknown);
                        }
                    }
                }

                if (hemLetter == 'W') {
                    signMult = -1.0;
                }
                String[] degrees = lngString.trim().split("[°dD: ]", 2);
                double degs = Double.parseDouble(degrees[0]);
                // Unlike latitude, the sign is removed before the range check, so anything from
                // -180 to 180 passes.
                if (degs < 0) {
                    degs = -degs;
                    signMult = -1.0;
                }
                if (degs > 180) {
                    throw new CoordFormatException(R.string.lon_out_of_range);
                }
                if (degrees.length == 2) {
                    String[] minutes = degrees[1].trim().split("['mM: ]", 2);
                    double mins = Double.parseDouble(minutes[0]);
                    if (mins < 0 || mins >= 60) {
                        throw new CoordFormatException(R.string.mins_out_of_range);
                    }
                    degs += mins / 60;
                    if (minutes.length == 2) {
                        String[] seconds = minutes[1].trim().split("[\" ]");
                        if (seconds.length > 1) {
                            throw new CoordFormatException(R.string.coord_entry_unknown);
                        }
                        double secs = Double.parseDouble(seconds[0]);
                        if (secs < 0 || secs >= 60) {
                            throw new CoordFormatException(R.string.secs_out_of_range);
                        }
                        degs += secs / 3600;
                    }
                }
                // Checked again because minutes and seconds can carry the degrees past 180.
                if (degs > 180) {
                    throw new CoordFormatException(R.string.lon_out_of_range);
                }
                degs *= signMult;
                longitude = degs;
            }
        } catch (NumberFormatException x) {
            // Bad numbers and strings that run out, such as an empty string or a lone "N" that is
            // empty once stripped, both become the generic unknown-format error.
            throw new CoordFormatException(R.string.coord_entry_unknown);
        } catch (StringIndexOutOfBoundsException x) {
            throw new CoordFormatException(R.string.coord_entry_unknown);
        }
        
        // Rounded, not truncated, to millionths, which GeoPoint then divides by 1e6 again.
        int latInt = (int)Math.round(latitude * 1e6);
        int lngInt = (int)Math.round(longitude * 1e6);
        
        return new GeoPoint(latInt, lngInt);
    }

    /**
     * For example, -73.9857 gives W, 73 degrees and 0.9857 × 60 = 59.142 minutes, so 59 whole
     * minutes and 0.142 × 60 = 8.52 seconds, written as W73° 59' 8.52".
     */
    public static String formatLongitude(GeoPoint wp) {
        int hemisphere = (wp.getMicroLng() < 0)? 'W': 'E';
        double longitude = Math.abs(wp.getMicroLng() / 1.e6);
        int degs = (int)longitude;
        // Minutes are rounded to four decimals first, and the seconds are computed from that
        // rounded value.
        double mins = Math.round((longitude - degs) * 60.f * 10000) / 10000.f;
        int wholeMin = (int)mins;
        return (char)hemisphere + Integer.toString(degs) + "° " + Integer.toString(wholeMin) + "' " + String.format("%.2f", (mins - wholeMin) * 60) + "\"";
    }

	/**
	 * Same steps as formatLongitude with N and S; for example, 45504167 millionths gives N45° 30'
	 * 15.00".
	 */
	public static String formatLatitude(GeoPoint wp) {
		int hemisphere = (wp.getMicroLat() < 0)? 'S': 'N';
		double latitude = Math.abs(wp.getMicroLat() / 1.e6);
		int degs = (int)latitude;
		double mins = Math.round((latitude - degs) * 60.f * 10000) / 10000.f;
		int wholeMin = (int)mins;
		return (char)hemisphere + Integer.toString(degs) + "° " + Integer.toString(wholeMin) + "' " + String.format("%.2f", (mins - wholeMin) * 60) + "\"";
	}
}
