/*
 * Background task that recomputes the stored comment of every contract using one comment pattern,
 * after that pattern has changed.
 */
package seltevo.billing.server.admin.bean;

import seltevo.billing.server.contract.bean.CommentPatternManager;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.kernel.task.server.bean.RunTask;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Задача обновления комментариев договоров, соответствующих измененному шаблону комментария
 */
public class CommentUpdater
    extends RunTask
{

    private int patid;

    public CommentUpdater( int patternid )
    {
        patid = patternid;
    }

    @Override
    public String getDescription()
    {
        return "Задача обновления комментариев, соответствующих измененному шаблону комментария. Код шаблона комментария: " + patid;
    }

    @Override
    public void executeTask()
    {
        // The connection is taken before the id check so the finally block always has one to
        // close, including on the early return.
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            if( patid <= 0 )
                return;

            CommentPatternManager manager = new CommentPatternManager( con );
            List<Integer> cids = manager.getCidsByPatternId( patid );
            // Any exception stops the loop, so contracts after the failing one keep their old
            // comment; the error is only logged.
            for (Integer cid : cids) {
                manager.updateContractComment(cid);
            }
        }
        catch( Exception ex )
        {
            logError( ex );
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }
}
