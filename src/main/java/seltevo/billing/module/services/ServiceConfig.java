/*
 * Builds a module's configuration tab from its resource bundle: each tab is a panel created by
 * reflection from the "module.tab.<id>.class" key and titled by "module.tab.<id>.title". Without a
 * "module.tab" list, ids 1, 2, 3… are tried until one is missing; with it, the listed ids are
 * reordered by the user's saved tab order. Each panel sits inside a ServiceConfigPane. Only the
 * first tab is loaded at once; the others load on first selection, tracked in settedComponents.
 * Menu actions go to the selected tab's panel, and getTab, getTabNew and selectTab find a tab by
 * its panel's class name.
 */
package seltevo.billing.module.services;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

import ru.seltevo.bgbilling.client.common.BGDraggableTabbedPane;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.GroupParent;

/**
 * Конфиг модуля
 */
public class ServiceConfig extends BGTabPanel
{
    /**
     * Tabs already loaded by the change listener; the shown code only adds to this set, so each
     * tab loads once on its first selection.
     */
    private Set<Component> settedComponents = new HashSet<>();
    private BGDraggableTabbedPane tabPane = new BGDraggableTabbedPane();
    
    /**
     * Wrapper that holds one config panel in a GridLayout and keeps its tab id.
     */
    public class ServiceConfigPane extends BGUPanel implements GroupParent
	{
		private JPanel panel;
		private String tabIndex;
		
		private ServiceConfigPane( boolean refresh, final String className, final int moduleId, final String rb_name, String tabIndex)
		{
			super(new GridLayout(), ClientContext.get());
			this.tabIndex = tabIndex;
			build();
		}
		
		private void setPanel( JPanel panel)
		{
			this.panel = panel;
			// The panel fills the wrapper; updateUI refreshes its look after the late add.
			add( panel);
			updateUI();
		}
		
		public JPanel get()
		{
			return panel;
		}

		@Override
		protected void jbInit()
		{	
		}

		public String getTabIndex()
		{
			return tabIndex;
		}
	}

    public ServiceConfig(final int moduleId, String rb_name)
    {
    	// The default tab id joins the module id, so moduleId 5 gives "module_config_5".
    	this( moduleId, rb_name, "module_config_" + moduleId);
    }
    
    public ServiceConfig(final int moduleId, String rb_name, final String tabId)
    {
    	super(tabId, "Config");

		this.setModuleId(moduleId);
		this.rb_name = rb_name;
		// The module name and title come from the bundle keys "module.id" and "module.title".
		this.module = ClientUtils.getValueFromResourceBundle(rb_name, "module.id");
		this.tabTitle = ClientUtils.getValueFromResourceBundle(rb_name, "module.title");

		// For module "m" and id 5 the key is "BGDraggableTabbedPane:m:5:" plus this class name; it
		// is set before jbInit, whose setTabs reads getUserTabOrder.
		tabPane.setKey( "BGDraggableTabbedPane:" + module + ":" + moduleId + ":" + ServiceConfig.class.getName());
		
		try
		{
			jbInit();
		}
		catch( Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
		
		// Registered after the tabs are built, so adding them during construction does not mark
		// anything as loaded.
		tabPane.addChangeListener(e -> jTabbedPane_stateChanged(e));
    }
	
    private void setTabs()
    {
		String moduleTab = ClientUtils.getValueFromResourceBundle(rb_name, "module.tab");

		if(moduleTab == null)
		{
			// addTab returns false when a title or class key is missing or reading the bundle
			// throws, which ends the loop: keys for 1 to 3 give three tabs. A panel that fails to
			// construct still counts as added, so the loop goes on.
			for( int i = 1; addTab( i == 1, String.valueOf( i)); ++i)
			{
			}
			return;
		}

		// "module.tab" is a space-separated list of tab ids.
		List<String> tabsList = Utils.toList(moduleTab, " ");

		List<String> userTabOrder = tabPane.getUserTabOrder();

		// Saved ids that are still configured come first, in saved order, and the remaining
		// configured ids follow in their own order; saved ids not in the list are dropped. With "1
		// 2 3" configured and "3 9 1" saved, the order is 3, 1, 2.
		if(userTabOrder != null)
		{
			List<String> list = new ArrayList<>();
			
			for (String tabIndex : userTabOrder)
			{
				if (tabsList.contains(tabIndex))
				{
					list.add(tabIndex);
					tabsList.remove(tabIndex);
				}
			}
			
			list.addAll(tabsList);
			tabsList = list;
		}

		// Only the first tab in the final order is loaded at once.
		boolean refresh = true;
		for( String tabIndex : tabsList)
		{
    		addTab( refresh, tabIndex);
    		refresh = false;
		}
    }
    
    private boolean addTab( boolean refresh, String tabIndex)
    {
        boolean flag = true;

		// Tab id "2" gives the keys "module.tab.2.title" and "module.tab.2.class".
		String prefix = "module.tab." + tabIndex + ".";
		
		try
        {
			String title = ClientUtils.getValueFromResourceBundle(rb_name, prefix.concat( "title") );
			String className = ClientUtils.getValueFromResourceBundle(rb_name, prefix.concat("class"));
			if( title != null && className != null)
			{
				ServiceConfigPane serviceConfigPane = new ServiceConfigPane( refresh, className, getModuleId(), rb_name, tabIndex);
				// The tab is added before the panel is built, so a panel that fails to construct
				// leaves an empty tab and an error dialog.
				tabPane.add( serviceConfigPane, title);
				try
				{
					JPanel panel;
					try
					{
						// A panel taking ClientContext gets this module's context (its module id).
						panel = (JPanel) Class.forName(className).getConstructor(ClientContext.class).newInstance(getContext());
					}
					catch( NoSuchMethodException ex)
					{
						// Panels without a ClientContext constructor are made with their
						// no-argument one.
						panel = (JPanel) Class.forName(className).getConstructor().newInstance();
					}
					serviceConfigPane.setPanel( panel);
					if (panel instanceof ServiceConfigTabbedPanel)
					{
						ServiceConfigTabbedPanel tabbedPanel = (ServiceConfigTabbedPanel) panel;

						// Module, module id and bundle name are set before any load.
						tabbedPanel.init( module, getModuleId());
						tabbedPanel.setClientPackage( rb_name);
						
						if( refresh)
						{
							// Deferred to the event queue, so the load runs after tab building has
							// finished.
							SwingUtilities.invokeLater( () -> tabbedPanel.trySetData() );
						}
					}
					else if( panel instanceof BGUPanel)
					{
						BGUPanel uPanel = (BGUPanel)panel; 
						if( refresh)
						{    
							// A BGUPanel is built, and then its "refresh" action runs later on the
							// event queue.
							uPanel.build();
							SwingUtilities.invokeLater(() -> uPanel.performAction( "refresh"));
						}
					}
				}
				catch( Exception ex)
				{
					ClientUtils.showErrorMessageDialog( ex);
				}
			}
			else
			{
				flag = false;
			}
        }
        catch( Exception ex)
        {
        	flag = false;
        }
        
        return flag;
    }

    protected void jbInit()
       throws Exception
    {
        // Tabs are created before the tab pane is placed in the layout.
        setTabs();
        setLayout(new GridBagLayout());
        add(tabPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void setData()
    {
        // Only the selected tab is refreshed: a ServiceConfigTabbedPanel loads directly, another
        // wrapped panel runs its "refresh" action if its action map has one, and an unwrapped
        // BGTabPanel loads through trySetData.
        Component component = tabPane.getSelectedComponent();
        if( component instanceof ServiceConfigPane)
        {
        	JPanel panel = ((ServiceConfigPane)component).get();
        	if( panel instanceof ServiceConfigTabbedPanel)
        	{
        		((ServiceConfigTabbedPanel)panel).trySetData();
        	}
        	else if( panel != null)
        	{
        		Action action = panel.getActionMap().get( "refresh");
        		if( action != null)
        			action.actionPerformed(new ActionEvent(this, 0, "refresh"));
        	}
	    }
		else if( component instanceof BGTabPanel)
        {
			((BGPanel)component).trySetData();
        }
    }

	@Override
	public void actionPerformed( ActionEvent e)
	{
		actionPerformed( e, tabPane);
	}

	// The global add/edit/delete hotkeys of the main window reach the selected tab.
	@Override
	public void newItem()
	{
		actionPerformed( new ActionEvent( this, 0, "newItem"));
	}

	@Override
	public void editItem()
	{
		actionPerformed( new ActionEvent( this, 0, "editItem"));
	}

	@Override
	public void deleteItem()
	{
		actionPerformed( new ActionEvent( this, 0, "deleteItem"));
	}
    
	/**
	 * For a wrapped BGUPanel the commands newItem, editItem and deleteItem become "new", "edit"
	 * and "delete", and any other command passes through unchanged. The BGUPanel check comes
	 * before the ServiceConfigTabbedPanel one, so a panel that is both gets performAction.
	 */
	public void actionPerformed( ActionEvent e, JTabbedPane jTabbedPane)
	{
		Component component = jTabbedPane.getSelectedComponent();
        if( component instanceof ServiceConfigPane)
        {
        	if( ((ServiceConfigPane)component).panel instanceof BGUPanel)
        	{
        		String command = e.getActionCommand();
        		if( "newItem".equals( command))
        		{
        			command = "new";
        		}
        		else if( "editItem".equals( command))
        		{
        			command = "edit";
        		}
        		else if( "deleteItem".equals( command))
        		{
        			command = "delete";
        		}
        		((BGUPanel)((ServiceConfigPane)component).panel).performAction( command);
        	}
        	else if( ((ServiceConfigPane)component).panel instanceof ServiceConfigTabbedPanel)
        		((ServiceConfigTabbedPanel)((ServiceConfigPane)component).panel).actionPerformed(e);
	    }
		else if( component instanceof ServiceConfigTabbedPanel)
	    {
			((ServiceConfigTabbedPanel)component).actionPerformed(e);
	    }
		else if( component instanceof BGUPanel)
		{
			((BGUPanel)component).performAction( e.getActionCommand());
		}
	}
	
    private void jTabbedPane_stateChanged(ChangeEvent e)
    {
        // Changes while hidden are ignored and so do not mark the tab as loaded.
        if (isVisible())
        {
            Component component = tabPane.getSelectedComponent();
            // On the first selection of a tab, it is loaded, recorded, and each BGUTabPanel
            // directly inside it receives "init".
            if (!settedComponents.contains(component))
            {
                setData();
                settedComponents.add(component);

				if( component instanceof Container)
				{
					Container container = (Container) component;
					for( Component inComponent : container.getComponents())
					{
						if( inComponent instanceof BGUTabPanel)
						{
							BGUTabPanel tabPanel = (BGUTabPanel)inComponent;
							tabPanel.performAction( "init");
						}
					}
				}

			}
        }
    }

	/**
	 * Matches the fully qualified class name of the wrapped panel, or of the tab component itself
	 * if unwrapped; returns the first match, or null if none.
	 */
	public ServiceConfigTabbedPanel getTab( String className)
	{
		ServiceConfigTabbedPanel result = null;

		int tabCount = tabPane.getTabCount();
		for( int i=0; i<tabCount; ++i)
		{
			Component comp = tabPane.getComponentAt( i);
			if( comp instanceof ServiceConfigPane)
				comp = ((ServiceConfigPane)comp).get();
			if( comp.getClass().getName().equals( className))
			{
				result = (ServiceConfigTabbedPanel)comp;
				break;
			}
		}

		return result;
	}

	/**
	 * The same lookup as getTab, returning the panel as a BGUPanel.
	 */
	public BGUPanel getTabNew( String className)
	{
		BGUPanel result = null;

		int tabCount = tabPane.getTabCount();
		for( int i=0; i<tabCount; ++i)
		{
			Component comp = tabPane.getComponentAt( i);
			if( comp instanceof ServiceConfigPane)
				comp = ((ServiceConfigPane)comp).get();
			if( comp.getClass().getName().equals( className))
			{
				result = (BGUPanel)comp;
				break;
			}
		}

		return result;
	}
	
	/**
	 * Selects the first tab whose panel class matches; with no match the selection is unchanged.
	 */
	public void selectTab( String className)
	{
		int tabCount = tabPane.getTabCount();
		for( int i=0; i<tabCount; ++i)
		{
			Component comp = tabPane.getComponentAt( i);
			if( comp instanceof ServiceConfigPane)
				comp = ((ServiceConfigPane)comp).get();
			if( comp.getClass().getName().equals( className))
			{
				tabPane.setSelectedIndex( i);
				break;
			}
		}
	}
}
