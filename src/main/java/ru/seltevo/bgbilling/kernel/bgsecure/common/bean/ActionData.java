package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.List;

/**
 * Узел дерева действий компонента (из описания actions): группа или сервис с кодом, именем и
 * операцией; у групп serviceId равен 0.
 */
public class ActionData
{
	private String title;
	private int serviceId;
	private String serviceName;
	private String serviceOperation;
	private List<ActionData> children;

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public int getServiceId()
	{
		return serviceId;
	}

	public void setServiceId( int serviceId )
	{
		this.serviceId = serviceId;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public void setServiceName( String serviceName )
	{
		this.serviceName = serviceName;
	}

	public String getServiceOperation()
	{
		return serviceOperation;
	}

	public void setServiceOperation( String serviceOperation )
	{
		this.serviceOperation = serviceOperation;
	}

	public List<ActionData> getChildren()
	{
		return children;
	}

	public void setChildren( List<ActionData> children )
	{
		this.children = children;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
