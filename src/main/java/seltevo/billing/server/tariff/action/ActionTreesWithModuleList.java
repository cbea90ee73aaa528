/*
 * Lists the tariff trees linked to the current module in module_tariff_tree, returning one item
 * per tree id and tariff plan title.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Получение списка тарифных деревьев,
 * привязанных к переданному модулю
 *
 */
public class ActionTreesWithModuleList extends ActionBase
{
    @Override
    public void doAction() throws Exception {
        // The list element is added before the mid check, so an invalid mid fails after the
        // response already holds an empty list.
        Element list = createElement( rootNode, "list" );

        int mid = this.mid;
        if( mid <= 0 )
            throw new BGIllegalArgumentException();

        // The inner joins drop trees with no tariff_plan row, DISTINCT collapses repeated id/title
        // pairs, and the rows come back sorted by plan title.
        String query = "SELECT DISTINCT tariff_tree.id, tariff_plan.title FROM module_tariff_tree INNER JOIN tariff_tree ON module_tariff_tree.tree_id=tariff_tree.id INNER JOIN tariff_plan ON tariff_tree.id=tariff_plan.tree_id WHERE module_tariff_tree.mid=? ORDER BY tariff_plan.title";
        try (PreparedStatement ps = con.prepareStatement( query )) {

            ps.setInt( 1, mid );

            ResultSet rs = ps.executeQuery();
            while( rs.next() )
                addListItem( list, rs.getString( 1 ), rs.getString( 2 ) );
            rs.close();
        }
    }
}
