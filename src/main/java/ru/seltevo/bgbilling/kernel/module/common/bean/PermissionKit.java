package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Набор ограничений роли: разрешённые действия и группы действий, метки договоров,
 * домены, права на параметры договора (pids) и объекты (contractObjects) в виде "кодБуква".
 */
public class PermissionKit
	extends IdTitle
{
	private List<BGSAction> actions = new ArrayList<BGSAction>();
	private List<BGSActionGroup> actionGroups = new ArrayList<BGSActionGroup>();
	private List<Integer> contractLabels = new ArrayList<Integer>();
	private List<Integer> domenIds = new ArrayList<Integer>();
	private List<String> pids = new ArrayList<String>();
	private List<String> contractObjects = new ArrayList<String>();
	private String description;

	public PermissionKit()
	{
	}

	public PermissionKit( int id, String title )
	{
		super( id, title );
	}

	public List<BGSAction> getActions()
	{
		return actions;
	}

	public void setActions( List<BGSAction> actions )
	{
		this.actions = actions;
	}

	public List<BGSActionGroup> getActionGroups()
	{
		return actionGroups;
	}

	public void setActionGroups( List<BGSActionGroup> actionGroups )
	{
		this.actionGroups = actionGroups;
	}

	public List<Integer> getContractLabels()
	{
		return contractLabels;
	}

	public void setContractLabels( List<Integer> contractLabels )
	{
		this.contractLabels = contractLabels;
	}

	public List<Integer> getDomenIds()
	{
		return domenIds;
	}

	public void setDomenIds( List<Integer> domenIds )
	{
		this.domenIds = domenIds;
	}

	public List<String> getPids()
	{
		return pids;
	}

	public void setPids( List<String> pids )
	{
		this.pids = pids;
	}

	public List<String> getContractObjects()
	{
		return contractObjects;
	}

	public void setContractObjects( List<String> contractObjects )
	{
		this.contractObjects = contractObjects;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}
}
