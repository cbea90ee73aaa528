package ru.seltevo.bgbilling.server.util.exslt;

import seltevo.billing.common.SummaToString;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Functions exposed to XSLT. Counters live per instance.
 */
public class BGXsltFunctions
{
    private Map<String, BigDecimal> values = new HashMap();

    public void counterSet( String name, String value )
    {
        // The value is rounded to 2 places, half up, so "1.005" becomes 1.01. Zero is passed as
        // the parse default.
        values.put( name, Utils.parseBigDecimal( value, BigDecimal.ZERO ).setScale( 2, RoundingMode.HALF_UP ) );
    }

    public String counterGet( String name )
    {
        // A missing counter reads "0". toPlainString avoids exponent notation.
        return Optional.ofNullable( values.get( name ) ).orElse( BigDecimal.ZERO ).toPlainString();
    }

    public void counterAdd( String name, String value )
    {
        BigDecimal currentValue = values.get( name );
        if( currentValue == null )
        {
            // Starting at 0.00 keeps the sum at scale 2. For example, adding "1.234" then "2.5"
            // gives 1.23 + 2.50 = 3.73.
            currentValue = BigDecimal.ZERO.setScale( 2 );
        }

        currentValue = currentValue.add( Utils.parseBigDecimal( value, BigDecimal.ZERO ).setScale( 2, RoundingMode.HALF_UP ) );
        values.put( name, currentValue );
    }

    public String configValueGet( int moduleId, String name )
    {
        // Module 0 reads the kernel setup, and other ids read that module's setup. A missing key
        // gives "".
        if( moduleId == 0 )
        {
            return Setup.getSetup().get( name, "" );
        }
        return Setup.getSetup().getModuleSetup( moduleId ).get( name, "" );
    }

    /**
     * The query text is run as given. Rows become "row" children of a "data" element. Exceptions
     * propagate, unlike in SQLQuery.select.
     */
    public Element sqlSelect( String query )
        throws Exception
    {
        Element result = null;
        Document doc = XMLUtils.newDocument();
        try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
        {
            result = doc.createElement( "data" );
            doc.appendChild( result );
            try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( query ); )
            {
                ServerUtils.resultSetToXML( rs, result, "row" );
            }
        }
        return result;
    }

    /**
     * Преобразует сумму в строку прописью.
     * 
     * @param summa
     *            Значение суммы, конвертируемое в символьное.
     * @return Возвращает сконвертированную строку
     */
    public String summaToString( String summa )
    {
        return summaToString( summa, false );
    }

    /**
     * Преобразует сумму в строку прописью.
     * 
     * @param summa
     *            Значение суммы, конвертируемое в символьное.
     * @param firstUpperCase
     *            Флаг выставляет первый символ строки к верхнему регистру
     * @return Возвращает сконвертированную строку
     */
    public final String summaToString( String summa, boolean firstUpperCase )
    {
        return summaToString( summa, firstUpperCase, false );
    }

    /**
     * Преобразует сумму в строку прописью.
     * 
     * @param summa
     *            Значение суммы, конвертируемое в символьное.
     * @param firstUpperCase
     *            Флаг выставляет первый символ строки к верхнему регистру
     * @param hideZero
     *            Флаг заставляет не показывать исходную сумму, если она нулевая.
     * @return Возвращает сконвертированную строку
     */
    public final String summaToString( String summa, boolean firstUpperCase, boolean hideZero )
    {
        return SummaToString.summaToString( summa, firstUpperCase, hideZero );
    }
}
