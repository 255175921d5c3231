package com.evmefen.image;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Container for EXIF and GPS metadata.
 */
public class ExifCtx {
    
    /**
     * Calendars are created lazily in the default time zone and start cleared, so only fields that
     * were actually set carry values.
     */
    Calendar dateTime;
    Calendar dateTimeOriginal;
    Calendar dateTimeDigitized;

    GpsCoordinate latitude;
    GpsCoordinate longitude;
    GpsCoordinate destLatitude;
    GpsCoordinate destLongitude;
    
    /**
     * Kept in UTC and starts cleared, so getGpsTimeStamp can tell from isSet(YEAR) whether a GPS
     * date was supplied.
     */
    private Calendar gpsTimeStamp;
    
    /**
     * DateTime. Do not set the subsecond part here.
     *
     * @param d
     */
    public void setDateTime(Date d) {
        if (d == null) {
            return;
        }
        if (dateTime == null) {
            dateTime = getLocalCalendarInstance();
        }
        // Only year to second are copied, so a subsecond value set earlier survives and the two
        // setters may run in either order.
        setDateTime(dateTime, d);
    }
    
    /**
     * SubsecTime.
     *
     * @param subsec is a string containing only digits.
     */
    public void setSubsecTime(byte[] subsec) {
        if (subsec == null) {
            return;
        }
        if (dateTime == null) {
            dateTime = getLocalCalendarInstance();
        }
        // Example: "5" gives 500 ms, "123" gives 123 ms, "1234" rounds 123.4 to 123.
        dateTime.set(Calendar.MILLISECOND, getSubsecMillis(subsec));
    }
    
    /**
     * DateTimeOriginal. Do not set the subsecond part here.
     *
     * @param d
     */
    public void setDateTimeOriginal(Date d) {
        if (d == null) {
            return;
        }
        if (dateTimeOriginal == null) {
            dateTimeOriginal = getLocalCalendarInstance();
        }
        setDateTime(dateTimeOriginal, d);
    }
    
    /**
     * SubsecTimeOriginal.
     *
     * @param subsec is a string containing only digits.
     */
    public void setSubsecTimeOriginal(byte[] subsec) {
        if (subsec == null) {
            return;
        }
        if (dateTimeOriginal == null) {
            dateTimeOriginal = getLocalCalendarInstance();
        }
        dateTimeOriginal.set(Calendar.MILLISECOND, getSubsecMillis(subsec));
    }
    
    /**
     * DateTimeDigitized. Do not set the subsecond part here.
     *
     * @param d
     */
    public void setDateTimeDigitized(Date d) {
        if (d == null) {
            return;
        }
        if (dateTimeDigitized == null) {
            dateTimeDigitized = getLocalCalendarInstance();
        }
        setDateTime(dateTimeDigitized, d);
    }
    
    /**
     * SubsecTimeDigitized.
     *
     * @param subsec is a string containing only digits.
     */
    public void setSubsecTimeDigitized(byte[] subsec) {
        if (subsec == null) {
            return;
        }
        if (dateTimeDigitized == null) {
            dateTimeDigitized = getLocalCalendarInstance();
        }
        dateTimeDigitized.set(Calendar.MILLISECOND, getSubsecMillis(subsec));
    }

    /**
     * GPSLatitude.
     *
     * @param coords is {degNum, degDen, minNum, minDen, secNum, secDen},
     * degrees, minutes and seconds as rationals
     */
    public void setLatitude(int[] coords) {
        // Null, short or zero-denominator input is ignored and leaves any earlier value unchanged.
        // The array is stored, not copied.
        if (coords == null || coords.length != 6 || coords[1] == 0 || coords[3] == 0 || coords[5] == 0) {
            return;
        }
        if (this.latitude == null) {
            this.latitude = new GpsCoordinate();
        }
        this.latitude.setCoords(coords);
    }

    /**
     * GPSLongitude.
     *
     * @param coords is {degNum, degDen, minNum, minDen, secNum, secDen},
     * degrees, minutes and seconds as rationals
     */
    public void setLongitude(int[] coords) {
        if (coords == null || coords.length != 6 || coords[1] == 0 || coords[3] == 0 || coords[5] == 0) {
            return;
        }
        if (longitude == null) {
            longitude = new GpsCoordinate();
        }
        longitude.setCoords(coords);
    }

    /**
     * GPSLatitudeRef.
     *
     * @param direction is "N" or "S" as UTF-8 characters.
     */
    public void setLatitudeDirection(byte[] direction) {
        // Creates the coordinate even with no numbers yet; its toString stays empty until
        // coordinates are set.
        if (latitude == null) {
            latitude = new GpsCoordinate();
        }
        latitude.setDirection(direction);
    }

    /**
     * GPSLongitudeRef.
     *
     * @param direction is "E" or "W" as UTF-8 characters.
     */
    public void setLongitudeDirection(byte[] direction) {
        if (longitude == null) {
            longitude = new GpsCoordinate();
        }
        longitude.setDirection(direction);
    }

    /**
     * GPSDestLatitude.
     *
     * @param coords is {degNum, degDen, minNum, minDen, secNum, secDen},
     * degrees, minutes and seconds as rationals
     */
    public void setDestLatitude(int[] coords) {
        if (coords == null || coords.length != 6 || coords[1] == 0 || coords[3] == 0 || coords[5] == 0) {
            return;
        }
        if (this.destLatitude == null) {
            this.destLatitude = new GpsCoordinate();
        }
        this.destLatitude.setCoords(coords);
    }

    /**
     * GPSDestLongitude.
     *
     * @param coords is {degNum, degDen, minNum, minDen, secNum, secDen},
     * degrees, minutes and seconds as rationals
     */
    public void setDestLongitude(int[] coords) {
        if (coords == null || coords.length != 6 || coords[1] == 0 || coords[3] == 0 || coords[5] == 0) {
            return;
        }
        if (destLongitude == null) {
            destLongitude = new GpsCoordinate();
        }
        destLongitude.setCoords(coords);
    }

    /**
     * GPSDestLatitudeRef.
     *
     * @param direction is "N" or "S" as UTF-8 characters.
     */
    public void setDestLatitudeDirection(byte[] direction) {
        if (destLatitude == null) {
            destLatitude = new GpsCoordinate();
        }
        destLatitude.setDirection(direction);
    }

    /**
     * GPSDestLongitudeRef.
     *
     * @param direction is "E" or "W" as UTF-8 characters.
     */
    public void setDestLongitudeDirection(byte[] direction) {
        if (destLongitude == null) {
            destLongitude = new GpsCoordinate();
        }
        destLongitude.setDirection(direction);
    }

    /**
     * GPSDateStamp: buf is a string in the form: yyyy:MM:dd
     *
     * @param buf in "yyyy:MM:dd"
     */
    public void setGpsDate(byte[] buf) {
        // Ten date characters plus a terminating byte. A leading space or NUL marks an unknown
        // date and is skipped.
        if (buf == null || buf.length != 11) {
            return;
        }
        if (buf[0] == ' ' || buf[0] == '\0') {
            return;
        }
        checkGpsTimeStamp();
        try {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            DateFormat df = new SimpleDateFormat("yyyy:MM:dd");
            df.setTimeZone(cal.getTimeZone());
            cal.setTime(df.parse(new String(buf, "US-ASCII")));
            // Only the date fields change, so a time set earlier by setGpsTime is kept. Parse
            // errors are logged, not thrown.
            gpsTimeStamp.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        } catch (Exception ex) {
            Logger.getLogger(ExifCtx.class).error("setGpsDate(" + new String(buf) + "): " + ex);
        }
    }

    /**
     * GPSTimeStamp: buf is {hNum, hDen, mNum, mDen, sNum, sDen}, hours,
     * minutes and seconds as rationals
     *
     * @param buf
     */
    public void setGpsTime(int[] buf) {
        // A zero denominator marks an unknown time, which is ignored.
        if (buf == null || buf.length != 6 || buf[1] == 0 || buf[3] == 0 || buf[5] == 0) {
            return;
        }
        checkGpsTimeStamp();
        // when denominators are all 1 then use valu buf[0], buf[2], buf[4] as HHMMSS
        if (buf[1] == 1 && buf[3] == 1 && buf[5] == 1) {
            gpsTimeStamp.set(Calendar.HOUR_OF_DAY, buf[0]);
            gpsTimeStamp.set(Calendar.MINUTE, buf[2]);
            gpsTimeStamp.set(Calendar.SECOND, buf[4]);
        } else {
            // convert to milliseconds
            double millis = (double) buf[0] / buf[1] * 60 * 60
                    + (double) buf[2] / buf[3] * 60
                    + (double) buf[4] / buf[5];
            // The value summed above is in seconds. Example: {12,1, 30,1, 1550,100} gives 45015.5
            // s, stored as 45015500 ms; a lenient Calendar carries the excess into seconds,
            // minutes and hours.
            gpsTimeStamp.set(Calendar.MILLISECOND, (int) Math.floor(millis * 1000 + 0.5));
        }
    }

    /**
     * Returns null when no GPS time or date was ever set. Without a GPS date, the date of
     * dateTimeOriginal, else dateTimeDigitized, is written into the stored calendar; with neither,
     * null is returned.
     */
    public Calendar getGpsTimeStamp() {
        if (gpsTimeStamp != null && gpsTimeStamp.isSet(Calendar.YEAR)) {
            return gpsTimeStamp;
        }
        if (gpsTimeStamp == null) {
            return null;
        }
        Calendar cal = null;
        if (dateTimeOriginal != null) {
            cal = this.dateTimeOriginal;
        } else if (dateTimeDigitized != null) {
            cal = this.dateTimeDigitized;
        }
        if (cal != null) {
            gpsTimeStamp.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
            return gpsTimeStamp;
        }
        return null;
    }

    private void checkGpsTimeStamp() {
        if (gpsTimeStamp == null) {
            gpsTimeStamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // clear() removes the current time, so unset fields stay unset.
            gpsTimeStamp.clear();
        }
    }

    private Calendar getLocalCalendarInstance() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        return cal;
    }

    /**
     * Fields are read through a default-zone Calendar, matching the zone of the target calendars.
     */
    private void setDateTime(Calendar cal, Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        cal.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    /**
     * Reads leading ASCII digits as a decimal fraction and stops at the first non-digit. Empty or
     * non-digit input gives 0.
     */
    private int getSubsecMillis(byte[] subsec) {
        double d = 0;
        double f = 1;
        for (int i = 0; i < subsec.length; i++) {
            byte b = subsec[i];
            int n = b - '0';
            if (n < 0 || n > 9) {
                break;
            }
            d = d * 10 + n;
            f = f * 10;
        }
        return (int) Math.floor((d * 1000) / f + 0.5);
    }
    
}
