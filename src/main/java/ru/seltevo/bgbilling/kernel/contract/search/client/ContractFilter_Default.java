package ru.seltevo.bgbilling.kernel.contract.search.client;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.ComboBoxItem;

import javax.swing.DefaultListModel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

/**
 * Основа вкладки фильтра поиска договоров (объектов) по параметрам. Вкладка выбирает параметры
 * своего типа из списка (paramsList) или из выпадающего списка (paramsCombo), запускает поиск
 * через панель поиска договоров и отдаёт условие для поиска по всем параметрам.
 */
public abstract class ContractFilter_Default
	extends BGPanel
{
	/**
	 * Панель поиска договоров, которая выполняет поиск.
	 */
	protected ContractOpen openPanel = null;

	/**
	 * Код типа параметров фильтра, например "c1" (текстовые параметры договора), "o8" (адресные
	 * параметры объекта).
	 */
	protected String type = null;

	/**
	 * Параметры фильтра (множественный выбор).
	 */
	protected BGControlPanelListSelect paramsList = new BGControlPanelListSelect();

	/**
	 * Параметр фильтра (одиночный выбор).
	 */
	protected BGComboBox<ComboBoxItem> paramsCombo = new BGComboBox<>();

	public void setOpenPanel( ContractOpen openPanel )
	{
		this.openPanel = openPanel;
	}

	/**
	 * Очистка введённых условий.
	 */
	public void resetAction()
	{
	}

	/**
	 * Поиск по условию вкладки.
	 * 
	 * @param newPage новый поиск (с первой страницы)
	 */
	public abstract void doFilter( boolean newPage );

	/**
	 * Условие вкладки для поиска по всем параметрам или null, если условие не задано.
	 */
	public FilterEntityAttr getFilter()
	{
		return null;
	}

	/**
	 * Заполнение параметров вкладки из ответа на открытие поиска (элементы parameters с атрибутом
	 * pt).
	 */
	public abstract void setParametersList( Element element );

	/**
	 * Заполнение параметров из элемента parameters[@pt=type] узла root.
	 * 
	 * @param root корень ответа сервера
	 * @param type код типа параметров (pt)
	 * @param toList заполнить список параметров
	 * @param toCombo заполнить выпадающий список параметров
	 */
	protected void setParameters( Element root, String type, boolean toList, boolean toCombo )
	{
		Element parameters = null;
		if( root != null )
		{
			for( Element element : XMLUtils.selectElements( root, "//parameters" ) )
			{
				if( element.getAttribute( "pt" ).equals( type ) )
				{
					parameters = element;
					break;
				}
			}
		}
		setParameters( parameters, toList, toCombo );
	}

	/**
	 * Заполнение параметров из дочерних элементов узла (атрибуты id и title).
	 */
	protected void setParameters( Element parameters, boolean toList, boolean toCombo )
	{
		if( toList )
		{
			// отмеченные параметры сохраняются при перезагрузке
			String selected = paramsList.getListValues().replace( " ", "" );
			DefaultListModel<BGUListItem> model = paramsList.getListModel();
			ClientUtils.buildList( paramsList.getList(), model, parameters, selected );
		}
		if( toCombo )
		{
			String selected = paramsCombo.getSelectedId();
			paramsCombo.setModel( ClientUtils.buildComboBox( parameters, selected ) );
		}
	}
}
