package seltevo.billing.module.services.call;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Пункт меню "Отчеты" для модуля (ActionMenuAndToolBar: пакет клиента модуля + ".ActionServiceReport"):
 * открывает вкладку отчётов модуля. Список отчётов даёт действие модуля ReportsList (элемент id -
 * "класс панели параметров|действие отчёта"); выбранный отчёт показывает свою панель параметров,
 * "Сформировать" шлёт её запрос и выводит таблицу ответа (table/columns/column, table/data/row).
 * Код модуля меню передаёт в значении "item.mid".
 */
public class ActionServiceReport
	extends AbstractAction
{
	@Override
	public void actionPerformed( ActionEvent e )
	{
		int moduleId = Utils.parseInt( String.valueOf( getValue( "item.mid" ) ), 0 );
		BGClientBase.getFrame().getTabbedPane().addTab( new ReportTab( moduleId, getClass().getPackage().getName() + ".setup" ) );
	}

	private static class ReportTab
		extends BGTabPanel
	{
		private DefaultListModel<BGUListItem> reportModel = new DefaultListModel<>();
		private JList<BGUListItem> reports = new JList<>( reportModel );
		private JPanel paramsHolder = new JPanel( new BorderLayout() );
		private Report_1Params params;
		private String action;
		private JTable result = new JTable();

		private ReportTab( int moduleId, String rb_name )
		{
			super( "module_report_" + moduleId, "Отчеты: " + ClientUtils.getValueFromResourceBundle( rb_name, "module.title" ) );
			this.rb_name = rb_name;
			init( ClientUtils.getValueFromResourceBundle( rb_name, "module.id" ), moduleId );

			reports.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			reports.addListSelectionListener( e -> {
				if( !e.getValueIsAdjusting() )
					showParams( reports.getSelectedValue() );
			} );
			JScrollPane reportsScroll = new JScrollPane( reports );
			reportsScroll.setBorder( new BGTitleBorder( " Отчеты " ) );

			JButton run = new JButton( "Сформировать" );
			run.addActionListener( e -> runReport() );
			result.setAutoCreateRowSorter( true );

			JPanel right = new JPanel( new GridBagLayout() );
			right.add( paramsHolder, new GridBagConstraints( 0, 0, 1, 1, 1, 0.4, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
			right.add( run, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
			right.add( new JScrollPane( result ), new GridBagConstraints( 0, 2, 1, 1, 1, 0.6, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

			setLayout( new BorderLayout() );
			add( new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, reportsScroll, right ), BorderLayout.CENTER );
			trySetData();
		}

		@Override
		public void setData()
		{
			Document doc = getDocument( new Request().setModule( module ).setModuleId( getModuleId() ).setAction( "ReportsList" ) );
			if( ClientUtils.checkStatus( doc ) )
				tryCall( () -> ClientUtils.buildList( reports, reportModel, XMLUtils.selectElement( doc, "//reports" ) ) );
		}

		private void showParams( BGUListItem report )
		{
			paramsHolder.removeAll();
			result.setModel( new DefaultTableModel() );
			params = null;
			if( report != null )
				tryCall( () -> {
					String[] id = String.valueOf( report.getAttribute( "id" ) ).split( "\\|" );
					params = Utils.newInstance( id[0], Report_1Params.class );
					action = id[1];
					params.init( 0, getModuleId() );
					params.trySetData();
					paramsHolder.add( params, BorderLayout.CENTER );
				} );
			paramsHolder.revalidate();
			paramsHolder.repaint();
		}

		private void runReport()
		{
			if( params == null )
			{
				ClientUtils.showErrorMessageDialog( "Выберите отчет" );
				return;
			}
			Document doc = getDocument( params.getRequest( action ) );
			if( ClientUtils.checkStatus( doc ) )
				tryCall( () -> {
					Vector<String> ids = new Vector<>();
					Vector<String> titles = new Vector<>();
					for( Element column : XMLUtils.selectElements( doc, "//table/columns/column" ) )
					{
						ids.add( column.getAttribute( "id" ) );
						titles.add( column.getAttribute( "title" ) );
					}
					DefaultTableModel model = new DefaultTableModel( titles, 0 );
					for( Element row : XMLUtils.selectElements( doc, "//table/data/row" ) )
					{
						Vector<String> values = new Vector<>();
						for( String id : ids )
							values.add( row.getAttribute( id ) );
						model.addRow( values );
					}
					result.setModel( model );
				} );
		}
	}
}
