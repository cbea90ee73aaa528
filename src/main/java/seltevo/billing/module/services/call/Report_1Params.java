package seltevo.billing.module.services.call;

import seltevo.billing.module.common.BGControlPanelMonthAndDays;
import seltevo.billing.module.services.ServicePanel;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.XMLUtils;

/**
 * Параметры отчёта "по загрузке по дням по группам" (call/ReportsList: класс|действие): месяц с
 * днями и выбранные группы realm'ов. Наследники берут другой список (пулы - NAS модуля).
 */
public class Report_1Params
	extends ServicePanel
{
	protected BGControlPanelMonthAndDays periodPanel = new BGControlPanelMonthAndDays();
	protected DefaultListModel<BGUListItem> itemModel = new DefaultListModel<>();
	protected JList<BGUListItem> items = new JList<>( itemModel );

	public Report_1Params()
	{
		JScrollPane scroll = new JScrollPane( items );
		scroll.setBorder( new BGTitleBorder( " " + getItemsTitle() + " " ) );
		add( periodPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		add( scroll, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
	}

	protected String getItemsTitle()
	{
		return "Группы";
	}

	/** Действие модуля со списком и путь к его элементам item (id, title). */
	protected String[] getItemsSource()
	{
		return new String[] { "RealmGroupList", "//realmgrs" };
	}

	@Override
	public void setData()
	{
		String[] source = getItemsSource();
		Document doc = getDocument( new Request().setModule( module ).setModuleId( getModuleId() ).setAction( source[0] ) );
		if( ClientUtils.checkStatus( doc ) )
			tryCall( () -> ClientUtils.buildList( items, itemModel, XMLUtils.selectElement( doc, source[1] ) ) );
	}

	/**
	 * Запрос отчёта action с параметрами панели: date1, date2 и коды выбранных элементов ids через
	 * запятую (без выбора - все).
	 */
	public Request getRequest( String action )
	{
		StringBuilder ids = new StringBuilder();
		for( BGUListItem item : items.getSelectedValuesList() )
			ids.append( ids.length() > 0 ? "," : "" ).append( item.getAttribute( "id" ) );
		return new Request().setModule( module ).setModuleId( getModuleId() ).setAction( action )
			.setAttribute( "date1", periodPanel.getDateString1() ).setAttribute( "date2", periodPanel.getDateString2() )
			.setAttribute( "ids", ids.toString() );
	}
}
