/*
 * Starts the contract kernel module's background work and builds its web menu. On start it
 * launches the future-task and XSL pattern workers and registers two event listeners. The first
 * applies a scheduled contract-status change when a future-task event arrives. The second rebuilds
 * a contract's comment on a separate thread when a comment-update event fires. Each listener takes
 * its own pooled connection and logs failures instead of rethrowing them. getWebMenuItems reads
 * menu items from the module's server extension XML, and setup can override their titles.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server;

import seltevo.billing.server.ModuleBase;
import seltevo.billing.server.contract.bean.CommentPatternManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractCommentUpdateEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.BGFutureTaskEvent;
import ru.seltevo.bgbilling.kernel.event.worker.BGFutureTaskWorker;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskType;
import ru.seltevo.bgbilling.kernel.task.server.bean.BGFutureTaskDao;
import ru.seltevo.bgbilling.server.WebMenu;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.oss.kernel.xsl.server.worker.XslPatterWorker;

public class Module
    extends ModuleBase
{
    @Override
    public String[] getServerPackages()
    {
        // No server packages are declared; callers get null, not an empty array.
        return null;
    }

    @Override
    public void start( Connection con, BGModule module )
        throws BGException
    {
        new BGFutureTaskWorker().start();

        new XslPatterWorker().start();

        EventProcessor.getInstance().addListener( new EventListener<BGFutureTaskEvent>()
        {
            @Override
            public void notify( BGFutureTaskEvent futureTaskEvent, EventListenerContext ctx )
                throws BGException
            {
                // Each event gets its own pooled connection, which try-with-resources closes
                // whether the task runs or fails.
                try (Connection con = Setup.getSetup().getDBConnectionFromPool())
                {
                    BGFutureTaskDao futureTaskDao = new BGFutureTaskDao( con );
                    int futureTaskId = futureTaskEvent.getFutureTask().getId();
                    // The task is reread from the database by the event's id instead of being
                    // taken from the event, so a task removed in the meantime yields null and is
                    // skipped with no marking or purging.
                    BGFutureTask futureTask = futureTaskDao.get( futureTaskId );

                    if( futureTask != null )
                    {
                        switch( futureTask.getType() )
                        {
                            case CONTRACT_STATUS:
                            {
                                // The task's data holds the ContractStatus as JSON; a malformed
                                // string throws here and lands in the catch, so the task is not
                                // marked executed.
                                ContractStatus contractStatus = ContractStatus.fromJson( new JSONObject( futureTask.getData() ) );

                                ServerContext context = (ServerContext)ServerContext.get();
                                // Applies the status to exactly one contract, the one named in the
                                // task data, over that status's own date range and comment.
                                context
                                    .newService( ContractStatusService.class, 0 )
                                    .changeContractStatus( new int[] {contractStatus.getContractId()}, 0, contractStatus.getStatus(),
                                                           contractStatus.getDateFrom(), contractStatus.getDateTo(),
                                                           contractStatus.getComment(), true );
                                // Commits the status change through the server context; the task
                                // bookkeeping below uses the separate pooled connection opened
                                // above.
                                context.commit();
                                break;
                            }
                            default:
                                break;
                        }
                        // Runs for every task found, including types the switch ignores, and marks
                        // the task EXECUTED; an exception in the status change skips this step.
                        futureTaskDao.updateStatus( BGFutureTaskType.CONTRACT_STATUS, futureTaskId, BGFutureTaskStatus.EXECUTED );
                        // Purges old contract-status tasks, passing the module's
                        // contract.status.task.period.days setting, or 365 days when it is unset.
                        futureTaskDao.deleteOld( BGFutureTaskType.CONTRACT_STATUS,
                                                 Setup.getSetup().getModuleSetup( ctx.getModuleId() )
                                                     .getInt( "contract.status.task.period.days", 365 ) );
                    }
                }
                catch( Exception ex )
                {
                    // Errors are logged and swallowed, so a failing task does not propagate out of
                    // notify to the event processor.
                    logError( ex );
                }
            }
        }, BGFutureTaskEvent.class );

        EventProcessor.getInstance().addListener( new EventListener<ContractCommentUpdateEvent>() {
            @Override
            public void notify(ContractCommentUpdateEvent event, EventListenerContext ctx) throws Exception {

                // A new thread per event lets notify return at once, so the comment rebuild runs
                // after, and alongside, whatever raised the event.
                new Thread() {
                    @Override
                    public void run() {
                        try (Connection con = Setup.getSetup().getDBConnectionFromPool()) {
                            CommentPatternManager commentPatternManager = new CommentPatternManager(con);
                            // Recomputes the comment for the event's contract on the thread's own
                            // pooled connection, which is closed when the rebuild ends.
                            commentPatternManager.updateContractComment(event.getContractId());
                        }
                        catch (Exception ex) {
                            logError(ex);
                        }
                    }
                }.start();
            }

        }, ContractCommentUpdateEvent.class);

    }

    @Override
    public List<MenuItem> getWebMenuItems( Connection con, String module, int moduleId, boolean all )
        throws Exception
    {
        // Describes this module as an installed component named by the module argument, with its
        // server package taken from this class, so that its server extensions can be looked up.
        BGInstalledModule kernel = new BGInstalledModule()
            .setType( ComponentType.MODULE ).setPackageServer( Module.class.getPackage().getName() ).setName( module );

        List<MenuItem> list = new ArrayList<MenuItem>();

        Element extension = kernel.getServerExtensionMap().get( WebMenu.class.getName() );
        if( extension != null )
        {
            ParameterMap moduleSetup = null;
            Setup setup = Setup.getSetup();
            // A moduleId of 0 reads titles from the global setup; any other id reads that module's
            // setup.
            if( moduleId == 0 )
            {
                moduleSetup = setup;
            }
            else
            {
                moduleSetup = setup.getModuleSetup( moduleId );
            }

            for( Element itemElement : XMLUtils.selectElements( extension, "item" ) )
            {
                int id = Utils.parseInt( itemElement.getAttribute( "id" ) );

                // The title comes from the setup key web.menuItem plus the id and falls back to
                // the item's titleDefault attribute; the module attribute falls back to the module
                // argument.
                MenuItem menuItem = new MenuItem().setId( id )
                    .setAction( itemElement.getAttribute( "action" ) )
                    .setTitle( moduleSetup.get( "web.menuItem" + id, itemElement.getAttribute( "titleDefault" ) ) )
                    .setModule( XMLUtils.getAttribute( itemElement, "module", module ) )
                    .setModuleId( moduleId )
                    .setIcon( itemElement.getAttribute( "icon" ) )
                    .setDescription( itemElement.getAttribute( "description" ) )
                    .setDefaultMenu( itemElement.getAttribute( "defaultMenu" ) );

                // A title of none hides the item unless all is requested: setup web.menuItem3=none
                // drops item 3 from the normal menu but keeps it when all is true.
                if( !all && "none".equals( menuItem.getTitle() ) )
                {
                    continue;
                }

                list.add( menuItem );
            }
        }

        // The list is empty when the module has no WebMenu extension.
        return list;
    }
}
