/*
 * Publishes a fixed catalogue of six load reports. Each becomes an item under a single reports
 * element, and its id joins a parameters class name and a report action with a bar.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ActionReportsList extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        addReport( "по загрузке по дням по группам", "seltevo.billing.module.services.call.Report_1Params", "Report1" );
        addReport( "по загрузке по группам за период", "seltevo.billing.module.services.call.Report_4Params", "Report4" );
        addReport( "по загрузке по дням по пулам", "seltevo.billing.module.services.call.Report_2Params", "Report2" );
        addReport( "по загрузке по пулам за период", "seltevo.billing.module.services.call.Report_3Params", "Report3" );
        addReport( "по средней загрузке пулов по времени суток", "seltevo.billing.module.services.call.Report_5Params", "Report5"  );
        addReport( "по средней наработке групп по времени суток", "seltevo.billing.module.services.call.Report_6Params", "Report6"  );
    }
    
    protected void addReport( String title, String paramsClass, String action )
    {
        Element reports = null;

        // The reports element is looked up on every call and created only when missing, so
        // repeated addReport calls share one container; getElementsByTagName searches all
        // descendants of the root.
        NodeList list = rootNode.getElementsByTagName( "reports" );
        if( list.getLength() > 0 ){
            reports = (Element) list.item( 0 );
        }
        else{
            reports = createElement( rootNode, "reports" );
        }

        Element item = createElement( reports, "item" );
        item.setAttribute( "title", title );
        // For the first report the id is
        // seltevo.billing.module.services.call.Report_1Params|Report1.
        item.setAttribute( "id", paramsClass + "|" + action );
    }
}
