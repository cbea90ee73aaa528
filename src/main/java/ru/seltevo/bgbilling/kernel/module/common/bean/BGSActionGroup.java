package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Группа действий, входящая в наборы ограничений.
 */
public class BGSActionGroup
	extends IdTitle
{
	private List<BGSAction> actions = new ArrayList<BGSAction>();

	public BGSActionGroup()
	{
	}

	public List<BGSAction> getActions()
	{
		return actions;
	}

	public void setActions( List<BGSAction> actions )
	{
		this.actions = actions;
	}
}
