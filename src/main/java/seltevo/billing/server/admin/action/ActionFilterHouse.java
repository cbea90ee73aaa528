/*
 * Lists houses for a picker. Optional city, quarter and street filters are applied in SQL, and an
 * optional house-text filter is applied in Java to each row. Each item's title is the street title
 * followed by the house number and fraction, ordered by street and then house number.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

public class ActionFilterHouse
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        Element list = createElement( rootNode, "list" );

        int city = getIntParameter( "city", 0 );
        int quarter = getIntParameter( "quarter", 0 );
        int street = getIntParameter( "street", 0 );
        // The text filter is lowercased here and compared with the lowercased house label, so
        // matching ignores case.
        String houseFrac = getParameter( "house_frac", "" ).toLowerCase();

        StringBuffer query = new StringBuffer();
        query.append( "SELECT t1.*, t2.title FROM address_house AS t1 " );
        query.append( "LEFT JOIN address_street AS t2 ON t2.id=t1.streetid " );
        // The WHERE clause repeats the join condition, so houses without a matching street are
        // dropped even though the join is a LEFT JOIN.
        query.append( "WHERE t1.streetid=t2.id " );

        // Each filter is added only when its id is positive, and a missing parameter defaults to
        // 0, which adds nothing.
        if( city > 0 ) {
            query.append( " AND t2.cityid=" );
            query.append( city );
        }

        if( quarter > 0 ) {
            query.append( " AND t1.quarterid=" );
            query.append( quarter );
        }

        if( street > 0 ) {
            query.append( " AND t1.streetid=" );
            query.append( street );
        }

        query.append( " ORDER BY t1.streetid, t1.house" );
        PreparedStatement ps = con.prepareStatement( query.toString() );
        ResultSet rs = ps.executeQuery();

        String house = null;
        String frac = null;
        String streetTitle = null;

        while( rs.next() )
        {
            house = rs.getString( "t1.house" );
            frac = rs.getString( "t1.frac" );
            streetTitle = rs.getString( "t2.title" );

            if( Utils.notEmptyString( frac ) )
            {
                // A fraction that starts with a digit gets a slash before it. For example, house
                // 10 with frac 2 becomes 10/2, while frac A gives 10A.
                if (Character.isDigit( frac.charAt( 0 ) ) ) {
                    house += "/";
                }
                house += frac;
            }

            // Rows whose composed label does not contain the filter text are skipped. For example,
            // filter 10/ matches 10/2 but not 10A.
            if( !houseFrac.isEmpty() && house.toLowerCase().indexOf( houseFrac ) <= -1 )
                continue;

            // The item id is the house row id, and the house attribute repeats the composed label
            // without the street.
            Element elemList = addListItem( list, rs.getString( "id" ), streetTitle + ", " + house );
            elemList.setAttribute( "house", house );
        }
        rs.close();
        ps.close();

    }
}
