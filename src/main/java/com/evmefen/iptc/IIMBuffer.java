/*
 * Reads and builds IPTC IIM application records (record 2). A static table of DataSetInfo, sorted
 * by record and data set number, drives lookup by number through binary search and lookup by name
 * through nameToDsi. getApplicationRecord parses a buffer leniently into a Record and notes
 * whether record 1 declares UTF-8. toRecord2 builds a fresh record from a map of names to String
 * arrays, and updateRecord2 merges such a map into an existing Record.
 */
package com.evmefen.iptc;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class IIMBuffer
{
    static final Logger log = Logger.getLogger( "iim" );
    static final boolean TRACE = false;


    /**
     * Key is recordNumber shifted left 16 bits ORed with dataSetNumber, so the record compares
     * first: (2,25) gives 0x20019, (2,120) gives 0x20078, a difference of 95. dataSetInfos must
     * stay sorted in this order.
     */
    static class DataSetInfoComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            DataSetInfo dsn1 = (DataSetInfo)o1;
            DataSetInfo dsn2 = (DataSetInfo)o2;
            return ( dsn1.recordNumber << 16 | dsn1.dataSetNumber ) - ( dsn2.recordNumber << 16 | dsn2.dataSetNumber );
        }

        public boolean equals(Object o)
        {
            return super.equals(o);
        }
    }

    /**
     * Same order for DataSet objects; updateRecord2 uses it to bring repeats of one data set
     * together.
     */
    static class DataSetComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            DataSet ds1 = (DataSet)o1;
            DataSet ds2 = (DataSet)o2;
            return ( ds1.recordNumber << 16 | ds1.dataSetNumber ) - ( ds2.recordNumber << 16 | ds2.dataSetNumber );
        }

        public boolean equals(Object o)
        {
            return super.equals(o);
        }
    }

    static final DataSetInfoComparator dataSetInfoComparator = new DataSetInfoComparator();


    /**
     * Index 0 must stay record_version, because toRecord2 writes it unconditionally and nameToDsi
     * starts at index 1.
     */
    static final DataSetInfo[] dataSetInfos;

    static {
        StringEncoder stringEncoder = new StringEncoder();
        dataSetInfos = new DataSetInfo[] {
            new DataSetInfo(2,   0, "record_version", false, 0, new Record2VersionEncoder()),
            new DataSetInfo(2,   3, "object_type_reference", true ),
            new DataSetInfo(2,   4, "object_attribute_reference", true, true ),
            new DataSetInfo(2,   5, "object_name", true, 64, stringEncoder),
            new DataSetInfo(2,   7, "edit_status", true ),
            new DataSetInfo(2,   8, "editorial_update", true ),
            new DataSetInfo(2,  10, "urgency", true, 1, stringEncoder ),
            new DataSetInfo(2,  12, "subject_reference", true, true ),
            new DataSetInfo(2,  15, "category", true, 3, stringEncoder),
            new DataSetInfo(2,  20, "supplemental_category", true, 32, stringEncoder, true),
            new DataSetInfo(2,  22, "fixture_identifier", true ),
            new DataSetInfo(2,  25, "keywords", true, 64, stringEncoder, true ),
            new DataSetInfo(2,  26, "content_location_code", true, true ),
            new DataSetInfo(2,  27, "content_location_name", true, true ),
            new DataSetInfo(2,  30, "release_date", true ),
            new DataSetInfo(2,  35, "release_time", true ),
            new DataSetInfo(2,  37, "expiration_date", true ),
            new DataSetInfo(2,  38, "expiration_time", true ),
            new DataSetInfo(2,  40, "special_instructions", true, 256, stringEncoder ),
            new DataSetInfo(2,  42, "action_advised", true ),
            new DataSetInfo(2,  45, "reference_service", true, true ),
            new DataSetInfo(2,  47, "reference_date", true, true ),
            new DataSetInfo(2,  50, "reference_number", true, true ),
            new DataSetInfo(2,  55, "date_created", true, 8, new DateEncoder() ),
            new DataSetInfo(2,  60, "time_created", true, 11, new TimeEncoder() ),
            new DataSetInfo(2,  62, "digital_creation_date", true ),
            new DataSetInfo(2,  63, "digital_creation_time", true ),
            new DataSetInfo(2,  65, "originating_program", true ),
            new DataSetInfo(2,  70, "program_version", true ),
            new DataSetInfo(2,  75, "object_cycle", true ),
            new DataSetInfo(2,  80, "by-line", true, 32, stringEncoder, true ),
            new DataSetInfo(2,  85, "by-line_title", true, 32, stringEncoder, true ),
            new DataSetInfo(2,  90, "city", true, 32, stringEncoder ),
            new DataSetInfo(2,  92, "sub-location", true ),
            new DataSetInfo(2,  95, "province", true, 32, stringEncoder ),
            new DataSetInfo(2, 100, "country_code", true ),
            new DataSetInfo(2, 101, "country_name", true, 64, stringEncoder ),
            new DataSetInfo(2, 103, "original_transmission_reference", true, 32, stringEncoder ),
            new DataSetInfo(2, 105, "headline", true, 256, stringEncoder ),
            new DataSetInfo(2, 110, "credit", true, 32, stringEncoder ),
            new DataSetInfo(2, 115, "source", true, 32, stringEncoder ),
            new DataSetInfo(2, 116, "copyright_notice", true, 128, stringEncoder ),
            new DataSetInfo(2, 118, "contact", true, true ),
            new DataSetInfo(2, 120, "caption", true, 2000, stringEncoder ),
            new DataSetInfo(2, 122, "writer", true, 32, stringEncoder, true ),
            new DataSetInfo(2, 125, "rasterized_caption", false ),
            new DataSetInfo(2, 130, "image_type", true ),
            new DataSetInfo(2, 131, "image_orientation", true ),
            new DataSetInfo(2, 135, "language_identifier", true ),
            new DataSetInfo(2, 150, "audio_type", true ),
            new DataSetInfo(2, 151, "audio_sampling_rate", true ),
            new DataSetInfo(2, 152, "audio_sampling_resolution",true ),
            new DataSetInfo(2, 153, "audio_duration", true ),
            new DataSetInfo(2, 154, "audio_outcue", true ),
            new DataSetInfo(2, 200, "objectdata_preview_file_format",false ),
            new DataSetInfo(2, 201, "objectdata_preview_file_format_version",false ),
            new DataSetInfo(2, 202, "objectdata_preview_data",false )
         
        };
        Map map = new HashMap();
        // Starting at 1 leaves record_version out of the name map.
        for( int j = 1; j < dataSetInfos.length; j++ ) {
            map.put(dataSetInfos[j].name, dataSetInfos[j]);
        }
        nameToDsi = map;
    }     

    public static DataSetInfo getDataSetInfo( int recordNumber, int dataSetNumber )
    {
        try {
            DataSetInfo dsi = new DataSetInfo( recordNumber, dataSetNumber, null, false );
            // The probe carries only the wanted numbers, which are all the comparator reads; a
            // negative position or any exception gives null.
            int pos = Arrays.binarySearch( dataSetInfos, dsi, dataSetInfoComparator );
            if( pos < 0)
                return null;
            else
                return dataSetInfos[pos];
        } catch( Exception ex ) {
            return null;
        }
    }

    /**
     * Returns the table name when the data set is known and printable data is either not required
     * or present. Unknown record 2 data sets above 202 get a made-up name, so (2,210) gives
     * "r2_210"; anything else gives null.
     */
    public static String getDataSetName( int recordNumber, int dataSetNumber, boolean printableData )
    {
        DataSetInfo dsi = getDataSetInfo( recordNumber, dataSetNumber );
        if( dsi != null && ( !printableData || dsi.printable ) ) {
            return dsi.name;
        } else if( recordNumber == 2 && dataSetNumber > 202 ) {
            return 'r' + Integer.toString( recordNumber ) + '_' + Integer.toString( dataSetNumber );
        } else {
            return null;
        }
    }

    byte[] buf;
    int pos;
    int posend;
    /**
     * Set when record 1 data set 90 starts with ESC % G; nothing here sets it back to false.
     */
    boolean useUtf8 = false;


    /**
     * Only the first len bytes of buf are parsed; the array is kept as given.
     */
    public IIMBuffer( byte[] buf, int len )
    {
        this.buf = buf;
        pos = 0;
        posend = pos + len;
    }

    /**
     * Each data set is a 0x1c marker, record number, data set number, length field and data.
     * Parsing stops without an exception at a zero byte, an unexpected marker (logged), a header
     * or length field cut off by posend, or the first record above 2, and returns what was
     * collected.
     */
    public Record getApplicationRecord() throws IIMException
    {
        ArrayList dataSets = new ArrayList(  );

        this.pos = 0;
        while( pos < posend && buf[pos] != 0 ) {
            if( buf[pos] != 0x1c ) {
                log.error("ERROR: IPTC record 2 processing interrupted: expected 0x1c, found 0x" + 
                                Integer.toHexString( ( buf[pos] ) & 0xff ) + " at offset " + pos);
                break; 
            }

            // The standard header needs five bytes, pos through pos + 4.
            if( pos + 4 >= posend ) {
                break;
            }

            // Read as a signed byte, so record numbers of 128 and above come out negative and are
            // skipped like record 1.
            int recordNumber = buf[pos + 1];
            int dataSetNumber = buf[pos + 2] & 0xff;

            boolean hasHighBit = ( buf[pos + 3] & 0x80 ) != 0;
            int count;
            if( !hasHighBit )
            {
                // With the high bit clear the two bytes are the length itself: 00 05 means five
                // data bytes.
                count = ( ( buf[pos + 3] << 8 ) | buf[pos + 4] & 0xff );
                pos += 5;
            }
            else
            {
                // Extended form: the two bytes minus the high bit give how many following bytes
                // hold the length. For 80 04 00 01 00 00, lengthLength is 4 and the loop builds
                // count 65536.
                int lengthLength = ( ( buf[pos + 3] & 0x7f ) << 8 ) | ( buf[pos + 4] & 0xff );
                if( pos + 5 >= posend ) {
                    break;
                }

                count = buf[pos + 5] & 0xff;

                // The last length byte sits at pos + 4 + lengthLength.
                if( pos + 5 + lengthLength - 1 >= posend ) {
                    break;
                }
                for( int j = 1; j < lengthLength; j++ )
                {
                    count = ( count << 8 ) + ( buf[pos + 5 + j] & 0xff );
                }
                pos += 5 + lengthLength;
            }

            // compared without adding to pos, and a count that overflowed int is negative: both
            // run past the end like any too large count
            if( count < 0 || count > posend - pos ) {
                // Clamping yields a shortened data set instead of a read past posend.
                count = posend - pos;
            }

            // count > 2 together with the clamp keeps pos + 2 inside the buffer.
            if( recordNumber == 1 && dataSetNumber == 90 && count > 2 ) {
                // coded character set "ESC % G" selects UTF-8
                if( buf[pos] == 0x1b && buf[pos + 1] == 0x25 && buf[pos + 2] == 0x47 ) 
                {
                    useUtf8 = true;
                }
            }

            // Empty record 2 data sets are dropped; lower records are skipped by advancing over
            // their data.
            if( recordNumber == 2 && count > 0 )
            {
                byte[] data = new byte[count];
                System.arraycopy( buf, pos, data, 0, count );
                dataSets.add( new DataSet( recordNumber, dataSetNumber, data ) );
            }
            else if( recordNumber > 2 )
            {
                break;
            }
            pos += count;
        }
        // Labelled record 2 even when the array is empty.
        return new Record( 2, (DataSet[])dataSets.toArray( new DataSet[0] ) );
    }
    
    
    static final Map nameToDsi;
    
    /**
     * props maps data set names to String arrays. record_version comes first, then every table
     * entry with a non-empty array in table order, so the output follows ascending data set
     * numbers and repeats keep array order. Encoders get an ISO-8859-1 CharsetEncoder that
     * replaces characters it cannot map instead of failing.
     */
    public static byte[] toRecord2( Map props ) {
        Charset cs = Charset.forName("ISO-8859-1");
        CharsetEncoder encoder = cs.newEncoder();
        encoder.onMalformedInput(CodingErrorAction.REPLACE); 
        encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        EncodeContext ctx = new EncodeContext(os,encoder);

        DataSetInfo dsi = dataSetInfos[0];
        // Null values yield one data set; Record2VersionEncoder ignores the value and the bytes
        // become 1c 02 00 00 02 00 04.
        encodeRecord2DataSet( dsi, null, ctx );
        for( int j = 1; j < dataSetInfos.length; j++ ) {
            dsi = dataSetInfos[j];
            String[] values = (String[]) props.get(dsi.name);
            if( values != null && values.length > 0 ) {
                encodeRecord2DataSet( dsi, values, ctx );
            }
        }
        return os.toByteArray();
    }

    /**
     * Writes marker, record 2 and data set number per value, then the encoder appends length and
     * data. An exception is only logged and stops this entry's remaining values; entries without
     * an encoder are logged and skipped.
     */
    protected static void encodeRecord2DataSet( DataSetInfo dsi, String[] values, EncodeContext ctx ) 
    {
        OutputStream os = ctx.getOutputStream();
        if( dsi.encoder != null ) {
            try {
                if( values != null ) {
                    for( int k = 0; k< values.length; k++ ) {
                        os.write(0x1c);
                        os.write(2);
                        // DATA SET #
                        os.write(dsi.dataSetNumber);
                        dsi.encoder.encode(values[k], dsi, ctx);
                    }
                } else {
                    os.write(0x1c);
                    os.write(2);
                    // DATA SET #
                    os.write(dsi.dataSetNumber);
                    dsi.encoder.encode(null, dsi, ctx);
                }
            } catch( Exception ex ) {
                log.error("encodeRecord2DataSet: " + ex);
            }
        } else {
            log.error(dsi.name + ": no encoder - skipped");
        }
    }

    /**
     * Works in place, sorting r.dataSets first. For a known data set with an encoder and a
     * non-empty array, the first occurrence gets values[0], later occurrences are dropped and
     * values[1] onward follow it; data sets absent from props are kept. Names from props missing
     * in the record are appended at the end in map iteration order, and the result is not sorted
     * again.
     */
    public static void updateRecord2( Record r, Map props ) throws Exception
    {
        Charset cs = Charset.forName("ISO-8859-1");
        CharsetEncoder encoder = cs.newEncoder();
        encoder.onMalformedInput(CodingErrorAction.REPLACE); 
        encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

        Arrays.sort( r.dataSets, new DataSetComparator() );
        List dataSets = new ArrayList();
        Set visited = new HashSet();
        for( int j = 0;  j < r.dataSets.length; j++ ) {
            DataSet ds = r.dataSets[j];
            dataSets.add(ds);
            DataSetInfo dsi = getDataSetInfo( ds.recordNumber, ds.dataSetNumber);
            // as in toRecord2, a data set without an encoder is not written from props
            if( dsi != null && dsi.encoder != null ) {
                String[] values = (String[]) props.get(dsi.name);
                if( values != null && values.length > 0 ) {
                    visited.add(dsi.name);
                    // Example: three keywords in the record and props keywords {"a","b"} leave one
                    // keyword "a" followed by a new one "b".
                    while( j + 1 < r.dataSets.length &&
                           ds.dataSetNumber == r.dataSets[j+1].dataSetNumber &&
                           ds.recordNumber == r.dataSets[j+1].recordNumber ) {
                        j++;
                    }
                    // A null result leaves data null, which Record.encode skips.
                    ds.data = dsi.encoder.toByteArray(values[0], dsi, encoder);
                    for( int k = 1; k < values.length; k++ ) {
                        dataSets.add( 
                           new DataSet( dsi.recordNumber, 
                                        dsi.dataSetNumber,
                                        dsi.encoder.toByteArray(values[k], dsi, encoder))); 
                    }
                }

            }
        }
        // Names unknown to nameToDsi, without an encoder or with an empty array add nothing.
        for( Iterator it = props.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            String name = (String)entry.getKey();
            if( !visited.contains(name) ) {
                DataSetInfo dsi = (DataSetInfo)nameToDsi.get(name);
                if( dsi != null && dsi.encoder != null ) {
                    String[] values = (String[])entry.getValue();
                    if( values != null && values.length > 0 ) {
                        for( int k = 0; k < values.length; k++ ) {
                            dataSets.add( 
                               new DataSet( dsi.recordNumber, 
                                            dsi.dataSetNumber,
                                            dsi.encoder.toByteArray(values[k], dsi, encoder))); 
                        }
                    }
                }
            }
        }
        r.dataSets = (DataSet[])dataSets.toArray(new DataSet[dataSets.size()]);
    }
   
}
