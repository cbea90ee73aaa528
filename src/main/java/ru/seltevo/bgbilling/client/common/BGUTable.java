package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.table.tree.AbstractTreeTableModel;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUserTable;
import ru.seltevo.bgbilling.kernel.table.common.service.TableService;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGDialog;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.client.table.AbstractBGTableModel;
import ru.seltevo.common.client.table.AbstractBGUTable;
import ru.seltevo.common.client.table.BasicBGTableModel;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Idable;

/**
 * A table whose column layout persists across sessions. addNotify triggers loading, and the header
 * menu actions call the static save and reset methods, which all share the same static caches
 * keyed by module+tableId.
 */
public class BGUTable
    extends AbstractBGUTable<ClientContext>
{
    // свойства таблицы
    private static final String COLUMNS_WIDTH = "columnsWidth";
    /**
     * Suffixes appended to the component prefix with a dot, e.g. prefix + ".columnsWidth", to form
     * the local preference keys that load and save both read and write.
     */
    private static final String COLUMNS_RESIZE = "columnsResize";
    private static final String COLUMNS_HIDDEN = "columnsHidden";
    private static final String COLUMNS_POSITION = "columnsPosition";
    
    /**
     * Fallback context, used by getContext only when the superclass resolves none; may stay null
     * when the one-argument constructor is used.
     */
    private ClientContext clientContext = null;

    // контекст клиента для работы с настройками таблиц по бд
    private static ClientContext clientKernelContext = new ClientContext("kernel", 0, 0, "");
    
    // ширина столбцов таблицы
    private static Map<String, int[]> tableWidths = new HashMap<String, int[]>();

    // расположение столбцов таблицы
    private static Map<String, int[]> tablePositions = new HashMap<String, int[]>();
    
    // видимость столбцов таблицы
    private static Map<String, byte[]> tableVisibility = new HashMap<String, byte[]>();
    
    // режим растягивания столбцов
    private static Map<String, Integer> tableColumnResize = new HashMap<String, Integer>();
    
    public BGUTable(TableModel model)
    {
        this(model, null);
    }
    
    public BGUTable(TableModel model, ClientContext clientContext)
    {
        // check runs before the superclass constructor, so a tree model is rejected before any
        // table state is built.
        super(check(model));
        this.clientContext = clientContext;
        
        if (model instanceof BasicBGTableModel<?>)
        {
            final BasicBGTableModel<?> tm = (BasicBGTableModel<?>)model;
    
            addKeyListener( new KeyAdapter()
            {
                public void keyPressed(KeyEvent e)
                {
                    if( ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0) && e.getKeyCode() == KeyEvent.VK_I )
                    {
                        Object selected = tm.getSelectedRow();
                        if( selected instanceof Id )
                        {
                            selected = ((Id)selected).getId();
                        }
                        else if( selected instanceof Idable )
                        {
                            selected = ((Idable)selected).getId();
                        }
                        else
                        {
                            selected = null;
                        }
                        if( selected != null )
                        {
                            JOptionPane.showMessageDialog( JOptionPane.getRootFrame(),
                                                           "Код = "+selected,
                                                           "Код значения",
                                                           JOptionPane.INFORMATION_MESSAGE );
                        }
                    }
                }
            });
            // The new selection model holds a reference to this table so its listener can read the
            // model's selected rows and set this table's tooltip.
            setSelectionModel(new BGListSelectionModel ( this ));
        }
    }
    
    @Override
    public ClientContext getContext() {
        // A context found by the superclass wins; the field set through the constructor or
        // setContext is used only when that lookup returns null.
        ClientContext clientContext = super.getContext();
        return clientContext != null ? clientContext : this.clientContext;
    }
    
    public void setContext(ClientContext clientContext) {
        this.clientContext = clientContext;        
    }
    
    // модели-деревья не поддерживаются
    private static TableModel check(TableModel dm)
    {
        // Tree table models are refused with an IllegalArgumentException, so a BGUTable never
        // wraps an AbstractTreeTableModel.
        if (dm instanceof AbstractTreeTableModel)
        {
            throw new IllegalArgumentException();
        }
        return dm;
    }

    // отрисовка кнопок управления столбцами
    protected void initHeaderMenu()
    {
        // Without a header button there is nowhere to attach the menu, so no column actions are
        // offered.
        if (tableHeaderButton == null)
        {
            return;
        }

        // An existing popup is reused and extended rather than replaced, so items added elsewhere
        // stay in the menu.
        JPopupMenu popupMenu = tableHeaderButton.getComponentPopupMenu();

        if (popupMenu == null)
        {
            popupMenu = new JPopupMenu();
            tableHeaderButton.setComponentPopupMenu(popupMenu);
        }

        final JCheckBoxMenuItem resizeMenu = new JCheckBoxMenuItem(new BGUAction("table.columns.resize", "Растягивать")
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                // Toggles between no auto-resize and resizing all columns; the checkbox state
                // follows from getAutoResizeMode rather than being stored separately.
                if (getAutoResizeMode() == AUTO_RESIZE_OFF)
                {
                    setAutoResizeMode(AUTO_RESIZE_ALL_COLUMNS);
                }
                else
                {
                    setAutoResizeMode(AUTO_RESIZE_OFF);
                }
            }
        });
        resizeMenu.setSelected(getAutoResizeMode() != AUTO_RESIZE_OFF);
        // Before each display the checkbox is resynced with the current resize mode, since the
        // mode can also change through loading or reset, and the popup opens just below the
        // button.
        tableHeaderButton.addActionListener(ae -> {
            resizeMenu.setSelected(getAutoResizeMode() != AUTO_RESIZE_OFF);
            tableHeaderButton.getComponentPopupMenu().show(tableHeaderButton, 0,
                    tableHeaderButton.getHeight());
        });
        popupMenu.add(resizeMenu);

        // Saves the current layout for this user only; the last item of the menu passes true to
        // store the same data as the default instead.
        popupMenu.add(new JMenuItem(new BGUAction("table.columns.save", "Запомнить расположение")
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                BGUTable.saveColumnProperties(BGUTable.this, false);
            }
        }));

        popupMenu.add(new JMenuItem(new BGUAction("table.columns.visibility", "Видимость столбцов..."){
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                // The visibility dialog is parented to the table's root window, which is cast to
                // Window.
                new BGUTableColumnVisibility(BGUTable.this, (Window) SwingUtilities.getRoot(BGUTable.this));
            }}));

        popupMenu.add(new JMenuItem(new BGUAction("table.columns.reset", "Сбросить расположение")
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                BGUTable.resetColumnProperties(BGUTable.this);
            }
        }));

        // Uses the same capture as the save item, but asks the service to store it as the default
        // layout instead of the user's own.
        popupMenu.add(new JMenuItem(new BGUAction("table.columns.default", "Установить расположение по умолчанию")
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                BGUTable.saveColumnProperties(BGUTable.this, true);
            }
        }));
    }

    protected final ClientContext innerGetContext( Container parent )
    {
        // Resolves a context from a BGPanel or BGDialog parent, or from the global
        // ClientContext.get() when there is no parent at all; any other container yields null.
        if (parent instanceof BGPanel) {
            return ((BGPanel) parent).getContext();
        } else if (parent instanceof BGDialog) {
            return ((BGDialog) parent).getContext();
        } else if (parent == null) {
            return ClientContext.get();
        }
        return null;
    }
    
    public void addNotify()
    {
        // Settings are applied once the table joins a component hierarchy, after the superclass
        // has finished its own setup.
        super.addNotify();
        loadColumnProperties();
    }

    /**
     * Загрузка свойств столбцов для таблицы
     */
    public void loadColumnProperties()
    {
        loadColumnProperties(this);
    }

    /**
     * Resolves each setting in order: static cache, then local preferences, then server, filling
     * only what is still null at each stage. It then applies positions, visibility and widths, and
     * caches the result so that later tables with the same key skip the lookups. Any exception is
     * shown in an error dialog rather than thrown.
     */
    static void loadColumnProperties(AbstractBGUTable<? extends ClientContext> table)
    {
        try
        {
            ClientContext ctx = table.getContext();
            // With no context the module is null, so the cache key becomes the string "null"
            // followed by the table name.
            String module = ctx == null ? null : ctx.getModule();
            String tableId = table.getName();
            if(tableId == null){
                return;
            }
            
            // All four caches share the key module+tableId; a table without a name returned above
            // and is never configured.
            int widths[] = tableWidths.get(module+tableId);
            int[] positions = tablePositions.get(module+tableId);
            byte[] hiddens = tableVisibility.get(module+tableId);
            Integer columnResizeMode = tableColumnResize.get(module+tableId);

            // An empty widths array is a marker, stored when nothing was found and by reset,
            // meaning this key needs no further loading; a non-empty cached array is applied
            // again.
            if(widths != null && widths.length <= 0) // настройки уже установленны
                return;
            
            String prefix = getPrefix(table);
            ClientSetup clientSetup = ClientSetup.getInstance();
            // Without a ClientSetup instance a fresh empty Preferences is used, so every
            // preference lookup falls through to its default.
            Preferences userConfig = clientSetup == null ? new Preferences() : clientSetup.getUserConfig();
            
            if(widths == null)
            {
                String params = userConfig.get(prefix+"."+COLUMNS_WIDTH, null);
                // A missing preference yields an empty list here, which leaves the array null so
                // the later server stage can still fill it.
                List<Integer> _params = Utils.toIntegerList(params);
                if(_params.size()>0){
                    widths = new int[_params.size()];
                    int i=0;
                    for (Integer par: _params)
                        widths[i++] = par;
                }
            }
            
            if(positions == null)
            {
                String params = userConfig.get(prefix+"."+COLUMNS_POSITION, null);
                List<Integer> _params = Utils.toIntegerList(params);
                if(_params.size()>0){
                    positions = new int[_params.size()];
                    int i=0;
                    for (Integer par: _params)
                        positions[i++] = par;
                }
            }
            
            if(hiddens == null)
            {
                String params = userConfig.get(prefix+"."+COLUMNS_HIDDEN, null);
                List<Integer> _params = Utils.toIntegerList(params);
                if(_params.size()>0){
                    hiddens = new byte[_params.size()];
                    int i=0;
                    for (Integer par: _params)
                        hiddens[i++] = par.byteValue();
                }
            }
            
            if(columnResizeMode == null)
            {
                // When no resize mode is cached or stored, AUTO_RESIZE_ALL_COLUMNS is the default,
                // so the mode is never null after this line.
                columnResizeMode = userConfig.getInt(prefix+"."+COLUMNS_RESIZE, AUTO_RESIZE_ALL_COLUMNS);
            }
                    
            if(widths != null && widths.length <= 0) // настройки уже установленны
                return;
            
            // The server is consulted only when neither the cache nor local preferences had
            // widths; its positions and visibility then override anything found locally.
            if (widths==null){ // грузим с сервера
                BGUserTable userTable = clientKernelContext.getWebService(TableService.class).userTableGet(false, module, tableId);
                if(userTable!=null){
                    List<Integer> _params = Utils.toIntegerList(userTable.getWidths());
                    if(_params.size()>0){
                        widths = new int[_params.size()];
                        int i=0;
                        for (Integer par: _params)
                            widths[i++] = par;
                        // Server values are written into local preferences as they are found, so
                        // the next start finds them without a server call.
                        userConfig.set(prefix+"."+COLUMNS_WIDTH, userTable.getWidths());
                    }
                    _params = Utils.toIntegerList(userTable.getPositions());
                    if(_params.size()>0){
                        positions = new int[_params.size()];
                        int i=0;
                        for (Integer par: _params)
                            positions[i++] = par;
                        userConfig.set(prefix+"."+COLUMNS_POSITION, userTable.getPositions());
                    }
                    _params = Utils.toIntegerList(userTable.getHiddens());
                    if(_params.size()>0){
                        hiddens = new byte[_params.size()];
                        int i=0;
                        for (Integer par: _params)
                            hiddens[i++] = par.byteValue();
                        userConfig.set(prefix+"."+COLUMNS_HIDDEN, userTable.getHiddens());
                        clientSetup.saveUserConfig();
                    }
                }
            }

            // The resize mode is applied before the columns, ahead of setting any preferred
            // widths.
            if(columnResizeMode != null) {
                table.setAutoResizeMode(columnResizeMode);
            }

            // Order matters: columns are moved first, then hidden and width flags are applied by
            // model index, so they match the order the saved arrays were built in.
            setPositions(table, positions);
            // Visibility maps a view position through convertColumnIndexToModel, so it must run
            // after setPositions has reordered the columns.
            setHiddens(table, hiddens);
            setWidths(table, widths);

            // Missing widths and positions are cached as empty arrays so the check above stops
            // later loads for this key; hiddens may be cached as null.
            if(widths==null){
                widths = new int[0];
            }
            tableWidths.put(module+tableId, widths);
            if(positions==null){
                positions = new int[0];
            }
            tablePositions.put(module+tableId, positions);
            tableVisibility.put(module+tableId, hiddens);
            tableColumnResize.put(module+tableId, table.getAutoResizeMode());
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Установим расположение столбцов таблицы, если необходимо
     * @param table - таблица
     * @param positions - расположение столбцов
     */
    private static void setPositions(AbstractBGUTable<? extends ClientContext> table, int[] positions)
    {
        // Positions apply only when their count matches the current column count, so a saved
        // layout from a table with a different number of columns is ignored.
        if (positions != null && table.getColumnModel().getColumnCount() == positions.length)
        {
            // positions[v] is the model index shown at view v; temp inverts it into the target
            // view position of each model index. Example: positions [2,0,1] gives temp [1,2,0].
            int[] temp = new int[positions.length];
            for (int i = 0; i < positions.length; i++)
            {
                temp[positions[i]] = i;
            }
            Vector<Integer> vect = new Vector<Integer>();
            for (int i = 0; i < temp.length; i++)
            {
                vect.add(temp[i]);
            }
            int i = 0;
            // While the column at i has a target further right, it is moved there and the target
            // list is rotated to match, otherwise i advances. For [1,2,0], the column at 0 moves
            // to 1, then 2, then 1, so the view ends as model columns 2,0,1. This assumes the
            // columns start in model order.
            for (; i < positions.length; ) // TODO Грубейший алгоритм БЕЗ оптимизации
            {
                if (vect.get(i) > i)
                {
                    int newPos = vect.get(i);
                    table.getColumnModel().moveColumn(i, newPos);
                    vect.insertElementAt(vect.remove(i), newPos);
                }
                else
                    i++;
            }
        }
    }

    /**
     * Установим ширину столбцов таблицы, если необходимо
     * @param table - таблица
     * @param widths - ширина столбцов
     */
    private static void setWidths(AbstractBGUTable<? extends ClientContext> table, int[] widths)
    {
        if (widths != null)
        {
            int i = 0;
            Enumeration<TableColumn> columnList = table.getColumnModel().getColumns();
            // Widths are indexed by model index, not view position, matching how
            // saveColumnProperties fills them; columns whose model index is beyond the array keep
            // their width.
            while (columnList.hasMoreElements() && i++ < widths.length)
            {
                TableColumn column = columnList.nextElement();
                if (column.getModelIndex() < widths.length)
                    column.setPreferredWidth(widths[column.getModelIndex()]);
            }
        }
    }

    /**
     * Установим видимость столбцов таблицы, если необходимо
     * @param table - таблица
     * @param hiddens - видимость столбцов
     */
    private static void setHiddens(AbstractBGUTable<? extends ClientContext> table, byte[] hiddens)
    {
        if (hiddens != null)
        {
            int i = 0;
            BasicBGTableModel<?> tableModel = null;
            if (table.getModel() instanceof BasicBGTableModel<?>)
            {
                tableModel = (BasicBGTableModel<?>) table.getModel();
            }
            Enumeration<TableColumn> columnList = table.getColumnModel().getColumns();
            while (columnList.hasMoreElements() && i < hiddens.length)
            {
                // Visibility codes, by model index: 1 hides the column by forcing min, preferred
                // and max width to 0; 2 restores the model's limits; 0 or a missing entry leaves
                // the column unchanged.
                int index = table.convertColumnIndexToModel(i);
                TableColumn column = columnList.nextElement();
                byte h = index < hiddens.length ? hiddens[index] : 0;
                if (h == 1)
                {
                    column.setMinWidth(0);
                    column.setPreferredWidth(0);
                    column.setMaxWidth(0);
                    if (tableModel != null)
                    {
                        tableModel.setColumnVisible(index, false);
                    }
                }
                else if (h == 2)
                {
                    // When restoring, a negative or absent model minimum becomes 15, and a zero or
                    // absent preferred or maximum width becomes Integer.MAX_VALUE, so a shown
                    // column is never stuck at width 0.
                    int w = tableModel != null ? tableModel.getColumnMinWidth(index) : -1;
                    column.setMinWidth(w < 0 ? 15 : w);
                    w = tableModel != null ? tableModel.getColumnPrefferedWidth(index) : 0;
                    column.setPreferredWidth(w <= 0 ? Integer.MAX_VALUE : w);
                    w = tableModel != null ? tableModel.getColumnMaxWidth(index) : 0;
                    column.setMaxWidth(w <= 0 ? Integer.MAX_VALUE : w);
                    if (tableModel != null)
                    {
                        tableModel.setColumnVisible(table.convertColumnIndexToModel(i), true);
                    }
                }
                
                i++;
            }
        }
    }

    /**
     * Сохранение свойств столбцов для таблицы
     * @param asDefault если true, то значения сохраняются как значения по умолчанию, в противном случае для пользователя
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static void saveColumnProperties(AbstractBGUTable<? extends ClientContext> table, boolean asDefault)
    { 
        // Captures the layout in view order, sends it to the kernel TableService, then updates the
        // static caches and local preferences with the same strings. A service failure is shown in
        // a dialog but does not stop the cache and preference updates.
        ClientContext ctx = table.getContext();
        String module = ctx != null ? ctx.getModule() : "";
        String tableId = table.getName();
        
        AbstractBGTableModel bgModel = null;
        if(table.getModel() instanceof AbstractBGTableModel){
            bgModel = (AbstractBGTableModel)table.getModel();
        }
        
        TableColumnModel columnModel = table.getColumnModel();
        
        // posList and _positions both hold the model index of each view column in order, e.g.
        // [2,0,1]; widths and hiddens are indexed by model index.
        List<Integer> posList = new ArrayList<Integer>();
        // видимость
        byte[] hiddens = new byte[columnModel.getColumnCount()];
        // ширина столбцов
        int widths[] = new int[columnModel.getColumnCount()];
        int[] _positions = new int[columnModel.getColumnCount()];
        
        int i = 0;
        for (Enumeration<TableColumn> columnList = columnModel.getColumns(); columnList.hasMoreElements();)
        {
            TableColumn column = columnList.nextElement();
            int pos = column.getModelIndex();
            int width = column.getWidth();
            // A zero-width, i.e. hidden, column saves the model's preferred width instead, so that
            // it can be restored at a usable size once shown again.
            if(width==0 && bgModel != null)
                width = bgModel.getColumnPrefferedWidth(column.getModelIndex());
                
            widths[column.getModelIndex()] = width;
            posList.add(column.getModelIndex());
            _positions[i] = pos;
            // With a model maximum width set, a zero width is saved as 1 (hidden) and anything
            // else as 0. Otherwise a zero width is saved as 0 and a visible width as 2, which on
            // load restores the model's limits.
            if ( bgModel != null && bgModel.getColumnMaxWidth(column.getModelIndex()) != 0)
            {
                hiddens[pos] = column.getWidth() <= 0 ? (byte) 1 : 0;
            }
            else
            {
                hiddens[pos] = column.getWidth() <= 0 ? 0 : (byte) 2;
            }
            i++;
        }
        
        List<Integer> widthList = new ArrayList<Integer>();
        for (int w : widths)
        {
            widthList.add(w);
        }
        
        String widthsStr  = Utils.toString(widthList);
        String positionsStr  = Utils.toString(posList);        

        // Visibility is serialised as comma-separated digits, e.g. "0,1,2", the same form
        // Utils.toIntegerList parses on load.
        StringBuffer vis = new StringBuffer();
        if (hiddens.length > 0)
        {
            vis.append(hiddens[0]);
        }
        for (i = 1; i < hiddens.length; i++)
        {
            vis.append(',').append(hiddens[i]);
        }
        
        try
        {
           BGUserTable userTable = new BGUserTable()
                                                .setModule(module)
                                                .setTableId(tableId)
                                                .setWidths(widthsStr)
                                                .setPositions(positionsStr)
                                                .setHiddens(vis.toString());
            // All settings calls go through the static kernel context, not the table's own
            // context; the table's module travels inside the BGUserTable instead.
            clientKernelContext.getWebService(TableService.class).userTableSet(asDefault, userTable);
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
        
        // Сохраним в кэш на клиенте
        tableWidths.put(module+tableId, widths);
        // Caching the new non-empty arrays means later loads for this key reapply this layout
        // without reading preferences or the server.
        tablePositions.put(module+tableId, _positions);
        tableVisibility.put(module+tableId, hiddens);
        tableColumnResize.put(module+tableId, table.getAutoResizeMode());
                
        // Сохраним локально
        String prefix = getPrefix(table);
        // The resize mode is stored only locally and in the cache; the server record carries
        // widths, positions and visibility only.
        Preferences userConfig = ClientSetup.getInstance().getUserConfig();
        userConfig.set(prefix+"."+COLUMNS_WIDTH, widthsStr);
        userConfig.set(prefix+"."+COLUMNS_POSITION, positionsStr);
        userConfig.set(prefix+"."+COLUMNS_HIDDEN, vis.toString());
        userConfig.set(prefix+"."+COLUMNS_RESIZE, String.valueOf(table.getAutoResizeMode()));
        ClientSetup.getInstance().saveUserConfig();

    }

    private static String getPrefix(Component c)
    {
        return ClientUtils.getComponentKey(c, null);
    }

    /**
     * Сброс свойств столбцов в исходное состояние
     */
    static void resetColumnProperties(AbstractBGUTable<? extends ClientContext> table)
    {
        ClientContext ctx = table.getContext();
        // Requires a non-null context, unlike load and save, which tolerate a missing one.
        String module = ctx.getModule();
        String tableId = table.getName();
        
        // Сброс на сервере
        try{
            clientKernelContext.getWebService(TableService.class).userTableReset(false, module, tableId);
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
        
        // Сброс на клиенте
        tableWidths.put(module+tableId, new int[]{});
        // Widths are set to the empty marker rather than removed, so loadColumnProperties skips
        // this key for the rest of the session. The local preference values are not cleared here.
        tablePositions.remove(module+tableId);
        tableVisibility.remove(module+tableId);
        tableColumnResize.remove(module+tableId);
        
        // Установим расположение столбцов  не изменяя данных на сервере
        for (int j = 1; j < table.getColumnModel().getColumnCount(); j++)
        {
            // Each pass moves a column whose model index is greater than its view position towards
            // that index; the outer loop repeats the pass up to column count minus one times to
            // settle the view back towards model order.
            Enumeration<TableColumn> columns = table.getColumnModel().getColumns();
            int i = 0;
            while (columns.hasMoreElements())
            {
                TableColumn column = columns.nextElement();
                int pos = column.getModelIndex();
                if (pos > i)
                {
                    table.getColumnModel().moveColumn(i, pos);
                }
                i++;
            }
        }
        
        // After the reset the table resizes all columns, and resetColumnsWidths restores their
        // widths.
        table.setAutoResizeMode(AUTO_RESIZE_ALL_COLUMNS);
        table.resetColumnsWidths();
    }

    public String[] getSort()
    {
        List<String> sort = new ArrayList<String>();

        // Builds one "identifier:ordinal" entry per sorted column, in sort key order, e.g.
        // "name:1" for a descending sort, since SortOrder declares ASCENDING, DESCENDING,
        // UNSORTED. Unsorted keys are skipped, and the model must be a BasicBGTableModel whenever
        // keys exist.
        RowSorter<?> rowSorter = getRowSorter();
        if ( rowSorter != null )
        {
            List<? extends RowSorter.SortKey> sortList = rowSorter.getSortKeys();
            if ( sortList != null )
            {
                BasicBGTableModel<?> model = (BasicBGTableModel<?>) getModel();
                for ( RowSorter.SortKey sortKey : sortList )
                {
                    if ( sortKey.getSortOrder() != SortOrder.UNSORTED )
                    {
                        sort.add( model.getIdentifier( sortKey.getColumn() ).concat( ":" ).concat(
                                String.valueOf( sortKey.getSortOrder().ordinal() ) ) );
                    }
                }
            }
        }
        return sort.toArray(new String[0]);
    }

    public class BGListSelectionModel
        extends DefaultListSelectionModel
    {
        public BGListSelectionModel(final BGUTable table)
        {
            // On every selection change the selected rows are counted and their sums added, and
            // the tooltip is replaced, or cleared to null when nothing is selected.
            addListSelectionListener( e -> {
                if ( e.getSource() instanceof BGListSelectionModel )
                {
                    BasicBGTableModel<?> tableModel = (BasicBGTableModel<?>) table.getModel();
                    List<?> list = tableModel.getSelectedRows();
                    int count = list.size();

                    // sum stays null until some row yields a parseable value, so the tooltip shows
                    // the sum only when at least one row had one.
                    BigDecimal sum = null;
                    for ( Object rowObject : list )
                    {
                        if ( rowObject instanceof Element )
                        {
                            Element rowElement = (Element) rowObject;
                            try
                            {
                                // XML rows supply the sum as a "sum" attribute; an empty or
                                // non-numeric attribute throws and that row is skipped silently.
                                BigDecimal rowSum = new BigDecimal( rowElement.getAttribute( "sum" ) );
                                if ( sum == null )
                                {
                                    sum = BigDecimal.ZERO;
                                }
                                sum = sum.add( rowSum );
                            }
                            catch ( Exception ex )
                            {
                            }
                        }
                        else
                        {
                            try
                            {
                                // Other row objects are asked for a public getSum method by
                                // reflection; rows without it, or returning something other than
                                // BigDecimal, are skipped.
                                BigDecimal rowSum = (BigDecimal) rowObject.getClass().getMethod( "getSum" ).invoke(
                                        rowObject );
                                if ( sum == null )
                                {
                                    sum = BigDecimal.ZERO;
                                }
                                sum = sum.add( rowSum );
                            }
                            catch ( Exception ex )
                            {
                            }
                        }
                    }

                    String text = null;
                    // The count uses grouping without decimals and the sum has two decimals: e.g.
                    // three rows with sums 10.5 and 2 give a count of 3 and a sum of 12.50.
                    if ( count > 0 )
                    {
                        DecimalFormat decimalFormat = new DecimalFormat( "###,##0" );
                        text = "Выделено: " + decimalFormat.format( count );
                        if ( sum != null )
                        {
                            decimalFormat = new DecimalFormat( "###,###,##0.00" );
                            text += "; На сумму: " + decimalFormat.format( sum );
                        }
                    }
                    table.setToolTipText( text );
                }
            } );
        }
    }

    public void enableSearchField()
    {
        // Each call adds another search listener, so it should be called once per table.
        this.addKeyListener(new BGUTableSearchPopupListener(this));
    }

    /**
     * Is the provided point is in the area of selected rows in the table
     * @param point the provided point for check
     * @return true if the point is on one of the selected rows
     */
    public boolean pointOnSelectRows(Point point)
    {
        boolean result = false;
        if (point != null)
        {
            // rowAtPoint returns -1 outside any row, and selected indices are never negative, so
            // such a point gives false.
            int row = rowAtPoint(point);

            int[] selectedRows = getSelectedRows();
            if (selectedRows != null && selectedRows.length > 0)
            {
                for (int index = 0; index < selectedRows.length; index++)
                {
                    if (selectedRows[index] == row)
                    {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }
}
