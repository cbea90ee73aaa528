/*
 * Runs an SQL query given by the caller on a pooled connection and returns the rows as a DOM
 * element named "data" with one "row" child per record. Failures are only logged.
 */
package ru.seltevo.bgbilling.server.util.exslt;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;

public class SQLQuery
{
    /**
     * Captured when the object is created, so an instance made before Setup.setSetup holds null.
     */
    private Setup setup = Setup.getSetup();

    public Element select( String query )
        throws Exception
    {
        Element result = null;
        Document doc = XMLUtils.newDocument();
        try( Connection con = setup.getDBConnectionFromPool() )
        {
            result = doc.createElement( "data" );
            doc.appendChild( result );
            try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( query ); )
            {
                ServerUtils.resultSetToXML( rs, result, "row" );
            }
        }
        catch( Exception e )
        {
            Logger logger = LogManager.getLogger();
            // Only the message is logged. The result is null if the connection failed, or a partly
            // filled "data" element if the failure came later.
            logger.error( "Error on query: {}\n{}", query, e.getMessage() );
        }
        return result;
    }
}
