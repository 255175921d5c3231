/*
 * Describes one known data set: its record and data set numbers, the name used as key in property
 * maps, whether its data is printable text, whether it may repeat, and the Encoder and length
 * limit used when writing it. IIMBuffer keeps a sorted table of these and looks them up by number
 * or by name.
 */
package com.evmefen.iptc;

public class DataSetInfo
{
    int recordNumber;
    int dataSetNumber;
    String name;
    boolean repeatable;
    boolean printable;
    /**
     * Passed to encoders; DateEncoder takes 8 as the cue to shorten a 14-character date-time.
     */
    int maxChars;
    Encoder encoder;

    /**
     * Constructors without an encoder leave maxChars at 0 and encoder null, and IIMBuffer's
     * writers skip such data sets.
     */
    DataSetInfo(int recordNumber, int dataSetNumber, String name, boolean printable, boolean repeatable ) {
        this.recordNumber = recordNumber;
        this.dataSetNumber = dataSetNumber;
        this.name = name;
        this.printable = printable;
        this.repeatable = repeatable;
    }
    
    DataSetInfo(int recordNumber, int dataSetNumber, String name, boolean printable ) {
        this( recordNumber, dataSetNumber, name, printable, false );
    }

    public DataSetInfo( int recordNumber, int dataSetNumber, String name,
                 boolean printable, int maxChars, Encoder encoder, boolean repeatable ) {
        this.recordNumber = recordNumber;
        this.dataSetNumber = dataSetNumber;
        this.name = name;
        this.printable = printable;
        this.maxChars = maxChars;
        this.encoder = encoder;
        this.repeatable = repeatable;
    }

    public DataSetInfo( int recordNumber, int dataSetNumber, String name,
                 boolean printable, int maxChars, Encoder encoder) {
        this( recordNumber, dataSetNumber, name, printable, maxChars, encoder, false );
    }
}
