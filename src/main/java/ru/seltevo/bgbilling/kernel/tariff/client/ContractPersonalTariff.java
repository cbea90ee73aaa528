/*
 * Swing panel that lists a contract's personal tariffs and lets the user add, edit or delete one,
 * or open its tariff tree. A CardLayout switches the panel between a table card and a tree card.
 * Every action first checks that the table card is visible, so the actions do nothing while the
 * tree is shown. Data comes from ContractTariffService for the contract in the client context:
 * refresh loads the list into the table model, and the editor dialog writes one tariff back and
 * then runs refresh. Delete removes a tariff, runs refresh and publishes a contract-tree update
 * event.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.IntTextField;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.PeriodTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Period;

public class ContractPersonalTariff
    extends BGUPanel
{
    /**
     * Switches this panel between the cards named "table" and "tree"; the names passed to add and
     * show must match.
     */
    private CardLayout cardLayout = new CardLayout();

    private PersonalTariffTableModel tableModel = new PersonalTariffTableModel();

    /**
     * One tree component serves whichever tariff is opened: openTree initialises it and openTable
     * closes it.
     */
    private TariffTree tariffTree = new TariffTree();

    private JPanel tablePanel = new JPanel( new GridBagLayout() );
    private JPanel treePanel = new JPanel( new GridBagLayout() );

    @Override
    protected void jbInit()
        throws Exception
    {
        var table = new BGUTable( tableModel );

        JButton showTree = new JButton( "Открыть дерево" );
        showTree.addActionListener( e -> openTree() );

        // Row 0 has weights 1 and 1 with fill BOTH, so the table takes all spare space. The button
        // in row 1 has zero vertical weight and only stretches sideways.
        tablePanel.add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        tablePanel.add( showTree, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        JButton showTable = new JButton( "Закрыть дерево" );
        showTable.addActionListener( e -> openTable() );

        treePanel.add( tariffTree.getViewable(), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 3, 3, 3 ), 0, 0 ) );
        treePanel.add( showTable, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        // The layout is set before the cards are added so their string constraints become card
        // names; the table card is shown first.
        setLayout( cardLayout );
        add( tablePanel, "table" );
        add( treePanel, "tree" );
        cardLayout.show( this, "table" );

        // Links the table to this panel's "edit" action, which initActions registers.
        BGSwingUtilites.handleEdit( table, this, "edit" );
    }

    @Override
    protected void initActions()
    {
        // Refresh replaces the model's data with the full list fetched for the contract currently
        // in the context. Other code reaches it by name through performAction("refresh").
        new AbstractBGUPanel.BGActionRefresh( e -> {
            if( tablePanel.isVisible() )
            {
                tryCall( () -> tableModel.setData( getContext().getWebService( ContractTariffService.class ).personalTariffList( getContext().getContractId() ) ) );
            }
        }
        ).setIcon( ClientUtils.getIcon( "refresh" ) );

        new AbstractBGUPanel.BGActionNew( e -> {
            if( tablePanel.isVisible() )
            {
                // A new tariff starts bound to the current contract, with its start date set to
                // the moment the action runs.
                PersonalTariff personalTariff = new PersonalTariff();
                personalTariff.setContractId( getContext().getContractId() );
                personalTariff.setDate1( new GregorianCalendar() );
                new PersonalTariffEditorDialog( "Новый персональный тариф", personalTariff ).open();
            }
        } );

        new AbstractBGUPanel.BGActionEdit( e -> {
            if( tablePanel.isVisible() )
            {
                // The row only supplies the id, and the tariff is fetched again from the server
                // for the editor. If there is no selection, or the fetch fails and returns null,
                // map gives an empty Optional and the user is asked to select a tariff.
                tableModel.optSelectedRow()
                    .map( row -> getPersonalTariff( row.getId() ) )
                    .ifPresentOrElse(
                        personalTariff -> new PersonalTariffEditorDialog( "Редактор персонального тарифа", personalTariff ).open(),
                        () -> ClientUtils.showErrorMessageDialog( "Выберите тариф для редактирования" )
                    );
            }
        } );

        new AbstractBGUPanel.BGActionDelete( e -> {
            if( tablePanel.isVisible() )
            {
                PersonalTariff personalTariff = tableModel.getSelectedRow();
                // Nothing happens without a selection or if the user declines the confirmation,
                // which names the tariff by its id.
                if( personalTariff != null && ClientUtils.confirmDelete( "персональный тариф [#" + personalTariff.getId() + "]" ) )
                {
                    tryCall( () -> {
                        getContext().getWebService( ContractTariffService.class ).personalTariffDelete( getContext().getContractId(), personalTariff.getId() );

                        // After deletion the list is reloaded, and an UpdateContractTreeEvent for
                        // the current contract is published on the EventBus.
                        performAction( "refresh" );
                        EventBus.publish( new UpdateContractTreeEvent( 0, getContext().getContractId() ) );
                    } );
                }
            }
        } );
    }

    /**
     * Returns null when the service call throws, after showing the error, so callers must handle
     * null.
     */
    private PersonalTariff getPersonalTariff( int id )
    {
        PersonalTariff personalTariff = null;
        try
        {
            personalTariff = getContext().getWebService( ContractTariffService.class ).personalTariffGet( id );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
        return personalTariff;
    }

    /**
     * The tree needs the selected tariff's tree id, so without a selected row this only shows a
     * message and stays on the table.
     */
    private void openTree()
    {
        PersonalTariff personalTariff = tableModel.getSelectedRow();
        if( personalTariff != null )
        {
            tariffTree.init( this, personalTariff.getTreeId() );
            cardLayout.show( this, "tree" );
        }
        else
            ClientUtils.showMessageDialog( "Выберите строку!" );
    }

    /**
     * Closes the tree before switching back; openTree calls init again each time a tree is opened.
     */
    private void openTable()
    {
        tariffTree.close();
        cardLayout.show( this, "table" );
    }

    class PersonalTariffTableModel
        extends BGTableModel<PersonalTariff>
    {
        public PersonalTariffTableModel()
        {
            super( PersonalTariffTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn( "Позиция", 100, 100, 100, "pos", true, DecimalTableCellRenderer.INTEGER() );
            addColumn( "Период", 200, 200, 200, "period", true, new PeriodTableCellRenderer() );
            addColumn( "Название", 200, 200, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        }

        @Override
        public Object getValue( PersonalTariff val, int column )
            throws Exception
        {
            // PersonalTariff keeps its dates as two calendars, so the period column builds a
            // Period from them converted to dates. Every other column uses the default lookup.
            if( "period".equals( getIdentifier( column ) ) )
                return new Period( TimeUtils.convertCalendarToDate( val.getDate1() ), TimeUtils.convertCalendarToDate( val.getDate2() ) );

            return super.getValue( val, column );
        }
    }

    /**
     * Editor that works on the PersonalTariff passed in: doDialogPanel copies its fields into the
     * inputs, and doApply validates the inputs, writes them back to the same object, sends it to
     * the server and refreshes the outer list.
     */
    class PersonalTariffEditorDialog
        extends BGEditorDialog<PersonalTariff>
    {
        private BGTextField title = new BGTextField( 10 );

        private BGControlPanelDateNoB date1 = new BGControlPanelDateNoB();

        private BGControlPanelDateNoB date2 = new BGControlPanelDateNoB();

        private IntTextField pos = new IntTextField( 5 );

        private BGTextField titleWeb = new BGTextField( 10 );

        private BGConfigEditorPane config = new BGConfigEditorPane();

        public PersonalTariffEditorDialog( String title, PersonalTariff data )
        {
            super( title, data );
        }

        @Override
        public void doDialogPanel()
        {
            JTabbedPane tabbedPane = new JTabbedPane();
            tabbedPane.add( getBasePanel(), "Параметры" );
            tabbedPane.add( getConfigPanel(), "Конфигурация" );
            panel.add( tabbedPane, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 10, 5 ), 0, 0 ) );

            // Inputs are filled after the tabs are built; pos is shown as decimal text, so a
            // position of 3 appears as "3".
            title.setText( data.getTitle() );
            titleWeb.setText( data.getTitleWeb() );
            date1.setDateCalendar( data.getDate1() );
            date2.setDateCalendar( data.getDate2() );
            pos.setText( String.valueOf( data.getPos() ) );
            config.setText( data.getConfig() );
        }

        private JPanel getBasePanel()
        {
            JPanel panel = new JPanel( new GridBagLayout() );
            // A gridy of -1 is GridBagConstraints.RELATIVE, so with gridx fixed at 0 each
            // component goes below the previous one, giving one column of label and field pairs.
            panel.add( new JLabel( "Позиция: " ), new GridBagConstraints( 0, -1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 0, 5 ), 0, 0 ) );
            panel.add( pos, new GridBagConstraints( 0, -1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 2, 5, 0, 5 ), 0, 0 ) );

            panel.add( new JLabel( "Название:" ), new GridBagConstraints( 0, -1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 10, 0, 5 ), 0, 0 ) );
            panel.add( title, new GridBagConstraints( 0, -1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 2, 5, 0, 5 ), 0, 0 ) );

            panel.add( new JLabel( "Название в личном кабинете:" ), new GridBagConstraints( 0, -1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 10, 0, 5 ), 0, 0 ) );
            panel.add( titleWeb, new GridBagConstraints( 0, -1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 2, 5, 0, 5 ), 0, 0 ) );

            panel.add( new JLabel( "Период: " ), new GridBagConstraints( 0, -1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 10, 0, 5 ), 0, 0 ) );
            panel.add( getPosPeriodPanel(), new GridBagConstraints( 0, -1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 2, 5, 0, 5 ), 0, 0 ) );

            // The glue is the only component with vertical weight, so it takes the spare height
            // and keeps the fields at the top.
            panel.add( Box.createGlue(), new GridBagConstraints( 0, -1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );

            return panel;
        }

        private JPanel getConfigPanel()
        {
            JScrollPane scrollPane = new JScrollPane( config );
            scrollPane.setPreferredSize( new Dimension( 600, 200 ) );

            JPanel panel = new JPanel( new GridBagLayout() );
            // Weight 0 and fill NONE keep the config editor at its preferred 600 by 200 size
            // instead of stretching.
            panel.add( scrollPane, new GridBagConstraints( 0, -1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 3, 3, 3 ), 0, 0 ) );

            return panel;
        }

        private JPanel getPosPeriodPanel()
        {
            // With gridx++, date1, the separator label and date2 land in columns 0, 1 and 2 of one
            // row.
            int gridx = 0;

            JPanel panel = new JPanel( new GridBagLayout() );
            panel.add( date1, new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            panel.add( new JLabel( " по " ), new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            panel.add( date2, new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            return panel;
        }

        @Override
        public boolean doApply()
            throws Exception
        {
            String title = this.title.getText();

            // A blank title is reported before a missing start date, and either check returns
            // false without touching data.
            if( Utils.isBlankString( title ) )
            {
                ClientUtils.showErrorMessageDialog( "Введите название тарифа!" );
                return false;
            }

            // Only the start date is checked here; the end date may be left empty.
            if( date1.getDateString().isEmpty() )
            {
                ClientUtils.showErrorMessageDialog( "Укажите начало периода!" );
                return false;
            }

            // The inputs are copied into data before the server call, so if personalTariffUpdate
            // fails the object already holds the edited values. Utils.parseInt turns the position
            // text into an int before it is stored.
            return tryCallBoolean( () -> {
                data.setTitle( this.title.getText() );
                data.setTitleWeb( titleWeb.getText() );
                data.setConfig( config.getText() );
                data.setPos( Utils.parseInt( pos.getText() ) );
                data.setDate1( date1.getDateCalendar() );
                data.setDate2( date2.getDateCalendar() );

                ContractPersonalTariff.this.getContext().getWebService( ContractTariffService.class ).personalTariffUpdate( ContractPersonalTariff.this.getContext().getContractId(), data );

                // Reloads the outer table so the saved tariff shows up in the list.
                ContractPersonalTariff.this.performAction( "refresh" );
            } );
        }
    }
}
