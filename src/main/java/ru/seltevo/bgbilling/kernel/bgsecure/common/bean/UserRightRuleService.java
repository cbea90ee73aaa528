package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

/**
 * Тело правила права на вызов веб-сервиса (хранится в JSON): имя сервиса и операция.
 */
public class UserRightRuleService
{
	private String name;
	private String operation;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getOperation()
	{
		return operation;
	}

	public void setOperation( String operation )
	{
		this.operation = operation;
	}
}
