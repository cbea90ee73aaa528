package seltevo.billing.module.common;

import javax.swing.JTextField;

/**
 * Поле ввода IPv4-адреса.
 */
public class IPField
    extends JTextField
{
    public IPField()
    {
        super( 15 );
        setText( "0.0.0.0" );
    }

    public IPField( String ip )
    {
        super( 15 );
        setIP( ip );
    }

    public void setIP( String ip )
    {
        setText( ip != null ? ip.trim() : "" );
    }

    /** Адрес в виде текста a.b.c.d. */
    public String getIP()
    {
        return getText().trim();
    }

    /** Адрес в виде числа (0, если адрес введен неверно). */
    public long getIPValue()
    {
        String[] parts = getIP().split( "\\." );
        if( parts.length != 4 )
        {
            return 0;
        }
        long result = 0;
        try
        {
            for( String part : parts )
            {
                int octet = Integer.parseInt( part.trim() );
                if( octet < 0 || octet > 255 )
                {
                    return 0;
                }
                result = (result << 8) | octet;
            }
        }
        catch( NumberFormatException ex )
        {
            return 0;
        }
        return result;
    }

    public boolean isValidIP()
    {
        return getIP().matches( "(\\d{1,3}\\.){3}\\d{1,3}" ) && (getIPValue() != 0 || "0.0.0.0".equals( getIP() ));
    }
}
