/*
 * Shows two error viewers, one for log-processing errors and one for periodic-process errors, as
 * tabs of a tabbed pane that fills this panel; loading and deletion are delegated to those panels.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.BGTabbedPane;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Просмотрщик ошибок
 */
public class ErrorLogViewer extends BGTabPanel
{
    public static final String TAB_ID = "errorViewer";
    
    private ErrorLogViewerPanel logPanel = new ErrorLogViewerPanel();
    private PeriodicErrorViewerPanel jobPanel = new PeriodicErrorViewerPanel();
    private BGTabbedPane tabbed;
    
    public ErrorLogViewer()
    {
        super( TAB_ID, "Журнал ошибок" );
        
        // A failure while building the layout is shown in a dialog instead of being thrown, and
        // setData still runs afterwards.
        try
        {
            jbInit();
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
        
        setData();
    }
    
    private void jbInit() throws Exception
    {
        tabbed = new BGTabbedPane();
        tabbed.add( "Ошибки обработки логов", logPanel );
        tabbed.add( "Ошибки периодических процессов", jobPanel );
        
        setLayout( new GridBagLayout() );
        add( tabbed, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }
    
    @Override
    public void setData()
    {
        // Both panels are reloaded, whichever tab is showing.
        logPanel.setData();
        jobPanel.setData();
    }
    
    /**
     * Deletion goes to the panel in the selected tab; the cast requires every tab to be a BGPanel.
     */
    @Override
    public void deleteItem()
    {
        ((BGPanel)tabbed.getSelectedComponent()).deleteItem();
    }
}
