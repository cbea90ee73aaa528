/*
 * Checks the module named in the checkedModule request parameter and, when FileUtils returns a
 * message, marks the response root with status error and adds that text.
 */
package seltevo.billing.server.util.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.util.FileUtils;

public class ActionTemp extends ActionBase
{

    @Override
    public void doAction() throws Exception
    {
        String mod = request.getParameter("checkedModule");
       
        String result = "";
        if (mod != null) 
        {
            result = FileUtils.getInstance().normalize1(mod);
        }        
        
        // normalize1 returns null for a licensed module, so nothing is added then.
        if (result != null)
        {                        
            rootNode.setAttribute("status", "error");
            rootNode.appendChild(rootNode.getOwnerDocument().createTextNode(result));
        }
    }
    
}
