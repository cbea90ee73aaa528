/*
 * Shows a paged, period-filtered table of phone resource subscriptions for one range row that is
 * chosen elsewhere. The "phoneResource.subscription" menu action gets that row as its event source
 * and stores it in current. It then shows the row's range and runs "refresh" before opening the
 * panel. "refresh" asks PhoneResourceService in the background for the row's id, the selected
 * period and the current page, then puts the result into the model and the pager. The state shared
 * between the actions is current, period and pages, so refresh depends on the menu action having
 * set current first.
 */
package ru.seltevo.oss.systems.inventory.resource.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.service.PhoneResourceService;

/**
 * Панель использований ресурса.
 */
public
class PhoneResourceSubscriptionPanel
    extends BGUPanel
{
    /**
     * Модель таблицы.
     */
    class PhoneResourceSubscriptionTableModel
        extends BGTableModel<PhoneResourceSubscription>
    {
        /**
         * Конструктор.
         */
        public PhoneResourceSubscriptionTableModel()
        {
            super( PhoneResourceSubscriptionTableModel.class.getName() );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected
        void initColumns()
        {
            addColumnId();
            addColumn( "Номер",    150,  150, 150, "phone", false, HorizontalAlignmentTableCellRenderer.CENTER() );
            // This column has no property name, so its cell value is built in getValue as column
            // 2. That index holds because addColumnId puts the id at 0 and the number at 1.
            addColumn( "Период",   200,  200, 200, null, false, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "Подписчик",-1,   120, -1,  "subscriberTitle", false, HorizontalAlignmentTableCellRenderer.LEFT() );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public
        Object getValue( PhoneResourceSubscription val, int column )
            throws Exception
        {
            switch( column )
            {
                // Joins the start and end dates into one period string. If the column order in
                // initColumns changes, this case index must change with it.
                case 2: return TimeUtils.formatPeriod( val.getDateFrom(), val.getDateTo() );

                // Every column except the period goes to the base model, which was given the
                // property names in initColumns.
                default: return super.getValue( val, column );
            }
        }
    }

    /** Модель таблицы. */
    private
    PhoneResourceSubscriptionTableModel model = new PhoneResourceSubscriptionTableModel();
    /** Панель периода. */
    private
    BGControlPanelPeriodNoB period;
    /** Панель страниц. */
    private
    BGControlPanelPages pages;
    /** Диапазон номеров. */
    private
    JTextField diapazon;
    /** Текущий выбранный диапазон. */
    private
    BGUTableRowData current = null;

    /**
     * Конструктор.
     */
    public
    PhoneResourceSubscriptionPanel()
    {
        // Leaves a 5-pixel horizontal gap and a 7-pixel vertical gap between the north bar and the
        // table.
        super( new BorderLayout(5, 7) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected
    void jbInit()
    {
        BGUTable table = new BGUTable( this.model );

        this.period = new BGControlPanelPeriodNoB( false );
        this.pages = new BGControlPanelPages();
        this.diapazon = new JTextField( 25 );
        // The background is read before setEditable(false) and put back afterwards, so the
        // read-only field keeps the colour it had while editable.
        Color bgColor = this.diapazon.getBackground();
        this.diapazon.setHorizontalAlignment( JTextField.CENTER );
        this.diapazon.setEditable( false );
        this.diapazon.setBackground( bgColor );

        BGSwingUtilites.handleRefresh( this, this.period, this.pages );
        // gridx goes up after each add, so the five components take columns 0 to 4 of a single
        // row.
        int gridx = 0;
        JPanel topPanel = new JPanel(new GridBagLayout() );
        topPanel.add(
            new JLabel( "Диапазон:" ),
            new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 )
            );
        topPanel.add(
            this.diapazon,
            new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 0 ), 0, 0 )
            );
        topPanel.add(
            new JLabel( "Период:" ),
            new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 20, 0, 0 ), 0, 0 )
            );
        topPanel.add(
            this.period,
            new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 0 ), 0, 0 )
            );
        // The pager is the only cell with weightx 1, so it takes all spare width. With fill NONE
        // and anchor EAST it stays its own size at the right edge.
        topPanel.add(
            this.pages,
            new GridBagConstraints( gridx++, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 )
            );

        add( topPanel, BorderLayout.NORTH );
        add( new JScrollPane(table), BorderLayout.CENTER );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected
    void initActions()
    {
        new AbstractBGUPanel<ClientContext, BGUPanel>.MenuAction( "phoneResource.subscription", "Использование" )
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public
            void actionPerformedImpl( ActionEvent e )
                throws Exception
            {
                // The selected row comes in as the event source. A source of any other type makes
                // this cast throw. A null source leaves the panel unchanged.
                current = (BGUTableRowData)e.getSource();
                if(current != null)
                {
                    BGSwingUtilites.wrapBorder( PhoneResourceSubscriptionPanel.this, " Использование " );

                    // Rows without a "range" value show "? - ?" instead of an empty field.
                    diapazon.setText( current.optValue( "range" ).orElse( "? - ?" ) );

                    // The data for the new row is requested first, and then the panel is shown.
                    performAction( "refresh" );
                    performActionOpen();
                }
            }
        };

        new AbstractBGUPanel<ClientContext, BGUPanel>.AsyncAction<Result<PhoneResourceSubscription>>( "refresh", "Обновить" )
        {

            /**
             * {@inheritDoc}
             */
            @Override
            protected
            Result<PhoneResourceSubscription> doInBackground()
                throws Exception
            {
                // Runs off the event thread. It reads current, so it needs a non-null current from
                // the menu action. It also reads the period bounds and page number as they are
                // when the refresh starts.
                Result<PhoneResourceSubscription> res = getContext().getPort( PhoneResourceService.class ).phoneSubscriptionList(
                        current.getId(),
                        period.getDateFrom(),
                        period.getDateTo(),
                        pages.getPage()
                    );

                return res;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected
            void done( Result<PhoneResourceSubscription> result )
                throws Exception
            {
                // The whole table contents are replaced by the returned list, not appended to.
                model.setData( result.getList() );
                // The server may return a different page than requested (for example past the last
                // page), so the pager is synced to what actually came back, on the event thread.
                pages.setPage( result.getPage() );
            }
        };

        new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction( "close", "Закрыть" )
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public
            void actionPerformedImpl( ActionEvent e )
                throws Exception
            {
                // Closing is passed to the parent action with the same event, so that action
                // decides how the panel is closed.
                getParentAction().actionPerformed( e );
            }
        };
    }
}
