/*
 * Provides a pager strip with first/previous/next/last buttons around a read-only text field
 * showing "index из count [size]", plus a keypad popup for typing a page number or picking a page
 * size. Button clicks and Alt/Ctrl+Alt+PageUp/PageDown shortcuts go through toPage, which changes
 * the index and fires a property event named after the move. Confirming the popup fires "toSize"
 * and/or "toPage" instead. The page size is read once from, and written back to, the user config
 * under "page.size." plus a key. The key is either given or hashed from the parent container
 * chain. One static popup is shared by every pager, and each pager attaches its listeners only
 * while the popup is showing.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.json.JSONObject;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

public class BGControlPanelPages extends JPanel implements PropertyChangeListener, PopupMenuListener
{
	/**
	 * Index and size snapshots (the *Old fields) are taken when the popup opens, so propertyChange
	 * can tell which values the user actually changed.
	 */
	private int pageIndex = 1;
	private int pageIndexOld = 1;
	private int pageCount = 1;
	private int pageSize = 25;
	private int pageSizeOld = 25;
	private String key = null;

	/**
	 * Stays true until getPageSize has loaded the size from the config; after that the field
	 * pageSize is the source of truth.
	 */
	private boolean readConfig = true;
	private ClientSetup setupData = ClientSetup.getInstance();

	private BGTextField textField = new BGTextField(10);

	private PageButton toFirstButton;
	private PageButton toPrevButton;
	private PageButton toNextButton;
	private PageButton toLastButton;

	/**
	 * Shared by all instances and created once; if construction throws, the error is shown and
	 * this stays null.
	 */
	private static final Popup popup;

	static
	{
		Popup cp = null;
		try
		{
			cp = new Popup();
		}
		catch (final Throwable ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
		popup = cp;
	}

	public BGControlPanelPages()
	{
		this(null);
	}

	public BGControlPanelPages(String key)
	{
		this.key = key;
		try
		{
			jbInit();
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}

		textField.setFocusable(false);
		textField.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				setPopupVisible(true);
			}
		});

		init();

		// Takes setup data from a BGPanel parent only when none is held yet, then refreshes the
		// text so a size stored in that setup can appear.
		addHierarchyListener(e ->
		{
			if (e.getID() == HierarchyEvent.HIERARCHY_CHANGED && (e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) > 0 && e.getChanged() instanceof BGPanel && setupData == null)
			{
				setupData = ((BGPanel) e.getChanged()).getSetup();
				setText();
			}
		});
	}

	private void jbInit() throws Exception
	{
		textField.setEditable(false);
		textField.setHorizontalAlignment(SwingConstants.CENTER);

		toFirstButton = new PageButton("to_first.gif", "На первую страницу (Ctrl+Alt+PageUp)", "toFirst");
		toPrevButton = new PageButton("to_prev.gif", "На предыдущую страницу (Alt+PageUp)", "toPrev");
		toNextButton = new PageButton("to_next.gif", "На следующую страницу (Alt+PageDown)", "toNext");
		toLastButton = new PageButton("to_last.gif", "На последнюю страницу (Ctrl+Alt+PageDown)", "toLast");

		setLayout(new GridBagLayout());
		add(toFirstButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		add(toPrevButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(textField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(toNextButton, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(toLastButton, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Example text: index 3, count 10, size 25 gives "3 из 10 [25]". Because it calls getPageSize,
	 * the first refresh with a usable key also loads the stored size.
	 */
	private void setText()
	{
		textField.setText(getPageIndex() + " из " + getPageCount() + " [" + getPageSize() + "]");
	}

	public int getPageIndex()
	{
		return pageIndex;
	}

	public void setPageIndex(int pageIndex)
	{
		this.pageIndex = pageIndex;
		setText();
	}

	public int getPageCount()
	{
		return pageCount;
	}

	public void setPageCount(int pageCount)
	{
		this.pageCount = pageCount;
		setText();
	}

	/**
	 * Takes the page count from an XML element through Page, with no check on the result.
	 */
	public void setPageCount(Element element)
	{
		setPageCount(Page.getPageCount(element));
	}

	/**
	 * Previous and next stop at 1 and at pageCount, while first and last set the index directly.
	 * The event carries the move name ("toFirst", "toNext", ...) and, as with any Swing int
	 * property event, is not delivered when the index did not change. For example, "toNext" on the
	 * last page notifies no one.
	 */
	void toPage(String name)
	{
		int oldValue = getPageIndex();

		switch (name)
		{
			case "toFirst":
				setPageIndex(1);
				break;

			case "toPrev":
				if (getPageIndex() > 1)
				{
					setPageIndex(getPageIndex() - 1);
				}
				break;

			case "toNext":
				if (getPageIndex() < getPageCount())
				{
					setPageIndex(getPageIndex() + 1);
				}
				break;

			case "toLast":
				setPageIndex(getPageCount());
				break;
		}


		firePropertyChange(name, oldValue, getPageIndex());
	}

	/**
	 * The stored value defaults to 25 when missing. If the key is still null, readConfig stays
	 * true and the read is retried on a later call.
	 */
	public int getPageSize()
	{
		if (setupData != null)
		{
			if (readConfig && getKey() != null)
			{
				Preferences prefs = setupData.getUserConfig();
				pageSize = prefs.getInt("page.size." + getKey(), 25);

				readConfig = false;
			}
		}
		return pageSize;
	}

	/**
	 * A new size makes old page numbers meaningless, so a changed size sends the index back to 1.
	 * The value is then saved to the user config right away when setup data and a key exist.
	 */
	public void setPageSize(int pageSize)
	{
		if (this.pageSize != pageSize)
		{
			this.pageIndex = 1;
		}

		this.pageSize = pageSize;
		if (setupData != null && getKey() != null)
		{
			Preferences prefs = setupData.getUserConfig();
			prefs.set("page.size." + getKey(), String.valueOf(pageSize));
			setupData.saveUserConfig();
		}

		setText();
	}

	public void reset()
	{
		setPageIndex(1);
		setPageCount(1);
	}

	/**
	 * Bindings use WHEN_IN_FOCUSED_WINDOW, so the shortcuts work while any component in the same
	 * window has focus, not only this panel.
	 */
	public void init()
	{
		reset();

		ActionMap actionMap = getActionMap();

		actionMap.put("toFirstPage", new PageAction("toFirst"));
		actionMap.put("toPrevPage", new PageAction("toPrev"));
		actionMap.put("toNextPage", new PageAction("toNext"));
		actionMap.put("toLastPage", new PageAction("toLast"));

		InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK), "toFirstPage");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, KeyEvent.ALT_DOWN_MASK), "toPrevPage");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.ALT_DOWN_MASK), "toNextPage");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK), "toLastPage");
	}

	class PageAction extends AbstractAction
	{
		private final String name;

		public PageAction(String name)
		{
			this.name = name;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			toPage(name);
		}
	}

	class PageButton extends BGButton
	{
		public PageButton(String icon, String toolTipText, String name)
		{
			setIcon(ClientUtils.getIcon(icon));
			setMargin(new Insets(0, 2, 0, 2));
			setToolTipText(toolTipText);
			addActionListener(e -> toPage(name));
		}
	}

	/**
	 * Before showing, the current index and size are copied into the shared keypad and into the
	 * *Old snapshots. This pager then registers as listener, so only the pager that opened the
	 * popup receives its "pageSet" event.
	 */
	public void setPopupVisible(boolean visible)
	{
		if (visible)
		{
			pageIndexOld = getPageIndex();
			pageSizeOld = getPageSize();

			popup.pageSetPanel.setPageIndex(pageIndexOld);
			popup.pageSetPanel.setPageSize(pageSizeOld);
			popup.pageSetPanel.addPropertyChangeListener(this);
			popup.addPopupMenuListener(this);
			popup.show(this, 0, getHeight() + 1);
		}
		else
		{
			popup.setVisible(false);
		}
	}

	/**
	 * With no explicit key, builds one from the class names of all ancestors joined by "_", for
	 * example "javax.swing.JPanel_javax.swing.JFrame", and stores its digest. The result is
	 * cached, so later moves of the panel keep the first key. Before the panel has a parent, the
	 * key stays null and page sizes are not read or saved.
	 */
	public String getKey()
	{
		if (key == null || key.isEmpty())
		{
			boolean hasParent = false;
			StringBuffer buf = new StringBuffer();
			Container container = getParent();
			while (container != null)
			{
				if (buf.length() > 0)
				{
					buf.append("_");
				}
				buf.append(container.getClass().getName());
				container = container.getParent();
				hasParent = true;
			}
			if (hasParent)
			{
				key = Utils.getDigest(buf.toString(), "UTF-8");
			}
		}
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	/**
	 * Missing fields default to 1, and values of 0 or below are ignored, leaving the current index
	 * or count as they were.
	 */
	public void setPageInfo(JSONObject page)
	{
		int serverPageIndex = page.optInt("pageIndex", 1);
		int serverPageCount = page.optInt("pageCount", 1);
		if (serverPageIndex > 0)
		{
			setPageIndex(serverPageIndex);
		}
		if (serverPageCount > 0)
		{
			setPageCount(serverPageCount);
		}
	}

	/**
	 * A null element is ignored; otherwise the rules are the same as for the JSON overload.
	 */
	public void setPageInfo(Element element)
	{
		if (element != null)
		{
			int serverPageIndex = Page.getPageIndex(element);
			int serverPageCount = Page.getPageCount(element);
			if (serverPageIndex > 0)
			{
				setPageIndex(serverPageIndex);
			}
			if (serverPageCount > 0)
			{
				setPageCount(serverPageCount);
			}
		}
	}

	/**
	 * "pageSet" comes from the keypad's Ok button. Hiding the popup first triggers
	 * popupMenuWillBecomeInvisible, which detaches this listener. The typed index is clamped to
	 * pageCount, so entering 12 with 8 pages gives 8. The size is applied after that, so a size
	 * change resets the index to 1. "toSize" is fired before "toPage".
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		String propertyName = evt.getPropertyName();
		if ("pageSet".equals(propertyName))
		{
			setPopupVisible(false);

			setPageIndex(Math.min(popup.pageSetPanel.getPageIndex(), getPageCount()));
			setPageSize(popup.pageSetPanel.getPageSize());

			if (getPageSize() != pageSizeOld)
			{
				firePropertyChange("toSize", pageSizeOld, getPageSize());
			}

			if (getPageIndex() != pageIndexOld)
			{
				firePropertyChange("toPage", pageIndexOld, getPageIndex());
			}
		}
	}

	/**
	 * Each listener is wrapped so it only hears events whose names start with "to": the four
	 * moves, "toSize" and "toPage". Ordinary Swing property events on this panel are filtered out.
	 */
	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		super.addPropertyChangeListener(e ->
		{
			String name = e.getPropertyName();
			if (name != null && name.startsWith("to"))
			{
				listener.propertyChange(e);
			}
		});
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e)
	{

	}

	/**
	 * Undoes the registrations made in setPopupVisible, so a later popup opened by another pager
	 * does not notify this one.
	 */
	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
	{
		popup.pageSetPanel.removePropertyChangeListener(this);
		popup.removePopupMenuListener(this);
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e)
	{

	}

	public Page getPage()
	{
		return new Page(getPageIndex(), getPageSize());
	}

	/**
	 * Applied in order: index, then size, then count. When the page's size differs from the
	 * current size, setPageSize resets the index to 1 after it was set.
	 */
	public void setPage(Page page)
	{
		setPageIndex(page.getPageIndex());
		setPageSize(page.getPageSize());
		setPageCount(page.getPageCount());
	}

	/**
	 * Holds the last values set from the pager. The text fields hold what the user is typing.
	 * newSize and newIndex mark that the next digit for that field should replace its text rather
	 * than append.
	 */
	private static class PageSetPanel extends JPanel
	{
		private int pageIndex = 1;
		private int pageSize = 25;

		private boolean newSize = true;
		private boolean newIndex = true;

		private JTextField pageSizeField = new JTextField(5);
		private JTextField pageIndexField = new JTextField(5);
		private JButton okButton = new BGButton("Ok");
		private JToggleButton modeButton = new JToggleButton(ClientUtils.getIcon("numpad.png"));

		public PageSetPanel()
		{
			try
			{
				jbInit();
			}
			catch (Exception ex)
			{
				ClientUtils.showErrorMessageDialog(ex);
			}
			// Fires a bare signal; the owning pager reads the values back through the getters.
			okButton.addActionListener(e -> firePropertyChange("pageSet", false, true));
		}

		private void jbInit() throws Exception
		{
			setLayout(new GridBagLayout());
			add(getSizePanel(), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			add(getIndexPanel(), new GridBagConstraints(1, 0, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		}

		/**
		 * Seven presets in two columns starting at row 2 fill rows 2 to 5, so "100" lands at (0,5)
		 * and the mode toggle sits beside it at (1,5). Choosing a preset resets both flags, so the
		 * next keypad digit starts a fresh entry.
		 */
		private JPanel getSizePanel()
		{
			JPanel panel = null;
			JLabel pageSizeLabel = new JLabel("Размер");
			String[] pageSizes = new String[]{"10", "15", "20", "25", "30", "50", "100"};
			ActionListener actionListener = actionEvent ->
			{
				String actionCommand = actionEvent.getActionCommand();
				pageSizeField.setText(actionCommand);
				newSize = true;
				newIndex = true;
			};
			pageSizeField.setEnabled(false);
			pageSizeField.setForeground(Color.black);
			pageSizeField.setHorizontalAlignment(SwingConstants.CENTER);
			pageSizeField.setPreferredSize(okButton.getPreferredSize());
			panel = new JPanel(new GridBagLayout());
			panel.add(pageSizeLabel, new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
			panel.add(pageSizeField, new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			for (int index = 0; index < pageSizes.length; index++)
			{
				int x = index % 2;
				int y = 2 + index / 2;
				BGButton button = new BGButton(pageSizes[index], pageSizes[index], actionListener);
				panel.add(button, new GridBagConstraints(x, y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			}
			panel.add(modeButton, new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			return panel;
		}

		/**
		 * The digits are laid out as 7 8 9 / 4 5 6 / 1 2 3, then a wide 0 and C on row 5. When
		 * modeButton is selected, the keypad edits the size field instead of the index field.
		 */
		private JPanel getIndexPanel()
		{
			BGButton button = null;
			JPanel panel = new JPanel(new GridBagLayout());
			JLabel pageIndexLabel = new JLabel("Страница");
			String[] pageIndexes = new String[]{"7", "8", "9", "4", "5", "6", "1", "2", "3"};
			ActionListener actionListener = e ->
			{
				String actionCommand = e.getActionCommand();
				JTextField pageField = null;

				if (modeButton.isSelected())
				{
					pageField = pageSizeField;
				}
				else
				{
					pageField = pageIndexField;
				}

				// Any command that is not a digit, here only "C", clears the target field.
				if ("0123456789".indexOf(actionCommand) > -1)
				{
					String value = pageField.getText();

					if (modeButton.isSelected())
					{
						// The first digit replaces the text; a leading 0 leaves the field empty.
						// After that, digits append only while the text has at most 2 characters,
						// which caps the size at three digits. A 0 into an empty field just beeps.
						if (newSize)
						{
							pageField.setText("0".equals(actionCommand) ? "" : actionCommand);
							newIndex = true;
							newSize = false;
						}
						else
						{
							if (value == null || value.length() > 2 || (value.length() == 0 && "0".equals(actionCommand)))
							{
								Toolkit.getDefaultToolkit().beep();
							}
							else
							{
								pageField.setText(value + actionCommand);
							}
						}
					}
					else
					{
						// Same scheme for the index, capped at five digits (append only while the
						// length is at most 4). Starting an index entry marks the size for
						// replacement on its next edit.
						if (newIndex)
						{
							pageField.setText("0".equals(actionCommand) ? "" : actionCommand);
							newIndex = false;
							newSize = true;
						}
						else
						{
							if (value == null || value.length() > 4 || (value.length() == 0 && "0".equals(actionCommand)))
							{
								Toolkit.getDefaultToolkit().beep();
							}
							else
							{
								pageField.setText(value + actionCommand);
							}
						}
					}
				}
				else
				{
					pageField.setText("");
				}
			};

			panel.add(pageIndexLabel, new GridBagConstraints(0, 0, 3, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
			pageIndexField.setEnabled(false);
			pageIndexField.setForeground(Color.black);
			pageIndexField.setHorizontalAlignment(SwingConstants.CENTER);
			panel.add(pageIndexField, new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(okButton, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			for (int index = 0; index < pageIndexes.length; index++)
			{
				int x = index % 3;
				int y = 2 + index / 3;
				button = new BGButton(pageIndexes[index], pageIndexes[index], actionListener);
				panel.add(button, new GridBagConstraints(x, y, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			}
			button = new BGButton("0", "0", actionListener);
			panel.add(button, new GridBagConstraints(0, 5, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			button = new BGButton("C", "C", actionListener);
			panel.add(button, new GridBagConstraints(2, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			return panel;
		}

		/**
		 * An empty or unparsable field falls back to the last value set, so Ok after C keeps the
		 * previous index.
		 */
		public int getPageIndex()
		{
			return Utils.parseInt(pageIndexField.getText(), pageIndex);
		}

		public void setPageIndex(int pageIndex)
		{
			this.pageIndex = pageIndex;
			pageIndexField.setText(String.valueOf(pageIndex));
		}

		/**
		 * Same fallback for the size field.
		 */
		public int getPageSize()
		{
			return Utils.parseInt(pageSizeField.getText(), pageSize);
		}

		public void setPageSize(int pageSize)
		{
			this.pageSize = pageSize;
			pageSizeField.setText(String.valueOf(pageSize));
		}
	}

	private static class Popup extends JPopupMenu
	{
		private PageSetPanel pageSetPanel = new PageSetPanel();

		public Popup()
		{
			try
			{
				setLayout(new BorderLayout());
				add("Center", pageSetPanel);
			}
			catch (Exception ex)
			{
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
	}

	/**
	 * Если рамкой является TitledBorder, то добавляет внутри нее отступ
	 * в 5 пикселей слева, справа и снизу.
	 */
	@Override
	public void setBorder(Border border)
	{
		if (border instanceof TitledBorder)
		{
			super.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(0, 5, 5, 5)));
		}
		else
		{
			super.setBorder(border);
		}
	}
}
