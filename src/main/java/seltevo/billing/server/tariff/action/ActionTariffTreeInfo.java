/*
 * Reads a positive tree_id parameter and writes two attributes on the response root: the tree's
 * short reference from TariffTreeBuilder, and the parent_tree column of that tariff_tree row.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * получение короткой ссылки и id родительского дерева
 *
 */
public class ActionTariffTreeInfo extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int tree_id = getIntParameter( "tree_id", -1 );
        if( tree_id <= 0 )
            throw new BGIllegalArgumentException();

        String ref = new TariffTreeBuilder( con ).getTreeRef( tree_id );
        rootNode.setAttribute( "ref", ref );

        String query = "SELECT parent_tree FROM tariff_tree WHERE id=?";
        PreparedStatement ps = con.prepareStatement( query );
        ps.setInt( 1, tree_id );
        ResultSet rs = ps.executeQuery();

        // When no tariff_tree row has this id, the parent attribute is left off rather than set to
        // an empty value.
        if( rs.next() )
            rootNode.setAttribute( "parent", rs.getString( 1 ) );

        rs.close();
        ps.close();
    }
}
