package ru.seltevo.bgbilling.kernel.module.common.bean;

import ru.seltevo.common.model.Id;

/**
 * Действие из справочника действий (actions/*.xml): код модуля (0 - ядро, pN - плагин, иначе код модуля)
 * и код действия в модуле; в БД набор ограничений хранит пары mid_actionID.
 */
public class BGSAction
	extends Id
{
	/** Код модуля действия. */
	public String mid;
	/** Код действия в модуле. */
	public String actionID;

	public BGSAction()
	{
	}

	public BGSAction( String mid, String actionID )
	{
		this.mid = mid;
		this.actionID = actionID;
	}

	/**
	 * Совпадает ли действие с действием модуля.
	 */
	public boolean is( String moduleId, String actionId )
	{
		return mid != null && mid.equals( moduleId ) && actionID != null && actionID.equals( actionId );
	}

	@Override
	public String toString()
	{
		return mid + "_" + actionID;
	}
}
