package ru.seltevo.common.client.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.PeriodTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.sorter.BGUTableRowSorter;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginClient;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.GroupParent;
import ru.seltevo.common.localize.Localizer;
import ru.seltevo.common.model.Period;

/**
 * Базовый класс таблицы.
 */
@SuppressWarnings("serial")
public class AbstractBGUTable<C> extends JTable {

	/**
	 * Кнопка с меню для обработки колонок таблицы.
	 */
	protected JButton tableHeaderButton;
	
	private boolean autoRowHeight = false;
	
	private C context;

	/**
	 * Конструктор: 1. Присоединён класс сортировки строк. 2.
	 * Настроен AutoResizeMode(Режим авто изменения размера).
	 * 
	 * @param model
	 */
	public AbstractBGUTable(TableModel model) {
		super(model);
		initRowSorter();

		// включить сортировку по нажатию alt+{номер столбца}
		if (getRowSorter() != null) {
			addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if ((e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) > 0) {
						int code = e.getKeyCode();
						if (code >= KeyEvent.VK_1 && code <= KeyEvent.VK_9) {
							code -= KeyEvent.VK_1;
							// Alt+1 selects view column 0, Alt+9 view column 8; digits beyond the
							// visible column count are ignored. The view index is converted to the
							// model index the row sorter takes, so with reordered or hidden columns
							// the column shown at that position is sorted.
							if (code < getColumnCount()) getRowSorter().toggleSortOrder(convertColumnIndexToModel(code));
						}
					}
				}
			});
		}

		setAutoResizeMode(AUTO_RESIZE_LAST_COLUMN);
	}

	protected void initRowSorter() {
		// The old sorter is cleared first so that a model that is not an AbstractBGTableModel is
		// left with no sorter rather than one bound to the previous model.
		setRowSorter(null);

		TableModel model = getModel();
		if (model instanceof AbstractBGTableModel) {
			setName(((AbstractBGTableModel)model).getName());
			setRowSorter(new BGUTableRowSorter<TableModel>(model) {
				@Override
				public boolean isSortable(int column) {
					// The model is read from the sorter each time, not captured, so per-column
					// sortability follows whatever model the sorter holds when asked.
					TableModel model = getModel();
					if (model instanceof AbstractBGTableModel) {
						return ((AbstractBGTableModel)model).isColumnSortable(column);
					}
					return super.isSortable(column);
				}
			});
		}
	}

	public void setAutoRowHeight(boolean autoRowHeight) {
		this.autoRowHeight = autoRowHeight;
		if (autoRowHeight) {
			// The String renderer is swapped only while auto row height is on; MultiStringRenderer
			// turns newlines into HTML line breaks, which makes cells taller than one line and
			// gives packRows something to measure.
			defaultRenderersByColumnClass.put(String.class, new MultiStringRenderer());
		} else {
			defaultRenderersByColumnClass.remove(String.class);
		}
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		if (autoRowHeight) {
			// packRows ignores its bounds and re-measures every row, so each model event costs a
			// pass over the whole table. Math.min still matters because a full-table event reports
			// Integer.MAX_VALUE as the last row.
			packRows(e.getFirstRow(), Math.min(getRowCount(), e.getLastRow()), 0);
		}
		// если настраиваемая таблица - скрыть колонки
		if (getModel() instanceof AbstractBGTableModel)
			((AbstractBGTableModel)getModel()).hideColumns();
	}

	/**
	 * Returns the preferred height of a row.
	 * The result is equal to the tallest cell in the row.
	 * 
	 * @param rowIndex the row whose height is being
	 *		determined.
	 * @param margin the margin between the cells.
	 * @return The height of the row.
	 */
	private int getPreferredRowHeight(int rowIndex, int margin) {
		// Get the current default height for all rows
		int height = getRowHeight();

		// Determine highest cell in the row
		for (int c=0; c<getColumnCount(); c++) {
			TableCellRenderer renderer = getCellRenderer(rowIndex, c);
			Component comp = prepareRenderer(renderer, rowIndex, c);
			// Uses the renderer's preferred height after prepareRenderer, so the height reflects
			// the actual cell value; the table's default row height is the lower bound.
			int h = comp.getPreferredSize().height + 2*margin;
			height = Math.max(height, h);
		}
		return height;
	}

	/**
	 * Packs the rowHeight parameter of every row of the table.
	 *
	 * @param start the starting row.
	 * @param end the ending row.
	 * @param margin the margin for the rows.
	 */
	private void packRows(int start, int end, int margin) {
		for (int r=0; r<getRowCount(); r++) {
			// Get the preferred height
			// Now set the row height using the preferred height
			int h = getPreferredRowHeight(r, margin);
			// setRowHeight is called only when the height differs, to avoid triggering a relayout
			// and repaint for rows that already fit.
			if (getRowHeight(r)!=h) {
				setRowHeight(r, h);
			}
		}
	}

	/**
	 * Устанавливает минимальную, максимальную и предпочитаемую ширину для колонки и добавляет 
	 * Имя колонки в заголовок таблицы
	 * {@inheritDoc}
	 */
	@Override
	public void addColumn(TableColumn aColumn) {
		if (getModel() instanceof AbstractBGTableModel){
			AbstractBGTableModel model = (AbstractBGTableModel)getModel();
			// Widths are set before the column joins the column model, so layout never sees the
			// Swing default widths for it.
			setTableColumnWidths(model, aColumn);
		}
		if (aColumn.getHeaderValue() == null) {
			int modelColumn = aColumn.getModelIndex();
			String columnName = getModel().getColumnName(modelColumn);
			aColumn.setHeaderValue(columnName);
		}
		getColumnModel().addColumn(aColumn);
	}

	// устанавливаем колонкам необходимые размеры
	private void setTableColumnWidths(AbstractBGTableModel model, TableColumn aColumn) {
		int modelColumn = aColumn.getModelIndex();
		int width = model.getColumnMinWidth(modelColumn);
		// A negative width from the model means "not set": defaults are min 15, max unbounded,
		// preferred 75.
		if (width >= 0)
			aColumn.setMinWidth(width);
		else
			aColumn.setMinWidth(15);
		width = model.getColumnMaxWidth(modelColumn);
		if (width >= 0)
			aColumn.setMaxWidth(width);
		else
			aColumn.setMaxWidth(Integer.MAX_VALUE);
		width = model.getColumnPrefferedWidth(modelColumn);
		if (width >= 0)
			aColumn.setPreferredWidth(width);
		else
			aColumn.setPreferredWidth(75);
	}

	/**
	 * Сброс настроек ширины колонок таблицы
	 */
	public void resetColumnsWidths() {
		if (getModel() instanceof AbstractBGTableModel){
			AbstractBGTableModel model = (AbstractBGTableModel)getModel();
			for (int i = 0, size = getColumnCount(); i < size; i++)
				setTableColumnWidths(model, getColumnModel().getColumn(i));
		}
		resizeAndRepaint();
		if (tableHeader != null) {
			tableHeader.resizeAndRepaint();
		}
	}

	// отображение вещественного числа в формате  0.00###
	static class BigDecimalRenderer extends DefaultTableCellRenderer.UIResource {
		final DecimalFormat formatter = new DecimalFormat("0.00###", Localizer.getDecimalFormatSymbols());

		public void setValue(Object value) {
			if (value!=null) {
				// Rounds to 5 places half-even to match the format's five fraction digits, e.g.
				// 1.2345650 becomes 1.23456 and is shown as "1.23456", while 2 shows as "2.00".
				// Values that are not BigDecimal would fail this cast.
				value = ((BigDecimal)value).setScale(5, RoundingMode.HALF_EVEN);
				setText(formatter.format(value));
			} else {
				setText("");
			}
		}
	}

	// многострочный рендерер
	static class MultiStringRenderer extends DefaultTableCellRenderer.UIResource {
		public void setValue(Object value) {
			if (value != null) {
				// Text is HTML-escaped before the line breaks are inserted, so markup characters
				// in the value are displayed literally; "a\nb" becomes two spans separated by
				// <br/>.
				setText("<html><span>"+Utils.escapeHTML(value.toString()).replaceAll("\\n", "</span><br/><span>")+"</span></html>");
			} else {
				setText("");
			}
		}
	}

	/**
	 * TableCellRenderer, который отображается радиокнопкой
	 */
	class RadioTableCellRenderer extends JRadioButton implements TableCellRenderer {
		protected Border noFocusBorder;
		private Color unselectedForeground;
		private Color unselectedBackground;

		public RadioTableCellRenderer() {
			super();
			noFocusBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
			setHorizontalAlignment(SwingConstants.CENTER);
			setOpaque(true);
			setBorder(noFocusBorder);
		}

		/**
		 * @see TableCellRenderer#getTableCellRendererComponent(JTable, Object, boolean, boolean, int, int)
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (isSelected) {
				super.setForeground(table.getSelectionForeground());
				super.setBackground(table.getSelectionBackground());
			} else {
				super.setForeground((unselectedForeground != null) ? unselectedForeground : table.getForeground());
				super.setBackground((unselectedBackground != null) ? unselectedBackground : table.getBackground());
			}
			setFont(table.getFont());
			if (hasFocus) {
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
				if (table.isCellEditable(row, column)) {
					super.setForeground(UIManager.getColor("Table.focusCellForeground"));
					super.setBackground(UIManager.getColor("Table.focusCellBackground"));
				}
			} else {
				setBorder(noFocusBorder);
			}
			if (value instanceof Boolean) {
				setSelected((Boolean)value);
			}
			return this;
		}

		// следующие два метода запоминают цвета для невыделенного состояния
		public void setForeground(Color c) {
			super.setForeground(c);
			unselectedForeground = c;
		}

		public void setBackground(Color c) {
			super.setBackground(c);
			unselectedBackground = c;
		}

		public void updateUI() {
			super.updateUI();
			// Passing null resets the remembered colors so that after a look-and-feel change the
			// table's own colors are used.
			setForeground(null);
			setBackground(null);
		}

		/**
		 * Reports non-opaque when the background matches an opaque grandparent, so the cell is not
		 * painted needlessly over the same color.
		 */
		public boolean isOpaque() {
			Color back = getBackground();
			Component p = getParent();
			if (p != null) {
				p = p.getParent();
			}
			boolean colorMatch = (back != null) && (p != null) && back.equals(p.getBackground()) && p.isOpaque();
			return !colorMatch && super.isOpaque();
		}
	}

	// перекрываем создание дефолтных редакторов
	@Override
	protected void createDefaultEditors() {
		super.createDefaultEditors();
		// Primitive int columns get the same number editor JTable uses for Number, created lazily
		// by class name.
		defaultEditorsByColumnClass.put(int.class, new UIDefaults.ProxyLazyValue("javax.swing.JTable$NumberEditor"));
	}

	// перекрываем создание дефолтных рендеров
	@Override
	protected void createDefaultRenderers() {
		super.createDefaultRenderers();
		defaultRenderersByColumnClass.put(int.class, new UIDefaults.ProxyLazyValue("javax.swing.table.DefaultTableCellRenderer$UIResource"));
		defaultRenderersByColumnClass.put(Integer.class, new UIDefaults.ProxyLazyValue("javax.swing.table.DefaultTableCellRenderer$UIResource"));
		defaultRenderersByColumnClass.put(Date.class, new DatetimeTableCellRenderer("dd.MM.yyyy"));
		defaultRenderersByColumnClass.put(Column.Date.class, new DatetimeTableCellRenderer("dd.MM.yyyy"));
		defaultRenderersByColumnClass.put(Column.DateTime.class, new DatetimeTableCellRenderer("dd.MM.yyyy HH:mm:ss"));
		defaultRenderersByColumnClass.put(Column.DateHour.class, new DatetimeTableCellRenderer("dd.MM.yyyy HH"));
		defaultRenderersByColumnClass.put(BigDecimal.class, new BigDecimalRenderer());
		defaultRenderersByColumnClass.put(Column.Radio.class, new RadioTableCellRenderer());
		defaultRenderersByColumnClass.put(Period.class, new PeriodTableCellRenderer());
	}

	// берем рендер ячейки таблицы из модели
	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		TableCellRenderer tableCellRenderer = null;
		TableModel tableModel = getModel();
		// A per-column renderer from a BasicBGTableModel takes priority; the view column is
		// converted to a model index first so reordered columns still find their renderer.
		if (tableModel instanceof BasicBGTableModel) {
			TableColumn tableColumn = getColumnModel().getColumn(column);
			tableCellRenderer = ((BasicBGTableModel) tableModel).getTableCellRenderer(tableColumn.getModelIndex());
		}
		return (tableCellRenderer != null) ? tableCellRenderer : super.getCellRenderer(row, column);
	}

	@Override
	public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
		return super.getDefaultRenderer(columnClass);
	}

	@Override
	public void addNotify() {
		super.addNotify();

		// Menus are built when the table joins a component hierarchy, because the header button
		// and the group parent exist only after being placed, e.g. in a scroll pane. This runs on
		// every addNotify, so re-adding the table builds the menus again.
		initHeaderMenu();
		initPopupMenu();
		
		Component parent = getGroupParent();
		if (parent instanceof JComponent) {
			BGSwingUtilites.buildPopupMenu(this, (JComponent)parent, getName()+".");
		}
	}

	/**
	 * Добавление меню таблицы по кнопке из заголовка таблицы.
	 */
	protected void initHeaderMenu() {
		if (tableHeaderButton == null)
			return;
		// The header button is hidden when no "table." items are found; otherwise clicking it
		// opens its popup below the button.
		if (BGSwingUtilites.buildPopupMenu(tableHeaderButton, this, "table.", false).size() == 0)
			tableHeaderButton.setVisible(false);
		else {
			tableHeaderButton.addActionListener(e -> {
				tableHeaderButton.getComponentPopupMenu().show(tableHeaderButton, 0, tableHeaderButton.getHeight());
			});
			// for all components - add reference to current table
			JPopupMenu popupMenu = tableHeaderButton.getComponentPopupMenu();
			// Each menu item receives a "table" client property so its action can locate this
			// table.
			for (Component c : popupMenu.getComponents()) {
				if (c instanceof JComponent) {
					((JComponent)c).putClientProperty("table", this);
				}
			}
		}
	}

	/**
	 * Добавление PopupMenu из расширений плагинов
	 */
	protected void initPopupMenu() {
		// обработка расширений и добавление PopupMenu
		init_bgbilling_xml: {
			// The plugin lookup matches only when the current module and this table model's name
			// equal the extension's "module" and "tablemodel" attributes.
			List<BGPlugInElement> extensions = BGPluginManagerClient.getManager().getExtensions("seltevo.billing.module.common.table.AbstractBGUTable", true);
			for (BGPlugInElement extension : extensions) {
				try {
					// берем параметр текущей таблицы
					ClientContext cc = ClientContext.get();
					String moduleTable = cc != null ? cc.getModule() : null;

					String nameTableModel = null;
					try {
						nameTableModel =((AbstractBGTableModel) getModel()).getName();
					} catch (Exception e) {
						// A model that is not an AbstractBGTableModel has no name to match, so the
						// whole extension scan stops instead of trying the remaining extensions.
						break init_bgbilling_xml;
					}
					Element extensionElement = extension.getElement();
					// берем параметры из элемента расширения
					String module = XMLUtils.getAttribute(extensionElement,	"module", null);
					String tablemodel = XMLUtils.getAttribute(extensionElement,	"tablemodel", null);
					// если имена модуля и модели таблицы соответствуют текущим, то добавить PopupMenu
					if (module != null && tablemodel != null && module.equals(moduleTable) && tablemodel.equals(nameTableModel)) {
						BGPluginClient plugin = (BGPluginClient) extension.getPlugin();
						NodeList popupitemList = extensionElement.getElementsByTagName("popupitem");
						for (int index1 = 0; index1 < popupitemList.getLength(); index1++) {
							Element popupitemElement = (Element) popupitemList.item(index1);
							String actionCommand = XMLUtils.getAttribute(popupitemElement, "ActionCommand", null);
							String actionListener = XMLUtils.getAttribute(popupitemElement, "ActionListener", null);
							String title = XMLUtils.getAttribute(popupitemElement, "title", null);
							if (actionCommand != null && actionListener != null && title != null) {
								JMenuItem menuItemPlugin = new JMenuItem(plugin.getResourceString(title));
								menuItemPlugin.setActionCommand(actionCommand);
								// The listener class is loaded by name and needs a public
								// no-argument constructor; any failure is shown in a dialog and
								// the loop goes on with the next extension.
								menuItemPlugin.addActionListener((ActionListener)Class.forName(actionListener).getConstructor().newInstance());
								// Items are deduplicated by action command, so repeated addNotify
								// calls do not add the same plugin item twice.
								addPopupMenuIfNotExists(menuItemPlugin);
							}
						}
					}
				} catch (Exception ex) {
					ClientUtils.showErrorMessageDialog(ex);
				}
			}
		}
	}

	// find first parent with instance of GroupParent, or return itself
	protected Component getGroupParent() {
		Component parent = this;
		do {
			if (parent instanceof GroupParent) {
				return parent;
			}
			parent = parent.getParent();
		} while (parent != null);
		// With no GroupParent ancestor the table itself is used as the group parent.
		return this;
	}

	@Override
	protected void configureEnclosingScrollPane() {
		super.configureEnclosingScrollPane();
		// если таблица вставлена в скроллпановский вьюпорт
		Container p = getParent();
		if (p instanceof JViewport) {
			Container gp = p.getParent();
			if (gp instanceof JScrollPane) {
				// это скроллпановский вьюпорт
				JScrollPane scrollPane = ((JScrollPane) gp);
				// Make certain we are the viewPort's view and not, for
				// example, the rowHeaderView of the scrollPane -
				// an implementor of fixed columns might do this.
				JViewport viewport = scrollPane.getViewport();
				// Only acts when this table is the viewport's main view, not a row header.
				if (viewport == null || viewport.getView() != this) {
					return;
				}
				// таблица находится в скроллпане - выставляем
				// вертикальный скроллбар всегда
				scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
                // A new header button is created each time the table is configured into a scroll
                // pane; it takes the upper right corner next to the always-shown vertical
                // scrollbar.
                tableHeaderButton = new JButton("...");
                tableHeaderButton.setBorder(null);
                tableHeaderButton.setFocusable(false);
                tableHeaderButton.putClientProperty("table", this);
                scrollPane.add(tableHeaderButton, ScrollPaneConstants.UPPER_RIGHT_CORNER);
			}
		}
	}

	/**
	 * Дополнительно пересоздаёт сортировщик строк и связывает модель с таблицей
	 * {@inheritDoc}
	 */
	public void setModel(TableModel dataModel) {
		super.setModel(dataModel);
		initRowSorter();
		// The model receives a back-reference to this table so it can reach the view.
		if (dataModel instanceof BasicBGTableModel) {
			((BasicBGTableModel)dataModel).table = this;
		}
	}

	/**
	 * This method finds {@link #context} object using common approaches:
	 * <ul>
	 *  <li>use {@link #context} as cache to avoid duplicate work</li>
	 *  <li>searching for {@link AbstractBGUPanel} instance in ancestors hierarchy and get context from it</li>
	 *  <li>if panel not found - call extension method to get context</li>
	 * </ul>
	 * 
	 * @return instance of {@link C} 
	 */
	public C getContext() {
		if(context != null) {
			return context;
		}
		Container parent = this;
		while((parent = parent.getParent()) != null) {
			if(parent instanceof AbstractBGUPanel) {
				// The first context found is cached for good, so later moving the table to another
				// panel does not change it.
				return context = (C) ((AbstractBGUPanel)parent).getContext();
			}
			
			// innerGetContext is tried for each ancestor below the first AbstractBGUPanel, and
			// once more with null if the hierarchy has none.
			if((context = innerGetContext(parent)) != null) return context;
		} 
		
		return context = innerGetContext(null);
	}
	
	/**
	 * This method returns {@link #context} object 
	 * 
	 * @param parent container in ancestors hierarchy
	 * @return instance of {@link C} or null
	 */
	protected C innerGetContext(Container parent) {
		return null;
	}

	/**
	 * @return Popup menu for this table
	 */
    public JPopupMenu getPopupMenu() {
        JPopupMenu popupMenu = getComponentPopupMenu();
        if (popupMenu == null) {
            setComponentPopupMenu(popupMenu = new JPopupMenu());
        }
        return popupMenu;
    }

    /**
     * Add JMenuItem to table popup menu if there's no item with specified command
     * @param item new menu item
     */
    public void addPopupMenuIfNotExists(JMenuItem item) {
        JPopupMenu popupMenu = getPopupMenu();
        // search item
        for (int i = 0; i < popupMenu.getComponentCount(); i++) {
            if (popupMenu.getComponent(i) instanceof JMenuItem
                    && ((JMenuItem)popupMenu.getComponent(i)).getActionCommand().equals(item.getActionCommand())) {
                // already exists
                return;
            }
        }
        popupMenu.add(item);
    }
}
