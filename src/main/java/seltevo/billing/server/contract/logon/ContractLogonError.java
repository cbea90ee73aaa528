package seltevo.billing.server.contract.logon;

/**
 * Неудачная попытка входа абонента в ЛК.
 */
public class ContractLogonError
	extends ContractLogonBase
{
	private String login = null;

	private int errorCode = 0;

	/**
	 * Данные запроса (параметры).
	 */
	private String requestData = null;

	public String getLogin()
	{
		return this.login;
	}

	public void setLogin( String login )
	{
		this.login = login;
	}

	public int getErrorCode()
	{
		return this.errorCode;
	}

	public void setErrorCode( int errorCode )
	{
		this.errorCode = errorCode;
	}

	public String getRequestData()
	{
		return this.requestData;
	}

	public void setRequestData( String requestData )
	{
		this.requestData = requestData;
	}
}
