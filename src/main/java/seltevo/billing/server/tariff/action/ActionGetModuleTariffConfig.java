/*
 * Writes the raw tariff configuration bytes of the module named by moduleName straight to the HTTP
 * response found in the request attribute "response", outside the usual XML result.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import jakarta.servlet.http.HttpServletResponse;

public class ActionGetModuleTariffConfig
        extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        String module = getParameter("moduleName", null);
        // Without a module name nothing is written.
        if (module != null)
        {
            TariffTreeBuilder ttb = new TariffTreeBuilder(con);
            HttpServletResponse response = (HttpServletResponse) this.request
                    .getAttribute("response");
            try
            {
                byte[] data = ttb.getModuleTariffConfig(module);
                // A null configuration writes nothing and leaves the response body empty.
                if (data != null)
                {
                    response.getOutputStream().write(data);
                }
            }
            catch (Exception ex)
            {
                // Errors while reading or writing are only printed, so the action still completes
                // normally.
                ex.printStackTrace();
            }
        }
    }
}
