/*
 * Shows and edits a grid of charge flags in which rows are services and columns are contract
 * statuses, using two tables: a one-row table of defaults stored under service id 0 and a table of
 * per-service values. setData loads the statuses from ContractStatusService and the services and
 * values from the caller's StatusMatrix, then rebuilds both table models. Each row is a RowData
 * whose JSON maps a status id string to a boolean, and a missing key means the service falls back
 * to the default row. A double-click on the defaults table toggles one flag and saves it at once.
 * A double-click or the popup in the main table opens MatrixEditor for the selected rows, which
 * saves through valuesUpdate.
 */
package ru.seltevo.bgbilling.client.common.panel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.RadioButtonTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.RowData;

/**
 * Панель отображает и позволяет изменить матрицу начислений для статусов договоров.
 *
 * Формат матрицы такой: в одной строке сервисы, а в столбцах статусы. Значения в матрице
 * могут быть равны true/false и null. Null значит - начислять по-умолчанию.
 * Для сервиса также можно задать значения по-умолчанию для статусов (сервис с ид = 0).
 */
public class StatusMatrixPanel extends BGUPanel
{
    /**
     * Both lists are replaced together by setData; statusIds keeps the same order as statusList,
     * so index c of a values array refers to the same status in each.
     */
    private List<Status> statusList = new ArrayList<>();
    private List<Integer> statusIds = new ArrayList<>();
    /**
     * The tables are created in jbInit and receive new models on each setData call, so setData
     * must run after jbInit.
     */
    private BGUTable matrixTable = null;
    private BGUTable defaultMatrixTable = null;
    private MatrixTableModel matrixTableModel = null;
    private DefaultMatrixTableModel defaultMatrixTableModel = null;
    /**
     * Filled lazily by getContractStatusService and reused afterwards.
     */
    private ContractStatusService contractStatusService = null;

    private final StatusMatrix statusMatrix;
    private final String entityTitle;

    public StatusMatrixPanel( StatusMatrix statusMatrix, String entityTitle )
    {
        this.statusMatrix = statusMatrix;
        this.entityTitle = entityTitle;
    }

    /**
     * Stacks the defaults panel above the main matrix; only the main matrix has vertical weight
     * 1.0, so it takes any extra height.
     */
    @Override
    protected void jbInit()
        throws Exception
    {
        setLayout( new GridBagLayout() );

        add( getDefaultMatrixPanel(),
             new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                     GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        add( getMatrixPanel(),
             new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                     GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
    }

    protected JPanel getDefaultMatrixPanel()
    {
        defaultMatrixTable = new BGUTable( null );

        Font font = defaultMatrixTable.getFont();
        // Enlarges the single defaults row by 5 points and sets the row height from the new font's
        // metrics, so the taller text is not clipped.
        font = font.deriveFont( font.getSize() + 5.0F );
        defaultMatrixTable.setFont( font );
        defaultMatrixTable.setRowHeight( getFontMetrics( font ).getHeight() + 5 );

        // Row selection is off so that a click picks a single cell, whose column identifies the
        // status to toggle.
        defaultMatrixTable.setRowSelectionAllowed( false );

        BGSwingUtilites.handleMouseClicked( defaultMatrixTable, this::defaultMatrixTableMouseClicked );

        final JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel( "Значения по умолчанию" ),
                   new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                           GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( BGSwingUtilites.wrapScrollPane( defaultMatrixTable, 100, 50 ),
                   new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                           GridBagConstraints.BOTH, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
        return panel;
    }

    private void defaultMatrixTableMouseClicked( MouseEvent event )
    {
        if( event.getClickCount() == 2 )
        {
            // Converts the view column to a model column before looking up the identifier, so the
            // right status id is used even if columns were moved; that identifier is the status id
            // string.
            final String statusId = defaultMatrixTableModel.getIdentifier( defaultMatrixTable.convertColumnIndexToModel(
                    defaultMatrixTable.getSelectedColumn() ) );
            // getBoolean works here because setData writes every status into the default row,
            // replacing a null value with false.
            final JSONObject jsonObject = defaultMatrixTableModel.getSelectedRow().getJson();

            // change value
            jsonObject.put( statusId, !jsonObject.getBoolean( statusId ) );

            // save value
            final Boolean[][] values = new Boolean[1][this.statusList.size()];
            // After the toggle, the whole default row is saved as a 1 by n array in statusList
            // order, paired with service id 0, and setData then reloads both tables from the
            // source.
            int s = 0;
            for( Status status : this.statusList )
            {
                values[0][s++] = jsonObject.getBoolean( String.valueOf( status.getId() ) );
            }
            tryCall( () -> {
                statusMatrix.valuesUpdate( Arrays.asList( 0 ), this.statusIds, values );
                setData();
            } );
        }
    }

    private JPanel getMatrixPanel()
    {
        matrixTable = new BGUTable( null );
        BGSwingUtilites.handleMouseClicked( matrixTable, e -> matrixTableMouseClicked( e ) );

        final JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel( "Текущие значения" ),
                   new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                           GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( new JScrollPane( matrixTable ),
                   new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                           GridBagConstraints.BOTH, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
        return panel;
    }

    private void matrixTableMouseClicked( MouseEvent event )
    {
        // A double-click opens the editor only when rows are selected; otherwise a right-click
        // shows the popup, whose single item leads to the same editor.
        if( event.getClickCount() == 2 && !matrixTableModel.getSelectedRows().isEmpty() )
        {
            openMatrixEditor();
        }
        else if( SwingUtilities.isRightMouseButton( event ) )
        {
            getPopupMenu().show( matrixTable, event.getX(), event.getY() );
        }
    }

    @Override
    protected void getPopupMenuItems()
    {
        popupMenu.add( "Редактировать" ).addActionListener( e -> openMatrixEditor() );
    }

    /**
     * Opens the editor for the selected rows, then fires a data change on the main model so its
     * cells repaint from the row JSON that the editor changed.
     */
    public void openMatrixEditor()
    {
        final List<RowData> selectedRows = matrixTableModel.getSelectedRows();
        if( selectedRows.isEmpty() )
        {
            ClientUtils.showMessageDialog( "Выберите строки" );
        }
        else
        {
            new MatrixEditor( "Редактор матрицы", selectedRows ).open();
            matrixTableModel.fireTableDataChanged();
        }
    }

    private ContractStatusService getContractStatusService()
    {
        if( contractStatusService == null )
        {
            // Obtains the service port with id 0 from the client context.
            contractStatusService = getContext().getPort( ContractStatusService.class, 0 );
        }
        return contractStatusService;
    }

    /**
     * Rebuilds both models from scratch. statusList must be reloaded before the models are
     * created, because their constructors add one column per status in list order.
     */
    public void setData()
    {
        tryCall( () -> {
            statusList = getContractStatusService().getStatusList( false );
            statusIds = statusList.stream().map( status -> status.getId() ).collect( Collectors.toList() );

            // A model built before statusList is assigned would get no status columns, which is
            // why the assignment comes first.
            matrixTableModel = new MatrixTableModel( entityTitle );
            matrixTable.setModel( matrixTableModel );

            defaultMatrixTableModel = new DefaultMatrixTableModel();
            defaultMatrixTable.setModel( defaultMatrixTableModel );

            // список сервисов
            final List<IdTitle> services = statusMatrix.list();

            // значения матрицы
            final Boolean[][] values = statusMatrix.valuesGet( services.stream().map(
                    service -> service.getId() ).collect( Collectors.toList() ),
                    statusIds, false );

            // заполняем значения "текущие"
            int r = 0;
            // Row r of the values array belongs to services.get(r), and column c belongs to
            // statusList.get(c).
            List<RowData> rows = new ArrayList<>();
            for( IdTitle service : services )
            {
                JSONObject rowJsonObject = new JSONObject();
                rowJsonObject.put( "serviceId", service.getId() );
                rowJsonObject.put( MatrixTableModel.COLUMN_SERVIC_TITLE, service.getTitle() );
                if( statusList != null )
                {
                    int c = 0;
                    for( Status status : statusList )
                    {
                        final Boolean statusValue = values[r][c++];
                        // A null value means "use the default". With org.json, put with a null
                        // value removes the key, so the row has no entry for that status and the
                        // cell later shows the default-row value.
                        rowJsonObject.put( String.valueOf( status.getId() ), statusValue );
                    }
                }
                rows.add( new RowData( rowJsonObject ) );
                r++;
            }
            matrixTableModel.setData( rows );

            // список значений матрицы по-умолчанию
            final Boolean[][] defaultValues = statusMatrix.valuesGet( Arrays.asList( 0 ), statusIds, false );
            // Unlike the main rows, the default row stores false in place of null, so every status
            // key is present; the defaults table and its double-click toggle rely on that.
            rows = new ArrayList<>();
            {
                final JSONObject rowJsonObject = new JSONObject();
                rowJsonObject.put( "serviceId", 0 );
                if( statusList != null )
                {
                    int c = 0;
                    for( Status status : statusList )
                    {
                        final Boolean value = defaultValues[0][c++];
                        rowJsonObject.put( String.valueOf( status.getId() ), value != null ? value : false );
                    }
                }
                rows.add( new RowData( rowJsonObject ) );
            }
            defaultMatrixTableModel.setData( rows );
        } );
    }

    /**
     * Редактирование выбранных элементов матрицы.
     */
    public void editItem()
    {
        openMatrixEditor();
    }

    /**
     * Label centred on an opaque white background.
     */
    class TitleLabel
        extends JLabel
    {
        public TitleLabel( String text )
        {
            super( text );
            setHorizontalAlignment( SwingConstants.CENTER );
            setBackground( Color.WHITE );
            setOpaque( true );
        }
    }

    /**
     * Диалог редактирования значений матрицы для выбранных сервисов.
     */
    class MatrixEditor
        extends BGEditorDialog<List<RowData>>
    {
        /**
         * Holds one editor row per status, with JSON fields id, title and value; value is one of
         * "true", "false", "current" or "default".
         */
        private EditorTableModel editorTableModel = new EditorTableModel();

        public MatrixEditor( String title, List<RowData> data )
        {
            super( title, data );
        }

        @Override
        public void doDialogPanel()
        {
            int gridy = 0;

            panel.add( new JLabel( "Настройка начислений для выбранных услуг" ),
                       new GridBagConstraints( 0, gridy++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                               new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            final BGUTable table = new BGUTable( editorTableModel );
            table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
            BGSwingUtilites.handleLDMouseClicked( table, e -> tableMouseClicked( table, e ) );
            panel.add( BGSwingUtilites.wrapScrollPane( table, 700, 200 ),
                       new GridBagConstraints( 0, gridy++, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets( 5, 0, 0, 0 ), 0, 0 ) );
            panel.add( Box.createGlue(),
                       new GridBagConstraints( 0, gridy++, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets( 10, 0, 0, 0 ), 0, 0 ) );

            // Reduces the selected rows to one value per status. For example, rows holding true,
            // true and a missing key give "true", "true" and "default"; these differ, so the
            // status shows "current", meaning each row keeps its own value.
            final List<RowData> datas = new ArrayList<>();
            for( Status status : statusList )
            {
                final String statusId = String.valueOf( status.getId() );

                String value = null;
                for( RowData rowData : data )
                {
                    final JSONObject json = rowData.getJson();
                    // String.valueOf turns a present key into "true" or "false", and a missing key
                    // becomes "default".
                    final String statusValue = String.valueOf( json.has( statusId ) ? json.optBoolean( statusId, false ) : "default" );
                    if( value == null )
                    {
                        value = statusValue;
                    }
                    else
                    {
                        if( !value.equals( statusValue ) )
                        {
                            value = "current";
                            break;
                        }
                    }
                }
                // value is null only when no rows were passed in; in that case the status gets no
                // editor row.
                if( value != null )
                {
                    final JSONObject jsonObject = new JSONObject().put( "id", status.getId() )
                                                                  .put( "title", status.getTitle() ).put( "value", value );
                    datas.add( new RowData( jsonObject ) );
                }
            }
            editorTableModel.setData( datas );
        }

        private void tableMouseClicked( BGUTable table, MouseEvent event )
        {
            // The model column of the clicked cell gives its identifier ("true", "false",
            // "current" or "default"), which becomes the chosen value for the selected status.
            final String value = editorTableModel.getIdentifier( table.convertColumnIndexToModel( table.getSelectedColumn() ) );
            editorTableModel.getSelectedRow().getJson().put( "value", value );
            editorTableModel.fireTableDataChanged();
        }

        /**
         * For each selected row, applies every editor choice to the row's JSON and collects the
         * resulting booleans, then sends them all in a single valuesUpdate call.
         */
        @Override
        public boolean doApply()
            throws Exception
        {
            if( data != null )
            {
                // One array row per selected service and one column per editor row. Editor rows
                // follow statusList order, so the columns line up with statusIds.
                final Boolean[][] values = new Boolean[data.size()][statusList.size()];
                int r = 0;
                for( RowData rowData : data )
                {
                    int s = 0;

                    final JSONObject rowJsonObject = rowData.getJson();

                    for( RowData status : editorTableModel.getRows() )
                    {
                        final String statusId = String.valueOf( status.getJson().getInt( "id" ) );
                        final String statusValue = status.getJson().getString( "value" );
                        if( "default".equals( statusValue ) )
                        {
                            // "default" removes the key so the service falls back to the default
                            // row. "current" leaves the key as it is, so each row keeps its own
                            // value.
                            rowJsonObject.remove( statusId );
                        }
                        else if( !"current".equals( statusValue ) )
                        {
                            // Stores the string "true" or "false"; optBoolean below parses these
                            // strings back into booleans.
                            rowJsonObject.put( statusId, statusValue );
                        }
                        // A missing key becomes null in the array, which valuesUpdate receives as
                        // "use the default".
                        values[r][s++] = rowJsonObject.has( statusId ) ? rowJsonObject.optBoolean( statusId ) : null;
                    }
                    r++;
                }
                // The service ids come from each row's serviceId, in the same order as the array
                // rows.
                statusMatrix.valuesUpdate(
                        data.stream().map( row -> row.getJson().optInt( "serviceId" ) ).collect(
                                Collectors.toList() ), statusIds, values );
            }
            return true;
        }
    }

    /**
     * Модель для таблицы редактирования значений матрицы для выбранных сервисов.
     */
    class EditorTableModel
        extends BGTableModel<RowData>
    {
        public EditorTableModel()
        {
            super( EditorTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            addColumn( "Статус", 100, 200, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT() );
            // Each radio column's identifier is the value it stands for, so getValue can compare
            // that identifier with the row's stored value.
            addColumn( "Начислять", 100, 100, 100, "true", false, new RadioButtonTableCellRenderer() );
            addColumn( "Не начислять", 100, 100, 100, "false", false, new RadioButtonTableCellRenderer() );
            addColumn( "Текущее", 100, 100, 100, "current", false, new RadioButtonTableCellRenderer() );
            addColumn( "По умолчанию", 100, 100, 100, "default", false, new RadioButtonTableCellRenderer() );
        }

        @Override
        public Object getValue( RowData val, int column )
            throws BGException
        {
            final String identifier = getIdentifier( column );

            if( "title".equals( identifier ) )
            {
                return val.getJson().optString( identifier );
            }
            // Exactly one radio column matches the stored value, so only that radio in the row is
            // checked.
            return identifier.equals( val.getJson().optString( "value" ) );
        }
    }

    /**
     * Модель для строки значений матрицы по-умолчанию для сервисов.
     */
    class DefaultMatrixTableModel
        extends BGTableModel<RowData>
    {
        /**
         * Builds one column per status from the current statusList, in list order, so it must be
         * created after statusList is loaded.
         */
        public DefaultMatrixTableModel()
        {
            super( DefaultMatrixTableModel.class.getName() );

            if( statusList != null )
            {
                for( Status status : statusList )
                {
                    addColumn( status.getTitle(), 100, 200, -1, String.valueOf( status.getId() ), true, new MyRenderer() );
                }
            }
        }

        @Override
        protected void initColumns()
        {
        }

        @Override
        public Object getValue( RowData rowData, int column )
            throws BGException
        {
            // A missing key reads as false. The cell is built with def set to false, so default
            // cells are always coloured green or pink.
            return new CellData( false, rowData.getJson().optBoolean( getIdentifier( column ) ) ? MatrixTableModel.VALUE_ON : MatrixTableModel.VALUE_OFF );
        }
    }

    /**
     * Основная модель матрицы.
     */
    class MatrixTableModel
        extends BGTableModel<RowData>
    {
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_SERVIC_TITLE = "serviceTitle";

        /**
         * The display texts double as markers: MyRenderer compares a cell's text with VALUE_ON to
         * pick its colour.
         */
        public static final String VALUE_ON = "начислять";
        public static final String VALUE_OFF = "не начислять";
        public static final String VALUE_DEFAULT = "по умолчанию";

        public MatrixTableModel( String title )
        {
            super( MatrixTableModel.class.getName() );

            // The service-title column comes first, followed by one column per status in
            // statusList order.
            addColumn( title, 200, 400, -1, COLUMN_SERVIC_TITLE, true, HorizontalAlignmentTableCellRenderer.LEFT() );

            if( statusList != null )
            {
                for( Status status : statusList )
                {
                    addColumn( status.getTitle(), 100, 200, -1, String.valueOf( status.getId() ), true, new MyRenderer() );
                }
            }
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
        }

        @Override
        public Object getValue( RowData rowData, int column )
            throws BGException
        {
            final String identifier = getIdentifier( column );
            final JSONObject rowJsonObject = rowData.getJson();

            // Any identifier other than id or title is a status id column.
            switch( identifier )
            {
                case COLUMN_ID:
                    // The id column reports the row's serviceId.
                    return rowJsonObject.optInt( "serviceId" );
                case COLUMN_SERVIC_TITLE:
                    return rowJsonObject.optString( identifier );

                default:
                    {
                        // With no own key, the cell shows the default row's flag and is marked
                        // def. For example, a missing key with a default of true shows "начислять"
                        // with def set to true, so it keeps the plain background.
                        final boolean def = !rowJsonObject.has( identifier );
                        // Reads row 0 of the defaults model, so the defaults model must have its
                        // row before these cells are drawn.
                        final JSONObject defJson = defaultMatrixTableModel.getRows().get( 0 ).getJson();
                        return new CellData( def,
                                        !def ? rowJsonObject.optBoolean( identifier ) ? VALUE_ON : VALUE_OFF :
                                                defJson.optBoolean( identifier ) ? VALUE_ON : VALUE_OFF );
                    }
            }
        }
    }

    class MyRenderer
        extends HorizontalAlignmentTableCellRenderer
    {
        /**
         * Captures the background at construction, so cells that are not coloured can be reset to
         * it.
         */
        private Color defaultColor = getBackground();

        public MyRenderer()
        {
            super( SwingConstants.CENTER );
        }

        @Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
                                                        boolean hasFocus, int row, int column )
        {
            final Component component = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row,
                                                                            column );
            // Selected cells keep the selection colour. Other cells have their background set on
            // every call, so a colour left by an earlier cell does not carry over.
            if( !isSelected )
            {
                Color color = defaultColor;
                if( value instanceof CellData && !((CellData) value).isDef() )
                {
                    // Cells with their own value are green when charged and light red when not.
                    color = MatrixTableModel.VALUE_ON.equals( value.toString() ) ? Color.GREEN : new Color( 255, 192, 192 );
                }
                component.setBackground( color );
            }
            return component;
        }
    }

    /**
     * Значение ячейки таблицы матрицы.
     */
    class CellData
    {
        /**
         * def is true when the shown value comes from the default row rather than from the
         * service's own entry.
         */
        private boolean def;
        private String title;

        public CellData( boolean def, String title )
        {
            this.def = def;
            this.title = title;
        }

        public boolean isDef()
        {
            return def;
        }

        @Override
        public String toString()
        {
            // The text is what the table shows and what MyRenderer compares against VALUE_ON.
            return title;
        }
    }

    /**
     * Интерфейс для изменения внешнего вида данных панели относительно используемой матрицы.
     */
    public static interface StatusMatrix
    {
        /**
         * Вернуть список сервисов для отображения.
         */
        List<IdTitle> list()
            throws Exception;

        /**
         * Вернуть значение матрицы для заданного списка сервисов и статусов.
         */
        Boolean[][] valuesGet( List<Integer> serviceIds, List<Integer> statusIds, boolean includePlan )
            throws Exception;

        /**
         * Изменить значение матрицы для заданного списка сервисов и статусов.
         */
        void valuesUpdate( List<Integer> serviceIds, List<Integer> statusIds,
                           Boolean[][] values )
            throws Exception;
    }
}
