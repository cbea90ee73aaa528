/*
 * Administers module instances and their services in two side-by-side tables: the left one lists
 * modules and the right one lists the services of the selected module under a toolbar. When a
 * module selection settles, "service.refresh" fires with the "async" command, which loads that
 * module's services on a SwingWorker and fills the right table. Module operations are reached by
 * action name through setData, newItem, editItem and deleteItem, while service operations are
 * bound to toolbar buttons. The inner editor dialogs save through the shared ModuleService holder,
 * then reload the tables and reselect the saved row in the shared table models.
 */
package seltevo.billing.module.admin;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateMenuTolbarEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.BGUComboBoxRefresh;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

/**
 * Редактор модулей и услуг
 *
 */
class EditorModuleAndService extends BGUPanel
{
    /**
     * Both table models live as long as the panel and are shared by the tables, the actions and
     * the editor dialogs, so a reload replaces their rows, not the models themselves.
     */
    private ModuleTableModel modulesModel = new ModuleTableModel( ModuleTableModel.class.getName() );
    private ServicesTableModel servicesModel = new ServicesTableModel( ServicesTableModel.class.getName() );
    
    /**
     * Every server call goes through get() on this holder, whether it comes from the actions, the
     * editor dialogs or the background worker.
     */
    private BGUPanel.WebServiceHolder<ModuleService> moduleService = new WebServiceHolder<>( ModuleService.class );
    
    public EditorModuleAndService()
    {
        build();
    }
    
    @Override
    protected void jbInit()
    {
        // Equal x-weights of 0.5 split extra width evenly between the module and service halves,
        // and a y-weight of 1 lets both fill the full height.
        setLayout( new GridBagLayout() );
        add( BGSwingUtilites.wrapBorder( getModulePanel(), "Модули" ),
                new GridBagConstraints( 0, 0, 1, 1, 0.5, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( BGSwingUtilites.wrapBorder( getServicePanel(), "Услуги" ),
                new GridBagConstraints( 1, 0, 1, 1, 0.5, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        
        // Making the panel a focus cycle root keeps Tab traversal inside it, and lets shownNotify
        // move focus into one of its own focusable children.
        setFocusCycleRoot( true );
    }
    
    private JPanel getModulePanel()
    {
        BGUTable modulesTable = new BGUTable( modulesModel );
        
        modulesTable.getSelectionModel().addListSelectionListener( e -> {
            // Adjusting events are skipped so that a drag across rows causes one reload when the
            // selection settles, not one for every row passed.
            if( !e.getValueIsAdjusting() )
            {
                // The second argument is the command string that service.refresh compares with
                // "async", so this load runs off the event thread.
                performAction( "service.refresh", "async" );
            }
        } );
        
        JPanel panel = new JPanel( new BorderLayout() );
        panel.add( new JScrollPane( modulesTable ), BorderLayout.CENTER );
        
        return panel;
    }
    
    private JPanel getServicePanel()
    {
        BGUTable servicesTable = new BGUTable( servicesModel );
        
        BGDialogToolBar toolBar = new BGDialogToolBar();
        toolBar.setFloatable( false );
        
        JPanel panel = new JPanel( new GridBagLayout() );
        
        panel.add( toolBar, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets( 0, 0, 3, 0 ), 0, 0 ) );
        
        panel.add( new JScrollPane( servicesTable ), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        
        // Edit gestures on the service table go to the same "service.edit" action as the toolbar
        // button.
        BGSwingUtilites.handleEdit( servicesTable, this, "service.edit" );
        
        // Names other than "separator" must match actions registered in initActions.
        BGSwingUtilites.buildToolBar( toolBar, this,
                "service.new",
                "service.edit",
                "service.delete",
                "separator",
                "service.copy",
                "service.refresh" );
        
        toolBar.compact();
        
        return panel;
    }
    
    @Override
    protected void shownNotify()
    {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent( this );
    }
    
    /**
     * Each public entry point runs the module action of that name registered in initActions.
     */
    public void setData()
    {
        performAction( "refresh" );
    }
    
    public void newItem()
    {
        performAction( "new" );
    }
    
    public void editItem()
    {
        performAction( "edit" );
    }
    
    public void deleteItem()
    {
        performAction( "delete" );
    }
    
    @Override
    protected void initActions()
    {
        // Refresh replaces all module rows with the full list returned by the server.
        new BGActionRefresh(e -> modulesModel.setData(moduleService.get().moduleList() ));
    
        new BGActionNew(e -> {
            // ModuleEditor enables the base-module choice only when the module's id is 0.
            new ModuleEditor("Новый экземпляр модуля", new BGModule()).open();
        });
    
        new BGActionEdit(e -> {
            // With no module selected, an error dialog appears instead of an editor.
            modulesModel.optSelectedRow()
                    .ifPresentOrElse(
                        module -> new ModuleEditor("Редактирование модуля", module).open(),
                        () -> ClientUtils.showErrorMessageDialog("Выберите модуль для редактирования")
                    );
        });
    
        new BGActionDelete(e -> {
            // With no module selected this does nothing; after a confirmed delete the list is
            // reloaded and UpdateMenuTolbarEvent is published so subscribers can react to the
            // changed set of modules.
            BGModule module = modulesModel.getSelectedRow();
            if (module != null) {
                if (BGSwingUtilites.confirmDelete("модуль", module)) {
                    moduleService.get().moduleDelete(module.getId());
                    performAction("refresh");
    
                    EventBus.publish(new UpdateMenuTolbarEvent());
                }
            }
        });
        
        new DefaultAction( "service.refresh", "Обновить", ClientUtils.getIcon( "refresh" ) )
        {
    
            @Override
            public void actionPerformedImpl(ActionEvent e) throws BGException {
                // The module is read once, so both paths load the services of the module that was
                // selected when the action fired; with no selection the service table is emptied.
                BGModule module = modulesModel.getSelectedRow();
                if (module != null) {
                    if( !"async".equals( e.getActionCommand() ) ) {
                        // The synchronous path blocks the event thread for the duration of the
                        // server call, and any failure is reported through tryCall.
                        tryCall(() -> servicesModel.setData(moduleService.get().serviceList(module.getId())));
                    } else {
                        // doInBackground makes the server call on a worker thread; done runs back
                        // on the event thread, where get() hands over the list or rethrows the
                        // failure inside tryCall.
                        new SwingWorker<List<Service>, Void>() {
                            @Override
                            protected List<Service> doInBackground() throws Exception {
                                return moduleService.get().serviceList( module.getId() );
                            }
            
                            @Override
                            protected void done() {
                                tryCall( () ->servicesModel.setData(get() ));
                            }
                        }.execute();
                    }
                } else {
                    servicesModel.setData(Collections.emptyList());
                }
            }
        };
        
        new DefaultAction( "service.new", "Добавление услуги", ClientUtils.getIcon( "item_add" ) )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e ) throws BGException
            {
                // The new service is tied to the selected module through its id; with no module
                // selected nothing happens.
                modulesModel.optSelectedRow()
                        .ifPresent( module -> {
                            new ServiceEditor( "Добавить услугу", new Service( module.getId() ) ).open();
                        } );
            }
        };
        
        new DefaultAction( "service.edit", "Редактирование услуги", ClientUtils.getIcon("item_edit" ))
        {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws BGException {
                servicesModel.optSelectedRow()
                        .ifPresentOrElse( service -> new ServiceEditor( "Редактор услуги", service ).open(),
                                () -> ClientUtils.showErrorMessageDialog( "Выберите услугу в таблице услуг!" ) );
            }
        };
        
        new DefaultAction( "service.copy", "Клонирование услуги ", ClientUtils.getIcon("copy" ))
        {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                servicesModel.optSelectedRow()
                        .ifPresentOrElse( service -> {
                                tryCall(() -> {
                                    // The clone gets only the module id, the title with the
                                    // "(копия)" suffix, the unit and the using flag, so its active
                                    // period and config are not copied; the id returned by
                                    // serviceUpdate is then selected.
                                    int id = moduleService.get().serviceUpdate( Service.builder()
                                            .setModuleId( service.getModuleId() )
                                            .setTitle( service.getTitle() + "(копия)" )
                                            .setUnit( service.getUnit() )
                                            .setUsing( service.isUsing() )
                                            .build() );
                                    performAction("refresh");
                                    servicesModel.setSelectedRow( id );
                                });
                            },
                            () ->  ClientUtils.showErrorMessageDialog( "Выберите услугу в таблице услуг!" ) );
            }
        };
        
        new DefaultAction( "service.delete", "Удаление услуги", ClientUtils.getIcon("item_delete" ))
        {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws BGException {
                // Deletion needs a selected service and a confirmation, and the server call and
                // the reload run inside tryCall so that a failure is reported rather than thrown.
                servicesModel.optSelectedRow().ifPresentOrElse( service -> {
                    if (BGSwingUtilites.confirmDelete( "услугу", service)) {
                        tryCall(() -> {
                            moduleService.get().serviceDelete(service.getId());
                            performAction("refresh");
                        });
                    }
                },() -> ClientUtils.showErrorMessageDialog("Выберите услугу в таблице услуг!" ) );
            }
        };
    }
    
    /**
     * Редактор услуг
     */
    class ServiceEditor extends BGEditorDialog<Service>
    {
        private BGTextField title = new BGTextField( 40 );
        private JCheckBox used = new JCheckBox( "" );
        private BGUComboBox<IdTitle> unit = new BGUComboBox<IdTitle>();
        private BGConfigEditorPane config = new BGConfigEditorPane();
        private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB( false );
        
        public ServiceEditor( String title, Service data )
        {
            super( title, data );
        }
        
        @Override
        public void doDialogPanel()
        {
            // The unit codes 10000, 20000 and 30000 must match the switch in
            // ServicesTableModel.getValue, which maps the same codes back to these names.
            unit.setData( Arrays.asList( IdTitle.NO_SELECT,
                    new IdTitle( 10000, "штука" ),
                    new IdTitle( 20000, "секунда" ),
                    new IdTitle( 30000, "байт" ) ) );
            
            config.setMargin( new Insets( 3, 3, 3, 3 ) );
            
            addFieldH( "Название:", title );
            addFieldH( "Единица измерения:", unit );
            // A weight of zero and no fill keep the period control at its preferred size, anchored
            // to the left.
            addFieldH( "Активный период:", period, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, panel );
            addFieldH( "Используется:", used );
            addFieldH( "Конфиг:", BGSwingUtilites.wrapScrollPane( config, 300, 100 ) );
            
            title.setText( data.getTitle() );
            unit.setSelectedItem( data.getUnit() );
            period.setPeriod( data.getActivePeriod() );
            used.setSelected( data.isUsing() );
            config.setText( data.getConfig() );
        }
        
        @Override
        public boolean doApply() throws Exception
        {
            // Every field is copied back into data before the save, so the object handed to the
            // editor is changed even if serviceUpdate then fails.
            data.setTitle( title.getText() );
            data.setUnit( unit.getSelectedItem().getId() );
            data.setActivePeriod( period.getPeriod() );
            data.setUsing( used.isSelected() );
            data.setConfig( config.getText() );
            
            // serviceUpdate returns the service id, and the services table then reloads
            // asynchronously.
            int id = moduleService.get().serviceUpdate( data );
            performAction( "refresh", "async" );
            // An id below 1 marks a service that did not exist before this save, so the id
            // returned by the server is selected in the table.
            if( data.getId() < 1 ) {
                servicesModel.setSelectedRow( id );
            }
            
            return true;
        }
    }
    
    /**
     * Редактор модулей
     */
    class ModuleEditor extends BGEditorDialog<BGModule>
    {
        private BGTextField title = new BGTextField( 30 );
        private BGUComboBoxRefresh<BGInstalledModule> modules = new BGUComboBoxRefresh<>();
        
        public ModuleEditor( String title, BGModule data )
        {
            super( title, data );
        }
        
        @Override
        public void doDialogPanel()
        {
            addFieldV( "Название:", title );
            
            addFieldV( "Базовый модуль:", modules );
            // Running the setup inside tryCall means that a failed installedModuleList call is
            // reported, and the dialog is still built.
            tryCall( () -> {
                // refresh calls this supplier to reload the base-module choices from the server.
                modules.setSupplier( () -> moduleService.get().installedModuleList() );
                modules.refresh();
                
                // A base module is preselected only when the module already has one.
                if( data.getInstalledModule() != null ) {
                    modules.setSelectedItem( data.getInstalledModule() );
                }
                
                // the base module can only be chosen for a new instance
                modules.setEnabled( data.getId() == 0 );
                
                title.setText( data.getTitle() );
            } );
        }
        
        @Override
        public boolean doApply() throws Exception
        {
            // A blank title shows an error and returns false, so nothing is saved.
            if( Utils.isBlankString( title.getText() ) ) {
                ClientUtils.showErrorMessageDialog( "Введите название" );
                return false;
            }
            
            int id = data.getId();
            // A positive id marks an existing module: only its title is changed, and firing a data
            // change redraws the table so the new title shows.
            if( id > 0 ) {
                data.setTitle( title.getText() );
                
                modulesModel.fireTableDataChanged();
                moduleService.get().moduleUpdate( data );
            } else {
                // A new module is added only if a base module is chosen; moduleAdd takes that base
                // module's name and the title and returns the new id, and the module list is
                // reloaded so that row can be selected.
                BGInstalledModule installedModule = modules.getSelectedItem();
                if( installedModule != null ) {
                    id = moduleService.get().moduleAdd( installedModule.getName(), title.getText() );
                    
                    performAction( "refresh" );
                }
            }
            modulesModel.setSelectedRow( id );
            
            // The event is published after every successful apply, for new and edited modules
            // alike.
            EventBus.publish(new UpdateMenuTolbarEvent());
            
            return true;
        }
    }
    
    /**
     * Модель таблицы модулей
     */
    class ModuleTableModel extends BGTableModel<BGModule>
    {
        /**
         * Identifier of the computed base-module column, which getValue handles itself.
         */
        private static final String COLUMN_MODULE = "module";
        
        public ModuleTableModel( String name )
        {
            super( name );
        }
        
        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn( "Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Базовый модуль", -1, -1, -1, COLUMN_MODULE, true, HorizontalAlignmentTableCellRenderer.LEFT() );
        }
        
        @Override
        public Object getValue( BGModule val, int column ) throws Exception
        {
            // The base-module column shows the title of the module's installed module, or "???"
            // when it has none; all other columns are left to BGTableModel.
            String identifier = getIdentifier( column );
            if( COLUMN_MODULE.equals( identifier ) ) {
                BGInstalledModule module = val.getInstalledModule();
                
                return module != null ? module.getTitle() : "???";
            }
            
            return super.getValue( val, column );
        }
    }
    
    /**
     * Модель таблицы услуг
     */
    class ServicesTableModel extends BGTableModel<Service>
    {
        private static final String COLUMN_UNIT = "unit";
        
        public ServicesTableModel( String name )
        {
            super( name );
        }
        
        @Override
        protected void initColumns()
        {
            addColumn( "ID", -1, 50, 50, "id", true, DecimalTableCellRenderer.INTEGER() );
            addColumn( "Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Активный период", 170, 170, 170, "activePeriod", true );
            addColumn( "Используется", -1, 100, 100, "using", true );
            addColumn( "Ед. измерения", -1, 120, 140, COLUMN_UNIT, true, HorizontalAlignmentTableCellRenderer.CENTER() );
        }
        
        @Override
        public Object getValue( Service val, int column ) throws Exception
        {
            String identifier = getIdentifier( column );
            // Unit codes become the names offered in ServiceEditor (10000 gives "штука", 20000
            // "секунда", 30000 "байт"), and any other code shows as an empty string.
            if( COLUMN_UNIT.equals( identifier ) ) {
                switch( val.getUnit() ) {
                    case 10000:
                        return "штука";
                    case 20000:
                        return "секунда";
                    case 30000:
                        return "байт";
                    default:
                }
                return "";
            }
            
            return super.getValue( val, column );
        }
    }
}
