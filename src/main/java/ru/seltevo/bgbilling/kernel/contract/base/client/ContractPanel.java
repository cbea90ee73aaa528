package ru.seltevo.bgbilling.kernel.contract.base.client;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;

/**
 * Вкладка редактора договора (параметры, карточка, отчёты): связана с редактором и его договором.
 */
public abstract class ContractPanel
	extends BGPanel
{
	/**
	 * Редактор договора, в котором открыта вкладка.
	 */
	protected ContractEditor editor = null;

	/**
	 * Параметр открытия вкладки (например, из ClientUtils.openContract), null - без параметра.
	 */
	protected Object parameter = null;

	/**
	 * Привязка к редактору: модуль "contract" и договор редактора.
	 */
	public void init( ContractEditor editor )
	{
		this.editor = editor;
		if( editor != null )
		{
			setContractId( editor.getContractId() );
		}
		init( "contract", 0 );
	}

	public ContractEditor getEditor()
	{
		return editor;
	}

	/**
	 * Параметр, с которым открыта вкладка.
	 */
	public void setParameter( Object parameter )
	{
		this.parameter = parameter;
	}

	/**
	 * Изменение одного значения договора операцией action модуля договоров (параметры id и
	 * value), затем данные вкладки перечитываются.
	 */
	protected void updateData( String action, String value )
	{
		Request request = new Request();
		request.setModule( "contract" );
		request.setAction( action );
		request.setContractId( getContractId() );
		request.setAttribute( "id", getContractId() );
		request.setAttribute( "value", value );

		Document doc = getDocument( request );
		if( ClientUtils.checkStatus( doc ) )
		{
			trySetData();
		}
	}
}
