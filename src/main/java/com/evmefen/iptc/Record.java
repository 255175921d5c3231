/*
 * Holds one IIM record as a record number and an array of data sets and writes it back to bytes in
 * array order. Each data set with non-null data becomes a 0x1c marker, record number, data set
 * number, length field and data; data sets with null data are left out.
 */
package com.evmefen.iptc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Record
{
    public int recordNumber;
    public DataSet[] dataSets;

    public Record( int recordNumber, DataSet[] dataSets )
    {
        this.recordNumber = recordNumber;
        this.dataSets = dataSets;
    }

    public byte[] encode() throws IOException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream(  );
        encode( os );
        return os.toByteArray(  );
    }

    /**
     * Writes in the array's current order without sorting or checking repeats.
     */
    public void encode( OutputStream os ) throws IOException
    {
        for( int j = 0; j < dataSets.length; j++ )
        {
            DataSet ds = dataSets[j];
            if( ds.data != null )
            {
                os.write( 0x1c );
                os.write( recordNumber );
                // DATA SET #
                os.write( ds.dataSetNumber );
                // Lengths below 65536 use the two-byte standard form, which keeps the high bit
                // clear. Longer ones use 0x80, the count of length bytes, then the length
                // big-endian, so 70000 becomes 80 03 01 11 70.
                int n = ds.data.length;
                if( n < 65536 )
                {
                    os.write( n >> 8 );
                    os.write( n & 0xff );
                }
                else if( n < 16777216 )
                {
                    os.write( 0x80 );
                    os.write( 3 );
                    os.write( n >> 16 );
                    os.write( ( n >> 8 ) & 0xff );
                    os.write( n & 0xff );
                }
                else
                {
                    os.write( 0x80 );
                    os.write( 4 );
                    os.write( ( n >> 24 ) & 0xff );
                    os.write( ( n >> 16 ) & 0xff );
                    os.write( ( n >> 8 ) & 0xff );
                    os.write( n & 0xff );
                }
                os.write( ds.data );
            }
        }
    }
}
