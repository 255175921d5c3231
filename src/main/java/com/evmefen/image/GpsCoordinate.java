/*
 * Holds one GPS latitude or longitude as three rationals plus a direction reference, and formats
 * it as text. The setters store the caller's arrays themselves without copying or checking them,
 * so toString picks its format from whatever they hold when it is called.
 */
package com.evmefen.image;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Container for a Latitude or Longitude Coordinate.
 */
public class GpsCoordinate {
    
    private int[] coords;
    private byte[] direction;

    public void setCoords(int[] coords) {
        this.coords = coords;
    }

    public void setDirection(byte[] direction) {
        this.direction = direction;
    }

    /**
     * Return the string representation of coordinate.
     *
     * @return "D,M,S" or "D,M.mmmm" followed by the direction
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (coords != null && coords.length == 6) {
            // Whole-number rationals print as given, e.g. {12,1,30,1,5,1} with direction N gives
            // "12,30,5N".
            if (coords[1] == 1 && coords[3] == 1 && coords[5] == 1) {
                sb.append(coords[0]);
                sb.append(',');
                sb.append(coords[2]);
                sb.append(',');
                sb.append(coords[4]);
            } else if (coords[4] == 0) {
                double d = (double) coords[0] / coords[1];
                d += (double) coords[2] / (coords[3] * 60.0);
                d += (double) coords[4] / (coords[5] * 3600.0);
                double id = Math.floor(d);
                sb.append((int) id);
                sb.append(',');
                double m = (d - id) * 60;
                NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
                nf.setMaximumFractionDigits(4);
                nf.setGroupingUsed(false);
                sb.append(nf.format(m));
            } else {
                // Otherwise round the total to whole seconds and split it, e.g.
                // {12,1,3075,100,10,2} gives 45050 seconds, so "12,30,50".
                int s = (int) Math.floor((double) coords[0] / coords[1] * 3600
                        + (double) coords[2] / coords[3] * 60
                        + (double) coords[4] / coords[5]
                        + 0.5);
                sb.append(s / 3600);
                s -= 3600 * (s / 3600);
                sb.append(',');
                sb.append(s / 60);
                s -= 60 * (s / 60);
                sb.append(',');
                sb.append(s);
            }
            if (direction != null && direction.length > 0) {
                sb.append((char) direction[0]);
            }
        }
        return sb.toString();
    }

}
