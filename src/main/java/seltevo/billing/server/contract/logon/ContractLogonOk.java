package seltevo.billing.server.contract.logon;

/**
 * Успешный вход абонента в ЛК.
 */
public class ContractLogonOk
	extends ContractLogonBase
{
	private String sessionId = null;

	/**
	 * Каким паролем выполнен вход: c - пароль договора, a - пароль администратора, p - одноразовый.
	 */
	private String passwordType = null;

	public String getSessionId()
	{
		return this.sessionId;
	}

	public void setSessionId( String sessionId )
	{
		this.sessionId = sessionId;
	}

	public String getPasswordType()
	{
		return this.passwordType;
	}

	public void setPasswordType( String passwordType )
	{
		this.passwordType = passwordType;
	}
}
