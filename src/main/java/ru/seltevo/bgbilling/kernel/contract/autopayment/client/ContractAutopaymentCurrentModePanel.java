/*
 * Swing panel showing the contract's current autopayment mode, its activation time and the mode's
 * parameters, with controls to switch autopayment off and to run a manual autopayment. The refresh
 * action loads the current Autopayment through ContractAutopaymentMethods. It then updates the
 * mode field, the off button's enabled state, the manual panel's visibility, the parameter table
 * and the activation date. Mode parameters come from newline-separated mode data filtered by a
 * per-mode key prefix. They reach the table as "key=value" strings that the inner model splits
 * into a title and a value. manualAutopaymentPanel is created only by getManualAutopaymentPanel
 * during jbInit, and refresh dereferences it whenever a mode is present, so the layout must be
 * built before such a refresh runs.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.client;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentModeParameter;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.PeriodWithTime;

public class ContractAutopaymentCurrentModePanel
    extends BGUPanel
{
    private JPanel manualAutopaymentPanel = null;
    /**
     * Stays disabled until a refresh sees a mode other than OFF.
     */
    private BGButton offButton = new BGButton( "выключить" );
    private ContractAutopaymentMethods contractAutopaymentMethods = null;

    private ModeTextField activeTextFild = new ModeTextField();
    private ModeTextField modeTextFild = new ModeTextField();
    private ModeParameterTableModel modeParameterTableModel = new ModeParameterTableModel();
    private BGUTable modeParameterTable = new BGUTable( modeParameterTableModel );

    public ContractAutopaymentCurrentModePanel( ContractAutopaymentMethods contractAutopaymentMethods )
    {
        this.contractAutopaymentMethods = contractAutopaymentMethods;
    }

    @Override
    protected void jbInit()
        throws Exception
    {
        // Placeholder texts shown until the first refresh finds a mode and a start date.
        modeTextFild.setText( "НЕУСТАНОВЛЕН" );
        activeTextFild.setText( "не активирован" );

        setLayout( new GridBagLayout() );
        setBorder( new BGTitleBorder( "Текущий режим" ) );

        add( getModePanel(), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        add( BGSwingUtilites.wrapScrollPane( modeParameterTable, 500, 80 ), new GridBagConstraints( 1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        add( getManualAutopaymentPanel(), new GridBagConstraints( 2, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        // The glue in the last column takes all spare width, so the other columns keep their
        // preferred width on the left.
        add( Box.createGlue(), new GridBagConstraints( 3, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
    }

    private JPanel getModePanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );

        panel.add( new JLabel( "Режим:" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( getModeAndButtonPanel(), new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( new JLabel( "Активирован с:" ), new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( activeTextFild, new GridBagConstraints( 1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    private JPanel getModeAndButtonPanel()
    {
        offButton.setEnabled( false );
        offButton.addActionListener( e -> {
            // Deactivation runs only after the user confirms, and the server call goes through
            // tryCall.
            if ( ClientUtils.confirm( "Отключить автоплатеж?", "Подтверждение" ) )
                tryCall( () -> {
                    contractAutopaymentMethods.autopaymentDeactivate( getContext().getContractId() );
                } );
        } );

        JPanel panel = new JPanel( new GridBagLayout() );

        panel.add( modeTextFild, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( offButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    /**
     * Built once and cached in the field. It starts hidden, and refresh shows it only for the AUTO
     * mode.
     */
    private JPanel getManualAutopaymentPanel()
    {
        if ( manualAutopaymentPanel == null )
        {
            BGTextField sumField = new BGTextField( 10 );
            sumField.setHorizontalAlignment( SwingConstants.CENTER );

            BGButton button = new BGButton( "Оплатить" );
            button.addActionListener( e -> {

                tryCall( () -> {

                    // The raw field text is parsed as a BigDecimal; empty or non-numeric text
                    // throws here inside tryCall, before any confirmation dialog appears.
                    BigDecimal sum = new BigDecimal( sumField.getText() );
                    // Grouping and decimal symbols come from the default locale; with English
                    // symbols, 1234567.5 shows as 1,234,567.50.
                    DecimalFormat decimalFormat = new DecimalFormat( "###,###,###,##0.00" );

                    if ( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Подтвердите Автоплатеж на сумму - " + decimalFormat.format( sum ), "Сообщение", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                    {
                        contractAutopaymentMethods.doManualAutopayment( getContext().getContractId(), sum );
                        // Refreshes after the payment so the panel shows the state after the call.
                        performAction( "refresh" );
                    }
                } );
            } );

            manualAutopaymentPanel = new JPanel( new GridBagLayout() );
            manualAutopaymentPanel.setBorder( new TitledBorder( "Ручной автоплатеж" ) );

            manualAutopaymentPanel.add( new JLabel( "Сумма:" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            manualAutopaymentPanel.add( sumField, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            manualAutopaymentPanel.add( button, new GridBagConstraints( 0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

            manualAutopaymentPanel.setVisible( false );
        }
        return manualAutopaymentPanel;
    }

    @Override
    protected void initActions()
    {
        new BGActionRefresh( e -> {

            // A null result leaves every field showing its previous values.
            Autopayment autopayment = contractAutopaymentMethods.getAutopaymentCurrentMode( getContext().getContractId() );

            if ( autopayment != null )
            {
                List<String> data = new ArrayList<>();

                AutopaymentMode autopaymentMode = autopayment.getMode();
                if ( autopaymentMode != null )
                {
                    modeTextFild.setText( autopaymentMode.toString() );
                    offButton.setEnabled( autopaymentMode != AutopaymentMode.OFF );
                    // Only the AUTO mode shows the manual payment panel; every other mode hides
                    // it.
                    manualAutopaymentPanel.setVisible( autopaymentMode.getCode() == AutopaymentMode.AUTO.getCode() );

                    // The mode data is parsed as newline-separated entries.
                    Preferences preferences = new Preferences( autopayment.getModeData(), "\n" );

                    // OFF and any other mode add no rows, so the table is emptied.
                    if ( AutopaymentMode.WEEK.getCode() == autopaymentMode.getCode() )
                        setDataForModeParameterTableModel( preferences, data, "autopayment.mode.week." );

                    else if ( AutopaymentMode.MONTH.getCode() == autopaymentMode.getCode() )
                        setDataForModeParameterTableModel( preferences, data, "autopayment.mode.month." );

                    else if ( AutopaymentMode.AUTO.getCode() == autopaymentMode.getCode() )
                        setDataForModeParameterTableModel( preferences, data, "autopayment.mode.auto." );
                }

                // Set even when the mode is null, which clears the table rather than leaving old
                // rows.
                modeParameterTableModel.setData( data );

                // Reset before checking the period, so a missing start date shows the placeholder
                // instead of an earlier date.
                activeTextFild.setText( "не активирован" );
                PeriodWithTime period = autopayment.getPeriod();

                if ( period != null && period.getDateFrom() != null )
                {
                    activeTextFild.setText( new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" ).format( period.getDateFrom() ) );
                }
            }
        } );
    }

    /**
     * Takes the entries under prefix and prepends the prefix to each key. Each row then carries
     * the full key, which ModeParameterTableModel looks up in AutopaymentModeParameter.
     */
    private void setDataForModeParameterTableModel( Preferences preferences, List<String> data, String prefix )
    {
        ParameterMap parameterMap = preferences.sub( prefix );
        for ( Map.Entry<String, String> entry : parameterMap.entrySet() )
        {
            data.add( prefix + entry.getKey() + "=" + entry.getValue() );
        }
    }

    class ModeTextField
        extends JTextField
    {
        public ModeTextField()
        {
            // Read-only display field.
            setColumns( 15 );
            setEditable( false );
            setBackground( Color.WHITE );
            setHorizontalAlignment( SwingConstants.CENTER );
        }
    }

    class ModeParameterTableModel
        extends BGTableModel<String>
    {
        public ModeParameterTableModel()
        {
            super( ModeParameterTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            addColumn( "Параметр", 50, 200, -1, "name", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Значение", 50, 100, -1, "value", true, HorizontalAlignmentTableCellRenderer.RIGHT() );
        }

        @Override
        public Object getValue( String value, int column )
            throws Exception
        {
            // Rows must contain '='; setDataForModeParameterTableModel always adds one. The split
            // happens at the first '=', so a value may itself contain '='.
            int pos = value.indexOf( '=' );

            if ( "name".equals( getIdentifier( column ) ) )
            {
                // For example, "autopayment.mode.month.day=15" shows the matching parameter's
                // title, or the raw key when no parameter matches, with "15" as its value.
                AutopaymentModeParameter modeParameter = AutopaymentModeParameter.getAutopaymentModeParameterByKey( value.substring( 0, pos ) );
                return modeParameter != null ? modeParameter.getTitle() : value.substring( 0, pos );
            }
            else if ( "value".equals( getIdentifier( column ) ) )
            {
                return value.substring( pos + 1 );
            }

            return super.getValue( value, column );
        }
    }
}
