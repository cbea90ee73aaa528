package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.common.BGControlPanelPeriodNavigation;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;

/**
 * Журнал входов договора в веб-статистику за период (успешные или ошибочные входы - по имени
 * серверной таблицы), постранично.
 */
public class ContractSubPanel_WebStatLog
    extends ContractSubPanel
{
    private JLabel recordCountLabel = new JLabel();

    private BGDataSourceTableModel tableModel;
    private BGUTable table;

    private BGControlPanelPeriodNavigation panelPeriod = null;

    private BGControlPanelPages pagePanel = new BGControlPanelPages();

    /**
     * @param tableName имя серверной таблицы журнала (WebStatLogOk, WebStatLogError)
     */
    public ContractSubPanel_WebStatLog( String tableName )
    {
        tableModel = new BGDataSourceTableModel( tableName );
        table = new BGUTable( tableModel );
        try
        {
            jbInit();
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
        pagePanel.setKey( getClass().getName() + "." + tableName );
    }

    private void jbInit()
        throws Exception
    {
        pagePanel.init();
        pagePanel.addPropertyChangeListener( evt -> {
            // перелистывание страниц перезагружает таблицу
            if( evt.getPropertyName() != null && evt.getPropertyName().startsWith( "to" ) )
            {
                trySetData();
            }
        } );

        Calendar now = new GregorianCalendar();
        now.set( Calendar.DAY_OF_MONTH, 1 );
        panelPeriod = new BGControlPanelPeriodNavigation();
        panelPeriod.setDateFrom( now.getTime() );

        JButton go = new JButton( "Вывести" );
        go.setPreferredSize( new Dimension( 100, 25 ) );
        go.addActionListener( e -> setData( true ) );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel( "Период" ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( panelPeriod, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        panel.add( go, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        panel.add( recordCountLabel, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 10, 0, 15 ), 0, 0 ) );
        panel.add( pagePanel, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

        setLayout( new GridBagLayout() );
        add( panel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        add( new JScrollPane( table ), new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
    }

    /**
     * Загружает журнал.
     * 
     * @param firstPage начать с первой страницы
     */
    public void setData( boolean firstPage )
    {
        if( firstPage )
        {
            pagePanel.setPageIndex( 1 );
        }
        trySetData();
    }

    @Override
    public void setData()
        throws Exception
    {
        // договор ещё не привязан - загружать нечего
        if( getContractId() <= 0 )
        {
            return;
        }

        BGUTableParams tableParams = new BGUTableParams()
            .setContractId( getContractId() )
            .setPeriod( panelPeriod.getPeriod() )
            .setPage( pagePanel.getPage() )
            .setSort( table.getSort() );

        tableModel.loadData( getKernelContext(), tableParams, pagePanel, recordCountLabel );
    }
}
