package ru.seltevo.bgbilling.kernel.contract.function.server.bean;

import java.io.Serializable;

/**
 * Способ оплаты, предлагаемый модулем приёма платежей (код и название).
 */
public class PaymentMethod implements Serializable
{
	private String code;

	private String title;

	public String getCode()
	{
		return code;
	}

	public void setCode( String code )
	{
		this.code = code;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}
}
