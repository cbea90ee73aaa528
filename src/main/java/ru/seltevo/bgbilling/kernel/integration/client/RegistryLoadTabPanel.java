/*
 * Tabbed container with a payments register panel and a charges register panel, each built once
 * here. actionPerformed forwards to the visible tab, so shared toolbar actions reach only that
 * panel.
 */
package ru.seltevo.bgbilling.kernel.integration.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;

public class RegistryLoadTabPanel
    extends BGTabPanel
{
    /**
     * Passed to the superclass as this tab's identifier.
     */
    public static final String TAB_ID = "PaymentLoad";
    
    private JTabbedPane tab = new JTabbedPane();
    
    public RegistryLoadTabPanel() {
        super(TAB_ID, "Загрузка платежей / расходов");
        this.module = "admin.integration";
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }
    
    private void jbInit() {
        tab.addTab( "Платежи", new PaymentLoad() );
        tab.addTab( "Расходы", new ChargeLoad() );        
        
        setLayout( new GridBagLayout() );
        add( tab, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The selected tab is cast to RegistryLoad. A null component, when no tab is selected,
        // skips forwarding.
        RegistryLoad panel = (RegistryLoad)tab.getSelectedComponent();
        if(panel != null)
            panel.actionPerformed( e );
    }
}
