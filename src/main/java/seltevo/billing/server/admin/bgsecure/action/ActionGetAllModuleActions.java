/*
 * Builds the XML tree of secured actions for the kernel, each loaded module and each plugin, then
 * adds a service entry for every stored action expression next to the service it refines.
 * Expression records are first grouped by component name, and fillXml creates each component's
 * section before addExtAction searches it by section id. The result is kept in static fields for
 * about a minute and shared by all instances; within that time a request gets a deep copy of the
 * cached element instead of a rebuild.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.server.ActionBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionExpressionData;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.ActionExpressionDataDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSActionUtils;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.common.XMLUtils;

public class ActionGetAllModuleActions extends ActionBase {

    /**
     * Holds the element returned by the last fillXml call, which is the one imported on cache
     * hits.
     */
    private static Element actionslElement;
    private static Date lastLoadedTime = null;

    @Override
    public void doAction() throws Exception
    {
        if(resentlyWasLoaded() && actionslElement != null){
            // importNode with deep=true copies the cached subtree into this request's document,
            // since a node from another document cannot be appended directly.
            rootNode.appendChild( rootNode.getOwnerDocument().importNode(actionslElement, true) );
            return;
        }
        // The time is set before the rebuild starts, so even a rebuild that throws restarts the
        // minute; the cache is reused only while the element is non-null.
        lastLoadedTime = new Date();

        ActionExpressionDataDao actionExpressionDataDao = new ActionExpressionDataDao(con);
        Map<String, List<ActionExpressionData>> actionExpressionDatas = new HashMap<>();
        // Groups expression records by component name, for example all records of "kernel" in one
        // list, so each section below fetches its own list with a single map lookup.
        actionExpressionDataDao.list().forEach(expressionData -> {
            String name = expressionData.getComponentId();
            List<ActionExpressionData> datas;

            if( (datas = actionExpressionDatas.get( name )) == null )
                actionExpressionDatas.put( name, datas = new ArrayList<>() );

            datas.add(expressionData);
        });

        // ядро
        actionslElement = BGSActionUtils.fillXml( rootNode, "kernel", "0", "Основной модуль" );
        // The kernel section uses id "0"; modules use their numeric id and plugins the prefix "p",
        // so the three kinds never share an id in the XPath.
        addExtAction( actionExpressionDatas.get( "kernel" ), "0" );

        // модули
        for( BGModule bgModule : ModuleCache.getInstance().getModulesList() )
        {
            String moduleId = String.valueOf( bgModule.getId() );
            actionslElement = BGSActionUtils.fillXml( rootNode, bgModule.getName(), moduleId, bgModule.getTitle() );
            addExtAction( actionExpressionDatas.get( bgModule.getName() ), moduleId );
        }

        // плагины
        for( Map.Entry<String, BGPluginServer> pluginServerEntry: BGPluginManagerServer.getManager().getPluginsMap().entrySet() )
        {
            actionslElement = BGSActionUtils.fillXml( rootNode, pluginServerEntry.getKey(),
                    "p" + pluginServerEntry.getValue().getPluginUID(), pluginServerEntry.getValue().getName() );
            addExtAction( actionExpressionDatas.get( pluginServerEntry.getKey() ), "p" + pluginServerEntry.getValue().getPluginUID() );

        }
    }

    private void addExtAction( List<ActionExpressionData> actionExpressionDatas, String id ) throws Exception {
        // The list is null when a component has no stored expressions, and then nothing is added.
        if(actionExpressionDatas != null){
            for(ActionExpressionData data : actionExpressionDatas){
                // The id goes into the XPath quoted, so it compares as a string, such as "0" or "p3".
                Element serviceElement = XMLUtils.selectElement(rootNode, "/data/actions[@id='" + id + "']//service[@id=" + data.getServiceId() + "]");
                // Records whose service is not found in the section are skipped silently.
                if(serviceElement != null){
                    Element newServiceElement = serviceElement.getOwnerDocument().createElement("service");
                    // The id joins service and record ids, so service 12 with expression record 5
                    // gives "12#5", keeping each variant distinct from the plain service.
                    newServiceElement.setAttribute("id", String.valueOf(data.getServiceId() + "#" + data.getId()));
                    newServiceElement.setAttribute("title", data.getTitle());
                    newServiceElement.setAttribute("name", data.getServiceName());
                    newServiceElement.setAttribute("operation", data.getServiceOperation());
                    newServiceElement.setAttribute("expession", data.getServiceExpression());
                    // Inserting before the base service keeps each variant in the same parent,
                    // right beside the service it refines.
                    serviceElement.getParentNode().insertBefore(newServiceElement, serviceElement);
                }
            }
        }
    }

    private boolean resentlyWasLoaded(){
        if(lastLoadedTime == null) return false;
        long diff = new Date().getTime() - lastLoadedTime.getTime();
        // toSeconds truncates, so an age of 60.9 seconds still counts as 60 and hits the cache,
        // while 61 seconds forces a rebuild.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        return (seconds <= 60);
    }

}
