/*
 * Maps rows of type K to table cells through a list of column descriptors that subclasses fill in
 * initColumns, which the constructor calls once the row class is known. Each addColumn overload
 * delegates to the most complete one, which finds a getter and setter by reflection from the
 * property name, infers the column class and picks default widths. The Swing-facing getters all
 * read the shared columns list by model index and return a fixed default for an out-of-range
 * index. Cell reads and writes go through BGTableModelColumnRef, which handles name/value pair
 * arrays, maps, DOM elements and ordinary objects. Visibility flags kept in the columns drive
 * hideColumns, which collapses hidden columns in the attached table.
 */
package ru.seltevo.common.client.table;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.common.Utils;

/**
 * Модель таблицы.
 * 
 * @param <K> класс строки таблицы
 */
public abstract class BasicBGTableModel<K> extends AbstractBGTableModel
{
    /**
     * The position in this list is the model column index used by every lookup below;
     * reinitColumns clears and rebuilds it.
     */
    List<BGTableModelColumn<K>>     columns;
    /**
     * Only hideColumns reads this; while it is null, hideColumns does nothing.
     */
    protected AbstractBGUTable<?>   table;

    // Generic класс
    protected final Class<K>        clazz;

    /**
     * Колонка, получающая значение строки через геттер/сеттер, ключ Map,
     * атрибут Element или пару в String[][].
     */
    public class BGTableModelColumnRef extends BGTableModelColumn<K>
    {
        /**
         * Either method may be null when reflection found nothing; a null getter makes getValue
         * return null for object rows.
         */
        final Method getter;
        final Method setter;

        /**
         * Delegates with defaultVisible set to true.
         */
        public BGTableModelColumnRef(String name, String title, Class<?> clazz, Method getter, Method setter, int minWidth, int prefferedWidth,
                int maxWidth, boolean sortable, boolean editable)
        {
            this(name, title, clazz, getter, setter, minWidth, prefferedWidth, maxWidth, sortable, editable, true);
        }

        public BGTableModelColumnRef(String name, String title, Class<?> clazz, Method getter, Method setter, int minWidth, int prefferedWidth,
                int maxWidth, boolean sortable, boolean editable, boolean defaultVisible)
        {
            super(name, title, clazz, minWidth, prefferedWidth, maxWidth, sortable, editable, false, defaultVisible);
            this.getter = getter;
            this.setter = setter;
        }

        /**
         * Checks run in a fixed order, so a String[][] row is never handled by reflection. For the
         * pair array {{"id","5"},{"name","x"}} and column name "name", the result is "x"; null
         * entries and entries whose length is not 2 are skipped, and no match gives null.
         */
        public Object getValue(K val)
        {
            Object result = null;

            if (val instanceof String[][] ss)
            {
                // массив пар имя-значение
                for (String[] value : ss)
                {
                    if (value != null && value.length == 2 && name.equals(value[0]))
                    {
                        result = value[1];
                        break;
                    }
                }
            }
            else if (val instanceof Map)
            {
                result = ((Map<?, ?>) val).get(name);
            }
            else if (val instanceof Element)
            {
                // For a DOM Element the attribute is read by the column name, and by the DOM
                // contract a missing attribute yields an empty string rather than null.
                result = ((Element) val).getAttribute(name);
            }
            else
            {
                // A failing getter call is shown to the user in a dialog and the cell value stays
                // null.
                try
                {
                    if (getter != null && val != null)
                        result = getter.invoke(val);
                }
                catch (Exception ex)
                {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }

            return result;
        };

        /**
         * Writes back by the same row kinds as getValue, keyed by the column name. For a pair
         * array only the first pair whose key matches is changed, and nothing is added when no key
         * matches.
         */
        public void setValue(K entry, Object val)
        {
            if (entry instanceof HashMap)
                ((HashMap<String, Object>) entry).put(name, val);
            else if (entry instanceof String[][] ss)
            {
                for (String[] pair : ss)
                {
                    if (pair[0].equals(name))
                    {
                        pair[1] = val.toString();
                        break;
                    }
                }
            }
            else if (entry instanceof Element)
            {
                ((Element) entry).setAttribute(name, val.toString());
                // Of the four branches, only the Element branch notifies listeners here.
                BasicBGTableModel.this.fireTableDataChanged();
            }
            else
                try
                {
                    // A failing setter call is reported in an error dialog instead of being thrown
                    // to the caller.
                    setter.invoke(entry, val);
                }
                catch (Exception ex)
                {
                    ClientUtils.showErrorMessageDialog(ex);
                }
        };

    }

    public BasicBGTableModel(String name)
    {
        this(name, null);
    }

    /**
     * With no explicit row class, it is taken from the first type argument of the direct generic
     * superclass. A subclass declared as extends BasicBGTableModel<Foo> gives Foo; when that
     * argument is a type variable or a parameterized type, clazz stays null and addColumn finds no
     * getters or setters.
     */
    public BasicBGTableModel(String name, Class<K> clazz)
    {
        super(name);
        columns = new ArrayList<BGTableModelColumn<K>>();
        if (clazz == null && getClass().getGenericSuperclass() instanceof ParameterizedType && ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0] instanceof Class)
        {
            this.clazz = (Class<K>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        }
        else
        {
            this.clazz = clazz;
        }
        // initColumns runs inside the superclass constructor, so instance fields declared in the
        // subclass are not yet initialized while it executes; clazz is assigned just before so
        // addColumn can use reflection.
        initColumns();
    }

    /**
     * Like the column getters below, this returns a fallback (null, false, 0, or true for
     * visibility) instead of throwing for an index outside the list.
     */
    public String getIdentifier(int columnIndex)
    {
        return columnIndex > -1 && columnIndex < columns.size() ? columns.get(columnIndex).name : null;
    }

    public TableCellRenderer getTableCellRenderer(int columnIndex)
    {
        return columnIndex > -1 && columnIndex < columns.size() ? columns.get(columnIndex).getTableCellRenderer() : null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return columnIndex > -1 && columnIndex < columns.size() ? columns.get(columnIndex).clazz : null;
    }

    @Override
    public int getColumnCount()
    {
        return columns.size();
    }

    @Override
    public String getColumnName(int columnIndex)
    {
        return columnIndex > -1 && columnIndex < columns.size() ? columns.get(columnIndex).title : null;
    }

    @Override
    public boolean isColumnSortable(int columnIndex)
    {
        return columnIndex > -1 && columnIndex < columns.size() ? columns.get(columnIndex).sortable : false;
    }

    @Override
    public int getColumnPrefferedWidth(int columnIndex)
    {
        return columnIndex > -1 && columnIndex < columns.size() ? columns.get(columnIndex).prefferedWidth : 0;
    }

    @Override
    public int getColumnMinWidth(int columnIndex)
    {
        return columnIndex > -1 && columnIndex < columns.size() ? columns.get(columnIndex).minWidth : 0;
    }

    @Override
    public int getColumnMaxWidth(int columnIndex)
    {
        return columnIndex > -1 && columnIndex < columns.size() ? columns.get(columnIndex).maxWidth : 0;
    }

    @Override
    public boolean isColumnHidden(int columnIndex)
    {
        return columnIndex > -1 && columnIndex < columns.size() ? columns.get(columnIndex).hidden : false;
    }

    @Override
    public boolean isColumnVisible(int columnIndex)
    {
        return columnIndex > -1 && columnIndex < columns.size() ? columns.get(columnIndex).visible : true;
    }

    @Override
    public void setColumnVisible(int columnIndex, boolean value)
    {
        if (columnIndex > -1 && columnIndex < columns.size())
            columns.get(columnIndex).visible = value;
    }

    /**
     * Returns null when there are no columns, the row is null or the index is out of range;
     * otherwise the column reads the value from the row.
     */
    public Object getValue(K val, int columnIndex) throws Exception
    {
        return columns.isEmpty() ? null : (val == null || columnIndex < 0 || columnIndex >= columns.size() ? null : val == null ? null : this.columns.get(columnIndex).getValue(val));
    }

    public Object getValueAt(K val, int column) throws Exception
    {
        return getValue(val, column);
    }

    /**
     * Unlike the getters, this has no range check, so a bad index throws
     * IndexOutOfBoundsException.
     */
    protected void setValue(K e, int column, Object val)
    {
        this.columns.get(column).setValue(e, val);
    }

    // Заполнение колонок модели
    protected abstract void initColumns();

    /**
     * Повторная инициализация колонок.
     */
    protected void reinitColumns()
    {
        // Clearing first keeps initColumns from appending a second copy of every column.
        columns.clear();
        initColumns();
    }

    protected BGTableModelColumnRef addColumnId()
    {
        return addColumnId(true);
    }

    // Колонка для задания идентификатора строки.
    protected BGTableModelColumnRef addColumnId(boolean sortable)
    {
        // A fixed 80-pixel column bound to the property "id" and drawn with the integer renderer.
        return addColumn("ID", 80, 80, 80, "id", sortable, DecimalTableCellRenderer.INTEGER());
    }

    // Наименование колонки, свойство и сортируемость
    protected BGTableModelColumnRef addColumn(String title, String name, boolean sortable)
    {
        // Integer.MIN_VALUE for all three widths asks the full overload to choose widths from the
        // column type.
        return addColumn(title, null, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, name, sortable, false, null);
    }

    protected BGTableModelColumnRef addColumn(String title, Class<?> clazz, boolean sortable)
    {
        return addColumn(title, clazz, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, null, sortable, false, null);
    }

    protected BGTableModelColumnRef addColumn(String title, int minWidth, int prefferedWidth, int maxWidth, String name)
    {
        return addColumn(title, null, minWidth, prefferedWidth, maxWidth, name, false, false, null);
    }

    protected BGTableModelColumnRef addColumn(String title, int minWidth, int prefferedWidth, int maxWidth, String name, boolean sortable)
    {
        return addColumn(title, null, minWidth, prefferedWidth, maxWidth, name, sortable, false, null);
    }

    /**
     * Колонка с заданным рендерером ячеек.
     */
    protected BGTableModelColumnRef addColumn(String title, int minWidth, int prefferedWidth, int maxWidth, String name, boolean sortable, TableCellRenderer tableCellRenderer)
    {
        // Overloads without an explicit visibility flag create the column visible by default.
        return addColumn(title, null, minWidth, prefferedWidth, maxWidth, name, sortable, false, true, tableCellRenderer);
    }

    protected BGTableModelColumnRef addColumn(String title, Class<?> clazz, int minWidth, int prefferedWidth, int maxWidth, String name, boolean sortable, TableCellRenderer tableCellRenderer)
    {
        return addColumn(title, clazz, minWidth, prefferedWidth, maxWidth, name, sortable, false, true, tableCellRenderer);
    }

    protected BGTableModelColumnRef addColumn(String title, Class<?> clazz, int minWidth, int prefferedWidth, int maxWidth, String name, boolean sortable)
    {
        return addColumn(title, clazz, minWidth, prefferedWidth, maxWidth, name, sortable, false, null);
    }

    // Добавляется явный признак visible
    protected BGTableModelColumnRef addColumn(String title, int minWidth, int prefferedWidth, int maxWidth, String name, boolean sortable, boolean defaultVisible)
    {
        return addColumn(title, null, minWidth, prefferedWidth, maxWidth, name, sortable, false, defaultVisible, null);
    }

    protected BGTableModelColumnRef addColumn(String title, Class<?> clazz, int minWidth, int prefferedWidth, int maxWidth, String name, boolean sortable, boolean editable,
            TableCellRenderer tableCellRenderer)
    {
        return addColumn(title, clazz, minWidth, prefferedWidth, maxWidth, name, sortable, editable, true, tableCellRenderer);
    }

    /**
     * For a name such as "contractId" the setter is looked up as setContractId(clazz), then
     * contractId(clazz), and the getter as getContractId(), isContractId(), then contractId().
     * Each failed lookup is swallowed, so a missing method just leaves getter or setter null.
     */
    protected BGTableModelColumnRef addColumn(String title, Class<?> clazz, int minWidth, int prefferedWidth, int maxWidth, String name, boolean sortable, boolean editable, boolean defaultVisible,
            TableCellRenderer tableCellRenderer)
    {
        Method getter = null, setter = null;
        // An empty or null name skips reflection; such a column gets its values only from map,
        // element or pair rows.
        if (Utils.notEmptyString(name))
        {
            String methodName = name.substring(0, 1).toUpperCase() + name.substring(1);
            if (this.clazz != null)
            {
                try
                {
                    setter = this.clazz.getMethod("set" + methodName, clazz);
                }
                catch (Exception e1)
                {
                    try
                    {
                        setter = this.clazz.getMethod(name, clazz);
                    }
                    catch (Exception e)
                    {
                    }
                }
                try
                {
                    getter = this.clazz.getMethod("get" + methodName);
                }
                catch (Exception e1)
                {
                    try
                    {
                        getter = this.clazz.getMethod("is" + methodName);
                    }
                    catch (Exception e2)
                    {
                        try
                        {
                            getter = this.clazz.getMethod(name);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                // Without a setter for clazz (none given, or a boxed class for a primitive-typed
                // setter), setX is looked up again by the getter's return type.
                if (setter == null && getter != null)
                {
                    try
                    {
                        setter = this.clazz.getMethod("set" + methodName, getter.getReturnType());
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        // With no explicit class, the getter's return type is used, and boolean, int and long are
        // boxed. Other primitive types such as double stay primitive, which the isPrimitive test
        // below still treats as numeric.
        if (clazz == null && getter != null)
        {
            clazz = getter.getReturnType();
            if (clazz == boolean.class)
                clazz = Boolean.class;
            else if (clazz == int.class)
                clazz = Integer.class;
            else if (clazz == long.class)
                clazz = Long.class;
        }

        // Type defaults apply only when all three widths are below -1, that is, when the sentinel
        // was passed. An Integer or Date column gets -1, 150 and 180; any other class gets -1 for
        // all three.
        if (clazz != null && minWidth < -1 && prefferedWidth < -1 && maxWidth < -1)
            // зависимость значений по умолчанию от типа
            if (Number.class.isAssignableFrom(clazz) || clazz.isPrimitive())
            {
                minWidth = -1;
                prefferedWidth = 150;
                maxWidth = 180;
            }
            else if (Date.class.isAssignableFrom(clazz) || Calendar.class.isAssignableFrom(clazz) || Column.DateTime.class.isAssignableFrom(clazz) || Column.Date.class.isAssignableFrom(clazz)
                    || Column.DateHour.class.isAssignableFrom(clazz))
            {
                minWidth = -1;
                prefferedWidth = 150;
                maxWidth = 180;
            }
            else
            {
                minWidth = -1;
                prefferedWidth = -1;
                maxWidth = -1;
            }
        // A column with neither a given class nor a getter is typed as Object.
        if (clazz == null)
            clazz = Object.class;

        // This runs after the type defaults, so it also overrides any explicit widths passed in.
        if (!defaultVisible)
        {
            // Скрытая по умолчанию колонка получает нулевую ширину
            minWidth = 0;
            prefferedWidth = 0;
            maxWidth = 0;
        }

        BGTableModelColumnRef columnRef = new BGTableModelColumnRef(name, title, clazz, getter, setter, minWidth, prefferedWidth, maxWidth, sortable, editable, defaultVisible);
        this.columns.add(columnRef);
        // The renderer is attached only when one is given, so the column otherwise keeps whatever
        // renderer its base class provides.
        if (tableCellRenderer != null)
            columnRef.setTableCellRenderer(tableCellRenderer);

        return columnRef;
    }

    public abstract List<K> getSelectedRows();

    public abstract K getSelectedRow();

    /**
     * Wraps the subclass's single-selection result so callers need not check for null.
     */
    public Optional<K> optSelectedRow()
    {
        return Optional.ofNullable(getSelectedRow());
    }

    @Override
    public void hideColumns()
    {
        if (table == null)
            return;

        for (int column = 0; column < columns.size(); column++)
        {
            TableColumn col;
            // Only columns flagged invisible are changed; visible columns keep their current
            // widths.
            if (!columns.get(column).visible)
            {
                // The model index is converted to the view index, so a column the user has
                // moved is still the one collapsed.
                col = table.getColumnModel().getColumn(table.convertColumnIndexToView(column));
                col.setMinWidth(0);
                col.setPreferredWidth(0);
                col.setMaxWidth(0);
            }
        }
    }

    /**
     * Returns name/title pairs in model column order; Stream.toList gives a list that cannot be
     * modified.
     */
    public List<KeyValue> getColumns()
    {
        return columns.stream().map(column -> new KeyValue(column.name, column.title)).toList();
    }
}
