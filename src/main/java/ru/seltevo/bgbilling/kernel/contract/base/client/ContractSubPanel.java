package ru.seltevo.bgbilling.kernel.contract.base.client;

import ru.seltevo.bgbilling.client.common.BGPanel;

/**
 * Панель раздела дерева на вкладке параметров договора (баланс, статус, лимит, группы, ...).
 * Создаётся узлом дерева при первом выборе и привязывается к редактору договора.
 */
public abstract class ContractSubPanel
	extends BGPanel
{
	/**
	 * Редактор договора, в котором открыта панель.
	 */
	protected ContractEditor editor = null;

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

	/**
	 * Вызывается узлом дерева после создания панели.
	 */
	public void setParentComponent( ContractEditor parent )
	{
		init( parent );
	}

	public ContractEditor getEditor()
	{
		return editor;
	}
}
