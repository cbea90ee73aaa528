package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

/**
 * Найденный договор: код, номер и данные для подтверждения владельцем (например, замаскированный
 * e-mail или номер телефона и его название).
 */
public class WebContractSearchResult
{
	private int contractId;
	private String contractTitle;
	private String verifyTitle;
	private String verifyValue;

	public WebContractSearchResult()
	{
	}

	public WebContractSearchResult( int contractId, String contractTitle )
	{
		this.contractId = contractId;
		this.contractTitle = contractTitle;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public String getContractTitle()
	{
		return contractTitle;
	}

	public void setContractTitle( String contractTitle )
	{
		this.contractTitle = contractTitle;
	}

	public String getVerifyTitle()
	{
		return verifyTitle;
	}

	public void setVerifyTitle( String verifyTitle )
	{
		this.verifyTitle = verifyTitle;
	}

	public String getVerifyValue()
	{
		return verifyValue;
	}

	public void setVerifyValue( String verifyValue )
	{
		this.verifyValue = verifyValue;
	}
}
