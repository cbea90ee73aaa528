package ru.seltevo.common.client.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Idable;

/**
 * Расширение для класса {@link BasicBGTableModel}, хранящее строки таблицы
 * в списке {@code rows}, а также предоставляющее методы получения и
 * установки выбранных строк и получения значений ячеек из объекта строки.
 * <p>
 * Имеет параметр конструктора {@code keepSelection} (по умолчанию {@code true}).
 * Он определяет режим, при котором сохраняются выбранные строки при установке
 * новых данных setData().
 *
 * @see BasicBGTableModel
 *
 * @param <K>
 *            тип строки таблицы
 */
public abstract class BGTableModel<K> extends BasicBGTableModel<K>
{
	/**
	 * Live list returned by getRows(). setData replaces it with a new list, so a reference taken
	 * earlier stops tracking the table after the next setData.
	 */
	List<K> rows = new ArrayList<K>();
	private boolean keepSelection;

	public BGTableModel(String name)
	{
		this(name, null, true);
	}

	public BGTableModel(String name, Class<K> clazz)
	{
		this(name, clazz, true);
	}

	public BGTableModel(String name, Class<K> clazz, boolean keepSelection)
	{
		super(name, clazz);
		this.keepSelection = keepSelection;
	}

	/**
	 * {@inheritDoc}.
	 * <p>
	 * Данный метод переопределен для использования списка {@code rows}.
	 */
	@Override
	public int getRowCount()
	{
		return this.rows.size();
	}

	/**
	 * {@inheritDoc}.
	 * <p>
	 * Данный метод переопределен для использования списка {@code rows}.
	 */
	@Override
	public final Object getValueAt(int rowIndex, int columnIndex)
	{
		try
		{
			// Any exception from the subclass's getValueAt(K, int) is shown in an error dialog and
			// then rethrown unchecked, so rendering does not silently show a wrong value.
			return getValueAt(rows.get(rowIndex), columnIndex);
		}
		catch (Exception ex)
		{
			ru.seltevo.bgbilling.client.util.ClientUtils.showErrorMessageDialog(ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * {@inheritDoc}.
	 * <p>
	 * Данный метод переопределен для использования списка {@code rows}.
	 */
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{
		columns.get(columnIndex).setValue(rows.get(rowIndex), value);
	}

	/**
	 * Устанавливает данные для таблицы, сохраняя выбор строк в соответствии
	 * с параметром {@code keepSelection}, заданным в конструкторе.
	 *
	 * @param data
	 */
	public void setData(List<K> data)
	{
		setData(data, keepSelection);
	}

	/**
	 * Устанавливает данные для таблицы, при {@code keepSelection == true}
	 * восстанавливает выбор ранее выбранных строк.
	 *
	 * @param data
	 */
	public void setData(List<K> data, final boolean keepSelection)
	{
		if (keepSelection)
		{
			// The selection must be read before the rows are replaced, because it is resolved
			// through the current rows and view indexes.
			List<K> selected = getSelectedRows();

			// Id rows are reselected by id, so freshly loaded objects match the old selection even
			// when they are new instances. Other rows are matched by equals/hashCode.
			if (clazz != null && Id.class.isAssignableFrom(clazz))
			{
				// set of selected ids
				Set<Integer> selectedIdSet = Id.newIdSet((List<? extends Id>)selected);
				selected.clear();
				selected = null;

				// set new data with orig selection
				setData0(data);
				data = null;

				setSelectedRows(selectedIdSet);
			}
			else
			{
				// set new data with orig selection
				setData0(data);
				data = null;

				setSelectedRows(selected);
			}
		}
		else
		{
			setData0(data);
		}
	}

	private void setData0(final List<K> data)
	{
		// This clears the list previously handed out by getRows(). Passing that same list as data
		// therefore leaves the table empty. Null data also yields an empty table.
		rows.clear();

		if (data != null)
		{
			// Copy, so later changes to the caller's list do not alter the model.
			rows = new ArrayList<K>(data);
		}

		fireTableDataChanged();
	}

	/**
	 * Возвращает список текущих выбранных строк в таблице с учетом сортировки.
	 *
	 * @return список выбранных строк
	 */
	@Override
	public List<K> getSelectedRows()
	{
		List<K> result = new ArrayList<K>();
		if (table != null)
		{
			int[] rows = table.getSelectedRows();

			if (table.getRowSorter() != null)
			{
				for (int i = 0, size = rows.length; i < size; i++)
				{
					// JTable returns view indexes, so they are converted to model indexes before
					// indexing rows.
					result.add(this.rows.get(table.getRowSorter().convertRowIndexToModel(rows[i])));
				}
			}
			else
			{
				for (int i = 0, size = rows.length; i < size; i++)
				{
					result.add(this.rows.get(rows[i]));
				}
			}
		}

		return result;
	}

	/**
	 * Возвращает строку, которая выбрана в данный момент в таблице,
	 * с учетом её возможной сортировки. При нескольких выбранных строках
	 * возвращается первая из них.
	 *
	 * @return выбранная строка или null
	 */
	@Override
	public K getSelectedRow()
	{
		// Unlike getSelectedRows, this requires a non-null table. No selection gives -1 and
		// returns null.
		int row = table.getSelectedRow();
		if (row >= 0 && row < rows.size())
			return rows.get(table.getRowSorter() != null ? table.getRowSorter().convertRowIndexToModel(row) : row);
		else
			return null;
	}

	/**
	 * Returns a view index, not a model index, and -1 when nothing is selected.
	 */
	public int getSelectedRowIndex()
	{
		return table.getSelectedRow();
	}

	/**
	 * Возвращает значение ячейки текущей выбранной строки, столбец которой
	 * определяется по идентификатору.
	 *
	 * @param columnName
	 * @return null, в случаях: отсутствие выбранных строк.
	 */
	public String getValueFromSelectedRow(String columnName)
	{
		String result = null;

		int row = table.getSelectedRow();
		if (row >= 0 && columnName != null)
		{
			Object object = null;
			if (table.getRowSorter() != null)
			{
				object = rows.get(table.getRowSorter().convertRowIndexToModel(row));
			}
			else
			{
				object = rows.get(row);
			}

			if (object instanceof String[][])
			{
				String[][] values = (String[][]) object;
				for (String[] value : values)
				{
					if (value != null && value.length == 2 && columnName.equals(value[0]))
					{
						result = value[1];
						break;
					}
				}
			}
			else if (object instanceof Element)
			{
				Element element = (Element) object;
				result = element.getAttribute(columnName);
			}
			else if (object instanceof Id)
			{
				Id idObject = (Id) object;
				int id = idObject.getId();
				// An id of zero or below yields null, the same as having no selection.
				result = id > 0 ? String.valueOf(id) : null;
			}
		}

		return result;
	}

	/**
	 * Заменяет выбранные строки в таблице новыми.
	 *
	 * @param selected
	 *            множество идентификаторов строк
	 */
	public void setSelectedRows(Set<Integer> selected)
	{
		// A null clazz makes isAssignableFrom throw NullPointerException instead of
		// IllegalStateException.
		if (!Idable.class.isAssignableFrom(clazz))
			throw new IllegalStateException();
		if (table == null)
			return;

		ListSelectionModel selectionModel = table.getSelectionModel();

		selectionModel.clearSelection();
		// Clearing happens first; the per-row additions below are grouped as adjusting, so
		// listeners can wait for the single final event.
		selectionModel.setValueIsAdjusting(true);

		for (int i = 0, size = rows.size(); i < size; i++)
		{
			if (selected.contains(((Idable) rows.get(i)).getId()))
			{
				if (table.getRowSorter() != null)
				{
					// The selection model works in view coordinates, so the model index is
					// converted.
					int row = table.getRowSorter().convertRowIndexToView(i);
					selectionModel.addSelectionInterval(row, row);
				}
				else
				{
					selectionModel.addSelectionInterval(i, i);
				}
			}
		}

		selectionModel.setValueIsAdjusting(false);
	}

	/**
	 * Заменяет выбранные строки в таблице новыми.
	 *
	 * @param selected
	 *            список строк
	 */
	public void setSelectedRows(List<K> selected)
	{
		// Unlike the id overload, this requires a non-null table.
		ListSelectionModel selectionModel = table.getSelectionModel();

		selectionModel.clearSelection();
		selectionModel.setValueIsAdjusting(true);

		// Matching uses K's equals/hashCode; duplicate entries collapse.
		Set<K> set = new HashSet<K>(selected);

		for (int i = 0, size = rows.size(); i < size; i++)
		{
			if (set.contains(rows.get(i)))
			{
				if (table.getRowSorter() != null)
				{
					int row = table.getRowSorter().convertRowIndexToView(i);
					selectionModel.addSelectionInterval(row, row);
				}
				else
				{
					selectionModel.addSelectionInterval(i, i);
				}
			}
		}

		selectionModel.setValueIsAdjusting(false);
	}

	/**
	 * Выбирает строку с указанным идентификатором.
	 *
	 * @param id
	 */
	@SuppressWarnings("unchecked")
	public void setSelectedRow(Integer id)
	{
		if (!Idable.class.isAssignableFrom(clazz))
			throw new IllegalStateException();

		setSelectedRows(Collections.singleton(id));
	}

	/**
	 * Выбирает указанную строку.
	 *
	 * @param row
	 */
	public void setSelectedRow(K row)
	{
		setSelectedRows(Collections.singletonList(row));
	}

	/**
	 * Возвращает список текущих строк модели.
	 *
	 * @return список строк
	 */
	public List<K> getRows()
	{
		return rows;
	}


	/**
	 * Метод перемещает на 1 позицию вверх текущую строку в таблице. А также
	 * перемещает ее в нижележащей модели.
	 * <br/>
	 * Алгоритм работы:
	 * <ul>
	 * <li>получаем выбранную строку
	 * <li>получаем строку, выше выбранной, при выборе первой, возвращаемся
	 * <li>меняем строки местами в нижележащей модели
	 * <li>обновляем таблицу
	 * <li>восстанавливаем выбор на переместившейся строке
	 * </ul>
	 */
	public void upSelectedRow()
	{
		int row = table.getSelectedRow();
		// A value below 1 covers both no selection (-1) and the top row.
		if (row < 1)
		{
			return;
		}
		int prevRow = table.convertRowIndexToModel(row - 1);
		row = table.convertRowIndexToModel(row);
		K prevRowValue = rows.get(prevRow);
		K rowValue = rows.get(row);
		rows.set(prevRow, rowValue);
		rows.set(row, prevRowValue);

		// Both indexes changed content, so the event spans the pair.
		fireTableRowsUpdated(Math.min(prevRow, row), Math.max(prevRow, row));
		// Reselect by value so the selection follows the moved row instead of staying on the old
		// index.
		setSelectedRow(rowValue);
	}

	/**
	 * Метод перемещает на 1 позицию вниз текущую строку в таблице. А также
	 * перемещает ее в нижележащей модели.
	 * <br/>
	 * Алгоритм работы:
	 * <ul>
	 * <li>получаем выбранную строку
	 * <li>получаем строку, ниже выбранной, при выборе последней, возвращаемся
	 * <li>меняем строки местами в нижележащей модели
	 * <li>обновляем таблицу
	 * <li>восстанавливаем выбор на переместившейся строке
	 * </ul>
	 */
	public void downSelectedRow()
	{
		int row = table.getSelectedRow();
		// With 5 rows the last index is 4; 4 > 3 returns, as does -1 for no selection.
		if (row < 0 || row > (table.getRowCount() - 2))
		{
			return;
		}

		int nextRow = table.convertRowIndexToModel(row + 1);
		row = table.convertRowIndexToModel(row);
		K nextRowValue = rows.get(nextRow);
		K rowValue = rows.get(row);
		rows.set(row, nextRowValue);
		rows.set(nextRow, rowValue);

		fireTableRowsUpdated(Math.min(row, nextRow), Math.max(row, nextRow));
		setSelectedRow(rowValue);
	}


	public void deleteSelectedRows()
	{
		// выберем строки таблицы
		int row[] = table.getSelectedRows();
		if (row.length == 0)
		{
			return;
		}

		String mess = row.length > 1 ? "Удалить выбранные строки?" : "Удалить выбранную строку?";

		if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), mess, "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			// Removal goes from the highest selected model index down, so each removal cannot shift indexes
			// still waiting to be removed.
			for( int i = 0; i < row.length; i++ )
			{
				row[i] = table.convertRowIndexToModel(row[i]);
			}
			Arrays.sort(row);
			for( int i = row.length; i > 0; i-- )
			{
				rows.remove(row[i-1]);
			}

			fireTableDataChanged();
		}
	}


	public void addRow(K item)
	{
		rows.add(item);
		fireTableDataChanged();
	}


	public void insertRow(int index, K item)
	{
		rows.add(index, item);
		fireTableDataChanged();
	}


	public void deleteRow(K item)
	{
		rows.remove(item);
		fireTableDataChanged();
	}

	public void deleteRows()
	{
		rows.clear();
		fireTableDataChanged();
	}

	public void setRow(int index, K item)
	{
		rows.set(index, item);
		fireTableDataChanged();
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		boolean edit = false;
		// An index beyond the defined columns is treated as not editable.
		if(columnIndex < columns.size())
			edit = columns.get(columnIndex).editable;
		return edit;
	}
}
