/*
 * Static Swing helpers that attach actions, listeners, borders and dialogs to client components.
 * Context menus and tool bars are filled by walking a component tree and reading ActionMap
 * entries, matched by key prefix or by the Action.MenuAction flag, with one group per JPanel.
 * Event helpers add mouse, key, property and item listeners that forward to a panel's
 * performAction or to a consumer. bindMenuKeyStrokes adds window-wide key bindings for menus and
 * tabs and keeps the tabs in most-recently-selected order. The rest are small wrappers for
 * borders, sizing, confirmation dialogs, text highlighting and the clipboard.
 */
package ru.seltevo.common.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.EventHandler;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;
import javax.swing.table.TableModel;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGMaskTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.client.action.DelegateAction;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.IdTitle;

public class BGSwingUtilites
{
	static public final String ACTION_EDITOR = "Action.Editor";

	/**
	 * Uses the component's own name as the key prefix and searches the whole subtree of target.
	 */
	static public List<List<Action>> buildPopupMenu(JComponent comp, Container target)
	{
		return buildPopupMenu(comp, target, comp.getName(), true);
	}
	/**
	 * Добавляет в указанный компонет все контекстные действия(Action.MenuAction == true) из Container.
	 * Если PopupMenu меню уже существует, то исключаются повторы.
	 */
	static public List<List<Action>> buildPopupMenu(JComponent comp, Container target, String prefix)
	{
		return buildPopupMenu(comp, target, prefix, true);
	}
	/**
	 * Collects flagged actions from target (its subtree, or its parent chain when inChildren is
	 * false) and appends them as menu items to comp's popup menu, creating the menu if it has
	 * none. Actions already present as items, at top level or one submenu deep, are skipped. A
	 * separator is added before a group only if the group adds at least one item and the previous
	 * group added some. For groups [A,B],[C],[D] with C already present, the result is A, B,
	 * separator, D. Returns every collected group, including actions that were skipped.
	 */
	@SuppressWarnings("unchecked")
	static public List<List<Action>> buildPopupMenu(final JComponent comp, Container target, String prefix, boolean inChildren)
	{
		// 1. найти все экшены с признаком MenuAction
		List<List<Action>> actions = new ArrayList<List<Action>>();
		buildMenu(target, actions, prefix, "Action.MenuAction", inChildren);

		if (actions.size() > 0)
		{
			JPopupMenu popupMenu = comp.getComponentPopupMenu();
			Set<Action> existActions;
			// With no existing menu nothing can be a duplicate, so an empty set is enough.
			if (popupMenu == null)
			{
				existActions = Collections.emptySet();
				comp.setComponentPopupMenu(popupMenu = new JPopupMenu());
			}
			else
			{
				// найти уже имеющиеся на этот Popup-меню Action-ы
				existActions = new HashSet<Action>();
				int size = popupMenu.getComponentCount();
				for (int i = 0; i < size; i++)
				{
					Component comp_ = popupMenu.getComponent(i);
					if (comp_ instanceof JMenu)
					{
						JMenu menu_ = (JMenu) comp_;
						int size_ = menu_.getItemCount();
						for (int j = 0; j < size_; j++)
						{
							comp_ = menu_.getItem(j);
							if (comp_ instanceof JMenuItem)
							{
								Action action = ((JMenuItem) comp_).getAction();
								if (action != null)
									existActions.add(action);
							}
						}
					}
					else if (comp_ instanceof JMenuItem)
					{
						Action action = ((JMenuItem) comp_).getAction();
						if (action != null)
							existActions.add(action);
					}
				}
			}

			// The model is checked once, when the menu is built, and only decides whether the
			// actions get wrapped.
			BGTableModel<?> model;
			if (comp instanceof JTable)
			{
				TableModel tm = ((JTable)comp).getModel();
				if (tm instanceof BGTableModel)
					model = (BGTableModel<?>)tm;
				else
					model = null;
			}
			else
				model = null;

			int count = 0;
			for (int i = 0, isize = actions.size(); i < isize; i++)
			{
				// count_ counts items added from the current group, and count counts items added
				// from the last group that added any. Both are needed so that a group made only of
				// duplicates adds no separator.
				int count_ = 0;
				List<Action> aa = actions.get(i);
				for (int j = 0, jsize = aa.size(); j < jsize; j++)
				{
					Action a = aa.get(j);

					// Этот Action указан на этот Popup-меню.
					// Исключаем дубль Action-а.
					if (existActions.contains(a))
						continue;

					if (count_ == 0)
					{
						if (i != 0 && count > 0)
							popupMenu.addSeparator();
						count = 0;
					}
					count++;
					count_++;

					// For a JTable backed by a BGTableModel, each action is wrapped so that, when
					// it runs, the event source becomes the selected row. The model is read again
					// at that time, so a model swapped in later is still used.
					if (model != null)
						a = new DelegateAction(a)
						{
							@Override
							public void actionPerformed(ActionEvent e)
							{
								TableModel tm = ((JTable)comp).getModel();
								if (tm instanceof BGTableModel<?>)
								{
									BGTableModel<?> model = (BGTableModel<?>)tm;
									e.setSource(model.getSelectedRow());
								}
								super.actionPerformed(e);
							}
						};

					// Tells the action which container it was collected from.
					a.putValue("Action.ParentComponent", target);
					JMenuItem item = new JMenuItem(a);

					// установка tooltip
					String tooltip = (String)a.getValue(DelegateAction.LONG_DESCRIPTION);
					if (tooltip != null && !"".equals(tooltip))
						item.setToolTipText(tooltip);

					popupMenu.add(item);
				}
			}
		}

		return actions;
	}

	/**
	 * Добавляет в указанное popupMenu все контекстные действия(Action.MenuAction == true) из target.
	 */
	static public int buildPopupMenu(JPopupMenu popupMenu, JComponent target, String prefix)
	{
		// 1. найти все экшены с признаком MenuAction
		List<List<Action>> actions = new ArrayList<List<Action>>();
		buildMenu(target, actions, prefix, "Action.MenuAction", true);

		if (actions.size() > 0)
		{
			if (popupMenu.getComponentCount() > 0)
				popupMenu.add(new JSeparator(JSeparator.HORIZONTAL));

			int count = 0;
			for (int i = 0, isize = actions.size(); i < isize; i++)
			{
				// The first group (i == 0) never gets a leading separator here, because the one
				// between old and new items is added above.
				if (i != 0 && count > 0)
					popupMenu.addSeparator();
				count = 0;
				List<Action> aa = actions.get(i);
				for (int j = 0, jsize = aa.size(); j < jsize; j++, count++)
				{
					Action a = aa.get(j);

					a.putValue("Action.ParentComponent", target);
					JMenuItem item = new JMenuItem(a);

					// установка tooltip
					String tooltip = (String)a.getValue(DelegateAction.LONG_DESCRIPTION);
					if (tooltip != null && !"".equals(tooltip))
						item.setToolTipText(tooltip);

					popupMenu.add(item);
				}
			}
		}
		return actions.size();
	}

	/**
	 * Fills actions with one list per JPanel whose ActionMap has entries flagged actionType as
	 * Boolean.TRUE and whose keys start with prefix. With inChildren the walk goes depth-first and
	 * lists children before the container itself. Without it, the walk moves up through the
	 * parents until it reaches null. A null prefix accepts every key.
	 */
	static private void buildMenu(Container comp, List<List<Action>> actions, String prefix, String actionType, boolean inChildren)
	{
		// A prefix such as "contract" becomes "contract.", so "contract.edit" matches but
		// "contractor.edit" does not.
		if (Utils.notBlankString(prefix) && !prefix.endsWith("."))
			prefix += ".";

		// For a frame the children are read from its content pane, since that is where the JPanels
		// live.
		if (inChildren && comp instanceof JFrame)
			comp = ((JFrame)comp).getContentPane();

		if (inChildren)
		{
			for (int i = 0, size = comp.getComponentCount(); i < size; i++)
			{
				Component c = comp.getComponent(i);
				if (c instanceof Container)
					buildMenu((Container)c, actions, prefix, actionType, inChildren);
			}
		}

		if (comp instanceof JPanel)
		{
			JPanel c = (JPanel) comp;
			ActionMap map = c.getActionMap();
			// Only keys defined in this map itself are read; entries inherited from a parent
			// ActionMap are not listed by keys().
			if (map.keys() != null)
			{
				List<Action> a = null;
				for (Object key : c.getActionMap().keys())
				{
					if (prefix == null || key.toString().startsWith(prefix))
					{
						Action action = c.getActionMap().get(key);
						if (Boolean.TRUE.equals(action.getValue(actionType)))
						{
							if (a == null)
								a = new ArrayList<Action>();
							a.add(action);
						}
					}
				}
				// A panel with no matching action adds no empty group.
				if (a != null)
					actions.add(a);
			}
		}
		else if (comp == null)
			return;

		if (!inChildren)
		{
			buildMenu(comp.getParent(), actions, prefix, actionType, inChildren);
		}
	}

	/**
	 * Minimum and preferred sizes are both set to the given size, so layouts that respect minimums
	 * will not shrink the scroll pane below it.
	 */
	static public JScrollPane wrapScrollPane(JComponent comp, int width, int height)
	{
		JScrollPane scrollPane = new JScrollPane(comp);
		Dimension dimension = new Dimension(width, height);
		scrollPane.setMinimumSize(dimension);
		scrollPane.setPreferredSize(dimension);
		return scrollPane;
	}

	static public JComponent setDimension(JComponent comp, int width, int height)
	{
		Dimension dimension = new Dimension(width, height);
		comp.setMinimumSize(dimension);
		comp.setPreferredSize(dimension);
		return comp;
	}

	static public JComponent wrapPanel(JComponent comp)
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(comp, BorderLayout.CENTER);

		panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		return panel;
	}

	/**
	 * The title border is combined with an inner empty border of 3 pixels on the left, right and
	 * bottom. With needPanel the component is wrapped in a new BorderLayout panel that carries the
	 * border, and that panel is returned; otherwise the border replaces comp's own border.
	 */
	static public JComponent wrapBorder(JComponent comp, String title, boolean needPanel)
	{
		if (needPanel)
		{
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(comp, BorderLayout.CENTER);

			panel.setBorder(BorderFactory.createCompoundBorder(new BGTitleBorder(title), BorderFactory.createEmptyBorder(0, 3, 3, 3)));
			return panel;
		}
		else
		{
			comp.setBorder(BorderFactory.createCompoundBorder(new BGTitleBorder(title), BorderFactory.createEmptyBorder(0, 3, 3, 3)));
			return comp;
		}
	}

	/**
	 * Panels receive the border directly; any other component is wrapped in a new panel, so the
	 * caller must add the returned component, not comp.
	 */
	static public JComponent wrapBorder(JComponent comp, String title)
	{
		return wrapBorder(comp, title, !(comp instanceof JPanel));
	}

	/**
	 * The overload is chosen at compile time: a JPanel typed as JComponent goes to the method
	 * above, which also borders it directly.
	 */
	static public JPanel wrapBorder(JPanel comp, String title)
	{
		return (JPanel) wrapBorder(comp, title, false);
	}

	/**
	 * With needPanel a 3-pixel empty border is placed on a new wrapping panel, which is returned;
	 * otherwise it replaces comp's border.
	 */
	static public JComponent wrapEmptyBorder(JComponent comp, boolean needPanel)
	{
		JComponent component = comp;
		if (needPanel)
		{
			component = new JPanel(new BorderLayout());
			component.add(comp, BorderLayout.CENTER);
		}
		component.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		return component;
	}

	static public JComponent wrapEmptyBorder(JComponent comp)
	{
		return wrapEmptyBorder(comp, !(comp instanceof JPanel));
	}

	static public JComponent wrapRoundedBorder(JComponent component)
	{
		return wrapRoundedBorder(component, 10);
	}

	/**
	 * The same radius is used for the corner arcs and for every inset.
	 */
	static public JComponent wrapRoundedBorder(JComponent component, int radius)
	{
		component.setBorder(new RoundedBorder(radius));

		return component;
	}

	static public void handleMouseClicked(final Component component, final Consumer<MouseEvent> consumer)
	{
		component.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				consumer.accept(e);
			}
		});
	}

	/**
	 * Only right-button clicks reach the consumer; other clicks go to MouseAdapter's empty
	 * handler.
	 */
	static public void handleRMouseClicked(final Component component, final Consumer<MouseEvent> consumer)
	{
		component.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (SwingUtilities.isRightMouseButton(e))
					consumer.accept(e);
				else
					super.mouseClicked(e);
			}
		});
	}

	/**
	 * Only a left-button click with a click count of exactly 2 reaches the consumer, so a triple
	 * click does not.
	 */
	static public void handleLDMouseClicked(final Component component, final Consumer<MouseEvent> consumer)
	{
		component.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
					consumer.accept(e);
				else
					super.mouseClicked(e);
			}
		});
	}

	static public void handleEdit(final JTable table, final AbstractBGUPanel<?,?> target)
	{
		handleEdit(null, table, target);
	}

	static public void handleEdit(String name, final JTable table, final AbstractBGUPanel<?,?> target)
	{
		handleEdit(name, table, target, true);
	}

	/**
	 * Binds a table to actions of target named with the given name as prefix. A double-click
	 * performs "<name>.edit", and Ctrl+Enter, Ctrl+Insert and Ctrl+Delete perform "<name>.edit",
	 * "<name>.new" and "<name>.delete"; with a blank name the keys are plain "edit", "new",
	 * "delete". With disableOnEdit the table is disabled while target reports editing. Finally the
	 * flagged actions of target are added to the table's popup menu.
	 */
	static public void handleEdit(String name, final JTable table, final AbstractBGUPanel<?,?> target, final boolean disableOnEdit)
	{
		final String prefix;
		if (Utils.isBlankString(name))
			prefix = "";
		else
			prefix = name + ".";

		table.addMouseListener(
			new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					// Events are ignored while the table is disabled, which is the case during
					// editing when disableOnEdit is set.
					if (e.getClickCount() == 2 && table.isEnabled())
						target.performAction(prefix + "edit");
				}
			});
		table.addKeyListener(
			new KeyAdapter()
			{
				@Override
				public void keyPressed(KeyEvent e)
				{
					// Any key pressed with Ctrl held reaches this branch; the key code then picks
					// the action. The event is consumed only when performAction returns true.
					if (((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0) && table.isEnabled())
					{
						TableModel tm = table.getModel();
						// The selected row is passed as source when the model is a BGTableModel,
						// so the action gets the row object rather than the table.
						Object source;
						if (tm instanceof BGTableModel)
							source = ((BGTableModel<?>)tm).getSelectedRow();
						else
							source = table;

						if (e.getKeyCode() == KeyEvent.VK_ENTER && target.performAction(source, prefix + "edit", "edit"))
							e.consume();
						else if (e.getKeyCode() == KeyEvent.VK_INSERT && target.performAction(source, prefix + "new", "new"))
							e.consume();
						else if (e.getKeyCode() == KeyEvent.VK_DELETE && target.performAction(source, prefix + "delete", "delete"))
							e.consume();
					}
				}
			});


		target.addPropertyChangeListener(
			new PropertyChangeListener()
			{
				private JPopupMenu menu;

				@Override
				public void propertyChange(PropertyChangeEvent evt)
				{
					// The table's enabled state is set to the old value of "edit". For example,
					// false to true (editing starts) disables the table and stashes its popup
					// menu; true to false enables it and restores the menu.
					if ("edit".equals(evt.getPropertyName()) && disableOnEdit)
					{
						if ((Boolean)evt.getOldValue())
						{
							if (menu != null)
								table.setComponentPopupMenu(menu);
						}
						else
						if (table.getComponentPopupMenu() != null)
						{
							menu = table.getComponentPopupMenu();
							table.setComponentPopupMenu(null);
						}
						table.setEnabled((Boolean)evt.getOldValue());
					}
				}
			});

		// Without a name, actions are collected using the table's own name as prefix. With a name,
		// they are collected by the name given here.
		if (Utils.isBlankString(name))
			buildPopupMenu(table, target);
		else
			buildPopupMenu(table, target, name, true);
	}

	/**
	 * The action is looked up in the panel's ActionMap at event time, so actions registered after
	 * this call still work. A double-click with any button triggers it, and Ctrl+Enter is consumed
	 * only when the action exists.
	 */
	static public void handleEdit(JTable table, final JPanel target, final String actionKey)
	{
		table.addMouseListener(
			new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					if (e.getClickCount() == 2)
					{
						Action action = target.getActionMap().get(actionKey);
						if (action != null)
							action.actionPerformed(new ActionEvent(target, ActionEvent.ACTION_PERFORMED, actionKey));
					}
				}
			});
		table.addKeyListener(
			new KeyAdapter()
			{
				@Override
				public void keyPressed(KeyEvent e)
				{
					if (e.getKeyCode() == KeyEvent.VK_ENTER && (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0)
					{
						Action action = target.getActionMap().get(actionKey);
						if (action != null)
						{
							action.actionPerformed(new ActionEvent(target, ActionEvent.ACTION_PERFORMED, actionKey));
							e.consume();
						}
					}
				}
			});
	}

	/**
	 * Double-clicks count only with the left button. Ctrl+Enter is consumed only when
	 * performAction reports that the action ran.
	 */
	static public void handleEdit(JTable table, final BGUPanel target, final String action)
	{
		table.addMouseListener(
			new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
						target.performAction(action);
				}
			});
		table.addKeyListener(
			new KeyAdapter()
			{
				@Override
				public void keyPressed(KeyEvent e)
				{
					if (e.getKeyCode() == KeyEvent.VK_ENTER && (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0)
					{
						if (target.performAction(action))
							e.consume();
					}
				}
			});
	}

	/**
	 * Подписывает обновление панели на события указанных компонентов.
	 * @param target панель, проводящая обновление данных;
	 * @param comps компоненты, по событиям которых выполняется обновление.
	 */
	static public void handleRefresh(final AbstractBGUPanel<?,?> target, Component... comps)
	{
		// Other components pass only when the property name is found as a substring of this
		// pipe-separated list, for example "toNext".
		PropertyChangeListener l = (r) ->
		{
			if ("date1|date2|toFirst|toLast|toPrev|toNext|toPage|toSize".contains(r.getPropertyName()))
				target.performAction("refresh", "async");
		};
		// Buttons, combo boxes and text fields use action events; a text field fires one when
		// Enter is pressed. Every path asks for an asynchronous "refresh".
		ActionListener al = (e) ->
			target.performAction("refresh", "async");

		for (Component c : comps)
		{
			if (c instanceof JButton)
				((JButton) c).addActionListener(al);
			else if (c instanceof JComboBox)
				((JComboBox<?>) c).addActionListener(al);
			else if (c instanceof JTextField)
				((JTextField) c).addActionListener(al);
			else
				c.addPropertyChangeListener(l);
		}
	}

	/**
	 * Вызов метода после добавления или удаления записи в редакторе BGEditor.
	 */
	static public void handleEditorUpdate(final BGEditor editor, final Object target, final String action)
	{
		// java.beans.EventHandler builds a listener that calls the public method named by action
		// on target by reflection; the same listener is registered for both "ok" and "delete".
		ActionListener l = EventHandler.create(ActionListener.class, target, action);
		editor.addActionListener("ok", l);
		editor.addActionListener("delete", l);
	}

	static public void handleEditorUpdate(final BGEditor editor, final AbstractBGUPanel<?,?> parent,  final String action)
	{
		ActionListener l = (e ->
		{
			// The reload runs only when editor.isEdit() returns false at the moment "ok" or
			// "delete" fires.
			if (!editor.isEdit())
				parent.performAction(action);
		});

		editor.addActionListener("ok", l);
		editor.addActionListener("delete", l);
	}

	static public void handleEditorUpdate(final BGEditor editor, final String action)
	{
		ActionListener l = (e ->
		{
			if (!editor.isEdit())
				editor.performAction(action);
		});

		editor.addActionListener("ok", l);
		editor.addActionListener("delete", l);
	}

	static public boolean confirmDelete(String what)
	{
		return confirmDelete(what, null);
	}

	/**
	 * Builds the question from what and the object's name: an IdTitle gives its title, any other
	 * object gives toString(). For example, what "договор" and title "A" give "Вы действительно
	 * хотите удалить договор \"A\"?"; with neither, the word "объект?" is used. Returns true only
	 * for Yes, since OK_OPTION and YES_OPTION share the same value; closing the dialog returns
	 * false.
	 */
	static public boolean confirmDelete(String what, Object toDelete)
	{
		String name = null;
		if (toDelete != null)
		{
			if (toDelete instanceof IdTitle)
				name = ((IdTitle)toDelete).getTitle();
			else
				name = toDelete.toString();
		}
		if (what != null)
			what = name != null ? (what + " \"" + name + "\"?") : (what +"?");
		else
			what = name != null ? ("\"" + name + "\"?") : "объект?";
		return JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
			"Вы действительно хотите удалить " + what, "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION;
	}

	/**
	 * Same name rules as confirmDelete, but the text is what plus the optional quoted name and
	 * "?".
	 */
	static public boolean confirm(String what, Object toConfirm)
	{
		String name = null;
		if (toConfirm instanceof IdTitle)
			name = ((IdTitle)toConfirm).getTitle();
		else if (toConfirm != null)
			name = toConfirm.toString();
		return JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
			what + (name != null ?" \"" + name + "\"" : "") + "?", "Подтверждение", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION;
	}

	static public boolean confirmDelete(Object toDelete)
	{
		return confirmDelete(null, toDelete);
	}

	static public void error(String what)
	{
		ClientUtils.showErrorMessageDialog(what);
	}

	/**
	 * Обрабатывает изменение свойства propertyName у Component
	 * и вызывает performAction(action).
	 */
	static public void handlePropertyChanged(Component c, String propertyName, final BGUPanel target, final String action, final Object newValue)
	{
		// A null newValue fires on every change of the property; otherwise only when the new value
		// equals it.
		c.addPropertyChangeListener(propertyName, (e) ->
		{
			if (newValue == null || newValue.equals(e.getNewValue()))
				target.performAction(action);
		});
	}

	static public void buildToolBar(BGDialogToolBar toolBar, JComponent comp)
	{
		buildToolBar(toolBar, comp, "");
	}

	/**
	 * Добавляет в указанную панель инструментов все Action-ы, начинающиеся на prefix.
	 */
	static public void buildToolBar(BGDialogToolBar toolBar, JComponent comp, String prefix)
	{
		boolean wasEditActions = false;
		for (Action a : findActions(comp, prefix))
		{
			String command = (String)a.getValue(Action.ACTION_COMMAND_KEY);
			// Strips the prefix and one more character, the separator: prefix "contract" and
			// command "contract.edit" give "edit".
			if (!prefix.isBlank() && command.startsWith(prefix))
				command = command.substring(prefix.length()+1);

			if (wasEditActions && !editActions.contains(command))
			{
				wasEditActions = false;
				toolBar.addSeparator();
			}

			JButton button = toolBar.addButton(a);
			if (editActions.contains(command))
			{
				button.setFocusable(false);
				wasEditActions = true;
			}
		}
	}

	/**
	 * Добавляет в указанную панель инструментов все Action-ы, указанные в keys. Используется для
	 * формирования вида toolbar: <div><code>
	 * toolBar.addSeparator(); <br>
	 * BGSwingUtilites.buildToolBar(toolBar, target, "new", "edit"); <br>
	 * toolBar.addHorisontalStrut(); <br>
	 * BGSwingUtilites.buildToolBar(toolBar, target, "refresh", "open", "close"); <br>
	 *
	 * @param toolBar строка кнопок.
	 * @param comp владелец Action-ов.
	 * @param keys имена свойств Action-ов.
	 */
	static public void buildToolBar(BGDialogToolBar toolBar, JComponent comp, String... keys)
	{
		ActionMap actionMap = comp.getActionMap();
		for (String key : keys)
		{
			// A key found on this component is added once. A key that is missing is looked up in
			// every child JComponent.
			Action a = actionMap.get(key);
			if (a != null)
				toolBar.addButton(a);
			else
				for (int i = 0, size = comp.getComponentCount(); i < size; i++)
				{
					Component c = comp.getComponent(i);
					if (c instanceof JComponent)
						buildToolBar(toolBar, (JComponent)c, key);
				}
		}
	}

	static public List<Action> findActions(JComponent comp)
	{
		return findActions(comp, "");
	}

	/**
	 * The LinkedHashMap keeps the order in which keys were first found, parents before children,
	 * and keeps the first action seen for a key.
	 */
	static public List<Action> findActions(JComponent comp, String prefix)
	{
		Map<Object, Action> result = new LinkedHashMap<Object, Action>();
		findActions(comp, result, prefix);
		return new ArrayList<Action>(result.values());
	}

	/**
	 * editActions drives the unfocusable buttons and separators in the tool bar; defaultActions
	 * lists keys that findActions never returns.
	 */
	static private Set<Object> editActions = new HashSet<Object>(Arrays.asList(new String[] {"new", "edit", "delete"}));
	static private Set<Object> defaultActions = new HashSet<Object>(Arrays.asList(new String[] {"ok", "refresh", "open", "close"}));
	static private void findActions(JComponent comp, Map<Object, Action> result, String prefix)
	{
		ActionMap actionMap = comp.getActionMap();
		if (actionMap != null && actionMap.keys() != null)
			for (Object key : actionMap.keys())
			{
				String k = String.valueOf(key);
				if (prefix.isEmpty() || k.startsWith(prefix))
				{
					k = k.substring(prefix.length());
					// Keys in defaultActions, keys starting with "common." and keys already found
					// higher in the tree are left out.
					if (!defaultActions.contains(key) &&
							!key.toString().startsWith("common.") &&
							!result.containsKey(key))
						result.put(key, actionMap.get(key));
				}
			}
		for (int i = 0, size = comp.getComponentCount(); i < size; i++)
		{
			Component c = comp.getComponent(i);
			if (c instanceof JComponent)
				findActions((JComponent)c, result, prefix);
		}
	}

	/**
	 * Installs bindings in comp's WHEN_IN_FOCUSED_WINDOW input map, so they work anywhere in
	 * comp's window. Ctrl+1 to Ctrl+8 open menus 0 to 7, Ctrl+F4 closes the selected tab, and
	 * Alt+] and Alt+[ cycle the tabs of the tabbed pane that holds focus. It also keeps the tabs
	 * in most-recently-selected order so that closing a tab returns to the one used before it.
	 */
	static public void bindMenuKeyStrokes(final JComponent comp, final JMenuBar menuBar, final JTabbedPane tabbedPane)
	{
		KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// These calls change the default focus traversal keys of the current KeyboardFocusManager,
		// so they apply to all windows, not only comp.
		kfm.setDefaultFocusTraversalKeys(KeyboardFocusManager.UP_CYCLE_TRAVERSAL_KEYS, Collections.singleton(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_DOWN_MASK)));
		kfm.setDefaultFocusTraversalKeys(KeyboardFocusManager.DOWN_CYCLE_TRAVERSAL_KEYS, Collections.singleton(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK)));

		InputMap inputMap = comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_DOWN_MASK), "menu0");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.CTRL_DOWN_MASK), "menu1");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.CTRL_DOWN_MASK), "menu2");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_4, InputEvent.CTRL_DOWN_MASK), "menu3");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_5, InputEvent.CTRL_DOWN_MASK), "menu4");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_6, InputEvent.CTRL_DOWN_MASK), "menu5");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_7, InputEvent.CTRL_DOWN_MASK), "menu6");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_8, InputEvent.CTRL_DOWN_MASK), "menu7");
		
		ActionMap actionMap = comp.getActionMap();
		class MenuAction extends BGUAction
		{
			public MenuAction(int menu)
			{
				super(null, null);
				putValue("menu", menu);
			}
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Integer num = (Integer)getValue("menu");
				// Indexes past the menu bar's last menu are ignored, so a bar with three menus
				// does nothing on Ctrl+5.
				if (menuBar.getMenuCount() > num)
					menuBar.getMenu(num).doClick();
			}
		}
		actionMap.put("menu0", new MenuAction(0));
		actionMap.put("menu1", new MenuAction(1));
		actionMap.put("menu2", new MenuAction(2));
		actionMap.put("menu3", new MenuAction(3));
		actionMap.put("menu4", new MenuAction(4));
		actionMap.put("menu5", new MenuAction(5));
		actionMap.put("menu6", new MenuAction(6));
		actionMap.put("menu7", new MenuAction(7));
		actionMap.put("menu8", new MenuAction(8));

		// для тех случаев, когда Action передано в JTabbedPane
		tabbedPane.getActionMap().setParent(actionMap);
		menuBar.getActionMap().setParent(actionMap);
		actionMap.put("tab.close", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The selected index can be -1 when nothing is selected, hence both checks before
				// removing.
				if (tabbedPane.getTabCount() > 0 && tabbedPane.getSelectedIndex() >= 0)
					tabbedPane.removeTabAt(tabbedPane.getSelectedIndex());
			}
		});
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.CTRL_DOWN_MASK), "tab.close");

		class NextAction extends AbstractAction
		{
			protected JTabbedPane getTabbedPane()
			{
				return tabbedPane;
			}
			@Override
			public void actionPerformed(ActionEvent e)
			{
				JTabbedPane tabbedPane = getTabbedPane();
				if (tabbedPane == null)
					return;
				int tabCount = tabbedPane.getTabCount();
				int selected = tabbedPane.getSelectedIndex();
				// Wraps around: with 3 tabs and index 2 selected, the next index is 0.
				if (tabCount > 0 && selected >= 0)
				{
					if (selected == tabCount - 1)
						tabbedPane.setSelectedIndex(0);
					else
						tabbedPane.setSelectedIndex(selected + 1);
				}
			}
		}
		actionMap.put("tab.switch.next", new NextAction());

		class PrevAction extends AbstractAction
		{
			protected JTabbedPane getTabbedPane()
			{
				return tabbedPane;
			}
			@Override
			public void actionPerformed(ActionEvent e)
			{
				JTabbedPane tabbedPane = getTabbedPane();
				if (tabbedPane == null)
					return;

				int tabCount = tabbedPane.getTabCount();
				int selected = tabbedPane.getSelectedIndex();
				if (tabCount > 0 && selected >= 0)
				{
					// Wraps around: with index 0 selected among 3 tabs, the previous index is 2.
					if (selected == 0)
						tabbedPane.setSelectedIndex(tabCount - 1);
					else
						tabbedPane.setSelectedIndex(selected - 1);
				}
			}
		}
		actionMap.put("tab.switch.prev", new PrevAction());

		// -- Current tab switching --

		final LinkedList<Component> queue = new LinkedList<Component>();
		tabbedPane.addContainerListener(new ContainerAdapter()
			{
				@Override
				public void componentRemoved(ContainerEvent e)
				{
					// After a tab is removed, the tab selected most recently before it is selected
					// again.
					queue.remove(e.getChild());
					// Выбрать последную активную вкладку.
					if (queue.size() > 0)
						tabbedPane.setSelectedComponent(queue.getLast());
		}
			});
		tabbedPane.getModel().addChangeListener((e) ->
		{
			// !!! Блок предохранитель.
			for (Component cc : queue)
				if (tabbedPane.indexOfComponent(cc) == -1)
					return;

			Component c = tabbedPane.getSelectedComponent();
			if (c != null)
			{
				// Removing before adding moves an already listed component to the end, so each
				// component appears at most once.
				queue.remove(c);
				queue.add(c);
			}
		});

		actionMap.put("tab.current.switch.next", new NextAction()
		{
			@Override
			protected JTabbedPane getTabbedPane()
			{
				// Walks up from the focus owner to the nearest JTabbedPane. If there is none, null
				// is returned and the action does nothing.
				Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
				while (c != null && !(c instanceof JTabbedPane))
					c = c.getParent();
				return (JTabbedPane)c;
			}
		});

		actionMap.put("tab.current.switch.prev", new PrevAction()
		{
			@Override
			protected JTabbedPane getTabbedPane()
			{
				Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
				while (c != null && !(c instanceof JTabbedPane))
					c = c.getParent();
				return (JTabbedPane)c;
			}
		});
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, InputEvent.ALT_DOWN_MASK), "tab.current.switch.next");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, InputEvent.ALT_DOWN_MASK), "tab.current.switch.prev");
	}

	/**
	 * Only text components, combo boxes, labels, buttons and BGMaskTextField are switched. A
	 * scroll pane passes the call to its view, a JPanel to each child, and any other component is
	 * left as it is.
	 */
	public static void setEnabled(Component component, boolean enabled)
	{
		if (component instanceof JTextComponent || component instanceof JComboBox || component instanceof JLabel || 
				component instanceof AbstractButton || component instanceof BGMaskTextField)
			component.setEnabled(enabled);
		else if (component instanceof JScrollPane)
			setEnabled(((JScrollPane)component).getViewport().getView(), enabled);
		else if (component instanceof JPanel)
		{
			for(int i = 0, size = ((JPanel)component).getComponentCount(); i < size; i++)
				setEnabled(((JPanel)component).getComponent(i), enabled);
		}
	}

	/**
	 * Text components are emptied and editable combo boxes have their editor text cleared.
	 * Non-editable combo boxes select their first item if they have one, and other components are
	 * ignored.
	 */
	public static void clearFields(JComponent... comps)
	{
		for(JComponent comp : comps)
		{
			if (comp instanceof JTextComponent)
			{
				((JTextComponent)comp).setText("");
			}
			else if (comp instanceof JComboBox)
			{
				JComboBox<?> combo = (JComboBox<?>) comp;
				if (combo.isEditable())
				{
					Component editor = combo.getEditor().getEditorComponent();
					if (editor instanceof JTextComponent)
						((JTextComponent)editor).setText("");
				}
				else if (combo.getItemCount() > 0)
					combo.setSelectedIndex(0);
			}
		}
	}

	public static JLabel createHelpLabel(String infoText, int border)
	{
		// A negative border width becomes 1; 0 is kept.
		final int borderSize = border < 0 ? 1 : border;
		final JLabel helpLabel = new JLabel("?");
		helpLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK, borderSize));
		helpLabel.addMouseListener(
		new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				ClientUtils.showMessageDialog(infoText, "INFO");
			}
		});
		return helpLabel;
	}

	/**
	 * Подсветка строки поиска.
	 */
	public static void highlighText(JTextComponent textComp, String text)
	{
		highlighText(textComp, text, Color.YELLOW, false);
	}

	public static void highlighText(JTextComponent textComp, String text, boolean addHighligh)
	{
		highlighText(textComp, text, Color.YELLOW, addHighligh);
	}

	/**
	 * Matching ignores case, since both text and pattern are upper-cased. For text "abcABC" and
	 * pattern "bc", highlights go on ranges 1-3 and 4-6 and the caret moves to 1. A blank pattern
	 * returns before existing highlights are removed. Any exception is shown in an error dialog
	 * instead of being thrown.
	 */
	public static void highlighText(JTextComponent textComp, String pattern, Color color, boolean addHighligh)
	{
		try
		{
			if (Utils.isBlankString(pattern))
				return;
			Highlighter highlighter = textComp.getHighlighter();
			if (!addHighligh)
				highlighter.removeAllHighlights();
			Document document = textComp.getDocument();
			String text = document.getText(0, document.getLength());
			int pos = 0;
			// The caret moves only when the first match lies past position 0; pos is then reset so
			// the loop below scans from the start.
			if ((pos = text.toUpperCase().indexOf(pattern.toUpperCase())) > 0)
			{
				textComp.setCaretPosition(pos);
				pos = 0;
			}
			while ((pos = text.toUpperCase().indexOf(pattern.toUpperCase(), pos)) >= 0)
			{
				highlighter.addHighlight(pos, pos + pattern.length(), new HighlighterPainter(color == null ? Color.YELLOW : color));
				// The search resumes after the match, so matches never overlap: "aa" in "aaaa" is
				// found at 0 and 2.
				pos += pattern.length();
			}
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
	}

	private static class HighlighterPainter extends DefaultHighlighter.DefaultHighlightPainter
	{
		public HighlighterPainter(Color c)
		{
			super(c);
		}
	}

	/**
	 * Вызывает cons при выборе элемента в комбо-боксе comboBox.
	 */
	public static void comboBoxSelectIdTitle(BGUComboBox<GuiTitlable> comboBox, Consumer<ItemEvent> cons)
	{
		// Item listeners fire for both deselection and selection; only SELECTED passes, so the
		// consumer runs once per change.
		comboBox.addItemListener((e) ->
		{
			if (e.getStateChange() == ItemEvent.SELECTED)
				cons.accept(e);
		});
	}

	/**
	 * Вызывает cons при выборе элемента в комбо-боксе comboBox.
	 */
	public static void comboBoxSelectKeyValue1(BGUComboBox<GuiTitlable> comboBox, Consumer<ItemEvent> cons)
	{
		comboBox.addItemListener((e) ->
		{
			if (e.getStateChange() == ItemEvent.SELECTED)
				cons.accept(e);
		});
	}

	/**
	 * Вызывает cons при выборе элемента в комбо-боксе comboBox.
	 */
	public static void comboBoxSelectKeyValue(BGUComboBoxRefresh<KeyValue> comboBox, Consumer<ItemEvent> cons)
	{
		comboBox.addItemListener((e) ->
		{
			if (e.getStateChange() == ItemEvent.SELECTED)
				cons.accept(e);
		});
	}

	/**
	 * Копирование строки в буфер обменя.
	 */
	public static void clipboardCopy(String text)
	{
		StringSelection data = new StringSelection(text);
		// The StringSelection is passed both as the content and as its own clipboard owner.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(data, data);
	}

	public static class RoundedBorder extends AbstractBorder
	{

		private final int radius;

		public RoundedBorder(int radius)
		{
			this.radius = radius;
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			// Width and height are reduced by 1 so the right and bottom edges of the outline fall
			// inside the painted area.
			g.drawRoundRect(x, y, width - 1, height - 1, radius, radius);
		}

		@Override
		public Insets getBorderInsets(Component c) {
			return new Insets(radius, radius, radius, radius);
		}
	}
}
