/*
 * Strict counterpart of IIMBuffer.getApplicationRecord: reads the first len bytes as IIM data sets
 * and collects the record 2 ones into a Record, but throws IIMException instead of stopping
 * quietly. BAD_MARKER reports any byte other than 0x1c where a data set should start, a zero byte
 * included, and EOF reports a header, length field or data running past len, each with the current
 * read offset.
 */
package com.evmefen.iptc;

import java.util.ArrayList;

public class IptcUtil
{
    public static Record getApplicationRecord(byte[] buf, int len) throws IIMException
    {
        ArrayList dataSets = new ArrayList(  );

        int pos = 0;
        while( pos < len ) {
            if( buf[pos] != 0x1c ) {
                throw new IIMException( IIMException.BAD_MARKER, pos ); 
            }
            if( pos + 5 > len ) {
                throw new IIMException( IIMException.EOF, pos );
            }
            // Signed read: record numbers of 128 and above come out negative and are skipped.
            int recordNumber = buf[pos + 1];
            int dataSetNumber = buf[pos + 2] & 0xff;

            boolean hasHighBit = ( buf[pos + 3] & 0x80 ) != 0;
            int count;
            if( !hasHighBit )
            {
                count = ( ( buf[pos + 3] << 8 ) | buf[pos + 4] & 0xff );
                pos += 5;
            }
            else
            {
                int lengthLength = ( ( buf[pos + 3] & 0x7f ) << 8 ) | ( buf[pos + 4] & 0xff );
                // The length field spans pos + 5 to pos + 4 + lengthLength, and all of it must lie
                // below len.
                if( pos + 5 >= len || lengthLength > len - pos - 5 ) {
                    throw new IIMException( IIMException.EOF, pos );
                }
                count = buf[pos + 5] & 0xff;
                for( int j = 1; j < lengthLength; j++ )
                {
                    count = ( count << 8 ) + ( buf[pos + 5 + j] & 0xff );
                }
                pos += 5 + lengthLength;
            }

            // A negative count comes from a length field too wide for int.
            if( count < 0 || count > len - pos ) {
                throw new IIMException( IIMException.EOF, pos );
            }

            // Unlike IIMBuffer, empty record 2 data sets are kept.
            if( recordNumber == 2 )
            {
                byte[] data = new byte[count];
                System.arraycopy( buf, pos, data, 0, count );
                dataSets.add( new DataSet( recordNumber, dataSetNumber, data ) );
            }
            else if( recordNumber > 2 )
            {
                // Any record above 2 ends parsing; records below 2 are skipped over.
                break;
            }
            pos += count;
        }
        return new Record( 2, (DataSet[])dataSets.toArray( new DataSet[0] ) );
    }
}
