/*
 * Wraps a configuration editor pane in a scroll pane that fills the panel; callers put text in
 * with setConfigText and read it back with getConfigText.
 */
package seltevo.billing.module.admin.bgsecure;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;

public class ConfigPanel extends BGPanel
{
    private BGConfigEditorPane configData = new BGConfigEditorPane();

    public ConfigPanel()
    {
        // Layout errors are shown in a dialog rather than thrown from the constructor.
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
    {
        setLayout(new GridBagLayout());
        add(new JScrollPane(configData), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    }

    public void setConfigText(String config)
    {
        configData.setText(config);
    }

    public String getConfigText()
    {
        // Trimmed, so leading and trailing blank lines or spaces are not returned.
        return configData.getText().trim();
    }
}
