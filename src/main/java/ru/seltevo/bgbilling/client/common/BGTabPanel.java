/*
 * A base tab that stores its id, title, icon and tooltip and an attribute map created on first
 * use. Its constructor chains its key bindings to the main frame's tabbed pane, and title and icon
 * changes are pushed to the tabbed pane once the tab is inside one. Closing records the tab in
 * ClosedTabs; getCopyTabPanel builds a new instance of the runtime class by reflection, picking a
 * constructor by the kind of panel and falling back to the (String, String) constructor.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.module.common.BGTabbedPane;
import seltevo.billing.module.services.ServiceConfig;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractEditor;
import ru.seltevo.common.client.GroupParent;

public class BGTabPanel
    extends BGPanel
    implements GroupParent, AbstractTabPanel
{
    protected String tabID      = null;
    protected String tabTitle    = null;
    protected Icon tabIcon      = null;
    protected String tabTip      = null;
    private Map<String, Object>  attributeMap  = null;

    public BGTabPanel( String tabID, String tabTitle )
    {
        this.tabID = tabID;
        this.tabTitle = tabTitle;

        // Lookups that find no binding here continue in the tabbed pane's window-wide input map
        // and its action map, so frame shortcuts also work inside the tab; the frame must exist
        // when a tab is constructed.
        this.getInputMap().setParent( BGClientBase.getFrame().getTabbedPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW) );
        this.getActionMap().setParent( BGClientBase.getFrame().getTabbedPane().getActionMap() );
    }

    @Override
    public void setTabId( String id )
    {
        this.tabID = id;
    }

    @Override
    public String getTabId()
    {
        return tabID;
    }

    @Override
    public void setTabTitle( String title )
    {
        this.tabTitle = title;
        // Before the tab is added to a pane only the field is set; once attached, the pane's tab
        // label is updated too.
        if ( getParent() != null )
            ( (BGTabbedPane)getParent() ).setTabTitle( this, title );
    }

    public void setTabIcon( Icon tabIcon )
    {
        this.tabIcon = tabIcon;
        if ( getParent() instanceof BGTabbedPane )
            ( (BGTabbedPane) getParent() ).setTabIcon( this, tabIcon );
    }

    @Override
    public String getTabTitle()
    {
        return tabTitle;
    }

    @Override
    public boolean onClosing()
    {
        // Records the tab in ClosedTabs and always allows the close.
        ClosedTabs.getInstance().put( this );

        return true;
    }

    public void onOpening()
    {
    }

    public void closeTab()
    {
        ((BGTabbedPane) getParent()).removeTab( this );
    }

    public Icon getTabIcon()
    {
        return tabIcon;
    }

    public String getTabTip()
    {
        return tabTip;
    }

    /**
     * A null key or null value is ignored, so null can never be stored; removeAttribute is the way
     * to drop a key.
     */
    public void setAttribute( String key, Object value )
    {
        if( key != null && value != null )
        {
            if( attributeMap == null )
            {
                attributeMap = new HashMap<>();
            }

            attributeMap.put( key, value );
        }
    }

    public void removeAttribute( String key )
    {
        if( key != null && attributeMap != null )
        {
            attributeMap.remove( key );
        }
    }

    public Object getAttribute( String key )
    {
        return( attributeMap != null && key != null ) ? attributeMap.get( key ) : null;
    }

    /**
     * Service config tabs are rebuilt with their module id and name and then setData is called;
     * contract editors with their contract id; other tabs with the main frame, or with no
     * arguments if that fails. Any exception shows an error dialog, and if no copy was built the
     * (String, String) constructor is tried with this tab's id and the new title. Returns null if
     * every attempt fails.
     */
    public BGTabPanel getCopyTabPanel( String tabTitle )
    {
        BGTabPanel tabPanel = null;

        try
        {
            if (this instanceof ServiceConfig) {
                tabPanel =  (BGTabPanel) getClass().getConstructor(int.class, String.class).newInstance(((ServiceConfig) this).getModuleId(), ((ServiceConfig) this).getRbName());

                ((ServiceConfig) tabPanel).setData();
            } else if (this instanceof ContractEditor) {
                tabPanel =  (BGTabPanel) getClass().getConstructor(int.class).newInstance(((ContractEditor) this).getContractId());
            } else if (this instanceof BGTabPanel) {
                try {
                    tabPanel =  (BGTabPanel) getClass().getConstructor(JFrame.class).newInstance(BGClientBase.getFrame());
                } catch (Exception e) {
                    tabPanel =  (BGTabPanel) getClass().getConstructor().newInstance();
                }
            } else {
                tabPanel =  (BGTabPanel) getClass().getConstructor().newInstance();
            }

            // The copy gets the requested title, replacing whatever its constructor set.
            tabPanel.setTabTitle( tabTitle );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }

        if( tabPanel == null )
        {
            try
            {
                tabPanel = (BGTabPanel) getClass().getConstructor(String.class, String.class).newInstance(tabID, tabTitle);
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }

        return tabPanel;
    }
}
