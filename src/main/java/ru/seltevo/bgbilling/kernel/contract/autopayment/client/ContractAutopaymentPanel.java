/*
 * Shows the autopayment state of the current contract, lets the user switch it, and shows its
 * change history in a popup. refresh asks the service whether autopayment is on, caches the answer
 * in enadled and updates the state field and button text. The set button sends the opposite of
 * that cached value. The history button loads one page of records into the table model before
 * showing the popup. The service port is fetched from the client context on first use and reused
 * after that.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.service.ContractAutopaymentService;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

public class ContractAutopaymentPanel
    extends BGUPanel
{
    /**
     * State from the last successful refresh; the set button sends its negation, so it must match
     * the server before the user clicks.
     */
    private boolean enadled = false;

    private BGButton setButton = new BGButton();

    /**
     * Lets the anonymous table subclass reach the panel's context, because inside it this means
     * the table.
     */
    private ContractAutopaymentPanel contractAutopaymentPanel;

    private StateTextField stateTextField = new StateTextField();
    private LogTableModel logTableModel = new LogTableModel( LogPopup.class.getName() );
    private BGUTable logTable = null;
    private LogPopup popup = null;

    private ContractAutopaymentService contractAutopaymentService = null;

    public ContractAutopaymentPanel()
    {
        contractAutopaymentPanel = this;
    }

    @Override
    protected void jbInit()
    {
        // The table takes its client context from the panel, so the table needs no context of its
        // own.
        logTable = new BGUTable( logTableModel )
        {
            {
                setOpaque(true);
                setForeground(Color.BLACK);
            }

            @Override
            public ClientContext getContext()
            {
                return contractAutopaymentPanel.getContext();
            }
        };

        // Must be created after logTable, because the LogPopup constructor puts logTable in a
        // scroll pane.
        popup = new LogPopup();

        BGButton logButton = new BGButton( "История изменения состояния..." );
        logButton.addActionListener( e -> {
            tryCall( () -> {
                // Requests page 1 with 25 rows sorted by "dateFrom:1", so at most 25 records are
                // listed.
                SearchResult<ContractAutopayment> searchResult = getContractAutopaymentService().searchContractAutopayment( getContext().getContractId(), null, new String[]{"dateFrom:1"}, new Page( 1, 25 ) );
                logTableModel.setData( searchResult.getList() );
                // Also reloads the current state, so the field agrees with the history just
                // loaded.
                refresh();
            } );

            // Placed below the panel near its right edge; with a panel 1000 wide and a popup 800
            // wide, x is 1000 - 800 - 10 = 190. This runs even if loading the history failed,
            // because it is outside tryCall.
            popup.show(contractAutopaymentPanel, contractAutopaymentPanel.getWidth()-popup.getWidth()-10, contractAutopaymentPanel.getHeight());
        } );

        setButton.addActionListener( e -> {
            // The state changes only when the user answers Yes.
            if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Изменить состояние?", "Подтверждение", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE ) == JOptionPane.YES_OPTION )
            {
                tryCall( () -> {
                    // If the cached state is true this sends false, and the other way round;
                    // refresh then reads back the real result.
                    getContractAutopaymentService().setEnabled( getContext().getContractId(), !enadled );
                    refresh();
                } );
            }
        } );

        setLayout( new GridBagLayout() );

        setBorder( new BGTitleBorder( "Управление автоплатежом" ) );

        add( new JLabel( "Текущее состояние:" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );

        add( stateTextField, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );

        add( setButton, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 15, 5, 0 ), 0, 0 ) );

        // Weight 1 with an east anchor pushes the history button to the right edge and keeps the
        // other controls at the left.
        add( logButton, new GridBagConstraints( 3, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 25, 5, 5 ), 0, 0 ) );
    }

    public void refresh()
    {
        tryCall( () ->
        {
            enadled = getContractAutopaymentService().isEnabled( getContext().getContractId() );

            stateTextField.setText( enadled ? "РАЗРЕШЕН" : "ЗАПРЕЩЕН" );

            setButton.setText( enadled ? "ЗАПРЕТИТЬ" : "РАЗРЕШИТЬ" );
        } );
    }

    /**
     * Fetches the port from the context the first time it is needed, so a context must already be
     * set when any service call runs.
     */
    protected ContractAutopaymentService getContractAutopaymentService()
    {
        if( contractAutopaymentService == null )
        {
            contractAutopaymentService = getContext().getPort( ContractAutopaymentService.class );
        }

        return contractAutopaymentService;
    }

    /**
     * Read-only display of the state; the disabled text colour is set to the normal foreground so
     * the text does not look greyed out.
     */
    class StateTextField
        extends BGTextField
    {
        public StateTextField()
        {
            setColumns( 15 );
            setEnabled( false );
            setDisabledTextColor( getForeground() );
            setHorizontalAlignment( CENTER );
        }
    }

    /**
     * Popup wrapping the shared logTable in a scroll pane, with a fixed preferred size of 800 by
     * 500.
     */
    class LogPopup
        extends JPopupMenu
    {
        public LogPopup()
        {
            JPanel panel = new JPanel( new GridBagLayout() );
            panel.setOpaque( false );

            panel.add( new JScrollPane( logTable ),
                new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

            setBackground( Color.WHITE );
            setPreferredSize( new Dimension( 800, 500 ) );
            setBorder( BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ),
                new BGTitleBorder( "История изменения состояния" ) ) );

            add( "Center", panel );
        }
    }

    /**
     * Columns for the activation and deactivation dates and users. Dates come from the record's
     * period, and other values come from the base model by column identifier.
     */
    class LogTableModel
        extends BGTableModel<ContractAutopayment>
    {
        static final String COLUMN_DATE_FROM = "dateFrom";
        static final String COLUMN_USER_FROM_NAME = "userFromName";
        static final String COLUMN_DATE_TO = "dateTo";
        static final String COLUMN_USER_TO_NAME = "userToName";

        public LogTableModel( String name )
        {
            super( name );
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn( "Дата активации", 150, 200, -1, COLUMN_DATE_FROM, false,
                DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS() );
            addColumn( "Активировал", 150, 150, -1, COLUMN_USER_FROM_NAME, false,
                HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "Дата деактивации", 150, 200, -1, COLUMN_DATE_TO, false,
                DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS() );
            addColumn( "Деактивировал", 150, 150, -1, COLUMN_USER_TO_NAME, false,
                HorizontalAlignmentTableCellRenderer.CENTER() );
        }

        /**
         * A record with no period gives an empty date cell instead of failing; identifiers other
         * than the two date columns are resolved by the base class.
         */
        @Override
        public Object getValue(ContractAutopayment val, int column) throws Exception
        {
            String identifier = getIdentifier(column);

            if (COLUMN_DATE_FROM.equals(identifier)) {
                Date date = null;
                final PeriodWithTime period = val.getPeriod();
                if (period != null) date = period.getDateFrom();
                return date;
            } else if (COLUMN_DATE_TO.equals(identifier)) {
                Date date = null;
                final PeriodWithTime period = val.getPeriod();
                if (period != null) date = period.getDateTo();
                return date;
            }

            return super.getValue(val, column);
        }
    }
}
