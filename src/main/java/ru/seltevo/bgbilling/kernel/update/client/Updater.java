package ru.seltevo.bgbilling.kernel.update.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.update.common.bean.UpdaterUnitState;
import ru.seltevo.bgbilling.kernel.update.common.dto.UpdaterUnitItem;
import ru.seltevo.bgbilling.kernel.update.common.service.UpdaterService;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

public class Updater
    extends BGUTabPanel
{
    public static final String TAB_ID = "updater";

    private BGUComboBox<KeyValue> components;
    private BGUComboBox<KeyValue> status;
    private BGControlPanelPages pages;
    private UpdaterUnitTableModel tableModel;

    public Updater()
    {
        this( new ClientContext( "kernel.update", 0, 0, "" ) );
    }

    public Updater( ClientContext clientContext )
    {
        super( clientContext, TAB_ID, "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f" );
        components = new BGUComboBox<> ();
        status = new BGUComboBox<> ();
        pages = new BGControlPanelPages();
    }

    @Override
    protected void jbInit() throws Exception
    {
        setLayout( new GridBagLayout() );

        add( getFilterPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 3, 3, 3), 0, 0 ) );
        add( getUpdaterUnitItemTablePanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0 ) );

        performAction( "refresh" );
    }

    private JPanel getFilterPanel()
    {
        List<KeyValue> statusData = new ArrayList<> ();
        statusData.add( new KeyValue( "", "---" ) );
        statusData.addAll( Arrays.asList( UpdaterUnitState.values() ).stream().map( a -> new KeyValue( a.name(), a.name() ) ).toList() );
        status.setData( statusData );

        JPanel panel = new JPanel( new GridBagLayout() );
        int gridx = GridBagConstraints.RELATIVE;
        panel.add( new JLabel( "\u041a\u043e\u043c\u043f\u043e\u043d\u0435\u043d\u0442:" ), new GridBagConstraints( gridx, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        panel.add( components, new GridBagConstraints( gridx, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        panel.add( new JLabel( "\u0421\u0442\u0430\u0442\u0443\u0441:" ), new GridBagConstraints( gridx, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 15, 0, 0 ), 0, 0 ) );
        panel.add( status, new GridBagConstraints( gridx, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

        panel.add( Box.createGlue(), new GridBagConstraints( gridx, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( pages, new GridBagConstraints( gridx, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        return panel;
    }

    private JPanel getUpdaterUnitItemTablePanel()
    {
        BGUTable table = new BGUTable ( getTableModel() );
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        int gridy = 0;

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JScrollPane( table ), new GridBagConstraints( 0, gridy++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 3, 3, 3 ), 0, 0 ) );
        return panel;
    }

    private void setData()
    {
        try
        {
            SearchResult<UpdaterUnitItem> searchResult = getContext().getWebService( UpdaterService.class, 0 ).updaterUnitItemSearch( components.getSelectedItem().getKey(), status.getSelectedItem().getKey(), pages.getPage() );
            tableModel.setData( searchResult.getList() );
            pages.setPage( searchResult.getPage() );
        }
        catch ( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    @Override
    protected void initActions()
    {
        new AbstractBGUPanel.BGActionRefresh ( a -> {
           List<KeyValue> componentData = new ArrayList<> ();
           componentData.add( new KeyValue( "", "---" ) );
           componentData.addAll( getContext ().getWebService( ModuleService.class, 0 ).moduleList().stream().map( a2 -> new KeyValue( a2.getName() + ":" + a2.getId(), a2.getTitle() ) ).toList() );
           components.setData( componentData );
           setData();
        });
    }

    private UpdaterUnitTableModel getTableModel()
    {
        if ( tableModel == null )
        {
            tableModel = new UpdaterUnitTableModel();
        }
        return tableModel;
    }

    class UpdaterUnitTableModel
        extends BGTableModel<UpdaterUnitItem>
    {
        public UpdaterUnitTableModel()
        {
            super( UpdaterUnitTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            addColumn( "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435", 200, 200, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "\u041a\u043e\u043c\u043f\u043e\u043d\u0435\u043d\u0442 [ID#]", 250, 250, 250, "component", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "\u0412\u0440\u0435\u043c\u044f \u0437\u0430\u043f\u0443\u0441\u043a\u0430", 180, 180, 180, "lastRunTime", true, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "\u0421\u0442\u0430\u0442\u0443\u0441", 100, 100, 100, "status", true, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "UUID", 300, 300, 300, "uuid", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        }

        @Override
        public Object getValueAt(UpdaterUnitItem updaterUnitItem, int column) throws Exception
        {
            String identifier = getIdentifier( column );
            if ( "component".equals( identifier) )
            {
                return updaterUnitItem.getComponentName() + ( updaterUnitItem.getUnitId() != null ? " [#" + updaterUnitItem.getUnitId() + "]" : "" );
            }
            else
            {
                return super.getValueAt( updaterUnitItem, column );
            }
        }
    }

    class UpdaterLogData
    {
        private String data;
        private JSONObject json;

        public UpdaterLogData( String data )
        {
            this.data = data;
        }

        public JSONObject getJson()
        {
            if ( json == null )
            {
                json = new JSONObject( data );
            }
            return json;
        }
    }
}
