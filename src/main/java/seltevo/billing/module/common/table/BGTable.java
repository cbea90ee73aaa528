/*
 * Swing table whose columns are described by BGTableColumn objects. The columns are built from
 * resource-bundle keys, from an XML table description, or added in code, and rows come from DOM
 * elements, streamed XML or maps keyed by column id. Each header rebuild installs a fresh
 * BGTableModel, which reads the shared columns list for names, classes and editability and also
 * tracks spanned rows. Once columns exist and init has run, a header popup menu and matching
 * plugin items are added, and the user's saved widths, order and hidden columns are restored from
 * static caches or the table service. Spare viewport width is spread over columns up to their
 * maximum widths.
 */
package seltevo.billing.module.common.table;

import seltevo.billing.common.XMLStreamResolver;
import seltevo.billing.module.common.Initable;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.ButtonTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.RadioTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractPanel;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginClient;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUserTable;
import ru.seltevo.bgbilling.kernel.table.common.service.TableService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;

/**
 * JTable that keeps a parallel list of BGTableColumn descriptors and takes part in the Initable
 * setup of its enclosing BGPanel; most public helpers address columns by id, title or position
 * string rather than by index.
 */
public class BGTable extends JTable implements Initable
{
    /**
     * Layout caches shared by every instance and keyed by module concatenated with table id.
     * Widths are stored per view slot as saved, and an empty widths array makes init skip both the
     * service lookup and the restore for that key.
     */
    private static Map<String, int[]> tableWidths = new HashMap<String, int[]>();
    /**
     * For view slot i this holds the model index of the column shown there.
     */
    private static Map<String, int[]> tablePositions = new HashMap<String, int[]>();
    /**
     * Hidden flags per column; false entries leave the column as it is.
     */
    private static Map<String, boolean[]> tableVisibility = new HashMap<String, boolean[]>();

    /**
     * Shared context through which every instance reaches TableService to load, store and reset
     * the layout.
     */
    private static ClientContext clientKernelContext = new ClientContext("kernel", 0, 0, "");

    /**
     * Last viewport width handled by the viewport listener; starting at Integer.MIN_VALUE makes
     * the first change event run columnWidthsByTableWidth.
     */
    private int parentWidth = Integer.MIN_VALUE;
    /**
     * Gate for columnWidthsByTableWidth: while it is false, viewport resizes leave widths alone.
     * The constructor and the extend and reset actions turn it on.
     */
    private boolean setColumnWidth = false;

    /**
     * Index k here is model column k. BGTableModel, the row loaders and the lookup helpers all
     * depend on that alignment, so the list and the model column count must change together.
     */
    protected List<BGTableColumn> columns = new ArrayList<BGTableColumn>();
    protected DefaultTableModel tableModel = null;
    /**
     * Points at the same object as tableModel after setNewTableModel; the addRow overloads mark
     * spanned rows only while this identity holds.
     */
    protected SpannedRowModel spannedRowModel = null;
    protected ResourceBundle resourceBundle = null;
    protected Document doc = null;
    /**
     * Part of the cache and service key, together with module.
     */
    protected String tableId = null;
    /**
     * Set by init, so it stays null until init has been called.
     */
    protected String module = null;
    /**
     * Init state: 0 before init, 1 once init was called (it may have returned early for lack of
     * columns), 2 after the menus and saved layout were applied. The hierarchy listener registers
     * with a BGPanel only while it is 0, and tryInit reruns init only while it is 1.
     */
    protected int inited;
    protected ResourceBundle mainResourceBundle = null;
    protected ResourceBundle userResourceBundle = null;
    /**
     * Created anew by the XML header path on each fresh model; the resource-key and addColumn
     * paths do not create one, and without it setSorting does nothing.
     */
    protected TableRowSorter<DefaultTableModel> rowSorter = null;
    /**
     * Click counter for the header sort cycle in setSorting; reset to -1 when a different column
     * is clicked.
     */
    protected int sortClicks = 0;
    /**
     * Column of the previous sortable header click, -1 before any click.
     */
    protected int lastClickedColumn = -1;
    protected JPopupMenu popupMenuItems = null;

    /**
     * On being added to a displayable hierarchy, finds the nearest ServiceConfigTabbedPanel or
     * ContractPanel ancestor. If there is one and the table has a name, BGSwingUtilites builds a
     * popup menu for it using the name plus a dot as prefix; unnamed tables get nothing.
     */
    @Override
    public void addNotify() {
        super.addNotify();

        // The search starts at the table itself; the loop below has an empty body and stops at the
        // first matching ancestor, or at null when none matches.
        Component parent = this;
        while ((parent = parent.getParent()) != null && !(parent instanceof ServiceConfigTabbedPanel) && !(parent instanceof ContractPanel));

        // A null parent fails the instanceof test, so no matching ancestor means no menu.
        if(parent instanceof JComponent && getName() != null) {
            BGSwingUtilites.buildPopupMenu(this, (JComponent) parent, getName() + ".");
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Starts with automatic resizing off, so column widths come from the preferred widths set by
     * this class rather than from JTable fitting them to the viewport, and builds an empty model.
     */
    public BGTable()
    {
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // One listener serves two purposes: registering with the enclosing BGPanel, and hooking
        // into the viewport once the table sits in a scroll pane.
        addHierarchyListener((e) -> {
            // Only before init: when the parent changes, the search starts at the changed parent
            // and walks up to the first BGPanel, which is handed this table through addInitable.
            if(inited == 0 && (e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) > 0)
            {
                Component comp = e.getChangedParent();
                while(comp != null && !(comp instanceof BGPanel))
                {
                    comp = comp.getParent();
                }
                if(comp != null)
                {
                    ((BGPanel)comp).addInitable(this);
                }
            }

            // Matches only when this table itself became the child of a JViewport, that is, when
            // it was put into a scroll pane.
            if(e.getID() == HierarchyEvent.HIERARCHY_CHANGED
                    && (e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) > 0
                    && e.getChanged() == this
                    && e.getChangedParent() instanceof JViewport)
            {
                // getParent is the viewport that was just reported as the changed parent.
                Container cont = getParent();
                JViewport viewport = (JViewport)cont;
                if(viewport != null)
                {
                    cont = viewport.getParent();
                    // Keeping the vertical scrollbar always shown stops the viewport width from
                    // changing when rows start or stop overflowing.
                    if(cont instanceof JScrollPane)
                        ((JScrollPane)cont).setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
                    // The viewport also fires change events on scrolling; comparing with the last
                    // width means only real width changes redistribute the columns.
                    viewport.addChangeListener((e1) -> {
                            if(parentWidth != viewport.getWidth()) {
                                parentWidth = viewport.getWidth();
                                columnWidthsByTableWidth();
                            }
                        });
                }
            }
        });
        // по умолчанию включаем автоматическую установку ширины
        setColumnWidth = true;
        // Fresh BGTableModel with no columns; the setHeader or addColumn calls add them.
        setNewTableModel();
    }
    /**
     * Applies a header title and widths to view column col; any width below 0 leaves that limit
     * unchanged. Min is set before preferred, and TableColumn clamps the preferred width into the
     * current min..max range, so w1=50, w2=30, w3=-1 ends with a preferred width of 50.
     */
    protected TableColumn setColumnProperties(int col, String title, int w1, int w2, int w3)
    {
        TableColumn tableColumn = null;
        if(col <= getColumnModel().getColumnCount())
        {
            tableColumn = getColumnModel().getColumn(col);
            tableColumn.setHeaderValue(title);
            if(w1 > -1) tableColumn.setMinWidth(w1);
            if(w2 > -1) tableColumn.setPreferredWidth(w2);
            if(w3 > -1) tableColumn.setMaxWidth(w3);
        }
        return tableColumn;
    }

    /**
     * Установить параметры колонки таблицы
     * @param col Номер колонки в таблице (0, 1, ...)
     * @param tc Описатель колонки
     * @return Набор свойств колонки
     */
    protected TableColumn setColumnProperties(int col, BGTableColumn tc)
    {
        TableColumn tableColumn = null;
        if(col <= getColumnModel().getColumnCount())
        {
            tableColumn = getColumnModel().getColumn(col);
            tableColumn.setHeaderValue(tc.getTitle());
            // The BGTableColumn becomes the column identifier; saveColumnProperties casts it back
            // to read the fallback width.
            tableColumn.setIdentifier(tc);
            // A null renderer keeps whatever renderer JTable picks for the column class.
            TableCellRenderer cellRenderer = tc.getCellRenderer();
            if(cellRenderer != null) {
                tableColumn.setCellRenderer(cellRenderer);
            }
            // Entries 0, 1 and 2 are min, preferred and max, each applied only when it is 0 or
            // more; entry 3 is not used here.
            if(tc.getColumnsWidth()[0] > -1) {
                tableColumn.setMinWidth(tc.getColumnsWidth()[0]);
            }
            if(tc.getColumnsWidth()[1] > -1) {
                tableColumn.setPreferredWidth(tc.getColumnsWidth()[1]);
            }
            if(tc.getColumnsWidth()[2] > -1) {
                tableColumn.setMaxWidth(tc.getColumnsWidth()[2]);
            }
        }
        return tableColumn;
    }

    /***
     * Добавить ряд данных в таблицу
     * @param rowData Данные в виде вектора
     */
    public void addRow(Vector<?> rowData)
    {
        // Rows are dropped without notice while there is no model.
        if(tableModel != null) {
            tableModel.addRow(rowData);
        }
    }

    /***
     * Вставить данные в ряд таблицы
     * @param rowData
     */
    public void insertRow(int row, Vector<?> rowData)
    {
        // Only positions of existing rows are accepted; a row equal to the row count (appending)
        // is ignored, so appending needs addRow.
        if(row > -1 && tableModel != null && row < tableModel.getRowCount()) {
            tableModel.insertRow(row, rowData);
        }
    }

    /***
     * Удалить все ряды из таблицы
     */
    public void removeRows()
    {
        if(tableModel != null)
        {
            // The BGTableModel path clears everything with one deletion event; other models fall
            // back to deleting the first row repeatedly, with one event per row.
            if(tableModel instanceof BGTableModel)//Быстрое удаление
                ((BGTableModel) tableModel).removeRows();
            else
                while(tableModel.getRowCount() > 0)
                    tableModel.removeRow(0);
        }
    }

    /***
     * Удалить ряд из таблицы по номеру ряда
     * @param row Номер ряда
     */
    public void removeRow(int row)
    {
        // Row is a model index; out-of-range indexes are ignored, but the table is revalidated in
        // either case.
        if(row > -1 && row < tableModel.getRowCount())
        {
            tableModel.removeRow(row);
        }
        revalidate();
    }

    public DefaultTableModel getBGTableModel()
    {return tableModel;}

    /**
     * Установить шапку таблицы на основе файла ресурсов
     * @param baseName имя файла ресурсов
     * @param table_id имя таблицы в файле ресурсов
     */
    public void setHeader(String baseName, String table_id)
    {
        // Reads keys of the form table.<id>.selection and table.<id>.column.<i>.title, width, w1,
        // w2, w3, editable and class from the named bundle. Columns are numbered from 0 up to the
        // first missing title, and each gets the id "f"+i. Nothing happens when either argument is
        // null.
        if(baseName != null && table_id != null)
        {
            String title, w1, w2, w3;
            tableId = table_id; // сброс
            // Old columns and the old model are discarded before reading, so a header rebuild also
            // drops every row and spanned-row mark.
            columns.clear();
            setNewTableModel();
            try {
                // A missing or non-numeric selection value leaves the current selection mode, as
                // the exception is swallowed.
                String selection = ClientUtils.getValueFromResourceBundle(baseName, "table."+table_id+".selection");
                setSelectionMode(Integer.parseInt(selection));
            }
            catch(Exception ex) {
            }

            // The loop has no end condition and ends only through the return below, at the first
            // column index without a title, so columns must be numbered without gaps.
            for(int i=0; ;i++)
            {
                String prefix = "table."+table_id+".column."+i+".";
                title = ClientUtils.getValueFromResourceBundle(baseName, prefix.concat("title"));
                if(title == null)
                {
                    // Setting the model column count fires a structure change that recreates the
                    // view columns with defaults, so properties are applied afterwards to all of
                    // them. The loop reuses i, which works only because the method returns right
                    // after.
                    tableModel.setColumnCount(columns.size());
                    for(i=0; i<columns.size(); i++)
                    {
                        BGTableColumn tc = columns.get(i);

                        setColumnProperties(i, tc);
                    }
                    // If init was already called while there were no columns, it runs now.
                    tryInit();
                    resizeAndRepaint();
                    return;
                }
                // Entry 3 keeps a copy of the preferred width; saveColumnProperties stores it for
                // columns whose current width is 0.
                int w[] = {-1, -1, -1, -1};
                w1 = w2 = w3 = null;
                // Widths come from one comma-separated "min,pref,max" key or, when that is absent,
                // from three separate keys. For "30, 120, 300", w becomes {30, 120, 300, 120};
                // missing or unparsable parts become -1.
                String widthes = ClientUtils.getValueFromResourceBundle(baseName, prefix.concat("width"));
                if(widthes != null)
                {
                    StringTokenizer st = new StringTokenizer(widthes, ",");
                    if(st.hasMoreTokens())
                        w1 = st.nextToken().trim();
                    if(st.hasMoreTokens())
                        w2 = st.nextToken().trim();
                    if(st.hasMoreTokens())
                        w3 = st.nextToken().trim();
                }
                else
                {
                    w1 = ClientUtils.getValueFromResourceBundle(baseName, prefix.concat("w1"));
                    w2 = ClientUtils.getValueFromResourceBundle(baseName, prefix.concat("w2"));
                    w3 = ClientUtils.getValueFromResourceBundle(baseName, prefix.concat("w3"));
                }
                w[0] = Utils.parseInt(w1, -1);
                w[3] = w[1] = Utils.parseInt(w2, -1);
                w[2] = Utils.parseInt(w3, -1);

                // Only the exact value "yes" makes a column editable; the default "0" and any
                // other value leave it read-only. An empty class name means the model's default
                // column class.
                String editableValue = ClientUtils.getValueFromResourceBundle(baseName, prefix.concat("editable"), "0");
                String className = ClientUtils.getValueFromResourceBundle(baseName, prefix.concat("class"), "");

                BGTableColumn column = BGTableColumn.getInstance("f"+i, title, w, false, className);
                column.setEditable(editableValue.equals("yes"));
                columns.add(column);
            }
        }
    }
    /**
     * Установить шапку таблицы на основе файла ресурсов
     * @param baseName имя файла ресурсов
     * @param table_id имя таблицы в файле ресурсов
     */
    public void setHeader(String baseName, Document doc, String table_id)
    {
        // Looks up /module/tables/table[@id='...'] in the document and hands the result, with the
        // named bundle, to the element overload. ResourceBundle.getBundle throws
        // MissingResourceException rather than returning null when the bundle is absent, and that
        // exception leaves this method.
        ResourceBundle rb = null;
        if(baseName != null)
        {
            rb = ResourceBundle.getBundle(baseName);
            if(rb != null && doc != null && table_id != null)
            {
                // The document is kept even if the lookup below fails.
                this.doc = doc;
                Element table = null;
                // The id is placed into the XPath literally, so it must not contain an apostrophe.
                String path = "/module/tables/table[@id='"+table_id+"']";
                try {
                    table = XMLUtils.selectElement(doc, path);
                }
                catch(Exception ex) {
                    // A failed lookup is reported and table stays null, which makes the next
                    // overload do nothing.
                    ClientUtils.showErrorMessageDialog(ex);
                }
                setHeader(rb, table, table_id);
            }
        }
    }
    /**
     * Builds the header from an XML table element: the selection attribute sets the selection
     * mode, and every column element below it becomes a column. Any null argument makes it a
     * no-op. The new model is installed here, and the columns list is reset in the private
     * overload.
     */
    public void setHeader(ResourceBundle rb, Element table, String table_id)
    {
        if(rb != null && table != null && table_id != null)
        {
            setNewTableModel();
            try {
                // An absent selection attribute yields "", which fails to parse, and the swallowed
                // exception leaves the current selection mode.
                setSelectionMode(Integer.parseInt(table.getAttribute("selection")));
            }
            catch(Exception ex) {
            }

            // getElementsByTagName finds column elements at any depth below the table, in document
            // order; that order becomes the model column order and the index setSorting uses.
            NodeList list = table.getElementsByTagName("column");
            setHeader(rb, list, table_id);
        }
    }
    /**
     * Builds columns from the column elements. The title comes from the bundle key table.<table
     * id>.column.<column id>.title, the widths from a "min,pref,max" width attribute, plus class,
     * editable and cellRenderer attributes.
     */
    private void setHeader(ResourceBundle rb, NodeList list, String table_id)
    {
        String title, w1, w2, w3;

        // The sorter is bound to the model the caller has just created, so it must be made after
        // setNewTableModel; it is installed on the table here as well.
        rowSorter = new TableRowSorter<DefaultTableModel>(tableModel);
        this.setRowSorter(rowSorter);

        tableId = table_id; // сброс
        columns.clear();
        for(int i=0; i<list.getLength(); i++)
        {
            Element column = (Element)list.item(i);
            String id = XMLUtils.getAttribute(column, "id", null);
            try {
                // Any failure, such as a missing key, gives the title "?".
                title = rb.getString("table."+table_id+".column."+id+".title");
            }
            catch(Exception ex) {
                 title = "?";
            }
            w1 = w2 = w3 = null;
            String widthes = null;
            // Only the single width attribute is read here, with no separate w1, w2 and w3 values;
            // a missing attribute leaves every width at -1.
            widthes = XMLUtils.getAttribute(column, "width", null);
            if(widthes != null)
            {
                StringTokenizer st = new StringTokenizer(widthes, ",");
                if(st.hasMoreTokens())
                    w1 = st.nextToken().trim();
                if(st.hasMoreTokens())
                    w2 = st.nextToken().trim();
                if(st.hasMoreTokens())
                    w3 = st.nextToken().trim();
            }
            int w[] = new int[4];
            w[0] = Utils.parseInt(w1, -1);
            w[3] = w[1] = Utils.parseInt(w2, -1);
            w[2] = Utils.parseInt(w3, -1);

            BGTableColumn column_ = BGTableColumn.getInstance(id, title, w, false, XMLUtils.getAttribute(column, "class", ""));
            // As on the resource-key path, only "yes" makes the column editable; the default is
            // "no".
            column_.setEditable(XMLUtils.getAttribute(column, "editable", "no").equals("yes"));
            // The attribute names a TableCellRenderer class with a public no-argument constructor;
            // any failure to load or build it is reported, and the column keeps its default
            // renderer.
            String cellRendererClass = XMLUtils.getAttribute(column, "cellRenderer", null);
            if(cellRendererClass != null) {
                try {
                    column_.setCellRenderer((TableCellRenderer)Class.forName(cellRendererClass).getConstructor().newInstance());
                }
                catch(Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }

            columns.add(column_);
        }
        // The order matches the resource-key path: the column count change recreates the view
        // columns, then all properties are applied, and only after that can setSorting address
        // header columns by index.
        tableModel.setColumnCount(columns.size());
        for(int k=0; k < columns.size(); k++)
        {
            BGTableColumn tc = columns.get(k);

            setColumnProperties(k, tc);
        }

        setSorting(list);

        // Reruns a deferred init now that columns exist.
        tryInit();
        resizeAndRepaint();
    }


    /**
     * Configures sorting per column from the sorttype attribute, matching element i to column i.
     * Without the attribute the column cannot be sorted; with it the column gets the comparator
     * for that type and a bold header renderer. An unknown type yields a null comparator, which
     * leaves TableRowSorter to its default comparison.
     */
    protected void setSorting(NodeList list) {
        if (rowSorter != null) {
            for (int i = 0; i < list.getLength(); i++) {
                String type;

                Element columnElement = (Element) list.item(i);
                type = XMLUtils.getAttribute(columnElement, "sorttype", null);

                if (type == null) {
                    rowSorter.setSortable(i, false);
                } else {
                    rowSorter.setComparator(i, getComparator(type));

                    SortTableHeaderRenderer renderer = new SortTableHeaderRenderer();
                    renderer.setFont(tableHeader.getFont().deriveFont(java.awt.Font.BOLD));
                    tableHeader.getColumnModel().getColumn(i).setHeaderRenderer(renderer);
                }

            }
            final BGTable thiz = this;
            // Each click on a sortable header column advances a small cycle driven by sortClicks
            // and lastClickedColumn.
            tableHeader.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    try {
                        // A click outside every column gives -1, which the sorter rejects with an
                        // exception; the empty catch below absorbs it, so the click is ignored.
                        int column = tableHeader.columnAtPoint(e.getPoint());
                        if (!rowSorter.isSortable(column)) {
                            return;
                        }
                        // Clicking a different column than last time restarts the cycle: the
                        // counter goes to -1, the sorter is reinstalled and this column's sort
                        // order is toggled.
                        if (lastClickedColumn == -1 || lastClickedColumn != column) {
                            sortClicks = -1;
                            thiz.setRowSorter(rowSorter);
                            rowSorter.toggleSortOrder(column);
                        }
                        lastClickedColumn = column;
                        // Counter trace for repeated clicks on one column: the first leaves it at
                        // 0, the second at 1, and the third clears all sort keys (back to model
                        // order) and sets it to 2. The fourth sets an ascending sort on the column
                        // and resets it to 0, after which the clear and ascend steps repeat.
                        if (sortClicks == 2) {
                            RowSorter.SortKey sk = new RowSorter.SortKey(column, SortOrder.ASCENDING);
                            List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>(1);
                            sortKeys.add(sk);
                            rowSorter.setSortKeys(sortKeys);
                            sortClicks = 0;
                            return;
                        }
                        if (sortClicks == 1) {
                            rowSorter.setSortKeys(null);
                        }
                        sortClicks++;
                    } catch (Exception ex) {

                    }
                }
            });
        }
    }

    /**
     * Maps a sorttype value to a comparator. Every type except boolean compares the cell values as
     * strings, so those columns must hold String values; unknown types return null.
     */
    protected Comparator<?> getComparator(String type) {
        Comparator<?> comparator = null;
        if ("string".equals(type)) {
            comparator = new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // Plain lexicographic order, so "10" sorts before "9".
                    return o1.compareTo(o2);
                }
            };
        } else if ("integer".equals(type)) {
            comparator = new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // Numeric order, so "9" comes before "10". Values that are not integers sort
                    // after all numbers and count as equal to each other.
                    Integer i1 = null, i2 = null;
                    try {
                        i1 = Integer.valueOf(o1);
                    } catch (Exception ex) {
                        ;//  ignore
                    }
                    try {
                        i2 = Integer.valueOf(o2);
                    } catch (Exception ex) {
                        ;//  ignore
                    }
                    if (i1 == null) {
                        return i2 == null ? 0 : 1;
                    }
                    if (i2 == null) {
                        return -1;
                    }
                    return i1.compareTo(i2);
                }
            };

        } else if ("float".equals(type)) {
            comparator = new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // Both values are parsed as doubles. If the first fails it sorts after the
                    // second; if only the second fails, the first sorts before it.
                    Double d1 = null, d2 = null;
                    try {
                        d1 = Double.valueOf(o1);
                        d2 = Double.valueOf(o2);
                    } catch (Exception ex) {
                        if (d1 == null) {
                            return 1;
                        }
                        if (d2 == null) {
                            return -1;
                        }
                    }
                    return d1.compareTo(d2);
                }
            };

        } else if ("date".equals(type)) {
            comparator = new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // Dates in dd.MM.yyyy form; a value for which TimeUtils.parseDate gives null
                    // sorts after the other one.
                    Date date1 = TimeUtils.parseDate(o1, "dd.MM.yyyy");
                    Date date2 = TimeUtils.parseDate(o2, "dd.MM.yyyy");
                    if (date1 == null) {
                        return 1;
                    }
                    if (date2 == null) {
                        return -1;
                    }
                    return date1.compareTo(date2);
                }
            };

        } else if ("datetime".equals(type)) {
            comparator = new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // Same as date but with a time of day; any exception makes the pair compare as
                    // equal.
                    try{
                        Date date1 = TimeUtils.parseDate(o1, "dd.MM.yyyy HH:mm:ss");
                        Date date2 = TimeUtils.parseDate(o2, "dd.MM.yyyy HH:mm:ss");
                        if (date1 == null) {
                            return 1;
                        }
                        if (date2 == null) {
                            return -1;
                        }
                        return date1.compareTo(date2);
                    }catch(Exception e){
                        return 0;
                    }
                }
            };

        } else if ("period".equals(type)) {
            comparator = new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    try{

                        // Matches two dd.MM.yyyy dates joined by one or more hyphens with optional
                        // spaces. find() accepts the period anywhere in the cell text and uses the
                        // first one it finds.
                        String regex = "(\\d{2}\\.\\d{2}\\.\\d{4})\\s*-{1,}\\s*(\\d{2}\\.\\d{2}\\.\\d{4})";

                        Matcher m1 = Pattern.compile(regex).matcher(o1);
                        Date begin1 = null, end1 = null;
                        if (m1.find()) {
                            begin1 = TimeUtils.parseDate(m1.group(1), "dd.MM.yyyy");
                            end1 = TimeUtils.parseDate(m1.group(2), "dd.MM.yyyy");
                        }

                        Matcher m2 = Pattern.compile(regex).matcher(o2);
                        Date begin2 = null, end2 = null;
                        if (m2.find()) {
                            begin2 = TimeUtils.parseDate(m2.group(1), "dd.MM.yyyy");
                            end2 = TimeUtils.parseDate(m2.group(2), "dd.MM.yyyy");
                        }

                        // Values without a recognisable period sort after; otherwise begin dates
                        // decide, and end dates break ties.
                        if (begin1 == null) {
                            return 1;
                        }
                        if (begin2 == null) {
                            return -1;
                        }

                        int result = begin1.compareTo(begin2);
                        if (result != 0) {
                            return result;
                        }

                        if (end1 == null) {
                            return 1;
                        }
                        if (end2 == null) {
                            return -1;
                        }

                        result = end1.compareTo(end2);
                        return result;

                    }catch(Exception e){

                        return 0;
                    }
                }
            };

        } else if ("boolean".equals(type)) {
            // Boolean cells compare with false before true.
            comparator = new Comparator<Boolean>() {
                @Override
                public int compare(Boolean o1, Boolean o2) {
                    return o1.compareTo(o2);
                }
            };
        }

        return comparator;
    }

    /**
     * Добавить колонку
     * @param id уникальный идентификатор колонки
     * @param title наименование колонки
     * @param w[] массив ширины (min, preferred, max)
     * @param editable признак редактирования
     */
    public BGTableColumn addColumn(String id, String title, int[] w, boolean editable)
    {
        // w is passed to BGTableColumn.getInstance unchanged. setColumnProperties reads its first
        // three entries, and saveColumnProperties reads entry 3 for columns whose width is 0.
        BGTableColumn column = BGTableColumn.getInstance(id, title, w, false, "");
        column.setEditable(editable);
        addColumn(column);
        return column;
    }

    /**
     * Appends one descriptor. The extra TableColumn raises the view column count by one, that
     * count becomes the model column count, and the resulting structure change recreates every
     * view column, so properties are reapplied to all columns and not just the new one. Because
     * the count is taken from the view, it matches the columns list only while the view holds
     * exactly one column per descriptor.
     */
    public void addColumn(BGTableColumn column) {
        columns.add(column);
        addColumn(new TableColumn());
        int count = getColumnCount();
        tableModel.setColumnCount(count);
        for(int i=0; i < columns.size(); i++)
        {
            BGTableColumn tc = columns.get(i);
            setColumnProperties(i, tc);
        }
    }

    public void removeColumns()
    {
        // Drops every column from the model and the descriptor list together; existing rows remain
        // but have no cells left.
        tableModel.setColumnCount(0);
        columns.clear();
    }

    /**
     * Загрузка данных в таблицу из XML-узла
     * @param node XML-узел
     */
    public void updateData(Node node)
    {
        // A null node, or one without children, leaves the current rows alone; any other node
        // clears them first, even when it has no data child.
        if(node == null || !node.hasChildNodes()) return;
        Node data = null;
        NodeList list = node.getChildNodes();
        // If several children are named data, the last one is used.
        for(int i=0; i < list.getLength(); i++)
        {
            Node childNode = list.item(i);
            String childNodeName = childNode.getNodeName();
            if(childNodeName != null && "data".equals(childNodeName))
                data = childNode;
        }
        removeRows();

        if(tableModel != null)
            if(data != null && data.hasChildNodes())
            {
                list = data.getChildNodes();
                for(int i=0; i < list.getLength(); i++)
                {
                    Node item = list.item(i);
                    // Text nodes are skipped, and so are elements without attributes; every other
                    // element becomes one row via addRow(Element).
                    if(item.getNodeType() == Node.ELEMENT_NODE)
                    {
                        if(item.hasAttributes())
                            addRow((Element)item);
                    }
                }
            }
    }

    /**
     * Builds a streaming parameter for XMLStreamResolver on the given path. Rows are cleared when
     * the resolver starts the document, and each element it hands over is added with
     * addRow(XMLStreamReader), which reads attributes and so needs the reader on that element's
     * start tag.
     */
    public XMLStreamResolver.XMLStreamResolverParam newXMLStreamResolverParam(String path){
        return new XMLStreamResolver.XMLStreamResolverParam(path, new XMLStreamResolver() {

            @Override
            public void resolveElement(XMLStreamReader r) {
                BGTable.this.addRow(r);
            }
        }) {

            @Override
            protected void startDocument() {
                BGTable.this.removeRows();
            }
        };
    }

    /**
     * Builds a row in column order. Each cell reads the attribute named after the column id,
     * falling back to "f" plus the id when that is empty, and converts it with column.getValue.
     * For a column with id "3", the attribute "3" is tried first, then "f3". DOM getAttribute
     * returns "" for an absent attribute, so absent and empty values both fall back.
     */
    public void addRow(Element item)
    {
        int columnCount = columns.size();
        Vector<Object> rowData = new Vector<Object>();
        String id;
        for(int k=0; k<columnCount; k++)
        {
            BGTableColumn column = columns.get(k);
            id = String.valueOf(column.getId());
            String value = item.getAttribute(id);
            if(value.length() == 0) value = item.getAttribute("f"+id);

            rowData.addElement(column.getValue(value));
        }
        tableModel.addRow(rowData);
        // A non-empty colspan attribute marks the newly added last row as spanned in the model.
        if((spannedRowModel == tableModel)&&(!"".equals(item.getAttribute("colspan"))))
            spannedRowModel.setSpannedRow( tableModel.getRowCount()-1 );
    }

    /**
     * Streaming twin of addRow(Element). Here getAttributeValue returns null only for a missing
     * attribute, so a present but empty value is kept instead of falling back to the "f" name.
     */
    public void addRow(XMLStreamReader r) {
        int columnCount = columns.size();
        Vector<Object> rowData = new Vector<Object>();
        String id;
        for(int k=0; k<columnCount; k++){
            BGTableColumn column = columns.get(k);
            id = String.valueOf(column.getId());

            String value = r.getAttributeValue(null, id);
            if(value == null)
                value = r.getAttributeValue(null, "f"+id);
            rowData.addElement(column.getValue(value));
        }
        tableModel.addRow(rowData);

        // Utils.notEmptyString decides whether colspan marks the new row as spanned.
        if(spannedRowModel == tableModel && Utils.notEmptyString(r.getAttributeValue(null,"colspan"))){
            spannedRowModel.setSpannedRow(tableModel.getRowCount()-1);
        }
    }

    /**
     * Cells come from the map by column id and are cast to String, so every mapped value a column
     * uses must be a String or null; a missing key passes null to column.getValue. Any non-null
     * colspan value marks the row as spanned.
     */
    public void addRow(Map<String, ?> map)
    {
        int columnCount = columns.size();
        Vector<Object> rowData = new Vector<Object>();
        for(int k=0; k<columnCount; k++)
        {
            BGTableColumn column = columns.get(k);
            rowData.addElement(column.getValue((String) map.get(column.getId())));
        }
        tableModel.addRow(rowData);
        if (spannedRowModel == tableModel && map.get("colspan") != null)
            spannedRowModel.setSpannedRow(tableModel.getRowCount() - 1);
    }

    /**
     * Row indexes are model indexes, as recorded by the addRow overloads right after appending.
     */
    public interface SpannedRowModel
    {
        public void setSpannedRow(int row);

        public boolean isSpannedRow(int row);

        public boolean isSpannedRowExists();
    }

    /**
     * Inner model bound to this table: names, classes and editability come from the columns list
     * on each call, so changing that list changes the model's answers at once. It also keeps its
     * set of spanned row indexes in step with row deletions.
     */
    public final class BGTableModel extends DefaultTableModel implements SpannedRowModel
    {
        /**
         * Model indexes of the spanned rows.
         */
        private final HashSet<Integer> colspanSet = new HashSet<Integer>();

        @Override
        public String getColumnName(int column)
        {
            // The column name is the descriptor id, so findColumn on this model looks columns up
            // by id; indexes beyond the list give null.
            return columns != null && column < columns.size() ? columns.get(column).getId() : null;
        }

        @Override
        public Class<?> getColumnClass(int col)
        {
            // A non-empty class name in the descriptor is loaded by name; this is what routes
            // BGRadio, Button and BGColorCell columns to the renderers and editors from
            // setNewTableModel. An unknown class is reported, and the column keeps the superclass
            // answer.
            Class<?> columnClass = super.getColumnClass(col);
            if(col < columns.size())
            {
                try
                {
                    String cl = columns.get(col).getColumnsClass();
                    if(!"".equals(cl))
                        columnClass = Class.forName(cl);
                }
                catch(ClassNotFoundException ex)
                {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
            return columnClass;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            // Editability is per column only: the row index is ignored, and columns beyond the
            // list are read-only.
            boolean edit = false;
            if(columnIndex < columns.size())
            {
                BGTableColumn c = columns.get(columnIndex);
                edit = c.isEditable();
            }
            return edit;
        }

        @Override
        public void setSpannedRow(int row)
        {
            colspanSet.add(row);
        }

        @Override
        public boolean isSpannedRow(int row)
        {
            return colspanSet.contains(row);
        }

        @Override
        public boolean isSpannedRowExists()
        {
            return colspanSet.size() > 0;
        }

        @Override
        public void removeRow(int row)
        {
            super.removeRow(row);
            colspanSet.remove(row);

            for (Integer i : new HashSet<Integer>(colspanSet))
                if (i > row) {
                    colspanSet.remove(i);
                    colspanSet.add(i - 1);
                }
        }

        @Override
        public void moveRow(int start, int end, int to)
        {
            super.moveRow(start, end, to);
            for (int i = start; i <= end; i++) {
                colspanSet.remove(i);
                colspanSet.add(i + to);
            }
        }

        /**
         * Replaces the protected dataVector in one step and fires a single deletion event for rows
         * 0 to lastRow; an empty model fires nothing.
         */
        public void removeRows()
        {
            int lastRow = getRowCount() - 1;
            if(lastRow >= 0) {
                dataVector = new Vector<>(); // быстрое удаление без поштучного removeRow
                colspanSet.clear();
                this.fireTableRowsDeleted(0, lastRow);
            }
        }
    }

    /**
     * Builds and installs a new BGTableModel as both tableModel and spannedRowModel, which
     * discards all rows, columns and spanned marks. The ColspanTableUI and the default renderers
     * and editors are installed again on each call. They take effect for columns whose class, from
     * getColumnClass, is BGRadio, Button or BGColorCell.
     */
    protected void setNewTableModel()
    {
        BGTableModel m = new BGTableModel();
        tableModel = m;
        setModel(m);
        spannedRowModel = m;
        setUI(new ColspanTableUI(this));
        setDefaultRenderer(BGRadio.class, new RadioTableCellRenderer());
        setDefaultEditor(BGRadio.class, new RadioTableCellEditor());
        setDefaultRenderer(Button.class, new ButtonTableCellRenderer());
        setDefaultEditor(Button.class, new ButtonTableCellEditor());
        // A BGColorCell is painted with its own colour as the background and its own text; the
        // value must be a BGColorCell because it is cast.
        setDefaultRenderer(BGColorCell.class, new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if(comp instanceof JLabel)
                {
                    comp.setBackground(((BGColorCell)value).getColor());
                    ((JLabel)comp).setText(((BGColorCell)value).getText());
                }
                return comp;
            }
        });
    }

    /**
     * Возвращает список id, выбранных посредством checkbox'а
     * @param col_1 номер колонки с id
     * @param col_2 номер колонки с checkbox'ом
     * @return список id, разделенных запятой
     */
    public String getValues(int col_1, int col_2)
    {
        // Rows are read from the model; col_1 must hold a String and col_2 a Boolean. For rows
        // ("4", true), ("7", false), ("9", true) the result is "4,9,", with a trailing comma; no
        // checked rows give "".
        String values = "";
        for(int i=0; i<getRowCount(); i++)
        {
            String id = (String)getBGTableModel().getValueAt(i, col_1);
            Boolean b  = (Boolean)getBGTableModel().getValueAt(i, col_2);
            if(b.booleanValue()) values = values + id+",";
        }
        return values;
    }

    /**
     * Возвращает id первого ряда, выбранного radiobutton'ом
     * @param col_1 номер колонки с id
     * @param col_2 номер колонки с radiobutton'ом
     * @return значение
     */
    public String getRadioValue(int col_1, int col_2)
    {
        // Reads through getValueAt, in view coordinates, and returns the id of the first selected
        // BGRadio in view order, or "" when none is selected.
        String value = "";
        for(int i=0; i < getRowCount(); i++)
        {
            String id = (String)getValueAt(i, col_1);
            BGRadio cellValue = (BGRadio)getValueAt(i, col_2);
            if(cellValue.isSelected())
            {
                value = id;
                break;
            }
        }
        return value;
    }

    /**
     * Выбрать ряд по id значением
     * @param column номер колонки с radiobutton
     * @param selectValue значение
     */
    public void setRadioValue(int column, int selectValue)
    {
        // Each row's id comes from getRowId(i, null), so from the "id" column, the "ID" column or
        // the first column. Rows whose id is not a non-negative integer are left untouched; in the
        // others, the BGRadio is selected only when the id equals selectValue.
        for(int i=0; i < getRowCount(); i++)
        {
            int id = Utils.parseInt(getRowId(i, null), -1);
            if(id >= 0)
            {
                Object obj = getBGTableModel().getValueAt(i, column);
                if(obj instanceof BGRadio)
                {
                    ((BGRadio)obj).setSelected(id == selectValue);
                }
            }
        }
        revalidate();
    }

    /**
     * Получение значения из таблицы (строки) по имени колонки
     */
    public String getColumnValueString(int row, String columnName)
    {
        // The value must be a String or null, since it is cast.
        return (String)getColumnValue(row, columnName);
    }
    /**
     * Looks up a cell by model row and by a column key that can be the descriptor id, its title or
     * its position as a decimal string. The first column matching any of these wins, so a column
     * with id "2" that comes before position 2 is chosen for the key "2". A row past the end, or
     * an unknown key, gives null.
     */
    public Object getColumnValue(int row, String columnName)
    {
        Object result = null;
        BGTableColumn column = null;
        int size = columns.size();
        for(int i=0; i < size; i++)
        {
            column = columns.get(i);
            if(column.getId().equals(columnName) || column.getTitle().equals(columnName) || String.valueOf(i).equals(columnName))
            {
                Vector<?> dataVector = tableModel.getDataVector();
                if(row < dataVector.size())
                {
                    Object rowData = dataVector.get(row);
                    if(rowData instanceof Vector)
                    {
                        result = ((Vector)rowData).get(i);
                    }
                }
                break;
            }
        }
        return result;
    }
    /**
     * Получение всех значений из строки по колонкам
     */
    public Map<String, Object> getColumnValueMap(int row)
    {
        // Maps every column id to its cell in the given model row; the row must exist, as the data
        // vector is indexed directly.
        Map<String, Object> result = new HashMap<String, Object>();
        Vector<?> rowData = (Vector<?>)tableModel.getDataVector().get(row);
        for(int i=0; i < columns.size(); i++)
        {
            BGTableColumn column = columns.get(i);
            result.put(column.getId(), rowData.get(i));
        }
        return result;
    }
    /**
     * Returns the first model row whose cell equals columnValue by equals, or Integer.MIN_VALUE
     * when none does. Columns are matched as in getColumnValue, but the search does not stop, so
     * when several columns match, the last one is used.
     */
    public int findColumnValue(String columnName, Object columnValue)
    {
        int colNum = -1;
        for(int i=0; i < columns.size(); i++)
        {
            BGTableColumn column = columns.get(i);
            if(column.getId().equals(columnName) || column.getTitle().equals(columnName) || String.valueOf(i).equals(columnName))
            {
                colNum = i;
            }
        }
        for(int row=0; row < tableModel.getRowCount(); row++)
        {
            Object obj = tableModel.getValueAt(row, colNum);
            if(obj.equals(columnValue))
                return row;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Установить значение в ячейку таблицы
     */
    public void setColumnValue(int row, String columnName, Object value)
    {
        // Writes through the model into the first column matching the key as in getColumnValue; an
        // unmatched key writes nothing.
        BGTableColumn column = null;
        int size = columns.size();
        for(int i=0; i < size; i++)
        {
            column = columns.get(i);
            if(column.getId().equals(columnName) || column.getTitle().equals(columnName) || String.valueOf(i).equals(columnName))
            {
                tableModel.setValueAt(value, row, i);
                break;
            }
        }
    }

    /**
     * Row id lookup with fallbacks: the named column if one is given, then the column keyed "id",
     * then "ID", then "0" (the first column unless an earlier match exists). Each step is tried
     * only when the previous one gave null, and a non-String value in the chosen column makes the
     * cast in getColumnValueString fail.
     */
    public String getRowId(int row, String columnName)
    {
        String sValue = null;
        if(columnName != null) sValue = getColumnValueString(row, columnName);
        if(sValue == null) sValue = getColumnValueString(row, "id");
        if(sValue == null) sValue = getColumnValueString(row, "ID");
        if(sValue == null) sValue = getColumnValueString(row, "0");
        return sValue;
    }
    /**
     * Распределение свободной ширины вьюпорта между колонками с учётом их максимальной ширины
     */
    public final boolean columnWidthsByTableWidth()
    {
        // Spreads the width left over in the viewport across the columns, raising preferred widths
        // but never beyond each column's max. It runs only inside a viewport with the flag on and
        // returns false only for a negative viewport width. When the columns already fill or
        // exceed the viewport, nothing changes.
        Container cont = getParent();
        if(cont instanceof JViewport && setColumnWidth)
        {
            JViewport viewport = (JViewport)cont;
            int delta = viewport.getWidth();
            if(delta < 0) return false;

            Vector<TableColumn> cols = new Vector<TableColumn>();
            for(int i=0; i < getColumnCount(); i++)
            {
                TableColumn tableColumn = getColumnModel().getColumn(i);
                // delta ends as the viewport width minus the sum of the preferred widths.
                delta -= tableColumn.getPreferredWidth();
                cols.add(tableColumn);
            }

            // Each pass gives every remaining column an equal share of what is left, dividing by
            // the number of columns not yet visited so that remainders go to later columns.
            // Columns that reach their max leave the list, and a leftover of 1 pixel or less ends
            // the loop. Example: viewport 500, two columns preferred at 100 each, max 150 and
            // unlimited: delta is 300, the first share of 150 caps column one at 150 (delta 250),
            // and the second share of 250 makes column two 350.
            while(delta > 1 && cols.size() != 0)
            {
                for(int i=0; i < cols.size(); )
                {
                    int delta1 = delta / (cols.size()-i);
                    TableColumn tableColumn = cols.elementAt(i);

                    int w = tableColumn.getPreferredWidth();
                    int max = tableColumn.getMaxWidth();
                    int delta2 = max - w;
                    // A column already at its max, such as a hidden one with max 0, leaves the
                    // list without using any width.
                    if(delta2 == 0)
                    {
                        cols.removeElementAt(i);
                        continue;
                    }
                    if(delta2 > delta1)
                    {
                        tableColumn.setPreferredWidth(w+delta1);
                        delta -= delta1;
                        i++;
                    }
                    else
                    {
                        tableColumn.setPreferredWidth(max);
                        cols.removeElementAt(i);
                        delta -= delta2;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Возвращается массив настроек колонок таблицы
     */
    public List<BGTableColumn> getColumns()
    {
        // The live list, not a copy; changes go straight into what the model reports.
        return columns;
    }

    /**
     * Установить размер колонок таблицы в соответствии с содержимым колонок
     */
    public void columnWidthsByContent()
    {
        // Указание размера колонки по её содержимому
        TableCellRenderer renderer;

        // Each column's width is the widest of its header and cells as rendered, plus 4 pixels,
        // kept within 50 to 200; a column whose widest content is 230 pixels gets 200.
        Enumeration<TableColumn> columnList = getColumnModel().getColumns();
        while(columnList.hasMoreElements())
        {
            TableColumn column = columnList.nextElement();
            renderer = column.getHeaderRenderer();
            if(renderer == null)
                renderer = getTableHeader().getDefaultRenderer();

            int index = convertColumnIndexToView(column.getModelIndex());
            Component comp = renderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, 0, index);
            int width = comp.getPreferredSize().width;

            // The renderer from row 0 is used for every row of the column; with no rows, only the
            // header counts.
            if(getRowCount() > 0)
                renderer = getCellRenderer(0, index);

            for(int r=0; r < getRowCount(); r++)
            {
                comp = renderer.getTableCellRendererComponent(this, getValueAt(r, index), false, false, r, index);
                width = Math.max(width, comp.getPreferredSize().width);
            }
            width += 4;
            if(width < 50)
                width = 50;
            else if(width > 200)
                width = 200;
            column.setPreferredWidth(width);
        }
    }

    private void tryInit()
    {
        // Reruns init only when an earlier call found no columns and stopped at state 1; the
        // module recorded then is reused, with mid 0.
        if(inited == 1)
        init(module, 0);
    }

    /**
     * Records the module and, once there are columns, does the setup: a right-click header menu
     * with extend, store, visibility and reset actions, popup items from matching plugin
     * extensions, and the restore of the saved layout. Without columns it stops at state 1 for
     * tryInit to resume later. mid is not used, and errors are reported in a dialog.
     */
    @Override
    public void init(String _module, int mid)
    {
        this.module = _module;
        inited = 1;
        if(columns.size() == 0) return;
        try
        {
            if(inited >= 2) return;
            inited = 2;
            // The action commands match the menu items below: extend turns width spreading back on
            // and runs it, store saves the layout, visibility opens the column dialog, and reset
            // asks for confirmation before resetting.
            ActionListener listener = (e) -> {
                    if("extend".equals(e.getActionCommand())) {
                        setColumnWidth = true;
                        columnWidthsByTableWidth();
                    }
                    else if("store".equals(e.getActionCommand())) {
                        saveColumnProperties();
                    }
                    else if("visibility".equals(e.getActionCommand())) {
                        configureVisibility();
                    }
                    else if("reset".equals(e.getActionCommand())) {
                        if(JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Сбросить расположение?", "Подтверждение", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                            resetColumnProperties();
                    }
                };

            JPopupMenu menu = new JPopupMenu();
            JMenuItem item = new JMenuItem("<< Расширить >>");
            item.setActionCommand("extend");
            item.addActionListener(listener);
            menu.add(item);

            menu.addSeparator();

            item = new JMenuItem("Запомнить расположение");
            item.setActionCommand("store");
            item.addActionListener(listener);
            menu.add(item);

            item = new JMenuItem("Видимость столбцов...");
            item.setActionCommand("visibility");
            item.addActionListener(listener);
            menu.add(item);

            item = new JMenuItem("Сбросить расположение");
            item.setActionCommand("reset");
            item.addActionListener(listener);
            menu.add(item);

            // The menu opens on a right mouse press over the table header.
            getTableHeader().addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e)
                    {
                        if(SwingUtilities.isRightMouseButton(e))
                        {
                            menu.show(BGTable.this, e.getX(), e.getY());
                        }
                    }
                });

            // Для плагинов
            for(BGPlugInElement extension : BGPluginManagerClient.getManager().getExtensions("seltevo.billing.module.common.table.BGTable", true)) {
                // Only extensions whose module and tableid attributes both equal this table's are
                // used. Each popupitem with an ActionCommand, an ActionListener class name and a
                // title adds an item labelled with the plugin's resource string for the title,
                // with a new instance of that class as listener. The item goes into the component
                // popup unless one with the same action command is already there. An error in one
                // extension is reported, and the remaining extensions are still processed.
                try {
                    Element extensionElement = extension.getElement();

                    String module = XMLUtils.getAttribute(extensionElement, "module", null);
                    String tableid = XMLUtils.getAttribute(extensionElement, "tableid", null);
                    if(module != null && tableid != null && module.equals(getModule()) && tableid.equals(getTableId())) {
                        BGPluginClient plugin = (BGPluginClient) extension.getPlugin();
                        NodeList popupitemList = extensionElement.getElementsByTagName("popupitem");

                        for(int index = 0; index < popupitemList.getLength(); index++) {
                            Element popupitemElement = (Element) popupitemList.item(index);

                            String actionCommand = XMLUtils.getAttribute(popupitemElement, "ActionCommand", null);
                            String actionListener = XMLUtils.getAttribute(popupitemElement, "ActionListener", null);
                            String title = XMLUtils.getAttribute(popupitemElement, "title", null);

                            if(actionCommand != null && actionListener != null && title != null) {
                                JMenuItem menuItemPlugin = new JMenuItem(plugin.getResourceString(title));
                                menuItemPlugin.setActionCommand(actionCommand);
                                menuItemPlugin.addActionListener(((ActionListener) Class.forName(actionListener).newInstance()));
                                addPopupMenuIfNotExists(getPopupMenu(), menuItemPlugin);
                            }
                        }
                    }
                }
                catch(Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }

            // A cached entry is used when present; otherwise the saved layout is fetched from
            // TableService.
            int[] widths = tableWidths.get(module+tableId);
            int[] positions = tablePositions.get(module+tableId);
            boolean[] hiddens = tableVisibility.get(module+tableId);

            // An empty cached widths array, stored after a reset or when nothing was saved, skips
            // both the service call and the restore.
            if(widths == null || widths.length > 0)
            {
                if(widths == null)
                {
                    // The service strings are turned into integer lists by Utils.toIntegerList.
                    // Empty lists leave the array null, and a non-zero hidden value means the
                    // column is hidden.
                    BGUserTable userTable = clientKernelContext.getWebService(TableService.class).userTableGet(false, module, tableId);
                    if(userTable != null)
                    {
                        List<Integer> _params = Utils.toIntegerList(userTable.getWidths());
                        if(_params.size() > 0) {
                            widths = new int[_params.size()];
                            int i = 0;
                            for(Integer par : _params) widths[i++] = par;
                        }

                        _params = Utils.toIntegerList(userTable.getPositions());
                        if(_params.size() > 0) {
                            positions = new int[_params.size()];
                            int i = 0;
                            for(Integer par : _params) positions[i++] = par;
                        }

                        _params = Utils.toIntegerList(userTable.getHiddens());
                        if(_params.size() > 0) {
                            hiddens = new boolean[_params.size()];
                            int i = 0;
                            for(Integer par : _params) hiddens[i++] = par != 0;
                        }
                    }
                }

                // Each saved part is applied only when the stored width count equals the current
                // column count, so a layout saved for a different set of columns is ignored.
                // Hidden columns get min, preferred and max of 0, walked in view order.
                if(hiddens != null && columnModel.getColumnCount() == widths.length)
                {
                    int i = 0;
                    Enumeration<TableColumn> columnList = getColumnModel().getColumns();
                    while(columnList.hasMoreElements() && i < hiddens.length)
                    {
                        TableColumn column = columnList.nextElement();
                        if(hiddens[i++])
                        {
                            column.setMinWidth(0);
                            column.setPreferredWidth(0);
                            column.setMaxWidth(0);
                        }
                    }
                }
                // positions[i] is the model index that belongs at view slot i. temp inverts this
                // into the target slot of each model column, and vect tracks the target slot of
                // whatever currently sits at each slot; the column at slot i is moved right to its
                // target until the one there belongs there. Example, positions {2, 0, 1}: vect
                // starts as {1, 2, 0}, and three moves of slot 0 (to 1, to 2, to 1) give the view
                // order 2, 0, 1. This assumes the view starts in model order.
                if(positions != null && columnModel.getColumnCount() == widths.length)
                {
                    int[] temp = new int[positions.length];
                    for(int i=0; i < positions.length; i++)
                        temp[positions[i]] = i;

                    Vector<Integer> vect = new Vector<Integer>();
                    for(int i=0; i < columnModel.getColumnCount(); i++)
                        vect.add(Integer.valueOf(temp[i]));

                    for(int i=0; i < positions.length; )
                    {
                        if(vect.get(i).intValue() > i)
                        {
                            int newPos = vect.get(i).intValue();
                            columnModel.moveColumn(i, newPos);
                            vect.insertElementAt(vect.remove(i), newPos);
                        }
                        else
                            i++;
                    }
                }
                // Widths are applied in view order after the reordering, matching the order they
                // were saved in. A hidden column keeps width 0 because its max of 0 clamps the
                // preferred width.
                if(widths != null && columnModel.getColumnCount() == widths.length)
                {
                    int i = 0;
                    Enumeration<TableColumn> columnList = getColumnModel().getColumns();
                    while(columnList.hasMoreElements() && i < widths.length)
                    {
                        TableColumn column = columnList.nextElement();
                        column.setPreferredWidth(widths[i++]);
                    }
                }
                // The cache keeps what was used, with empty arrays for missing widths or
                // positions, so later inits for the same key do not call the service again.
                if(widths == null)
                    widths = new int[0];
                tableWidths.put(this.module+tableId, widths);
                if(positions == null)
                    positions = new int[0];
                tablePositions.put(this.module+tableId, positions);
                tableVisibility.put(this.module+tableId, hiddens);
            }
        }
        catch(Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Метод добавляет пункт меню при его отсутствии
     */
    private void addPopupMenuIfNotExists(JPopupMenu popupMenu, JMenuItem itemPlugin) {
        // Items are compared by action command only; components that are not JMenuItems, such as
        // separators, are skipped.
        for(int i = 0; i < popupMenu.getComponentCount(); i++) {
            if(popupMenu.getComponent(i) instanceof JMenuItem && ((JMenuItem) popupMenu.getComponent(i)).getActionCommand().equals(itemPlugin.getActionCommand())) {
                return;
            }
        }
        popupMenu.add(itemPlugin);
    }

    private void saveColumnProperties()
    {
        // Walks the columns in view order, building widths and positions per view slot and hidden
        // flags per model index. It sends them to TableService, then updates the static caches
        // whether or not that call succeeded.
        List<Integer> widthList = new ArrayList<Integer>();
        List<Integer> posList = new ArrayList<Integer>();
        boolean[] hiddens = new boolean[columnModel.getColumnCount()];
        int[] _widths = new int[columnModel.getColumnCount()];
        int[] _positions = new int[columnModel.getColumnCount()];
        int i = 0;
        Enumeration<TableColumn> columnList = columnModel.getColumns();
        while(columnList.hasMoreElements())
        {
            TableColumn column = columnList.nextElement();
            int pos = column.getModelIndex();
            int width = column.getWidth();
            // A column of width 0 stores entry 3 of its descriptor widths instead, so its
            // configured preferred width is kept in the stored layout.
            if (width == 0 )
                width = ((BGTableColumn) column.getIdentifier()).getColumnsWidth()[3];
            widthList.add(Integer.valueOf(width));
            _widths[i] = width;
            posList.add(Integer.valueOf(column.getModelIndex()));
            _positions[i] = pos;
            // A width of 0 or less counts as hidden; the flag goes to the slot of the column's
            // model index.
            hiddens[pos] = column.getWidth() <= 0;
            i++;
        }

        String widths = Utils.toString(widthList);
        String positions = Utils.toString(posList);

        StringBuffer vis = new StringBuffer();
        // Hidden flags become "1" or "0" joined by commas, so three columns with only the middle
        // one hidden give "0,1,0".
        if(hiddens.length > 0) vis.append(hiddens[0]?"1":"0");
        for(i=1; i<hiddens.length; i++)
            vis.append(hiddens[i]?",1":",0");

        try
        {
            BGUserTable userTable = new BGUserTable()
                .setModule(module)
                .setTableId(tableId)
                .setWidths(widths)
                .setPositions(positions)
                .setHiddens(vis.toString());

            clientKernelContext.getWebService(TableService.class).userTableSet(false, userTable);
        }
        catch(Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
        tableWidths.put(module+tableId, _widths);
        tablePositions.put(module+tableId, _positions);
        tableVisibility.put(module+tableId, hiddens);
    }

    private void resetColumnProperties()
    {
        // Deletes the saved layout through TableService, then rebuilds the default layout.
        try
        {
            clientKernelContext.getWebService(TableService.class).userTableReset(false, module, tableId);
        }
        catch(Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
        // An empty widths array stops later inits from restoring or fetching; positions and
        // visibility are simply dropped.
        tableWidths.put(module+tableId, new int[0]);
        tablePositions.remove(module+tableId);
        tableVisibility.remove(module+tableId);
        // Runs getColumnCount−1 passes; in each, a column whose model index is larger than its
        // current view slot is moved to the slot equal to its model index.
        for(int j=1; j<columnModel.getColumnCount(); j++)
        {
            Enumeration<TableColumn> columns = getColumnModel().getColumns();
            int i = 0;
            while(columns.hasMoreElements())
            {
                TableColumn column = columns.nextElement();
                int pos = column.getModelIndex();
                if(pos > i)
                    columnModel.moveColumn(i, pos);
                i++;
            }
        }
        // View slot i is addressed here as column i. Max is set before min and preferred because
        // TableColumn clamps the preferred width into min..max, so a hidden column (max 0) must
        // have its max raised first or it would stay at 0. Without configured limits, max becomes
        // unlimited and min becomes 15.
        for(int i=0; i < columns.size(); i++)
        {
            BGTableColumn tc = columns.get(i);
            TableColumn tableColumn = getColumnModel().getColumn(i);
            tableColumn.setHeaderValue(tc.getTitle());

            int width = tc.getColumnsWidth()[2];
            if(width > -1)
                tableColumn.setMaxWidth(width);
            else
                tableColumn.setMaxWidth(Integer.MAX_VALUE);

            width = tc.getColumnsWidth()[0];
            if(width > -1)
                tableColumn.setMinWidth(width);
            else
                tableColumn.setMinWidth(15);

            width = tc.getColumnsWidth()[1];
            if(width > -1)
                tableColumn.setPreferredWidth(width);
        }

        // Spreading is switched back on and run, filling the viewport again.
        setColumnWidth = true;
        columnWidthsByTableWidth();
    }

    private void configureVisibility()
    {
        // Only constructs BGTableColumnVisibility with this table; no reference to it is kept.
        new BGTableColumnVisibility(this);
    }

    public void setColumnWidths()
    {
        // включаем автоматическую установку ширины
        if(!setColumnWidth)
        {
            // Acts only when spreading was off: it switches spreading on and lays the table out
            // again.
            setColumnWidth = true;
            doLayout();
        }
    }

    /**
     * Cached after the first positive result: the viewport height divided by the row height, so
     * 400 / 16 gives 25. A later resize does not change the cached value, and outside a viewport
     * it stays -1.
     */
    private int visibleRowCount = -1;
    public int getVisibleRowCount()
    {
        if(visibleRowCount <= 0)
        {
            Container cont = getParent();
            if(cont instanceof JViewport)
            {
                JViewport viewport = (JViewport)cont;
                Dimension viewportSize = viewport.getSize();
                visibleRowCount = viewportSize.height/rowHeight;
            }
        }
        return visibleRowCount;
    }
    /**
     * Возвращает значение module
     * @return String
     */
    public String getModule()
    {
        return module;
    }

    /**
     * Возвращает значение tableId
     * @return String
     */
    public String getTableId()
    {
        return tableId;
    }

    /**
     * Loads the first element named table found anywhere in the document, via the XPath //table.
     */
    public Element updateData(Document doc) throws Exception
    {
        return updateData(doc, "//table");
    }

    /**
     * Selects the table element by the given XPath, loads its data child into the rows and returns
     * the element.
     */
    public Element updateData(Document doc, String tableElementName) throws Exception
    {
        Element tableElement = XMLUtils.selectElement(doc, tableElementName);
        updateData(tableElement);
        return tableElement;
    }
    /**
     * Returns the component popup menu, creating and installing an empty one on first use; plugin
     * items from init are added here.
     */
    public JPopupMenu getPopupMenu()
    {
        JPopupMenu popupMenu = getComponentPopupMenu();
        if(popupMenu == null)
            setComponentPopupMenu(popupMenu = new JPopupMenu());
        return popupMenu;
    }

    /**
     * Устанавливаем ресурс бандлы: основной и пользовательский (с суффиксом "_user")
     */
    protected void initResourceBundle(String resourceBundleName)
    {
        // Loads the base bundle and the one named with "_user" appended; a bundle that cannot be
        // loaded leaves its field as it was.
        try {
            mainResourceBundle = ResourceBundle.getBundle(resourceBundleName);
        }
        catch(Exception ex) {
        }
        try {
            userResourceBundle = ResourceBundle.getBundle(resourceBundleName.concat("_user"));
        }
        catch(Exception ex) {
        }
    }

    /**
     * Clears both bundle references.
     */
    protected void recycleResourceBundle(){
        userResourceBundle = null;
        mainResourceBundle = null;
    }
}
