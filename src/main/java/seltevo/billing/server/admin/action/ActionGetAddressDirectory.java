/*
 * Returns one kind of address directory, chosen by matching the mode parameter against
 * AddressEntityType codes, as item elements under a directory element. An unknown mode returns
 * with the directory element left empty. Cities are also written as table/data rows. Streets,
 * areas and quarters can be narrowed to one city. Houses are listed only when an area, street or
 * quarter id is given. The queried table name comes from the matched entity type, while the street
 * and area joins use the CITY type's table.
 */
package seltevo.billing.server.admin.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityType;

/**
 * get address directory
 *
 */

public class ActionGetAddressDirectory
    extends ActionDirectoryBase
{
    @Override
    public void doAction() throws Exception
    {
        // The directory element is created before the mode check, so the response always contains
        // it, even when the mode is unknown.
        Element directory = createElement(rootNode, "directory");

        int mode = getIntParameter("mode", -1);
        int cityId = getIntParameter("city", -1);
        // The optional is empty when no entity type has this code, and table is then null.
        String table = AddressEntityType.getAddressEntityTypeByCode( mode ).map( m -> m.getTableName() ).orElse(null);
        if (table == null)
        {
            return;
        }
        String cityTable = AddressEntityType.CITY.getTableName();

        //Справочник городов
        if(mode == AddressEntityType.CITY.getCode())
        {
            // The row with id 0 is excluded. The left join keeps cities that have no country, and
            // their country columns are then null.
            String query = "SELECT city.id, city.title, city.pos, country.id, country.title "
                    + "FROM " + table + " AS city "
                    + "LEFT JOIN address_country AS country ON city.country_id=country.id WHERE city.id!=0 "
                    + "ORDER BY city.pos, city.title";

            PreparedStatement ps = con.prepareStatement(query);

            ResultSet rs = ps.executeQuery();

            Element tableEl = createElement(rootNode, "table");
            Element dataEl = createElement(tableEl, "data");

            while(rs.next())
            {
                Element row = createElement(dataEl, "row");

                // The attribute names do not follow column order: f0 is the id, f1 the position,
                // f2 the title, f3 the country title and f4 the country id.
                row.setAttribute("f0", rs.getString(1));    //id
                row.setAttribute("f2", rs.getString(2));    //title
                row.setAttribute("f1", rs.getString(3));   //position
                row.setAttribute("f3", rs.getString(5));
                row.setAttribute("f4", rs.getString(4));

                Element item = createElement(directory, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
            }
            rs.close();
            ps.close();
        }
        //Справочник улиц
        else if(mode == AddressEntityType.STREET.getCode())
        {
            // The left join keeps streets whose city row is missing, and city_name is then null.
            String query = "SELECT a.id, a.title, a.p_index, a.cityid, b.title FROM "
                    + table + " AS a LEFT JOIN " + cityTable
                    + " AS b ON a.cityid=b.id "
                    + "WHERE a.id!=0 ";
            // Only a positive city id adds a filter; the default -1 lists streets of every city.
            if(cityId > 0)
                query += " AND a.cityid=" + cityId;
            query += " ORDER BY a.title";

            PreparedStatement ps = con.prepareStatement(query);

            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                Element item = createElement(directory, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
                item.setAttribute("index", rs.getString(3));
                item.setAttribute("cityid", rs.getString(4));
                item.setAttribute("city_name", rs.getString(5));
            }
            rs.close();
            ps.close();
        }
        else if(mode == AddressEntityType.AREA.getCode())
        {
            String query = "SELECT a.id, a.title, a.cityid, b.title FROM "
                + table + " AS a LEFT JOIN " + cityTable
                + " AS b ON a.cityid=b.id "
                + "WHERE a.id!=0 ";
            if(cityId > 0)
                query += " AND a.cityid=" + cityId;
            query += " ORDER BY a.title";

            PreparedStatement ps = con.prepareStatement(query);

            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                Element item = createElement(directory, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
                item.setAttribute("cityid", rs.getString(3));
                item.setAttribute("city_name", rs.getString(4));
            }
            rs.close();
            ps.close();
        }
        else if(mode == AddressEntityType.QUARTER.getCode())
        {
            // The grouped quarter listing runs only when setup has a non-blank value for this key
            // and the register_group table exists; otherwise the plain listing below is used.
            if(Utils.notBlankString(setup.get("ufanet", null)) && ServerUtils.tableExists(con, "register_group"))
            {
                String query = "SELECT quarter.id, quarter.title, quarter.gid,quarter.cityid, gr.title as group_title FROM "
                        + table + " as quarter LEFT JOIN register_group as gr ON quarter.gid=gr.id WHERE quarter.id!=0 ";
                if(cityId > 0)
                    query += " AND cityid="+cityId;
                query += " ORDER BY title";

                PreparedStatement ps = con.prepareStatement(query);

                ResultSet rs = ps.executeQuery();
                while(rs.next())
                {
                    Element item = createElement(directory, "item");
                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("title", rs.getString(2));
                    // getInt turns a NULL gid or cityid into "0" in the output.
                    item.setAttribute("gid", String.valueOf(rs.getInt(3)));
                    item.setAttribute("cityid", String.valueOf(rs.getInt(4)));
                    item.setAttribute("group_title", rs.getString(5));
                }
                rs.close();
                ps.close();
            }
            else
            {
                // Unlike the other branches, this query neither excludes id 0 nor joins the city.
                String query = "SELECT id, title, cityid FROM " + table;
                if(cityId > 0)
                    query += " WHERE cityid=" + cityId;
                query += " ORDER BY title";

                PreparedStatement ps = con.prepareStatement(query);

                ResultSet rs = ps.executeQuery();
                while(rs.next())
                {
                    Element item = createElement(directory, "item");
                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("title", rs.getString(2));
                    item.setAttribute("cityid", String.valueOf(rs.getInt(3)));
                }
                rs.close();
                ps.close();
            }

        }
        else if(mode == AddressEntityType.HOUSE.getCode())
        {
            int areaId = getIntParameter("area", -1);
            int streetId = getIntParameter("street", -1);
            int quarterId = getIntParameter("quarter", -1);

            // Without any filter no house items are written, so the whole house table is never
            // returned.
            if(areaId > 0 || streetId > 0 || quarterId > 0)
            {
                // "WHERE true" lets every optional filter begin with AND. With area 0, street 5
                // and quarter 9, streetid gets placeholder 1 and quarterid gets placeholder 2.
                String query = "SELECT h.id, concat( h.house, h.frac ) "	+
                        "FROM address_house AS h "	+
                        "WHERE true"
                        + (areaId>0?" AND h.areaid=?":"")
                        + (streetId>0?" AND h.streetid=?":"")
                        + (quarterId>0?" AND h.quarterid=?":"")
                        + " ORDER BY h.house, h.frac";
                PreparedStatement ps = con.prepareStatement( query );
                // The index advances only for clauses that were appended, in the same order as in
                // the query text.
                int index = 1;
                if(areaId>0) ps.setInt(index++, areaId);
                if(streetId>0) ps.setInt(index++, streetId);
                if(quarterId>0) ps.setInt(index++, quarterId);

                try (ResultSet rs = ps.executeQuery())
                {
                    while( rs.next() )
                    {
                        Element item = createElement(directory, "item");
                        item.setAttribute("id", rs.getString(1));
                        item.setAttribute("title", rs.getString(2));
                    }
                }
                ps.close();
            }
        }
    }
}
