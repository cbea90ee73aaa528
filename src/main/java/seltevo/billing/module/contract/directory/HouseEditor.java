/*
 * A BGPanel with no content of its own that forces the module to "admin" during init, whatever
 * module the caller passes.
 */
package seltevo.billing.module.contract.directory;

import java.awt.event.ActionListener;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;

public class HouseEditor
    extends BGPanel
    implements ActionListener
{
    @Override
    public void init(String module, int moduleID)
    {
        // Overwrites the argument, so the caller's module value never reaches super.init.
        module = "admin";
        super.init(module, moduleID);
    }

    public HouseEditor()
    {
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private void jbInit()
        throws Exception
    {

    }
}
