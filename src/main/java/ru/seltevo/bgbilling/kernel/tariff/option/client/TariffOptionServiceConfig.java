/*
 * Builds a Swing admin panel for tariff options. The left side holds a list of options and a table
 * of configuration options, and the right side holds an editor that switches between a placeholder
 * and an option form. The refresh action fills the list and the table from a TariffOptionService
 * port, which is fetched once and cached. New and Edit load the chosen option into the form
 * through editOption and disable the list while the form is open. Ok builds a TariffOption, sends
 * it to tariffOptionUpdate, then closes the form, re-enables the list and refreshes, while Delete
 * asks for confirmation, deletes and refreshes.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.list.renderer.TitleIdListCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUCheckList;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.RowData;

/**
 * Top-level panel that owns the option list and the config table, and reaches them from the nested
 * editor through the outer instance.
 */
public class TariffOptionServiceConfig
    extends BGUPanel
{
    /**
     * Created in getTariffOptionPanel. The editor disables it while a form is open, and it is
     * enabled again when the "info" form is shown or after a save.
     */
    private BGUList<TariffOption> tariffOptionList;
    /**
     * Cached port. Read it only through getTariffOptionService so it is fetched on first use.
     */
    private TariffOptionService tariffOptionService;
    /**
     * Backing model of the configuration-option table. It is null until getConfigOptionPanel runs,
     * which is why refresh checks it.
     */
    private ConfigOptionTableModel configOptionTableModel;


    public TariffOptionServiceConfig( ClientContext context )
    {
        super( context );
    }

    @Override
    protected void jbInit()
    {
        try
        {
            // getLeftPanel is evaluated before getEditorPanel, so the list and table fields
            // already exist when the editor is built. An exception from either call skips the
            // layout below and is shown as a dialog.
            BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder( JSplitPane.HORIZONTAL_SPLIT, getLeftPanel(), getEditorPanel(), 400L );

            setLayout( new GridBagLayout() );
            // One cell with weights 1.0 and BOTH fill, so the split pane takes all space of this
            // panel.
            add( splitPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    private JPanel getLeftPanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );

        // Weight 1.0 gives the option list all extra vertical space.
        panel.add( getTariffOptionPanel(),
            new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        // Weight 0 keeps the config table at its preferred height, which getConfigOptionPanel sets
        // to 200 pixels, while the list above grows.
        panel.add( getConfigOptionPanel(),
            new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    private JPanel getTariffOptionPanel()
    {
        tariffOptionList = new BGUList<>();
        tariffOptionList.setCellRenderer( new TitleIdListCellRenderer() );
        tariffOptionList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // Mouse clicks on the list are routed through BGSwingUtilites to the "edit" action, which
        // opens the selected option in the editor.
        BGSwingUtilites.handleLDMouseClicked( tariffOptionList, e -> performAction( "edit" ) );

        JScrollPane scrollPane = new JScrollPane( tariffOptionList );
        // Recomputes the fixed cell width on each resize so the cells track the visible width.
        scrollPane.addComponentListener( new ComponentAdapter()
        {
            @Override
            public void componentResized( ComponentEvent e )
            {
                // The list's parent is the scroll pane's viewport. For example, a 300-pixel
                // viewport gives cells a width of 280, leaving 20 pixels spare.
                tariffOptionList.setFixedCellWidth( tariffOptionList.getParent().getWidth() - 20 );
            }
        } );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( BorderFactory.createCompoundBorder( new BGTitleBorder( " Тарифные опции " ), BorderFactory.createEmptyBorder( 0, 3, 3, 3 ) ) );
        panel.add( scrollPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        return panel;
    }

    private JPanel getConfigOptionPanel()
    {
        // Assigned to the field so the refresh action can feed rows into it.
        configOptionTableModel = new ConfigOptionTableModel();

        BGUTable table = new BGUTable( configOptionTableModel );
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        // The same 100x200 size is used as both minimum and preferred. Together with the zero
        // weight in getLeftPanel, this keeps the table 200 pixels tall.
        Dimension dimension = new Dimension( 100, 200 );

        JScrollPane scrollPane = new JScrollPane( table );
        scrollPane.setMinimumSize( dimension );
        scrollPane.setPreferredSize( dimension );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( BorderFactory.createCompoundBorder( new BGTitleBorder( " Опции конфигурации " ), BorderFactory.createEmptyBorder( 0, 3, 3, 3 ) ) );
        panel.add( scrollPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        return panel;
    }

    private BGEditor getEditorPanel()
        throws Exception
    {
        JPanel labelPanel = new JPanel( new GridBagLayout() );
        labelPanel.add( new JLabel( "Выберите опцию", SwingConstants.CENTER ),
            new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 50, 0, 50 ), 0, 0 ) );

        // The editor is built before the request so its tariffPlans control can receive the loaded
        // plans.
        TariffOptionEditor editor = new TariffOptionEditor();

        // загрузка списка тарифных планов
        Request request = new Request();
        request.setModule( "tariff" );
        request.setAction( "ListTariffPlans" );

        // Sent once, while the panel is built, so plans added later are not shown until the panel
        // is recreated.
        Document doc = getContext().getDocument( request );
        // If the status check fails, the tariff plan selector is left without data and
        // construction continues.
        if( ClientUtils.checkStatus( doc ) )
        {
            List<BGUListItem> data = new ArrayList<>();
            // Each item element supplies an id attribute, parsed to int, and a title attribute for
            // the list entry.
            for( Element itemElement : XMLUtils.selectElements( doc, "//tariffPlans/item" ) )
            {
                data.add( new BGUListItem( Utils.parseInt( itemElement.getAttribute( "id" ) ), itemElement.getAttribute( "title" ) ) );
            }

            editor.tariffPlans.getList().setData( data );
        }

        // The placeholder label is registered under the form name "info". The editor is added as a
        // second form without an explicit name.
        BGEditor rightPanel = new BGEditor( "info" );
        rightPanel.addForm( labelPanel, "info" );
        rightPanel.addForm( editor );
        // editOption disables the option list. Any switch back to the "info" form re-enables it,
        // which also covers leaving the editor without saving.
        rightPanel.addPropertyChangeListener( e -> {
            if( "show".equals( e.getPropertyName() ) && "info".equals( e.getNewValue() ) )
            {
                tariffOptionList.setEnabled( true );
            }
        } );

        return rightPanel;
    }

    @Override
    protected void initActions()
    {
        // Refresh reloads both left-side views from the service.
        new BGActionRefresh( e -> {
            // Each field is checked separately, so refresh still works for whichever part of the
            // panel was actually created.
            if( tariffOptionList != null )
            {
                tariffOptionList.setData( getTariffOptionService().tariffOptionList() );
                // The width is recomputed after new data arrives, with the same 20-pixel margin as
                // the resize listener.
                tariffOptionList.setFixedCellWidth( tariffOptionList.getParent().getWidth() - 20 );
            }

            if( configOptionTableModel != null )
            {
                List<RowData> rowDatas = new ArrayList<>();
                // configOption returns JSON text that must parse as an array. Each element is cast
                // to JSONObject, so a non-object element throws ClassCastException and the table
                // is not updated.
                new JSONArray( getTariffOptionService().configOption() ).forEach(a -> {
                    rowDatas.add( new RowData( (JSONObject)a ) );
                });
                configOptionTableModel.setData( rowDatas );
            }
        } );
    }

    /**
     * Lazily obtains the port from the client context and reuses it for all later calls.
     */
    private TariffOptionService getTariffOptionService()
    {
        if( tariffOptionService == null )
        {
            tariffOptionService = getContext().getPort( TariffOptionService.class );
        }
        return tariffOptionService;
    }

    /**
     * Inner editor form. It reads and writes the outer panel's option list and calls the outer
     * service and refresh action.
     */
    class TariffOptionEditor
        extends BGUPanel
    {
        /**
         * Holds "new" when creating, or the decimal id of the edited option. The New and Edit
         * actions set it before editOption runs, and Ok parses it back into the saved option's id.
         */
        private String id = null;
        private BGTextField titleTF = new BGTextField();
        private BGControlPanelListSelect tariffPlans = new BGControlPanelListSelect( 5 );
        private ContractLabelTree contractLabelTree;

        /**
         * Edits the activation mode list, which is saved as the option's activate mode list.
         */
        private TariffOptionActivateModesEditor activateModes = new TariffOptionActivateModesEditor();
        /**
         * Both check lists show all other options. Their checked ids become the option's depends
         * and incompatible sets.
         */
        private BGUCheckList<TariffOption> dependsList = new BGUCheckList<>();
        private BGUCheckList<TariffOption> incompatibleList = new BGUCheckList<>();

        private JCheckBox hide = new JCheckBox( "Скрыт в веб-статистике" );
        /**
         * Only one of OR and AND can be selected because jbInit puts them in one ButtonGroup. AND
         * maps to mode 1 and OR to mode 0.
         */
        private JRadioButton hideForGroupsModeOr = new JRadioButton( "ИЛИ" );
        private JRadioButton hideForGroupsModeAnd = new JRadioButton( "И" );
        /**
         * Label tree for hiding in web statistics. Inside jbInit it is shadowed by a local panel
         * of the same name and is reached there as this.hideForContractLabels.
         */
        private ContractLabelTree hideForContractLabels;

        private BGConfigEditorPane config = new BGConfigEditorPane();

        private JTextArea comment = new JTextArea();
        private JTextArea description = new JTextArea();

        public TariffOptionEditor()
        {
            super( new GridBagLayout() );
        }

        @Override
        protected void jbInit()
            throws BGException
        {
            // Both label trees are created here rather than at declaration. Their labels are
            // loaded later, in editOption, on every open.
            contractLabelTree = new ContractLabelTree();
            hideForContractLabels = new ContractLabelTree();

            JPanel titlePanel = new JPanel( new GridBagLayout() );
            titlePanel.add( new JLabel( "Название" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            titlePanel.add( titleTF, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 3, 0, 5 ),
                0, 0 ) );

            JTabbedPane editorTabPanel = new JTabbedPane();
            editorTabPanel.addTab( "Тарифные планы", tariffPlans );
            editorTabPanel.addTab( "Метки договоров", new JScrollPane( contractLabelTree ) );
            editorTabPanel.addTab( "Режимы активации", activateModes );

            JPanel dependsPanel = new JPanel( new GridBagLayout() );

            dependsPanel.add( BGSwingUtilites.wrapBorder( dependsList, "Зависит от опций:" ),
                new GridBagConstraints( 0, 0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 3, 0 ), 0, 0 ) );
            dependsPanel.add( BGSwingUtilites.wrapBorder( incompatibleList, "Не совместим с опциями:" ),
                new GridBagConstraints( 1, 0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 3, 0 ), 0, 0 ) );

            editorTabPanel.addTab( "Зависимости", dependsPanel );

            JPanel panel = new JPanel( new GridBagLayout() );

            // This local panel hides the tree field with the same name. The tree itself is added
            // below through this.
            JPanel hideForContractLabels = new JPanel( new GridBagLayout() );
            panel.add( hide, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 3, 3 ), 0, 0 ) );

            hideForContractLabels.setBorder( BorderFactory.createTitledBorder( "Скрыт в веб-статистике для групп договоров" ) );
            panel.add( hideForContractLabels,
                new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            hideForContractLabels.add( new JLabel( "Режим совпадения:" ),
                new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 3, 5 ), 0, 0 ) );
            hideForContractLabels.add( hideForGroupsModeOr,
                new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 3, 3 ), 0, 0 ) );
            hideForContractLabels.add( hideForGroupsModeAnd,
                new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 3, 3 ), 0, 0 ) );
            // Spans all three columns under the mode row and takes all remaining space in the
            // visibility panel.
            hideForContractLabels.add( new JScrollPane( this.hideForContractLabels ),
                new GridBagConstraints( 0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            // Grouping makes the two radio buttons mutually exclusive, which the Ok action relies
            // on to pick exactly one mode.
            ButtonGroup group = new ButtonGroup();
            group.add( hideForGroupsModeOr );
            group.add( hideForGroupsModeAnd );

            editorTabPanel.addTab( "Видимость", panel );

            // Line wrap keeps long comments and descriptions inside the visible width instead of
            // scrolling horizontally.
            comment.setLineWrap( true );
            comment.setMargin( new Insets( 3, 3, 3, 3 ) );
            description.setLineWrap( true );
            description.setMargin( new Insets( 3, 3, 3, 3 ) );

            JPanel descriptionPanel = new JPanel( new GridBagLayout() );

            descriptionPanel.add( BGSwingUtilites.wrapBorder( new JScrollPane( comment ), "Комментарий" ),
                new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            descriptionPanel.add( BGSwingUtilites.wrapBorder( new JScrollPane( description ), "Описание" ),
                new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            editorTabPanel.addTab( "Описание", descriptionPanel );

            JPanel configPanel = new JPanel( new GridBagLayout() );

            configPanel.add( new JScrollPane( config ),
                new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            editorTabPanel.addTab( "Конфиг", configPanel );

            // The title row keeps its height (weight 0), and the tab pane below takes the
            // remaining space.
            add( titlePanel,
                new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
            add( editorTabPanel,
                new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        }

        /**
         * Fills every form control from the service for the current id, then disables the option
         * list. Callers must set id first and open the form afterwards.
         */
        private void editOption()
            throws Exception
        {
            TariffOption option = null;

            // создание списка опций для зависимостей
            List<TariffOption> options = getTariffOptionService().tariffOptionList();

            // Both trees reload their labels on every open before their selections are set, so the
            // selection applies to current labels.
            contractLabelTree.loadLabels( getContext().getWebService( ContractLabelService.class ) );
            hideForContractLabels.loadLabels( getContext().getWebService( ContractLabelService.class ) );
            // For a new option every control is reset, so values from a previously edited option
            // do not leak into the new one.
            if( id.equals( "new" ) )
            {
                List<TariffOptionActivateMode> emptyModeList = Collections.emptyList();
                titleTF.setText( "" );
                tariffPlans.setListValues( "" );
                contractLabelTree.setSelectedIds( Collections.emptyList() );
                activateModes.setData( emptyModeList );

                hide.setSelected( false );
                // A new option defaults to the OR match mode, which is saved as 0.
                hideForGroupsModeOr.setSelected( true );
                hideForContractLabels.setSelectedIds( Collections.emptyList() );
                config.setText( "" );
                comment.setText( "" );
                description.setText( "" );
            }
            else
            {
                // The id string is parsed to int for the lookup. When the service returns null, no
                // field is filled and option stays null, so no dependency checks are restored
                // below.
                option = getTariffOptionService().tariffOptionGet( Utils.parseInt( id ) );

                if( option != null )
                {
                    titleTF.setText( option.getTitle() );
                    tariffPlans.setListValues( Utils.toString( option.getTariffIdSet() ) );
                    contractLabelTree.setSelectedIds( new ArrayList<>( option.getContractLabels() ) );
                    activateModes.setData( option.getActivateModeList() );

                    hide.setSelected( option.isHideForWeb() );
                    // Mode 0 selects OR. Any other value, for example 1, selects AND.
                    if( option.getHideForContractGroupsMode() == 0 )
                    {
                        hideForGroupsModeOr.setSelected( true );
                    }
                    else
                    {
                        hideForGroupsModeAnd.setSelected( true );
                    }
                    hideForContractLabels.setSelectedIds( new ArrayList<>( option.getHideForContractLabels() ) );
                    config.setText( option.getConfig() );
                    comment.setText( option.getComment() );
                    description.setText( option.getDescription() );

                    // исключение данной опции
                    options.remove( option );
                }
            }
            // Both check lists receive the same list instance of candidate options.
            dependsList.setData( options );
            incompatibleList.setData( options );

            // проставляем ранее выбранные опции, если они есть
            if( option != null )
            {
                // Checks are applied after setData, because setting the data first defines which
                // entries can be checked.
                dependsList.setSelected( option.getDepends() );
                incompatibleList.setSelected( option.getIncompatible() );
            }

            // Disabled while the form is open. It is re-enabled by the "info" listener in
            // getEditorPanel or by a successful save.
            tariffOptionList.setEnabled( false );
        }

        @Override
        protected void initActions()
        {
            // The steps run in order: set id, fill the form, then show it. Opening first would
            // display stale values.
            new BGActionNew( e -> {
                id = "new";
                editOption();
                performActionOpen();
            } );

            new BGActionEdit( e -> {
                // With nothing selected in the list, the action does nothing.
                TariffOption tariffOption = tariffOptionList.getSelectedValue();
                if( tariffOption != null )
                {
                    id = String.valueOf( tariffOption.getId() );
                    editOption();
                    performActionOpen();
                }
            } );

            new BGActionDelete( e -> {
                TariffOption tariffOption = tariffOptionList.getSelectedValue();
                if( tariffOption != null )
                {
                    // The option is deleted only if the user answers Yes in the confirmation
                    // dialog.
                    if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить опцию?", "Удаление", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                    {

                        getTariffOptionService().tariffOptionDelete( tariffOption.getId() );

                        // Refresh is invoked on the outer panel so the list drops the deleted
                        // option.
                        TariffOptionServiceConfig.this.performAction( "refresh" );
                    }
                }
            } );

            new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction( "ok", "Сохранить опцию" )
            {
                @Override
                public void actionPerformedImpl( ActionEvent e )
                    throws Exception
                {
                    // A blank title stops the save with an error, and the form stays open.
                    if( Utils.isBlankString( titleTF.getText() ) )
                    {
                        ClientUtils.showErrorMessageDialog( "Введите название." );
                        return;
                    }

                    // Gathers every control into one TariffOption. The radio group is mapped back
                    // to the mode so that AND gives 1 and OR gives 0, matching how editOption
                    // reads it.
                    TariffOption tariffOption = TariffOption.builder()
                        .setId( Utils.parseInt( TariffOptionEditor.this.id ) )
                        .setTitle( titleTF.getText() )
                        .setTariffIdSet( Utils.toIntegerSet( tariffPlans.getListValues() ) )
                        .setContractLabels( new HashSet<>( contractLabelTree.getSelectedIds() ) )
                        .setActivateModeList( activateModes.getData() )
                        .setDepends( dependsList.getSelectedIds() )
                        .setIncompatible( incompatibleList.getSelectedIds() )
                        .setHideForWeb( hide.isSelected() )
                        .setHideForContractGroupsMode( hideForGroupsModeAnd.isSelected() ? 1 : 0 )
                        .setHideForContractLabels( new HashSet<>( hideForContractLabels.getSelectedIds() ) )
                        .setComment( comment.getText() )
                        .setDescription( description.getText() )
                        .setConfig( config.getText() )
                        .build();

                    // If the update throws, the statements below are skipped, so the form stays
                    // open and the list stays disabled.
                    getTariffOptionService().tariffOptionUpdate( tariffOption );

                    // The form is closed before the list is re-enabled and the outer panel
                    // refreshed, so the saved option appears in the list.
                    TariffOptionEditor.this.performActionClose();
                    tariffOptionList.setEnabled( true );
                    TariffOptionServiceConfig.this.performAction( "refresh" );
                }
            };
        }
    }

    /**
     * Table model for configuration options, with one JSON object per row.
     */
    class ConfigOptionTableModel
        extends BGTableModel<RowData>
    {
        public ConfigOptionTableModel()
        {
            // Passes the model's fully qualified class name to the base model.
            super( ConfigOptionTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            // The column identifiers "name" and "value" are the keys that getValue reads from each
            // row's JSON.
            addColumn( "Опция", 100, 200, -1, "name", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Значение", 100, 100, 100, "value", true, HorizontalAlignmentTableCellRenderer.RIGHT() );
        }

        /**
         * Chooses the JSON key by column identifier. optString returns an empty string when "name"
         * is missing, and optBoolean returns false when "value" is missing or not boolean. Any
         * other identifier is left to the base model.
         */
        @Override
        public Object getValue( RowData val, int column )
            throws Exception
        {
            JSONObject json = val.getJson();
            String i = getIdentifier( column );

            switch( i )
            {
                case "name":
                    return json.optString( i );
                case "value":
                    return json.optBoolean( i );
                default:
                    return super.getValue( val, column );
            }
        }
    }
}
