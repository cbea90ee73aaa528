/*
 * Abstract column descriptor that holds a column's name, title, value class, widths,
 * sort/edit/hidden flags, a changeable visibility flag and an optional cell renderer. Subclasses
 * say how a cell is read from and written to a row object through getValue and setValue;
 * BGTableModel's setValueAt hands the row object and the new value to setValue. The three
 * constructors chain down to the fullest one, filling in defaults.
 */
package ru.seltevo.common.client.table;

import javax.swing.table.TableCellRenderer;

/**
 * Столбец для {@link BGTableModel}.
 */
public abstract class BGTableModelColumn<K>
{
	final String name;
	final String title;
	final Class<?> clazz;
	final int minWidth;
	final int prefferedWidth;
	final int maxWidth;
	final boolean sortable;
	final boolean editable;
	final boolean hidden;
	/**
	 * The only non-final field, so visibility can change after construction; it starts from
	 * defaultVisible.
	 */
	boolean visible;
	/**
	 * Stays null until setTableCellRenderer is called, and getTableCellRenderer then returns null.
	 */
	private TableCellRenderer tableCellRenderer = null;

	public BGTableModelColumn(String name, String title, Class<?> clazz, int minWidth, int prefferedWidth, int maxWidth, boolean sortable, boolean editable)
	{
		// This short form passes hidden = true, and the next constructor adds defaultVisible =
		// true, so such a column is flagged hidden yet visible by default.
		this(name, title, clazz, minWidth, prefferedWidth, maxWidth, sortable, editable, true);
	}

	public BGTableModelColumn(String name, String title, Class<?> clazz, int minWidth, int prefferedWidth, int maxWidth, boolean sortable, boolean editable, boolean hidden)
	{
		this(name, title, clazz, minWidth, prefferedWidth, maxWidth, sortable, editable, hidden, true);
	}

	public BGTableModelColumn(String name, String title, Class<?> clazz, int minWidth, int prefferedWidth, int maxWidth, boolean sortable, boolean editable, boolean hidden, boolean defaultVisible)
	{
		this.name = name;
		this.title = title;
		this.clazz = clazz;
		this.minWidth = minWidth;
		this.prefferedWidth = prefferedWidth;
		this.maxWidth = maxWidth;
		this.editable = editable;
		this.sortable = sortable;
		this.hidden = hidden;
		this.visible = defaultVisible;
	}

	public TableCellRenderer getTableCellRenderer()
	{
		return tableCellRenderer;
	}

	public void setTableCellRenderer(TableCellRenderer tableCellRenderer)
	{
		this.tableCellRenderer = tableCellRenderer;
	}

	/**
	 * Получить значение ячейки для данной строки.
	 *
	 * @param row
	 *            строка таблицы
	 * @return значение ячейки
	 */
	public abstract Object getValue(K row);

	/**
	 * Установить значение ячейки для данной строки.
	 *
	 * @param row
	 *            строка таблицы
	 * @param value
	 *            значение ячейки
	 */
	public abstract void setValue(K row, Object value);
}
