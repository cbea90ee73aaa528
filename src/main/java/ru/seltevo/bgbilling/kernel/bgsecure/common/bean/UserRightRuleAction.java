package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

/**
 * Тело правила права на выполнение действия (хранится в JSON): маска имени действия.
 */
public class UserRightRuleAction
{
	private String mask;

	public String getMask()
	{
		return mask;
	}

	public void setMask( String mask )
	{
		this.mask = mask;
	}
}
