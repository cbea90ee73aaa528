/*
 * Removes the given group numbers from every contract that has them. Contract groups are stored as
 * bits of the gr column.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Удаление группы договоров
 */
@Deprecated
public class ActionDeleteContractGroup
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        String groups = getParameter( "groups" );

        if( Utils.isEmptyString( groups ) )
            throw new BGIllegalArgumentException();

        // For group n, the update flips bit n only in rows where that bit is set, so it can only
        // clear the bit. For example, gr=5 (bits 0 and 2) with group 2 becomes 1.
        PreparedStatement ps = con.prepareStatement( "UPDATE contract SET gr=gr^(1<<?) WHERE (gr&(1<<?))>0" );

        // Utils.toIntegerList parses the groups parameter, and each group runs its own update
        // through the one prepared statement.
        for( Integer gr : Utils.toIntegerList( groups ) )
        {
            ps.setInt(1, gr );
            ps.setInt(2, gr );
            ps.executeUpdate();
        }

        ps.close();
    }
}
