/*
 * Routes kernel contract events to the application modules a contract uses. Unless the setup key
 * no.event.process is set, the constructor registers this object for seven event types. It also
 * adds one ContractDeleteEvent listener per cached module, registered with that module's id.
 * notify builds a set of module ids, asks the module cache for those modules in process order, and
 * calls moduleAction on each in turn with the shared listener context. Before that, a close event
 * that is not a check moves contract object end dates back to the close date on the context's
 * connection.
 */
package ru.seltevo.bgbilling.kernel.event.processors;

import seltevo.billing.server.ApplicationModule;

import java.sql.Connection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ContractObjectDao;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntimeMap;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.CommonEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCloseEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCreateEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractSerializeEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWrapEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ObjectMoveEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

public class CommonKernelEventProcessor
    extends BGLogger
    implements EventListener<LocalEvent>
{
    /**
     * Singleton cache, also used by the per-module delete listeners, that lists modules and
     * resolves each module's ApplicationModule by name.
     */
    private ModuleCache moduleCache;

    public CommonKernelEventProcessor(final Setup setup)
        throws BGException
    {
        super();

        moduleCache = ModuleCache.getInstance();

        EventProcessor eventProcessor = EventProcessor.getInstance();

        // Any non-null value for no.event.process skips every registration, leaving an object that
        // receives no events.
        if( setup.get("no.event.process", null) == null )
        {
            eventProcessor.addListener(this, CommonEvent.class);
            eventProcessor.addListener(this, ContractCloseEvent.class);
            eventProcessor.addListener(this, ContractCreateEvent.class);
            // Registered with 0 and null as extra arguments; the per-module delete listeners below
            // pass the module id in that same position.
            eventProcessor.addListener(this, ContractDeleteEvent.class, 0, null);
            eventProcessor.addListener(this, ContractSerializeEvent.class);
            eventProcessor.addListener(this, ContractWrapEvent.class);
            eventProcessor.addListener(this, ObjectMoveEvent.class);

            // The loop runs once, so only modules known to the cache at construction get a delete
            // listener. Each listener resolves its ApplicationModule by name on every event, skips
            // the module if there is none, and wraps any exception in BGException.
            for (final BGModule module : moduleCache.getModulesList()) {
                eventProcessor.addListener(new EventListener<ContractDeleteEvent>() {
                    @Override
                    public void notify(ContractDeleteEvent event, EventListenerContext ctx) throws BGException {
                        try {
                            ApplicationModule applicationModule = moduleCache.getApplicationModule(module.getName());
                            if (applicationModule != null) {
                                applicationModule.moduleAction(ctx, module.getId(), event);
                            }
                        } catch (Exception e) {
                            throw new BGException(e);
                        }
                    }
                }, ContractDeleteEvent.class, module.getId(), null);
            }
        }
    }

    @Override
    public void notify( LocalEvent event, EventListenerContext ctx) throws BGException
    {
        int contractId = event.getContractId();

        getLogger().info("Process event contractId:" + contractId + "; event:" + event.toString());

        // The object DAO below works on this context connection rather than opening one of its
        // own.
        ConnectionSet connectionSet = ctx.getConnectionSet();
        Connection con = connectionSet.getConnection();

        try
        {
            // An event carrying a positive module id is only logged; no module is called for it.
            if (event.getModuleId() > 0)
            {
                getLogger().error("Not supported event!");
            }
            else
            {
                // Starts empty, so a contract without a runtime leads to the cache being asked for
                // an empty module set.
                Set<Integer> moduleSet = new HashSet<>();
                // For a create event with isCheck set, module ids come from the contract pattern's
                // module list instead of the contract runtime.
                if (event instanceof ContractCreateEvent && ((ContractCreateEvent) event).isCheck())
                {
                    ContractPattern contractPattern = ((ContractCreateEvent) event).getPattern();

                    List<String> moduleIdStrings = contractPattern.getModuleList();
                    moduleSet = new HashSet<>();

                    for (int i = 0, size = moduleIdStrings.size(); i < size; i++)
                    {
                        String moduleIdString = moduleIdStrings.get(i);

                        // Results of 0 or below are dropped, so a pattern list of "3" and "0"
                        // gives the set {3}.
                        int moduleId = Utils.parseInt(moduleIdString, 0);
                        if (moduleId > 0)
                        {
                            moduleSet.add(moduleId);
                        }
                    }
                }
                else
                {
                    ContractRuntime contractRuntime =
                            ContractRuntimeMap.getInstance().getContractRuntime(connectionSet, contractId);

                    if (contractRuntime != null)
                    {
                        moduleSet = contractRuntime.getModuleIds();
                    }
                }

                // The cache decides the order; this list fixes the order of the moduleAction calls
                // below.
                List<BGModule> moduleEventList = moduleCache.getModulesListProcessSorted(moduleSet);

                // Object end dates are changed before any module receives the close event.
                if (event instanceof ContractCloseEvent)
                {
                    ContractCloseEvent ccEvent = (ContractCloseEvent) event;
                    // A close event with isCheck set is only passed on to the modules; object
                    // dates change only when the check flag is off.
                    if (!ccEvent.isCheck())
                    {
                        try (ContractObjectDao contractObjectDao = new ContractObjectDao(con, 0))
                        {
                            List<ContractObject> objectList = contractObjectDao.list(event.getContractId());
                            Date closeDate = ccEvent.getDate();

                            for (ContractObject contractObject : objectList)
                            {
                                // Objects that already end on or before the close date keep their
                                // end date; open-ended or later-ending ones get the close date.
                                if (contractObject.getDateTo() != null && !contractObject.getDateTo().after(closeDate)) continue;

                                contractObject.setDateTo(closeDate);
                                // Each object is saved on its own; objects skipped by the date
                                // test are not written at all.
                                contractObjectDao.update(contractObject);
                            }
                        }
                    }
                }

                for (BGModule module : moduleEventList)
                {
                    // Null entries in the cache's list are skipped, as are modules with no
                    // ApplicationModule.
                    if (module != null)
                    {
                        ApplicationModule applicationModule = moduleCache.getApplicationModule(module.getName());
                        if (applicationModule != null)
                        {
                            applicationModule.moduleAction(ctx, module.getId(), event);
                        }
                    }
                }
            }
        }
        catch( Exception ex )
        {
            // Every exception, a BGException from a module included, is logged and wrapped again,
            // so one failing module stops the calls to the modules after it.
            logError(ex);
            throw new BGException(ex);
        }
    }
}
