/*
 * Shows the modules attached to one contract object as a tabbed editor. The first tab holds a
 * table of every module entity, and each other tab holds one module's panel, loaded by reflection
 * from that module's client package. setData fetches the module list from ContractObjectService,
 * fills the table and rebuilds the module tabs, while setId with 0 drops them. Selecting a tab
 * reloads that tab's data, and for a module tab also hands the shared module toolbar to its panel.
 * The ignoreStateChange flag is raised around tab changes made by code so that those changes do
 * not start loads.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import seltevo.billing.module.services.ServicePanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ModuleEntity;
import ru.seltevo.bgbilling.kernel.contract.object.common.dto.ContractObjectModuleDTO;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.client.table.BGTableModel;

public class ObjectModuleEditor
    extends BGPanel
{
    /**
     * Vertical toolbar with the standard new/edit/delete/refresh buttons; its clicks go to
     * whichever module panel is selected.
     */
    private BGDialogToolBar propertyToolBar = new BGDialogToolBar();
    /**
     * Vertical toolbar whose content each module panel sets up through initModuleToollBar when its
     * tab is selected.
     */
    private BGDialogToolBar moduleToolBar = new BGDialogToolBar();
    private JTabbedPane tabPanel = new JTabbedPane();

    private ObjectModuleTableModel tableModel = new ObjectModuleTableModel();
    private BGUTable table = new BGUTable( tableModel );

    /**
     * Raised while code adds or removes tabs, so the change listener returns at once instead of
     * loading data for a tab that is being built or discarded.
     */
    private boolean ignoreStateChange = false;

    public ObjectModuleEditor()
    {
        jbInit();
    }

    private void jbInit()
    {
        // Index 0 is the summary tab; hideEditors relies on it staying first, and the listener
        // tells it apart from module tabs by its JScrollPane type.
        tabPanel.addTab( "Сводная", new JScrollPane( table ) );

        propertyToolBar.setOrientation( SwingConstants.VERTICAL );
        propertyToolBar.setMargin( new Insets( 5, 5, 0, 5 ) );
        propertyToolBar.setBorderPainted( false );
        propertyToolBar.setFloatable( false );

        moduleToolBar.setOrientation( SwingConstants.VERTICAL );
        moduleToolBar.setMargin( new Insets( 5, 5, 0, 5 ) );
        moduleToolBar.setBorderPainted( false );
        moduleToolBar.setFloatable( false );

        // Added after the summary tab exists, so that first addTab never reaches it. Any component
        // that is not a JScrollPane is cast to ServicePanel, which holds because setData is the
        // only other place that adds tabs.
        tabPanel.addChangeListener( e -> {
            if( ignoreStateChange )
            {
                return;
            }
            Component selectedComponent = tabPanel.getSelectedComponent();
            if( selectedComponent instanceof JScrollPane )
            {
                trySetData();
            }
            else
            {
                ((ServicePanel)selectedComponent).initModuleToollBar( moduleToolBar );
                ((ServicePanel)selectedComponent).trySetData();
            }
        } );

        buildPropertyToolBar();

        JPanel tollBarPanel = new JPanel( new GridBagLayout() );
        // Property toolbar above module toolbar, both pinned to the top of the left column and
        // kept at their preferred size.
        tollBarPanel.add( propertyToolBar, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        tollBarPanel.add( moduleToolBar, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        setLayout( new GridBagLayout() );
        add( tollBarPanel, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        // Weights 1,1 with fill BOTH give the tab pane all remaining space to the right of the
        // toolbars.
        add( tabPanel, new GridBagConstraints( 1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
    }

    private void buildPropertyToolBar()
    {
        ActionListener actionListener = new PropertyToolBarActionListener();
        propertyToolBar.setDefaultButtons( actionListener );
        propertyToolBar.setToolBar( new String[]{"newItem", "editItem", "deleteItem", "separator", "refresh"} );
        // One listener instance serves both toolbars, so every button press ends up at the
        // selected module panel.
        moduleToolBar.setActionListener( actionListener );
    }

    @Override
    public void setId( int id )
    {
        super.setId( id );
        // Id 0 means no object, so the module tabs of the previous object are removed; the summary
        // table keeps its rows.
        if( id == 0 )
            hideEditors();
    }

    public void hideEditors()
    {
        // the first (summary) tab is kept
        for( int i = tabPanel.getTabCount() - 1; i > 0; i-- )
        {
            // Removing the selected tab moves the selection; without the flag the listener would
            // load data into a neighbouring panel that is about to be removed as well.
            ignoreStateChange = true;
            tabPanel.removeTabAt( i );
            ignoreStateChange = false;
        }
    }

    @Override
    public void setData()
        throws Exception
    {
        if( id == 0 )
            return;
        // Old module tabs are cleared first, so after each call there is one tab per module whose
        // panel was built.
        hideEditors();

        ContractObjectService contractObjectService = getContext().getWebService(ContractObjectService.class, 0);
        List<ContractObjectModuleDTO> objectModules = contractObjectService.contractObjectModuleList( getContractId(), id );
        List<ModuleEntityItem> list = new ArrayList<ModuleEntityItem>();
        // Flattens every module's entities into one row list, each row tagged with its module
        // title; a null entity list counts as empty. For example, module A with two entities and
        // module B with null give two rows, both titled A.
        objectModules.forEach( dto -> list.addAll(
            Optional.ofNullable(dto.getModuleEntities() ).orElse(Collections.emptyList() ).stream().map( entity -> new ModuleEntityItem(dto.getTitle(), entity)  ).toList()));

        tableModel.setData(list);
        for( ContractObjectModuleDTO objectModule : objectModules )
        {
            try
            {
                // The module's client package must contain a class named ServicePropertiesPanel
                // that is a ServicePanel with a public no-argument constructor.
                Class<?> clazz = Class.forName( objectModule.getClientPackage() + ".ServicePropertiesPanel" );

                // The resource bundle name comes from the panel's package; package p gives
                // "p.setup".
                String rb_name = clazz.getPackage().getName() + ".setup";

                ClientContext context = new ClientContext( objectModule.getModule(), objectModule.getModuleId(), getContractId(), id, rb_name );
                // Pushed before the panel is built and popped in finally, so the context stack is
                // restored whether the panel builds or fails.
                ClientContext.push( context );
                try
                {
                    ServicePanel servicePanel = (ServicePanel)clazz.getConstructor().newInstance();
                    servicePanel.setContext( context );
                    servicePanel.init( getContractId(), objectModule.getModuleId(), id );

                    ignoreStateChange = true;
                    tabPanel.addTab( objectModule.getTitle(), servicePanel );
                    ignoreStateChange = false;
                }
                catch( Exception ex )
                {
                    // A failing panel only reports the error, gets no tab, and the loop goes on
                    // with the next module.
                    ClientUtils.showErrorMessageDialog( ex );
                }
                finally
                {
                    ClientContext.pop();
                }
            }
            catch( ClassNotFoundException e )
            {
                // The module's entities stay in the summary table even though it gets no tab.
                ClientUtils.showErrorMessageDialog( "Класс " + objectModule.getClientPackage() + ".ServicePropertiesPanel не найден!" );
            }
        }
        tabPanel.setSelectedIndex( 0 );
    }

    /**
     * The column keys module, data, period and comment match the getters of ModuleEntityItem.
     */
    class ObjectModuleTableModel extends BGTableModel<ModuleEntityItem>
    {
        public ObjectModuleTableModel()
        {
            super( ObjectModuleTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            addColumn( "Модуль", 150, 150, 250, "module", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Сущность", 150, 200, -1, "data", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Период", 150, 180, 200, "period", true, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "Комментарий", 100, 150, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        }
    }

    /**
     * Forwards toolbar events to the selected module panel; while the summary tab is selected they
     * are dropped.
     */
    class PropertyToolBarActionListener
        implements ActionListener
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            Component selectedComponent = tabPanel.getSelectedComponent();
            if( selectedComponent instanceof ServicePanel )
            {
                ((ServicePanel)selectedComponent).actionPerformed( e );
            }
        }
    }

    public class ModuleEntityItem
    {
        private String module;
        private String data;
        private String comment;
        private String period;

        public ModuleEntityItem(String module, ModuleEntity entity)
        {
            this.module = module;
            this.data = entity.getName() + ": " + entity.getData();
            this.period = entity.getPeriod();
            this.comment = entity.getComment();
        }

        public String getModule()
        {
            return module;
        }

        public String getData()
        {
            return data;
        }

        public String getComment()
        {
            return comment;
        }

        public String getPeriod()
        {
            return period;
        }
    }
}
