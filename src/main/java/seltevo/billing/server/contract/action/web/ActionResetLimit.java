/*
 * When the request attribute ResetLimit is Boolean.TRUE, builds a WebRequestCounter from setup and
 * calls zeroRuestCount for cid; any other value, null included, does nothing.
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.server.WebRequestCounter;
import seltevo.billing.server.ActionBase;

public class ActionResetLimit extends ActionBase
{
   public void doAction() throws Exception
   {
      if( Boolean.TRUE.equals( request.getAttribute("ResetLimit") ) )
      {
         WebRequestCounter requestCounter = new WebRequestCounter(setup);
         requestCounter.zeroRuestCount(cid);
      }
   }
}
