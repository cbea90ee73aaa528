package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.modules.call.server.event.NasListModifiedEvent;

/**
 * Удаление NAS (кнопка удаления в CallServiceConfigNAS) вместе с его собственными конфигурациями
 * (общие, nas_id=0, остаются), затем оповещение об изменении списка NAS, как в ActionUpdateNasInfo.
 */
public class ActionDeleteNas extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int id = getIntParameter( "id", 0 );

        if( id <= 0 || mid < 0 )
        {
            throw new BGIllegalArgumentException();
        }

        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM nas_" + mid + " WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM nas_config_" + mid + " WHERE nas_id=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }

        try
        {
            EventProcessor.getInstance().publish( new NasListModifiedEvent( mid, userId.intValue() ) );
        }
        catch( BGException ex )
        {
            logError( ex );
        }
    }
}
