package ru.seltevo.bgbilling.kernel.task.common.bean;

/**
 * Периодическая задача с оставшимися запусками (таблица scheduled_periodic_run).
 */
public class PeriodicTask
{
	private int id;
	private String description;
	private int amount;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	/**
	 * Оставшееся количество запусков.
	 */
	public int getAmount()
	{
		return amount;
	}

	public void setAmount( int amount )
	{
		this.amount = amount;
	}
}
