/*
 * Builds an "objects" list for the contract in cid. It adds one item per object row, keyed by
 * object id with the object title as text, and under each item it adds one "address" item per
 * stored address value.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

public class ActionAddressParamValueList extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        Element list = createElement(rootNode, "objects");

        // The outer query picks the contract's objects, and the inner statement below is prepared
        // once and rebound for each object row.
        PreparedStatement ps = con.prepareStatement(
                "SELECT id, title " +
                        "FROM object " +
                        "WHERE cid=?");

        PreparedStatement addrPS = con.prepareStatement(
                "SELECT param_id, address " +
                        "FROM object_param_value_address " +
                        "WHERE object_id=?");

        ps.setInt(1, cid);

        ResultSet rs = ps.executeQuery();

        while (rs.next())
        {
            int id = rs.getInt(1);

            Element object = addListItem(list, "object", String.valueOf(id), rs.getString(2));

            // Rebinding reuses the single prepared address statement for every object instead of
            // preparing a new one per row.
            addrPS.setInt(1, id);

            ResultSet rs2 = addrPS.executeQuery();

            while (rs2.next())
            {
                // Each child is keyed by param_id with the address as text, so an object with no
                // address rows still appears, just without children.
                addListItem(object, "address", rs2.getString(1), rs2.getString(2));
            }
        }

        ps.close();
        addrPS.close();
    }
}
