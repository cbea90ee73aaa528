/*
 * Builds a configuration panel whose tabs are listed in a ResourceBundle under a prefix and whose
 * tab panels are created by reflection from class names in that bundle. initPanel must run first:
 * it stores the context, builds either a draggable tabbed pane or a list beside a CardLayout, lays
 * them out in jbInit and then adds the tabs. Each tab is wrapped in a ServiceConfigPane. Selection
 * changes go through jTabbedPane_stateChanged, which calls setData once per pane and records the
 * pane in settedComponents. performAction, getTab and selectTab find the selected or matching
 * inner panel.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.GroupParent;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

public class BGServiceConfig extends BGUTabPanel implements GroupParent
{
	/**
	 * Holds a BGDraggableTabbedPane in tabbed mode, or a JPanel using the CardLayout below in list
	 * mode.
	 */
	private JComponent tabPane;

    /**
     * The layout, list and listData fields are set only in list mode and are null in tabbed mode.
     */
    private CardLayout layout;
    private boolean tabbed;
    private BGUList<IdTitle> list;
    private List<IdTitle> listData;

    private ClientContext ctx;
    private String prefix;
    private Object closeObject;

    /**
     * Panes that have already had setData run, so that reselecting a tab does not reload it.
     */
    private Set<Component> settedComponents = new HashSet<Component>();

    /**
     * Wraps one tab's panel, which is built when the wrapper is constructed and then returned by
     * get.
     */
    public class ServiceConfigPane extends JPanel {
		private volatile JPanel panel = null;
		private String tabIndex;

		/**
		 * The panel is built right here, so every tab's class is instantiated while initPanel adds
		 * the tabs.
		 */
		private ServiceConfigPane(String tabIndex, final String className, boolean run) {
			super(new GridLayout());
			this.tabIndex = tabIndex;
			ClientContext ctx = BGServiceConfig.this.getContext();
			try {
				setPanel(doInBackgroundImpl(className, ctx));
			}
			catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
        }

		/**
		 * Tries a constructor taking ClientContext first and, if that fails for any reason, falls
		 * back to the no-argument constructor. A failure there shows an error dialog, and the
		 * method returns null after logging the class name.
		 */
		private JPanel doInBackgroundImpl(String className, ClientContext ctx) throws Exception {
			Class<?>[] constructorSignature = { ClientContext.class };
			JPanel panel = null;

			try {
				Class<?> clazz = Class.forName(className);
				try {
					panel = (JPanel) clazz.getConstructor(constructorSignature).newInstance(ctx);
				}
				catch (Exception e) {
					// nothing
				}
				if (panel == null) {
					panel = (JPanel) (Class.forName(className)).getConstructor().newInstance();
				}
				// BGUTabPanel children inherit this panel's tab id and get the title "config".
				// BGTabPanel children are initialised with the module and module id instead.
				if (panel instanceof BGUTabPanel) {
					BGUTabPanel bgPanel = (BGUTabPanel) panel;
					bgPanel.setTabId(getTabId());
					bgPanel.setTabTitle("config");
				}
				else
					if (panel instanceof BGTabPanel) {
						BGTabPanel bgPanel = (BGTabPanel) panel;
						bgPanel.init(ctx.getModule(), ctx.getModuleId());
					}
			}
			catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
			if (panel == null) {
				System.err.println("Class not found: " + className);
			}
			return panel;
		}

		private void setPanel(JPanel panel) {
			this.panel = panel;
			add(panel);
			updateUI();
		}

		public JPanel get() {
			try {
				return panel;
        }
        catch (Exception ex)
        {
					ClientUtils.showErrorMessageDialog(ex);
					return null;
        }
		}

		public String getTabIndex() {
			return tabIndex;
		}
    }

	@Override
	public ClientContext getContext() {
		return ctx;
	}

    /**
	 * Вставка вкладок
	 *
	 * @param prefix - prefix определяет список вкладок
	 * @param ctx - контекст клиента
	 * @param tabId - уникальный идентификатор открываемой вкладки
	 * @param tabbed - Флаг "вкладки в табах" или "вертикальная навигация"
	 */
    public void initPanel(final String prefix, final ClientContext ctx, final String tabId, final boolean tabbed)
    {
        // These fields must be set before jbInit, which reads tabbed, tabPane, list and the
        // context.
        this.prefix = prefix;
        this.ctx = ctx;
        this.tabbed = tabbed;
        setTabId(tabId);
        if (tabbed)
        {
            this.list = null;
            this.listData = null;
            this.layout = null;
            tabPane = new BGDraggableTabbedPane();
        }
        else
        {
            list = new BGUList<IdTitle>();
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            listData = new ArrayList<IdTitle>();
            layout = new CardLayout();
            tabPane = new JPanel(layout);
        }

        try
        {
            // jbInit sets the draggable pane's key, and getUserTabOrder is read only after this
            // call.
            jbInit();
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }

        ResourceBundle rb = ResourceBundle.getBundle(getContext().getResourceBundleName());
        try
        {
            // A title that is already set is kept. A missing module.title key shows an error
            // dialog.
            if (getTabTitle() == null) {
                setTabTitle(rb.getString("module.title"));
            }
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }

        // i counts the added tabs; only the first call passes true as the run flag.
        int i = 1;
        String moduleTab = null;
		try
        {
			// A missing prefix.tab key is swallowed, leaving moduleTab null and selecting numbered
			// tabs.
			moduleTab = rb.getString(prefix + ".tab");
        }
        catch (Exception ex)
        { }
        // Numbered mode adds tabs 1, 2, 3 and so on until addTab fails. For example, keys for 1
        // and 2 but none for 3 give two tabs, and a gap stops the scan.
        if (moduleTab == null)
        {
            while (addTab(prefix, i == 1, rb, String.valueOf(i)))
            {
                i++;
            }
        }
        else
        {
			// The key holds space-separated tab ids. A saved user order only exists in tabbed
			// mode.
			List<String> tabsList = Utils.toList(moduleTab, " ");
			List<String> userTabOrder = tabPane instanceof BGDraggableTabbedPane ? ((BGDraggableTabbedPane) tabPane).getUserTabOrder() : null;
			// Saved ids come first if they are still configured, then the remaining ids in config
			// order. For example, config "a b c" with saved order [c, x, a] gives c, a, b, and the
			// unknown x is dropped.
			if (userTabOrder != null) {
				List<String> list = new ArrayList<String>();
				String tabIndex;
				for (Iterator<String> it = userTabOrder.iterator(); it.hasNext();) {
					tabIndex = it.next();
					if (tabsList.contains(tabIndex)) {
						list.add(tabIndex);
						tabsList.remove(tabIndex);
					}
				}
				list.addAll(tabsList);
				tabsList = list;
			}
            Iterator<String> it = tabsList.iterator();
            String tabIndex;
            while (it.hasNext())
            {
                tabIndex = it.next();

                // Ids without bundle entries are skipped without counting.
                if (addTab(prefix, i == 1, rb, tabIndex)) {
                    i++;
                }
            }
        }

        // The first row is selected before the listener is attached, so the initial selection does
        // not trigger setData.
        if (list != null) {
	        list.setData(listData);
	        if (listData.size() > 0)
	        {
	            list.setSelectedIndex(0);
	        }
	        list.addListSelectionListener(e -> {
                // Cards are named by tab title through tabPane.add(pane, title), so two tabs with
                // the same title share a card name.
                layout.show(tabPane, list.getSelectedValue().getTitle());
                jTabbedPane_stateChanged(getSelected());
            });
        }

		if (tabPane instanceof BGDraggableTabbedPane) {
			((JTabbedPane) tabPane).addChangeListener(e -> {
				Component component = ((JTabbedPane) tabPane).getSelectedComponent();
				jTabbedPane_stateChanged(component);
			});
		}

		addHierarchyListener(e -> {
			// The flags must equal SHOWING_CHANGED exactly, not just include it. Focus moves only
			// when the panel becomes visible.
			if (e.getID() == HierarchyEvent.HIERARCHY_CHANGED && e.getChangeFlags() == HierarchyEvent.SHOWING_CHANGED) {
				if (e.getChanged().isVisible()) {
					shownNotify();
				}
			}
		});
    }

	@Override
	public boolean performAction(String action) {
		// In tabbed mode the selected pane's panel is used. BGUPanel gets the action directly; any
		// other panel is cast to ServiceConfigTabbedPanel and receives an ActionEvent.
		if (tabbed)
        {
			ServiceConfigPane serviceConfigPane = (ServiceConfigPane) ((JTabbedPane) tabPane).getSelectedComponent();
			Component current = serviceConfigPane.get();
            if (current instanceof BGUPanel) {
                boolean result = ((BGUPanel) current).performAction(action);

                // A refresh through performAction counts as loaded, so a later selection of this
                // pane skips setData.
                if ("refresh".equals(action)) {
                    settedComponents.add(serviceConfigPane);
                }

                return result;
            }
        	((ServiceConfigTabbedPanel) current).actionPerformed(new ActionEvent("", 0, action));
        	return true;
        }
        else
        {
			// In list mode only the shown card is visible, so the first visible child is the
			// current tab.
			int size = tabPane.getComponentCount();
			Component current;
			for (int i = 0; i < size; i++) {
				current = tabPane.getComponent(i);
				if (current.isVisible()) {
					current = ((ServiceConfigPane)current).get();
					if (current instanceof BGUPanel) {
						return ((BGUPanel) current).performAction(action);
					}
					((ServiceConfigTabbedPanel) current).actionPerformed(new ActionEvent("", 0, action));
					return true;
				}
			}
        }
        // Reached only in list mode when no card is visible.
        return super.performAction(action);
	}

	@Override
    protected void shownNotify() {
		// focusNextComponent moves focus to the next focusable component after the selected pane
		// in traversal order.
		Component c = getSelected();
		if(c!=null)
			KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent(c);
	}

	/**
	 * Добавление вкладки (если текой вкладки не существует, то ничего не происходит и возвращается false, или true если кладка добавлена)
	 * @param prefix - идентификатор параметра из файла конфигурации .ResourceBundle шаблон --- prefix + ".tab." + tabIndex + "."
	 * @param run - сразу получить панель вкладки
	 * @param rb ResourceBundle (загруженная)
	 * @param tabIndex - индентификатор таба
	 * @return false - если нет такого таба, или true
	 */
	private boolean addTab(String prefix, boolean run, ResourceBundle rb, String tabIndex) {
		// With prefix "svc" and tabIndex "2", the keys read are "svc.tab.2.title" and
		// "svc.tab.2.class".
		boolean added = true;
		prefix = prefix + ".tab." + tabIndex + ".";
		try {
			String title = rb.getString(prefix.concat("title"));
			String className = rb.getString(prefix.concat("class"));

			ServiceConfigPane pane = new ServiceConfigPane(tabIndex, className, run);
			tabPane.add(pane, title);
			// get only returns the panel already built by the constructor.
			if (run) {
				pane.get();
			}
			// listData gains a row for each added card, in the same order. selectTab relies on
			// this to map a card index to a list index.
			if (listData != null) {
				listData.add(new IdTitle(0, title));
			}
		}
		catch (MissingResourceException ex) {
			added = false;
		}
		catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
			added = false;
		}
		return added;
	}

	@Override
	protected void jbInit()
    {
        if (tabbed)
        {
            // The key combines module, module id and this class name, so each module instance has
            // its own saved tab order.
            setLayout(new BorderLayout());

            add(tabPane, BorderLayout.CENTER);

            ((BGDraggableTabbedPane) tabPane).setKey("BGDraggableTabbedPane:" + getContext().getModule() + ":" + getContext().getModuleId() + ":" + BGServiceConfig.class.getName());
        }
        else
        {
            // List mode puts the title list in the left half of a split pane and the card panel in
            // the right.
            BGSplitPane splitPane = new BGSplitPane();
            setLayout(new BorderLayout());
            add(splitPane, BorderLayout.CENTER);
            splitPane.setLeftComponent(BGSwingUtilites.wrapEmptyBorder(new JScrollPane(list)));
            splitPane.setRightComponent(tabPane);

			ActionMap actionMap = getActionMap();
			actionMap.put("tab.current.switch.next", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					// Moves forward and wraps around: with 3 rows, index 2 becomes 3 and then
					// wraps to 0. With no selection (-1) it goes to 0.
					int idx = list.getSelectedIndex();
					idx++;
					if(idx>=list.getModel().getSize()){
						idx = 0;
					}
					// Prevents selecting index 0 in an empty list.
					if(idx<list.getModel().getSize()){
						list.setSelectedIndex(idx);
					}
				}
			});
			actionMap.put("tab.current.switch.prev", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					// Moves back and wraps around: index 0, or no selection, goes to the last row.
					int idx = list.getSelectedIndex();
					idx--;
					if(idx<0){
						idx = list.getModel().getSize()-1;
					}
					if(idx<list.getModel().getSize()){
						list.setSelectedIndex(idx);
					}
				}
			});
			// Alt+] and Alt+[ cycle the list while any descendant of this panel has focus.
			InputMap inputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, InputEvent.ALT_DOWN_MASK), "tab.current.switch.next");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, InputEvent.ALT_DOWN_MASK), "tab.current.switch.prev");
        }

    }

	/**
	 * Works on the currently selected pane, not on a pane passed in.
	 */
	public void setData() {
		Component component = getSelected();
		JPanel panel = ((ServiceConfigPane) component).get();
		// ServiceConfigTabbedPanel loads through trySetData. A BGUPanel gets a refresh scheduled
		// to run after its own jbInit: its "refresh" action if it has one, otherwise performAction
		// for AbstractBGUPanel.
		if (panel instanceof ServiceConfigTabbedPanel) {
			((ServiceConfigTabbedPanel) panel).trySetData();
		}
		else {
			if (panel instanceof BGUPanel) {
				BGUPanel bguPanel = (BGUPanel) panel;
				bguPanel.addAfterJbInitTask(() -> {
					Action a = panel.getActionMap().get("refresh");
					if(a!=null){
						a.actionPerformed(new ActionEvent(this, 0, "refresh"));
					}else if(panel instanceof AbstractBGUPanel){
						((AbstractBGUPanel)panel).performAction("refresh");
					}
				});
			}
		}
	}

	// удобнее чем list.getSelectedValue (для табов)
	private Component getSelected() {
		// Returns the selected tab in tabbed mode, or the visible card in list mode. It returns
		// null if there is no container or no card is visible.
		if (tabPane != null) {
			if (tabPane instanceof JTabbedPane) {
				return ((JTabbedPane) tabPane).getSelectedComponent();
			}
			else {
				int size = tabPane.getComponentCount();
				Component c;
				for (int i = 0; i < size; i++) {
					c = tabPane.getComponent(i);
					if (c.isVisible()) {
						return c;
					}
				}
			}
		}
		return null;
	}

	private void jTabbedPane_stateChanged(Component component) {
		// Runs only while this panel is visible, and only once per pane. After setData, each
		// BGUTabPanel that is a direct child of the pane receives "init".
		if (isVisible() && !settedComponents.contains(component))
		{
			setData();
			settedComponents.add(component);
			if (component instanceof Container) {
				Container container = (Container) component;

				for (Component inComponent : container.getComponents()) {
					if (inComponent instanceof BGUTabPanel) {
						((BGUTabPanel) inComponent).performAction("init");
					}
				}
			}
		}
	}

	/**
	 * Searches only in tabbed mode and returns null in list mode. Class names must match exactly,
	 * so a subclass of clazz does not match.
	 */
	public BGUPanel getTab(Class<?> clazz) {
		BGUPanel result = null;
		if (tabPane instanceof JTabbedPane) {
			JTabbedPane tabPane = (JTabbedPane) this.tabPane;
			int tabCount = tabPane.getTabCount();
			for (int i = 0; i < tabCount; i++) {
				Component comp = tabPane.getComponentAt(i);
				if (comp instanceof ServiceConfigPane) {
					comp = ((ServiceConfigPane) comp).get();
				}
				if (comp != null && comp.getClass().getName().equals(clazz.getName())) {
					result = (BGUPanel) comp;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Searches both modes by exact class name and returns the first match, or null.
	 */
	public ServiceConfigTabbedPanel getTab(String className) {
		ServiceConfigTabbedPanel result = null;
		if (tabPane instanceof JTabbedPane) {
			JTabbedPane tabPane = (JTabbedPane) this.tabPane;
			int tabCount = tabPane.getTabCount();
			for (int i = 0; i < tabCount; i++) {
				Component comp = tabPane.getComponentAt(i);
				if (comp instanceof ServiceConfigPane) {
					comp = ((ServiceConfigPane) comp).get();
				}
				if (comp != null && comp.getClass().getName().equals(className)) {
					result = (ServiceConfigTabbedPanel) comp;
					break;
				}
			}
		}
		else {
			int size = tabPane.getComponentCount();
			Component comp;
			for (int i = 0; i < size; i++) {
				comp = tabPane.getComponent(i);
				if (comp instanceof ServiceConfigPane) {
					comp = ((ServiceConfigPane) comp).get();
				}
				if (comp != null && comp.getClass().getName().equals(className)) {
					result = (ServiceConfigTabbedPanel) comp;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Tabbed mode selects the tab directly. List mode selects the list row at the same index, and
	 * the list listener then shows the card.
	 */
	public void selectTab(String className) {
		if(tabPane instanceof JTabbedPane) {
			JTabbedPane tabPane = (JTabbedPane) this.tabPane;
			int tabCount = tabPane.getTabCount();
			for (int i = 0; i < tabCount; i++) {
				Component comp = tabPane.getComponentAt(i);
				if (comp instanceof ServiceConfigPane) {
					comp = ((ServiceConfigPane) comp).get();
				}
				if (comp != null && comp.getClass().getName().equals(className)) {
					tabPane.setSelectedIndex(i);
					break;
				}
			}
		}else{
			int size = tabPane.getComponentCount();
			Component comp;
			for (int i = 0; i < size; i++) {
				comp = tabPane.getComponent(i);
				if (comp instanceof ServiceConfigPane) {
					comp = ((ServiceConfigPane) comp).get();
				}
				if (comp != null && comp.getClass().getName().equals(className)) {
					list.setSelectedIndex(i);
					break;
				}
			}
		}
	}

	public String getPrefix() {
		return prefix;
	}

	public void setCloseObject(Object closeObject) {
		this.closeObject = closeObject;
	}

	/**
	 * A closeObject of type AbstractActionTabbedConfig decides whether closing proceeds; otherwise
	 * the superclass decides.
	 */
	@Override
	public boolean onClosing() {
		boolean result = true;

		if (closeObject instanceof AbstractActionTabbedConfig) {
			result = ((AbstractActionTabbedConfig) closeObject).onClosing();
		}
		else {
			result = super.onClosing();
		}

		// The panel is passed to ClosedTabs whether or not closing was allowed.
		ClosedTabs.getInstance().put(this);

		return result;
	}
}
