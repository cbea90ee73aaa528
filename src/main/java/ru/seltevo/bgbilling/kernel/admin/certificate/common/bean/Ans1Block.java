package ru.seltevo.bgbilling.kernel.admin.certificate.common.bean;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Один блок ASN.1 (BER/DER): тег, длина и содержимое. Конструктор читает из буфера ровно один
 * блок и оставляет позицию буфера сразу после него, так что блоки можно читать подряд.
 */
public class Ans1Block
{
    private static final String HEX = "0123456789ABCDEF";

    /** Класс тега: 0 - universal, 1 - application, 2 - context-specific, 3 - private. */
    private int blockClass;
    /** Номер тега (16 - SEQUENCE, 17 - SET, 6 - OBJECT IDENTIFIER, ...). */
    private int blockTagId;
    /** true - простой (primitive) блок, false - составной (constructed). */
    private boolean blockSingle;
    /** Содержимое блока без тега и длины. */
    private byte[] blockBytes;

    public Ans1Block( ByteBuffer byteBuffer )
    {
        int b = byteBuffer.get() & 0xFF;

        blockClass = (b >> 6) & 0x03;
        blockSingle = (b & 0x20) == 0;
        blockTagId = b & 0x1F;

        // длинная форма тега: номер в base-128, старший бит - признак продолжения
        if( blockTagId == 0x1F )
        {
            blockTagId = 0;
            while( byteBuffer.hasRemaining() )
            {
                b = byteBuffer.get() & 0xFF;
                blockTagId = (blockTagId << 7) | (b & 0x7F);
                if( (b & 0x80) == 0 )
                {
                    break;
                }
            }
        }

        int length = 0;

        if( byteBuffer.hasRemaining() )
        {
            b = byteBuffer.get() & 0xFF;

            if( b < 0x80 )
            {
                length = b;
            }
            else if( b == 0x80 )
            {
                // неопределённая длина: содержимое до конца буфера
                length = byteBuffer.remaining();
            }
            else
            {
                int count = b & 0x7F;
                for( int i = 0; i < count && byteBuffer.hasRemaining(); i++ )
                {
                    length = (length << 8) | (byteBuffer.get() & 0xFF);
                }
            }
        }

        if( length < 0 || length > byteBuffer.remaining() )
        {
            length = byteBuffer.remaining();
        }

        blockBytes = new byte[length];
        byteBuffer.get( blockBytes );
    }

    public int getBlockClass()
    {
        return blockClass;
    }

    public int getBlockTagId()
    {
        return blockTagId;
    }

    public boolean isBlockSingle()
    {
        return blockSingle;
    }

    public byte[] getBlockBytes()
    {
        return blockBytes;
    }

    /**
     * Значение блока в читаемом виде: OID - по имени из {@link OidMap} (или цифрами), строки -
     * текстом, числа - десятичными, составные блоки - списком вложенных значений, остальное -
     * шестнадцатеричным дампом.
     */
    @Override
    public String toString()
    {
        if( blockClass != 0 )
        {
            return blockSingle ? toHex( blockBytes ) : childrenToString();
        }

        if( !blockSingle )
        {
            return childrenToString();
        }

        switch( blockTagId )
        {
            case 1:
                return String.valueOf( blockBytes.length > 0 && blockBytes[0] != 0 );
            case 2:
                return blockBytes.length > 0 ? new BigInteger( blockBytes ).toString() : "0";
            case 5:
                return "NULL";
            case 6:
            {
                String oid = oidToString( blockBytes );
                return OidMap.oidMap.getOrDefault( oid, oid );
            }
            case 12:
                return new String( blockBytes, StandardCharsets.UTF_8 );
            case 18:
            case 19:
            case 22:
            case 23:
            case 24:
            case 26:
                return new String( blockBytes, StandardCharsets.US_ASCII );
            case 20:
                return new String( blockBytes, StandardCharsets.ISO_8859_1 );
            case 28:
                return new String( blockBytes, Charset.forName( "UTF-32BE" ) );
            case 30:
                return new String( blockBytes, StandardCharsets.UTF_16BE );
            default:
                return toHex( blockBytes );
        }
    }

    private String childrenToString()
    {
        StringBuilder result = new StringBuilder();
        ByteBuffer buffer = ByteBuffer.wrap( blockBytes );

        while( buffer.hasRemaining() )
        {
            if( result.length() > 0 )
            {
                result.append( ", " );
            }
            result.append( new Ans1Block( buffer ).toString() );
        }

        return "[" + result + "]";
    }

    private static String oidToString( byte[] bytes )
    {
        StringBuilder result = new StringBuilder();
        BigInteger value = BigInteger.ZERO;
        boolean first = true;

        for( byte b : bytes )
        {
            value = value.shiftLeft( 7 ).or( BigInteger.valueOf( b & 0x7F ) );

            if( (b & 0x80) == 0 )
            {
                if( first )
                {
                    // первый subidentifier кодирует две дуги: 40 * X + Y
                    int x = value.compareTo( BigInteger.valueOf( 80 ) ) >= 0 ? 2 : value.intValue() / 40;
                    result.append( x ).append( '.' ).append( value.subtract( BigInteger.valueOf( 40L * x ) ) );
                    first = false;
                }
                else
                {
                    result.append( '.' ).append( value );
                }
                value = BigInteger.ZERO;
            }
        }

        return result.toString();
    }

    private static String toHex( byte[] bytes )
    {
        StringBuilder result = new StringBuilder( bytes.length * 3 );

        for( int i = 0; i < bytes.length; i++ )
        {
            if( i > 0 )
            {
                result.append( ' ' );
            }
            result.append( HEX.charAt( (bytes[i] >> 4) & 0xF ) ).append( HEX.charAt( bytes[i] & 0xF ) );
        }

        return result.toString();
    }
}
