/*
 * Swing table model whose columns and rows come from a BGUTableDataSource that TableService
 * returns for the model's name. loadData stores the fetched source and, when asked, rebuilds the
 * columns through initColumns, which maps each column's renderer kind to a Swing renderer and its
 * class name to a Class. It then hands the rows to the base model. getValue finds a cell by
 * matching the column identifier against a row's name/value pairs, and getSelectRow turns the
 * selected row into a bean by calling matching setters through reflection. getPage,
 * getBGUTableColumns and getAttribute read the last loaded source, so they need a successful load
 * first.
 */
package ru.seltevo.bgbilling.kernel.table.client;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.BooleanTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.RadioTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableDataSource;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowValue;
import ru.seltevo.bgbilling.kernel.table.common.service.TableService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public class BGDataSourceTableModel extends BGTableModel<BGUTableRowData> {

    /**
     * One-shot flag: setKeepSelection sets it, the next successful three-argument load passes it
     * to setData, and then the flag is cleared.
     */
    private boolean keepSelection = false;
    /**
     * Stays true until a load that rebuilds the headers succeeds. After that, the four-argument
     * loadData stops refreshing the table structure.
     */
    private boolean loadHeaders = true;
    /**
     * Null until a service call returns. A call that throws leaves the previous source in place.
     */
    private BGUTableDataSource tableDataSource = null;

    public BGDataSourceTableModel(String name) {
        super(name);
    }

    /**
     * Throws NullPointerException before any source is loaded, and so do the next two getters.
     */
    public Page getPage(){
        return tableDataSource.getPage();
    }

    public List<BGUTableColumn> getBGUTableColumns(){
        return tableDataSource.getColumns();
    }

    /**
     * Returns the value of the first attribute whose key equals key, or null when none matches.
     */
    public String getAttribute(String key){
        return tableDataSource.getAttributes().stream()
                .filter(a -> a.getKey().equals(key))
                .findFirst()
                .map(KeyValue::getValue)
                .orElse(null);
    }

    /**
     * Переопределить данный метод для переустановки или расширения конфигурации колонок таблицы
     */
    @Override
    protected void initColumns() {
        // With no loaded source or a null column list, no columns are added.
        if (tableDataSource != null) {
            List<BGUTableColumn> columns = tableDataSource.getColumns();
            if (columns != null) {
                for (BGUTableColumn tableColumn : columns) {
                    TableCellRenderer renderer;
                    // Kinds not listed below fall back to left-aligned text, and a null kind makes
                    // this switch throw NullPointerException.
                    switch(tableColumn.getTableCellRenderer()) {
                        case TEXT_LEFT: {
                            renderer = HorizontalAlignmentTableCellRenderer.LEFT();
                            break;
                        }
                        case TEXT_CENTER: {
                            renderer = HorizontalAlignmentTableCellRenderer.CENTER();
                            break;
                        }
                        case TEXT_RIGHT: {
                            renderer = HorizontalAlignmentTableCellRenderer.RIGHT();
                            break;
                        }
                        case TEXT_COLOR_CENTER: {
                            renderer = HorizontalAlignmentTableCellRenderer.COLOR_CENTER();
                            break;
                        }
                        case INTEGER: {
                            renderer = DecimalTableCellRenderer.INTEGER();
                            break;
                        }
                        case DECIMAL: {
                            renderer = DecimalTableCellRenderer.DEFAULT();
                            break;
                        }
                        case DATE: {
                            renderer = DatetimeTableCellRenderer.DEFAULT_DDMMYYYY();
                            break;
                        }
                        case DATE_TIME: {
                            renderer = DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS();
                            break;
                        }
                        case BOOLEAN: {
                            renderer = new BooleanTableCellRenderer();
                            break;
                        }
                        case RADIO_LEFT: {
                            renderer = new RadioTableCellRenderer();
                            break;
                        }
                        case RADIO_CENTER: {
                            renderer = new RadioTableCellRenderer(SwingConstants.CENTER);
                            break;
                        }
                        default: {
                            renderer = HorizontalAlignmentTableCellRenderer.LEFT();
                            break;
                        }
                    }
                    TableCellRenderer tableCellRenderer = renderer;
                    Class<?> clazz = null;
                    // An unknown or null class name is swallowed, leaving clazz null, and the
                    // column is still added without a class.
                    try {
                        clazz = Class.forName(tableColumn.getClassName());
                    } catch (Exception exception) {
                    }
                    addColumn(tableColumn.getTitle(), clazz, tableColumn.getMinWidth(), tableColumn.getPrefWidth(),
                            tableColumn.getMaxWidth(), tableColumn.getName(), tableColumn.isSortable(), tableCellRenderer);
                }
            }
        }
    }

    /**
     * Метод загрузки данных таблицы
     * @param context контекст с установлеными параметрами пользователя, url и сессией для передачи в сервис
     * @param tableParams Параметры передаваемые в сервис
     */
    public void loadData(ClientContext context, BGUTableParams tableParams) {
        loadData(context, tableParams, null, null);
    }

    /**
     * Метод загрузки данных таблицы с управлением панелью навигации по страницам
     * @param context контекст с установлеными параметрами пользователя, url и сессией для передачи в сервис
     * @param tableParams Параметры передаваемые в сервис
     * @param pagePanel Панель для управлением навигацией по страницам
     * @param recordCountLabel Метка для отображения общего количества записей в таблице
     */
    public void loadData(ClientContext context, BGUTableParams tableParams, BGControlPanelPages pagePanel, JLabel recordCountLabel) {
        // The service call runs first so the panel and label below show the newly loaded page.
        loadData(context, tableParams, loadHeaders);

        if (pagePanel != null) {
            // If no source has been loaded, the panel gets new Page(1, 15) instead.
            pagePanel.setPage(Optional.ofNullable(tableDataSource).map(BGUTableDataSource::getPage).orElse(new Page(1,15)));
        }
        if (recordCountLabel != null) {
            // With no loaded source, the label shows a count of 0.
            recordCountLabel.setText("Всего записей: " + Utils.formatInteger(Optional.ofNullable(tableDataSource).map(BGUTableDataSource::getPage).map(a -> a.getRecordCount()).orElse(0)));
        }
    }

    /**
     * Метод загрузки данных таблицы
     * @param context контекст с установлеными параметрами пользователя, url и сессией для передачи в сервис
     * @param tableParams Параметры передаваемые в сервис
     * @param loadHeaders Если требуется необходимо обновить структуру таблицы
     */
    public void loadData(ClientContext context, BGUTableParams tableParams, boolean loadHeaders) {
        // Any failure, including a null source from the service, which breaks at setData, is shown
        // in an error dialog and not thrown to the caller.
        try {
            tableDataSource = context.getWebService(TableService.class, 0).tableDataSourceGet(context.getModule(),
                    context.getModuleId(),
                    name,
                    tableParams);

            // The parameter shadows the field, so this.loadHeaders clears the field. Columns are
            // rebuilt before fireTableStructureChanged so listeners see the new column set. A
            // failed first load leaves the field true, so the next call retries the headers.
            if (loadHeaders) {
                reinitColumns();
                fireTableStructureChanged();
                this.loadHeaders = false;
            }

            // keepSelection is cleared only after setData succeeds, so a failed load keeps the
            // request for the next load.
            setData(tableDataSource.getRows(), keepSelection);
            keepSelection = false;
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    public <T> Optional<T> optSelectRow(Class<T> clazz) {
        return Optional.ofNullable(getSelectRow(clazz));
    }

    /**
     * Creates T through its public no-argument constructor. For each name/value pair of the
     * selected row, it calls set plus the capitalised name with the first candidate type that T
     * declares publicly and that converts and invokes without error. Example: "amount" with text
     * "12.50" reaches setAmount(BigDecimal) when no setAmount(String) exists. Returns null when no
     * row is selected or T cannot be created.
     */
    public <T> T  getSelectRow(Class<T> clazz) {
        T obj = null;
        BGUTableRowData rowData = getSelectedRow();
        if (rowData != null) {
            try {
                obj = clazz.getConstructor().newInstance();
                for (BGUTableRowValue value : rowData.getValues()) {
                    String name = value.getName();
                    // An empty or null name throws here, and the outer catch then skips the
                    // remaining values but still returns the partly filled object.
                    String methodName = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);

                    // Order matters: String is tried first, so a class with both setX(String) and
                    // setX(int) gets the String one unless that setter throws.
                    Class<?> cs[] = {String.class, BigDecimal.class, int.class, boolean.class, Period.class};
                    for (Class<?> methosClass : cs) {
                        try {
                            Method method = clazz.getMethod(methodName, methosClass);
                            if (methosClass.equals(String.class)) {
                                method.invoke(obj, value.getValue());
                                break;
                            } else if (methosClass.equals(BigDecimal.class)) {
                                method.invoke(obj, new BigDecimal(value.getValue()));
                                break;
                            } else if (methosClass.equals(int.class)) {
                                method.invoke(obj, Integer.parseInt(value.getValue()));
                                break;
                            } else if (methosClass.equals(boolean.class)) {
                                method.invoke(obj, Boolean.valueOf(value.getValue()));
                                break;
                            } else if (methosClass.equals(Period.class)) {
                                method.invoke(obj, Period.valueOf(value.getValue()));
                                break;
                            }
                        } catch (Exception e) {
                            // A missing setter or a conversion error such as NumberFormatException
                            // moves on to the next candidate type. If none fits, the property
                            // stays unset.
                            continue;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return obj;
    }

    /**
     * Only columns whose class is exactly boolean.class get a Boolean. A missing value counts as
     * "false", and any text other than "true", ignoring case, also gives false. Other columns get
     * the raw text, or an empty string when the row lacks the column.
     */
    @Override
    public Object getValue(BGUTableRowData rowData, int column) throws BGException {
        String identifier = getIdentifier(column);

        Class<?> clazz = getColumnClass(column);
        if (clazz != null && clazz.equals(boolean.class)) {
            return Boolean.valueOf(rowData.getValues().stream()
                    .filter(a -> a.getName().equals(identifier))
                    .findFirst()
                    .map(a -> a.getValue())
                    .orElse("false"));
        }

        return rowData.getValues().stream()
                .filter(a -> a.getName().equals(identifier))
                .findFirst()
                .map(a -> a.getValue())
                .orElse("");
    }

    public void setKeepSelection(boolean keepSelection) {
        this.keepSelection = keepSelection;
    }
}
