/*
 * Keeps a process-wide map from module keys to the actions each module exposes. Action definitions
 * come from XML files in the actions directory. They are merged with optional .custom.xml
 * overrides and with action expressions stored in the database, giving one ModuleInfo per file
 * name. reload then pairs each ModuleInfo with the kernel, a plugin or the installed module
 * instances, and publishes the result through volatile fields. A listener on ModulesChangedEvent
 * re-reads the files when the event asks for it and always reruns reload.
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionExpressionData;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.ActionExpressionDataDao;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ModuleActionMap
{
    private static final Logger logger = LogManager.getLogger();
    
    /**
     * This field is initialised before the constructor body runs, so the reload call there already
     * sees the parsed actions. Its keys are XML file names without the extension.
     */
    private Map<String, ModuleInfo> moduleInfoMap = loadModulesActions();
    private volatile Module kernelModule;
    /**
     * Keys are "0" for the kernel, "p" plus the plugin UID for plugins, and the numeric module id
     * otherwise. The map is replaced whole, never edited in place.
     */
    private volatile Map<String, Module> moduleMap;
    private volatile List<Module> moduleList;
    
    static final class Module 
    {
        final String title;
        final ModuleInfo moduleInfo;
        
        public Module( String title, ModuleInfo moduleInfo)
        {
            this.title = title;
            this.moduleInfo = moduleInfo;            
        }
    }
    
    /**
     * The listener is registered before the first load. If registration fails, the error is only
     * logged, and the map is still loaded once here.
     */
    ModuleActionMap()
    {
        try
        {
            EventProcessor.getInstance().addListener( new EventListener<ModulesChangedEvent>()
            {
                @Override
                public void notify( ModulesChangedEvent e, EventListenerContext ctx)
                    throws BGException
                {
                    if( e.isNeedReloadActionsXml())
                    {
                        synchronized( this)
                        {
                            // Clearing before reassigning also empties the old map held by any
                            // caller that kept it from getModuleInfoMap.
                            moduleInfoMap.clear();
                            moduleInfoMap = loadModulesActions();
                        }
                    }
                    reload();
                }
                
            }, ModulesChangedEvent.class);
        }
        catch( BGException ex)
        {
            logger.error( ex.getMessage(), ex);
        }
        reload();
    }
    
    /**
     * Holder idiom: the instance is built on the first call to getInstance, and class
     * initialisation makes that happen only once.
     */
    static class InstanceHolder
    {
        static ModuleActionMap instance = new ModuleActionMap();
    }
    
    public static ModuleActionMap getInstance()
    {
        return InstanceHolder.instance;
    }

    Module getModule( String moduleId)
    {
        return moduleMap.get( moduleId);
    }
    
    Module getKernel()
    {
        return kernelModule;
    }
    
    List<Module> getModuleList()
    {
        return moduleList;
    }
    
    Map<String, ModuleInfo> getModuleInfoMap()
    {
        return moduleInfoMap;
    }

    /**
     * The numeric id is looked up as its decimal string, and an unknown module gives null.
     */
    public ModuleAction getModuleAction( String moduleId, int id)
    {
        Module module = moduleMap.get( moduleId);
        if( module == null)
            return null;
        return module.moduleInfo.moduleActionMap.get( String.valueOf( id));
    }

    /**
     * moduleTitle is an out parameter: its first slot receives the module title. It is left
     * untouched when the module is unknown, and it must have at least one slot.
     */
    public ModuleAction getModuleAction( String moduleId, String id, String[] moduleTitle)
    {
        Module module = moduleMap.get( moduleId);
        if( module == null)
            return null;
        moduleTitle[0] = module.title;
        return module.moduleInfo.moduleActionMap.get( id);
    }

    /**
     * The new module map is built completely before it is assigned, so getModule never sees a
     * half-filled map. On any failure the error is logged and the previous maps remain.
     */
    synchronized void reload()
    {
        logger.info( "Load modules");
        try( Connection con = Setup.getSetup().getDBConnectionFromPool())
        {
            moduleMap = loadModules( con);
            kernelModule = moduleMap.get( "0");
            moduleList = new ArrayList<>( moduleMap.values());
        }
        catch( Exception ex)
        {
            logger.error( ex.getMessage(), ex);
        }         
    }
    
    private Map<String, ModuleInfo> loadModulesActions()
    {
        Map<String, ModuleInfo> result = new HashMap<>();
        try
        {
            loadModulesActions0( result);
        }
        catch( Exception ex)
        {
            logger.error( ex.getMessage(), ex);
        }
        return result;
    }

    private void loadModulesActions0( Map<String, ModuleInfo> moduleMap)
        throws Exception
    {
        logger.info( "Load module actions");
        
        // The path is relative to the process working directory; if the directory is missing, the
        // result stays empty.
        File actionsCatalog = new File( "actions");
        if( ! (actionsCatalog.exists() && actionsCatalog.isDirectory()))
        {
            logger.error( "Catalog BGBillingServer/actions not found!");
            return;
        }
        
        List<ActionExpressionData> actionExpressionDatas = new ArrayList<ActionExpressionData>();
        
        try( Connection con = Setup.getSetup().getDBConnectionFromPool())
        {
            // If the database read fails, the list stays empty and only file-based actions are
            // loaded.
            actionExpressionDatas = new ActionExpressionDataDao( con).list();
        }
        catch( Exception ex)
        {
            logger.error( ex);
        }
        
        File[] files = actionsCatalog.listFiles();
        for( File file : files)
        {
            if( file.isDirectory())
            {
                continue;
            }
            String moduleName = file.getName();
            if( ! moduleName.endsWith( ".xml"))
            {
                continue;
            }
            // Override files are not modules of their own; each is read below together with its
            // base file.
            if( moduleName.endsWith( ".custom.xml"))
            {
                continue;
            }
            // Strips the extension, so "kernel.xml" becomes module name "kernel".
            int pos = moduleName.lastIndexOf( ".");
            if( pos >= 0)
            {
                moduleName = moduleName.substring( 0, pos);
            }
            Map<String, ModuleAction> moduleActionMap = new HashMap<>();
            List<HttpAction> webActionList = new ArrayList<>();
            Map<String, List<ServiceAction>> serviceActionMap = new HashMap<>();
            
            File customFile = new File( "actions" + File.separatorChar + moduleName + ".custom.xml");
            
            Document doc = XMLUtils.parseDocument( new InputSource( new FileInputStream( file)));
            Document customDoc = customFile.exists() ? XMLUtils.parseDocument( new InputSource( new FileInputStream( customFile))) : null;
            for( Element actionElement : XMLUtils.selectElements( doc, "//action"))
            {
                try
                {
                    String id = actionElement.getAttribute( "id");
                    // Overrides are looked up only for elements with a non-blank id.
                    if( Utils.notBlankString( id))
                        updateCustomAttr( customDoc != null ? XMLUtils.selectElement( customDoc, "//action[@id=" + id + "]") : null, actionElement);
                    HttpAction action = new HttpAction( actionElement);             
                    moduleActionMap.put( action.getId(), action);
                    webActionList.add( action);
                }
                catch( Exception e)
                {
                    // A failure to build one action is logged, and only that action is skipped.
                    logger.error( e.getMessage(), e);
                }
            }

            String finalModuleName = moduleName;
            // Database expressions whose component id equals this module name are added before the
            // XML services. Within each name group they therefore come first, and an XML service
            // with the same id later replaces one in moduleActionMap.
            actionExpressionDatas.forEach( expressionData -> {
                if( expressionData.getComponentId().equals( finalModuleName ) )
                {
                    ServiceAction expressionAction = new ServiceAction( expressionData );
                    moduleActionMap.put( expressionAction.getId(), expressionAction );
                    List<ServiceAction> expressionList = serviceActionMap.get( expressionAction.name );
                    if (expressionList == null) {
                        serviceActionMap.put( expressionAction.name, expressionList = new ArrayList<ServiceAction>() );
                    }
                    expressionList.add( expressionAction );
                }
            });

            for( Element serviceElement : XMLUtils.selectElements( doc, "//service"))
            {
                try
                {
                    String id = serviceElement.getAttribute( "id");
                    if( Utils.notBlankString( id))
                        updateCustomAttr( customDoc != null ? XMLUtils.selectElement( customDoc, "//service[@id=" + id + "]") : null, serviceElement);
                    ServiceAction action = new ServiceAction( serviceElement);
                    moduleActionMap.put( action.getId(), action);
                    // Services are grouped by name; several services may share a name, and each
                    // group keeps them in file order.
                    List<ServiceAction> list = serviceActionMap.get( action.name);
                    if( list == null)
                    {
                        serviceActionMap.put( action.name, list = new ArrayList<ServiceAction>());
                    }
                    list.add( action);
                }
                catch( Exception e)
                {
                    logger.error( e.getMessage(), e);
                }
            }
            // A later file with the same module name would replace this entry.
            moduleMap.put( moduleName, new ModuleInfo( moduleActionMap, webActionList, serviceActionMap));
        }
    }

    /**
     * Copies only the non-blank name, mask, operation and title attributes from the override
     * element onto the base element. Any other attribute, and blank values, leave the base as it
     * is.
     */
    private void updateCustomAttr(Element custom, Element element)
    {
        if( custom != null)
        {
            for( String name : new String[]{"name", "mask", "operation", "title" })
            {
                String value = custom.getAttribute( name);
                if( Utils.notBlankString( value))
                {
                    element.setAttribute( name, value);
                }
            }
        }
    }

    private Map<String, Module> loadModules( Connection con)
        throws Exception
    {
        Map<String, Module> result = new HashMap<>();
        ModuleManager moduleManager = new ModuleManager( con);
        
        for( Map.Entry<String, ModuleInfo> e : moduleInfoMap.entrySet())
        {
            String moduleName = e.getKey();
            ModuleInfo moduleInfo = e.getValue();
            
            // The kernel file maps to key "0" with a fixed title.
            if( "kernel".equals( moduleName))
            {
                result.put( "0", new Module("Ядро", moduleInfo));
                continue;
            }
            
            // A plugin with this name takes precedence over installed modules and is keyed as "p"
            // plus its UID, for example "p5".
            BGPluginServer plugin = BGPluginManagerServer.getManager().getPlugin( moduleName);
            if( plugin != null)
            {
                result.put( "p" + plugin.getPluginUID(), new Module( plugin.getName(), moduleInfo));
                continue;
            }

            // Each installed instance of the module gets its own key, all sharing the same
            // ModuleInfo: ids 3 and 7 give "3" and "7". A name with no plugin and no instance is
            // left out.
            for( BGModule module : moduleManager.getModules( moduleName))
            {
                result.put( String.valueOf(module.getId()), new Module( module.getTitle(), moduleInfo));
            }
        }
        return result;
    }    
}
