/*
 * Swing panel showing a paged history of autopayment mode changes for the current contract. The
 * refresh action fetches one page through ContractAutopaymentMethods.searchAutopaymentList, using
 * the page selected in pagePanel, and a property change on pagePanel triggers the same refresh.
 * The inner table model renders each Autopayment row and turns the stored key=value mode data into
 * a weekday name or a day of the month.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

public class ContractAutopaymantLogPanel
    extends BGUPanel
{
    private ContractAutopaymentMethods contractAutopaymentMethods = null;

    private BGControlPanelPages pagePanel = new BGControlPanelPages();

    private ModeLogTableModel modeLogTableModel = new ModeLogTableModel();
    private BGUTable modeLogTable = new BGUTable( modeLogTableModel );

    public ContractAutopaymantLogPanel( ContractAutopaymentMethods contractAutopaymentMenhods )
    {
        this.contractAutopaymentMethods = contractAutopaymentMenhods;
    }

    @Override
    protected void jbInit()
        throws Exception
    {
        // A property change on the pager re-runs refresh, so the table follows page navigation.
        pagePanel.addPropertyChangeListener( e -> performAction( "refresh" ) );

        setLayout( new GridBagLayout() );
        setBorder( new BGTitleBorder( "История изменений режима" ) );

        add( pagePanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        add( new JScrollPane( modeLogTable ), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
    }

    @Override
    protected void initActions()
    {
        new BGActionRefresh( e -> {
            // A null result leaves both the pager and the table unchanged.
            SearchResult<Autopayment> searchResult = contractAutopaymentMethods.searchAutopaymentList( getContext().getContractId(), pagePanel.getPage() );

            if ( searchResult != null )
            {
                // The page returned by the server is written back so the pager matches the list
                // shown.
                pagePanel.setPage( searchResult.getPage() );
                modeLogTableModel.setData( searchResult.getList() );
            }
        } );
    }

    class ModeLogTableModel
        extends BGTableModel<Autopayment>
    {
        /**
         * Fallback days passed to Utils.parseInt when the mode data has no usable day value; both
         * stay 0 until the setters are called.
         */
        private int weekDay;
        private int monthDay;

        public ModeLogTableModel()
        {
            super( ModeLogTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn( "Период", 300, 300, 300, "period", true, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "Режим", 200, 200, -1, "mode", true, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "День", 100, 100, 100, "modeDay", false, HorizontalAlignmentTableCellRenderer.RIGHT() );
            addColumn( "Сумма", 100, 100, 100, "sum", true, DecimalTableCellRenderer.DEFAULT() );
            addColumn( "BindingId", 200, 200, -1, "accessToken", true, HorizontalAlignmentTableCellRenderer.CENTER() );
        }

        @Override
        public Object getValue( Autopayment value, int column )
            throws Exception
        {
            String identifier = getIdentifier( column );

            // Only modeDay is computed here; every other column is resolved by the base model.
            if ( "modeDay".equals( identifier ) )
            {
                if ( value.getMode().getCode() == AutopaymentMode.WEEK.getCode() )
                {
                    // For example, mode data "autopayment.mode.week.day=2" gives 2, which is
                    // Calendar.MONDAY, so the cell shows that weekday's name in the default
                    // locale.
                    int day = Utils.parseInt( getParameter( value.getModeData(), "autopayment.mode.week.day" ), weekDay );

                    // The calendar starts at the current time and only its day of week is changed,
                    // because just the formatted weekday name is used.
                    Calendar calendar = new GregorianCalendar();
                    calendar.set( Calendar.DAY_OF_WEEK, day );

                    return TimeUtils.format( calendar, "EEEE" );
                }
                else if ( value.getMode().getCode() == AutopaymentMode.MONTH.getCode() )
                {
                    return Utils.parseInt( getParameter( value.getModeData(), "autopayment.mode.month.day" ), monthDay );
                }

                // Modes other than WEEK and MONTH show an empty day cell.
                return "";
            }

            return super.getValue( value, column );
        }

        /**
         * Splits the newline-separated "key=value" lines and takes the first line starting with
         * key. The value is whatever follows the key and one separator character, trimmed. For
         * example, key "autopayment.mode.month.day" on the line "autopayment.mode.month.day=15"
         * gives "15". Null input or no matching line gives "".
         */
        protected String getParameter( String parameters, String key )
        {
            String value = "";

            if ( parameters != null )
            {
                for ( String pair : parameters.split( "\n" ) )
                {
                    if ( pair.startsWith( key ) )
                    {
                        value = pair.substring( key.length() + 1 ).trim();
                        break;
                    }
                }
            }

            return value;
        }

        public void setWeekDay( int weekDay )
        {
            this.weekDay = weekDay;
        }

        public void setMonthDay( int monthDay )
        {
            this.monthDay = monthDay;
        }
    }
}
