/*
 * Stores XML-sourced table rows as lists of cell values, one per column in column order. Each
 * setData variant clears the stored rows, then builds every row by asking each column to extract
 * its value from a DOM element or a StAX start event, and finally fires a data-changed event.
 * getValueAt and setValueAt index straight into these lists, and the visibility methods read or
 * write the columns' flags.
 */
package ru.seltevo.common.client.table;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.stream.events.StartElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.common.XMLUtils;

/**
 * {@link AbstractBGTableModelXML} с данными из XML, заполняемыми из DOM-узла
 * или через {@link XMLUtils.BGXMLEventReader}.
 */
public class BGTableModelXML extends AbstractBGTableModelXML
{
	/**
	 * The outer index is the model row; the inner index is the column position as it stood when
	 * the data was loaded.
	 */
	List<List<Object>> rows = new ArrayList<List<Object>>();

	public BGTableModelXML(Node moduleDoc, ResourceBundle rb, String tableId) throws Exception
	{
		super(moduleDoc, rb, tableId);
	}

	public BGTableModelXML(Node moduleDoc, String baseName, String id) throws Exception
	{
		super(moduleDoc, baseName, id);
	}

	public void setData(Node node) throws Exception
	{
		// With this default path, rows are taken from "/data/table/data/row" under the node.
		setData(node, "/data/table");
	}

	public void setData(Node node, String path) throws Exception
	{
		// Because rows are cleared first, a path with no matches leaves the table empty. The
		// column count is read once, so every row gets exactly that many values.
		this.rows.clear();

		final int columnCount = columns.size();
		for (Element e : XMLUtils.selectElements(node, path + "/data/row"))
		{
			final List<Object> row = new ArrayList<Object>(columnCount);
			for (int i = 0; i < columnCount; i++)
			{
				final Col col = columns.get(i);
				row.add(col.getValue(e));
			}

			this.rows.add(row);
		}

		fireTableDataChanged();
	}

	public void setData(XMLUtils.BGXMLEventReader reader, String path)
	{
		this.rows.clear();

		final int columnCount = columns.size();
		// Unlike the DOM variant, the path goes to reader.iterable unchanged, with no "/data/row"
		// appended.
		for (StartElement e : reader.iterable(path))
		{
			final List<Object> row = new ArrayList<Object>(columnCount);
			for (int i = 0; i < columnCount; i++)
			{
				final Col col = columns.get(i);
				row.add(col.getValue(e));
			}

			this.rows.add(row);
		}

		fireTableDataChanged();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		return this.rows.get(rowIndex).get(columnIndex);
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{
		List<Object> row = this.rows.get(rowIndex);
		if (row == null)
		{
			this.rows.set(rowIndex, row = new ArrayList<Object>());
		}

		row.set(columnIndex, value);
	}

	@Override
	public int getRowCount()
	{
		return this.rows.size();
	}

	@Override
	public boolean isColumnHidden(int column)
	{
		return this.columns.get(column).hidden;
	}

	@Override
	public boolean isColumnVisible(int column)
	{
		return this.columns.get(column).visible;
	}

	@Override
	public void setColumnVisible(int column, boolean value)
	{
		this.columns.get(column).visible = value;
	}

	/**
	 * Does nothing here; hidden columns are reported through isColumnHidden instead.
	 */
	@Override
	public void hideColumns()
	{
	}
}
