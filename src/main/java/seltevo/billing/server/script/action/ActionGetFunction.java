/*
 * Sends one script function to the client, either in full or as revision data only. With a
 * positive revision parameter it marshals the Revision bean from
 * FunctionManager.getRevisionProperties into the root node through JAXB. Otherwise it loads the
 * Function and writes its title, event type ids, author id, revision time and code into a function
 * element.
 */
package seltevo.billing.server.script.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.bean.Function;
import seltevo.billing.server.script.bean.FunctionManager;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.xml.JAXBUtils;

public class ActionGetFunction extends ActionBase {

    public ActionGetFunction() {
        super();
    }

    @Override
    public void doAction() throws Exception {        
        
        int id = getIntParameter("id", -1);
        // Any revision value of 1 or more selects revision-only mode. A missing parameter defaults
        // to -1, and so does 0; both load the full function.
        boolean onlyRevision = getIntParameter("revision", -1) > 0;
        
        // Id 0 is accepted; only negative or missing ids are rejected.
        if (id < 0)
            throw new BGIllegalArgumentException();
        
        FunctionManager fm = new FunctionManager(con);
        
        if (onlyRevision)
        	JAXBUtils.marshal(fm.getRevisionProperties(id), rootNode);
        else
        {
    		Function f = fm.getFunctionById(id);
        	
            // An unknown id leaves the response without a function element instead of raising an
            // error.
            if(f != null)
            {
                Element funcEl = createElement(rootNode, "function");
                
                funcEl.setAttribute("title", f.getTitle());
                // Event type ids are sent in the same moduleId_eventId form that FunctionManager
                // reads from script_function_event_type.
                funcEl.setAttribute("event_types", Utils.toString(f.getEventTypeIdList()));
                funcEl.setAttribute("userId", String.valueOf(f.getUserId()));
                funcEl.setAttribute("timeRevision", TimeUtils.format(f.getTimeRevision(), "yyyy-MM-dd HH:mm:ss"));
                
                Element code = createElement(funcEl, "code"); 
                stringToLines(code, f.getScript()); 
            }
        }
	}
}
